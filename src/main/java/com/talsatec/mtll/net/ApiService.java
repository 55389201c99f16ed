/*
 * Declares the server's endpoints as Retrofit calls, and RetrofitHelper builds the implementation
 * against UrlConfig.RequestUrl.BASE_URL. Every method is a POST. Those marked FormUrlEncoded send
 * their arguments as form fields named in each @Field, and the rest send an empty body. Each
 * method returns an unexecuted Call, which the caller must enqueue or execute; the reply is parsed
 * by the shared Gson into the bean type named in the Call.
 */
package com.talsatec.mtll.net;

import com.talsatec.mtll.net.UrlConfig.RequestUrl;
import com.talsatec.mtll.views.model.BaseBean;
import com.talsatec.mtll.views.model.BilingBean;
import com.talsatec.mtll.views.model.ImageBaseBean;
import com.talsatec.mtll.views.model.InitAppBean;
import com.talsatec.mtll.views.model.InitImgBean;
import com.talsatec.mtll.views.model.ListItemBean;
import com.talsatec.mtll.views.model.LoginBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    // 初始化APP
    @POST(RequestUrl.INIT_URL)
    Call<InitAppBean> initAPP();

    // 获取图库
    @POST(RequestUrl.GET_IMAGE_URL)
    Call<ImageBaseBean> getImageUrl();

    // 获取图库下面列表
    @FormUrlEncoded
    @POST(RequestUrl.GET_IMAGE_LIST)
    Call<ListItemBean> getImageList(@Field("id_2") String imageCode);

    // 获取计费ID
    @FormUrlEncoded
    @POST(RequestUrl.GETIMAGE_BILLINGID)
    Call<BilingBean> getBillingId(@Field("token") String userToken,
                                  @Field("imgid") String imgId,
                                  @Field("phone") String phoneNumber);

    // 获取图片验证码
    @POST(RequestUrl.GET_IMG_CODE)
    Call<InitImgBean> initImgCode();

    // 注册
    @FormUrlEncoded
    @POST(RequestUrl.REGISTER_URL)
    Call<BaseBean> register(@Field("username") String userName,
                            @Field("pwd") String pwd,
                            @Field("logoid") String logoImg,
                            @Field("nickname") String nickName,
                            @Field("session") String session);

    // 登录
    @FormUrlEncoded
    @POST(RequestUrl.LOGIN_URL)
    Call<LoginBean> login(@Field("username") String username,
                          @Field("datetime") String dateTime,
                          @Field("pwd") String password);

    // 修改密码
    @FormUrlEncoded
    @POST(RequestUrl.CHANGE_PSD)
    Call<BaseBean> changePswd(@Field("token") String userToken,
                              @Field("oldpwd") String oldPswd,
                              @Field("newpwd") String newPswd);

    // 找回密码
    @FormUrlEncoded
    @POST(RequestUrl.FIND_BACK_PSWD)
    Call<BaseBean> findPswd(@Field("newpwd") String newPswd,
                            @Field("phone") String phoneNumber,
                            @Field("session") String session);

    // 发送手机验证码
    @FormUrlEncoded
    @POST(RequestUrl.SEND_PHONE_MESSAGE)
    Call<BaseBean> sendPhoneMsg(@Field("code") String code,
                                @Field("phone") String phone,
                                @Field("session") String session);

    // 验证手机验证码
    @FormUrlEncoded
    @POST(RequestUrl.VERIFY_PHONE_CODE)
    Call<BaseBean> verifyPhoneCode(@Field("yzm") String yzm,
                                   @Field("phone") String phone,
                                   @Field("session") String session);

}

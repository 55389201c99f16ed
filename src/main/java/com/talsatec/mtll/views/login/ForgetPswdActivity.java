/*
 * Runs the first step of password recovery: an image code, then an SMS code, then a hand-off to
 * ChangePswdActivity. initData loads a code image and its session through initImgCode. The send
 * button posts the typed image code, phone and session to sendPhoneMsg, and the next button posts
 * the SMS code through verifyPhoneCode. Every call reuses the shared sessionId field, so the image
 * request must have answered before the other buttons send a usable session. On successful
 * verification the phone and session travel to ChangePswdActivity in a bundle and this screen
 * finishes.
 */
package com.talsatec.mtll.views.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsatec.mtll.R;
import com.talsatec.mtll.net.RetrofitHelper;
import com.talsatec.mtll.utils.ActivityTools;
import com.talsatec.mtll.utils.StringUtils;
import com.talsatec.mtll.views.base.BaseActivity;
import com.talsatec.mtll.views.model.BaseBean;
import com.talsatec.mtll.views.model.InitImgBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPswdActivity extends BaseActivity {
    private ImageView codeImage;
    private EditText codeEt;
    private EditText phoneEt;
    private EditText phoneMsgEt;
    /**
     * Set by both the send and next buttons from the phone field, so it holds the latest number
     * the user submitted.
     */
    private String phone;

    /**
     * Null until the first initImgCode reply arrives; each refresh of the image replaces it.
     */
    private String sessionId;

    @Override
    protected int createView() {
        return R.layout.activity_forget_pswd;
    }

    @Override
    protected void initView() {
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("忘记密码");
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);
        codeImage = (ImageView) findViewById(R.id.code_img);
        codeEt = (EditText) findViewById(R.id.img_code_edit);
        phoneEt = (EditText) findViewById(R.id.phone_edit);
        phoneMsgEt = (EditText) findViewById(R.id.phone_msg_edit);
        codeImage.setOnClickListener(this);
    }

    @Override
    protected void initData() {
       getImageUrl();
    }

    /**
     * Called from initData and again whenever the image is tapped. Glide loads the reply's
     * getAppid() value into codeImage, and the reply's session is stored for the SMS and
     * verification calls.
     */
    private void getImageUrl(){
        RetrofitHelper.getService().initImgCode().enqueue(new Callback<InitImgBean>() {
            @Override
            public void onResponse(Call<InitImgBean> call, Response<InitImgBean> response) {
                if(response.body()!=null){
                    // A null body skips this block, keeping the previous image and session in
                    // place; mContext is cast to Context for Glide.
                    Glide.with((Context) mContext).load(response.body().getAppid()).into(codeImage);
                    sessionId = response.body().getSession();
                }
            }

            @Override
            public void onFailure(Call<InitImgBean> call, Throwable t) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                this.finish();
                break;
            case R.id.next_btn:
                phone = phoneEt.getText().toString();
                String msgCode = phoneMsgEt.getText().toString();
                // The SMS code and phone are sent without a local format check, so the server
                // reply alone decides the outcome.
                verifyPhoneCode(msgCode,phone,sessionId);
                break;
            case R.id.send_btn:
                String code = codeEt.getText().toString();
                phone = phoneEt.getText().toString();
                // The phone number must pass StringUtils.checkPhoneNum before any SMS request is
                // made.
                if(StringUtils.checkPhoneNum(phone)){
                    sendMessage(code,phone,sessionId);
                }else {
                    showToast("请您输入正确的验证码");
                }
                break;
            case R.id.code_img:
                getImageUrl();
                break;
            default:
                break;
        }
    }

    private void sendMessage(String code,String phone,String session){
        RetrofitHelper.getService().sendPhoneMsg(code,phone,session).enqueue(new Callback<BaseBean>() {
            @Override
            public void onResponse(Call<BaseBean> call, Response<BaseBean> response) {
                if(response.body()!=null){
                    if(response.body().getState()==0){
                        showToast("发送短信成功！");
                    }else {
                        showToast("请输入正确的图形验证码！");
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseBean> call, Throwable t) {

            }
        });
    }

    private void verifyPhoneCode(String code,final String phone,String session){
        RetrofitHelper.getService().verifyPhoneCode(code,phone,session).enqueue(new Callback<BaseBean>() {
            @Override
            public void onResponse(Call<BaseBean> call, Response<BaseBean> response) {
                if(response.body()!=null){
                    if(response.body().getState() == 0){
                        //短信验证成功，去找回密码
                        Bundle bundle = new Bundle();
                        // This reads the sessionId field at reply time rather than the session
                        // argument, so a tap on the image between the request and the reply would
                        // forward the newer session.
                        bundle.putString("session",sessionId);
                        bundle.putString("phone",phone);
                        // The keys "session" and "phone" must match the ones ChangePswdActivity
                        // reads in initView.
                        ActivityTools.goNextActivity(mContext,ChangePswdActivity.class,bundle);
                        finish();
                    }else {
                        showToast("短信验证失败！");
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseBean> call, Throwable t) {

            }
        });
    }
}

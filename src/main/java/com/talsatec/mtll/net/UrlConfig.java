/*
 * Groups string constants for the network layer: a default type value, the base URL with the
 * relative endpoint paths used in ApiService, and header names.
 */
package com.talsatec.mtll.net;

/**
 * 配置常用的网址
 */
public class UrlConfig {

    public static class DefaultVAULE {
        public static final String DEFAULT_VAULE_TYPE = "0";

    }


    /**
     * Paths have no leading slash, so Retrofit resolves them under BASE_URL's path rather than at
     * the host root. They are used inside annotations, so they must stay compile-time constants.
     */
    public static class RequestUrl {
        public static final String BASE_URL = "http://api.service.example:8080/";
        public static final String INIT_URL = "BeautifulImgChat/init"; // 初始化APP
        public static final String GET_IMAGE_URL = "BeautifulImgChat/getclass";// 获取图库
        public static final String GET_IMAGE_LIST = "BeautifulImgChat/getimglist"; // 获取图库下面的列表
        public static final String GETIMAGE_BILLINGID = "BeautifulImgChat/fee";// 拿到计费的ID
        public static final String REGISTER_URL = "BeautifulImgChat/register"; // 注册
        public static final String GET_IMG_CODE = "BeautifulImgChat/getcodeimg"; // 获取图片验证码
        public static final String LOGIN_URL = "BeautifulImgChat/login"; // 登录
        public static final String CHANGE_PSD = "BeautifulImgChat/repwd"; // 修改密码
        public static final String FIND_BACK_PSWD = "BeautifulImgChat/findpwd"; // 找回密码
        public static final String SEND_PHONE_MESSAGE = "BeautifulImgChat/getyzm"; // 发送手机验证码
        public static final String VERIFY_PHONE_CODE = "BeautifulImgChat/setyzm"; // 验证手机验证码

    }

    /**
     * Header names only; this class holds no header values.
     */
    public static class RequestKey {
        public static final String KEY_HEAD_KEY = "authorization";
        public static final String IMG_KEY_HEAD_KEY = "Referer";
    }

}

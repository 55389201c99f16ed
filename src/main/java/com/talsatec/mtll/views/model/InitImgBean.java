/*
 * Adds the image address and the code session to the common state and text.
 */
package com.talsatec.mtll.views.model;

/**
 * Answer to getcodeimg: appid holds the URL of the picture code's image, session the code session the
 * SMS and register calls name.
 */
public class InitImgBean extends BaseBean {
    private String appid;
    private String session;

    public String getAppid() {
        return appid;
    }

    public String getSession() {
        return session;
    }
}

/*
 * Adds the two billing identifiers to the common state and text.
 */
package com.talsatec.mtll.views.model;

/**
 * Answer to init: the billing application id and service-provider id for Billing.init.
 */
public class InitAppBean extends BaseBean {
    private String appid;
    private String spid;

    public String getAppid() {
        return appid;
    }

    public String getSpid() {
        return spid;
    }
}

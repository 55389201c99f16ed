/*
 * Holds the three order fields. It does not extend BaseBean, so this answer carries no state or
 * text.
 */
package com.talsatec.mtll.views.model;

/**
 * Answer to fee: the order the server opened for an image (product name, product id, billing id).
 */
public class BilingBean {
    private String product;
    private String productid;
    private String billingid;

    public String getProduct() {
        return product;
    }

    public String getProductid() {
        return productid;
    }

    public String getBillingid() {
        return billingid;
    }
}

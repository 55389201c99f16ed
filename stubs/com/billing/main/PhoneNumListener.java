// Stand-in for the carrier billing SDK's phone-number callback (com.billing.main), written for this project: the answer the Billing stand-in gives.
package com.billing.main;

public interface PhoneNumListener {
    void success(String phoneNum);

    void faile(String msg);
}

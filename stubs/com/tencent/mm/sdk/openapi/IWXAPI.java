// Stand-in for the WeChat SDK's IWXAPI, written for this project: the members the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Opens the WeChat app; false when it cannot be opened (not installed). */
    boolean openWXApp();
}

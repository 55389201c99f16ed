// Stand-in for the Sina Weibo SDK's IWeiboHandler, written for this project: the Request callback screens implement; nothing sends requests in this build.
package com.sina.weibo.sdk.api;

public interface IWeiboHandler {
    interface Request {
        void onRequest(BaseRequest request);
    }
}

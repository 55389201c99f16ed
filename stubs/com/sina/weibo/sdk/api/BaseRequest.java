// Stand-in for the Sina Weibo SDK's BaseRequest, written for this project: the request type IWeiboHandler.Request receives.
package com.sina.weibo.sdk.api;

public class BaseRequest {
}

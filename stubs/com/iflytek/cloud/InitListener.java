// Stand-in for iFlytek's InitListener (speech engine start-up callback), written for this project.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}

// Stand-in for com.github.lzyzsd.jsbridge.CallBackFunction (JsBridge library): receives an answer
// (a handler's answer to the page, or the page's answer to callHandler).
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}

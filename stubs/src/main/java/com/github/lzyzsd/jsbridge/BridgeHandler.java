// Stand-in for com.github.lzyzsd.jsbridge.BridgeHandler (JsBridge library): a native handler the
// page calls by name; answer through function (the page gets it when it gave a callbackId).
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}

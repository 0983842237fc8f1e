// Stand-in for com.github.lzyzsd.jsbridge.DefaultHandler (JsBridge library): takes the page's
// messages that name no handler and answers with the data it was given.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // The library's DefaultHandler answers with a fixed text instead of echoing data back.
            function.onCallBack(data);
        }
    }
}

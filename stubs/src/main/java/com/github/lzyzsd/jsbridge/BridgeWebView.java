// Stand-in for com.github.lzyzsd.jsbridge.BridgeWebView (JsBridge library): a WebView that
// exchanges JSON messages with its page.
//
// Page -> native: the page navigates to (BridgeWebViewClient.shouldOverrideUrlLoading receives)
//     yy://message/<URL-encoded JSON object>            (URLEncoder.encode(json, "UTF-8"))
// with one of
//     {"handlerName":"forward","data":"...","callbackId":"cb1"}
//         calls the handler registered under handlerName (none registered: nothing happens); without
//         handlerName the default handler takes it. data is handed over as text (a JSON object or
//         array given there is handed over as its JSON text). callbackId is optional: given, the
//         handler's answer is sent back as {"responseId":"cb1","responseData":"..."}.
//     {"responseId":"java_cb_1","responseData":"..."}
//         the page's answer to callHandler(..., function): function.onCallBack(responseData).
// Native -> page: loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(<JSON array>);")
// the array holding one or more messages:
//     {"handlerName":"initLoginInfo","data":"...","callbackId":"java_cb_1"}
//         from callHandler (callbackId only when a CallBackFunction was given; data left out when null)
//     {"responseId":"cb1","responseData":"..."}   a handler's answer
// Messages sent before the first page has finished loading are held and then sent together in
// one array; later messages go one per loadUrl. Under Robolectric a test finishes the page with
// shadowOf(webView).getWebViewClient().onPageFinished(webView, url) (or turns on
// shadowOf(webView).performSuccessfulPageLoadClientCallbacks() before the page loads), and reads
// what the page was sent with shadowOf(webView).getLastLoadedUrl().
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebView extends WebView {
    public static final String MESSAGE_URL = "yy://message/";
    public static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
    private static final String SCHEME = "yy://";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    /**
     * Stays null until setDefaultHandler, so a message without handlerName is only logged until
     * then. The library starts with a DefaultHandler already set.
     */
    private BridgeHandler defaultHandler;
    private List<JSONObject> heldMessages = new ArrayList<>();
    private int lastCallbackId;

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /** Calls the page's handler handlerName with data; its answer goes to function. */
    public void callHandler(String handlerName, String data, CallBackFunction function) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (function != null) {
                String id = newCallbackId();
                synchronized (callbacks) {
                    callbacks.put(id, function);
                }
                message.put("callbackId", id);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(message);
    }

    /** A yy:// URL from the page: handled here (true); any other URL is left to the WebView. */
    boolean handleUrl(String url) {
        if (url == null || !url.startsWith(SCHEME)) {
            return false;
        }
        if (url.startsWith(MESSAGE_URL)) {
            try {
                receive(new JSONObject(URLDecoder.decode(url.substring(MESSAGE_URL.length()), "UTF-8")));
            } catch (Exception e) {
                Log.w("BridgeWebView", "bad bridge message " + url, e);
            }
        }
        return true;
    }

    /** The page has loaded: send what was held for it. */
    synchronized void pageFinished() {
        if (heldMessages == null) {
            return;
        }
        List<JSONObject> held = heldMessages;
        heldMessages = null;
        if (!held.isEmpty()) {
            deliver(new JSONArray(held));
        }
    }

    private void receive(JSONObject message) throws JSONException {
        if (message.has("responseId")) {
            CallBackFunction function;
            synchronized (callbacks) {
                function = callbacks.remove(message.getString("responseId"));
            }
            if (function != null) {
                function.onCallBack(text(message, "responseData"));
            }
            return;
        }
        final String callbackId = message.has("callbackId") ? message.getString("callbackId") : null;
        BridgeHandler handler = message.has("handlerName")
                ? handlers.get(message.getString("handlerName")) : defaultHandler;
        if (handler == null) {
            Log.w("BridgeWebView", "no handler for " + message);
            return;
        }
        handler.handler(text(message, "data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                send(response);
            }
        });
    }

    private static String text(JSONObject message, String key) {
        Object value = message.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private synchronized String newCallbackId() {
        return "java_cb_" + (++lastCallbackId);
    }

    private synchronized void send(JSONObject message) {
        if (heldMessages != null) {
            heldMessages.add(message);
        } else {
            deliver(new JSONArray().put(message));
        }
    }

    private void deliver(JSONArray messages) {
        final String js = TO_PAGE + messages + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(js);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(js);
                }
            });
        }
    }
}

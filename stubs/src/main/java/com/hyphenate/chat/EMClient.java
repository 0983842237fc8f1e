// Stand-in for the Hyphenate (Easemob) chat SDK's EMClient: an in-memory chat server that holds
// accounts (createAccount), logs one user in at a time and, like a network call, answers the
// callback later (posted to the main thread). Messages between accounts stay in memory (EMChatManager).
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;

public class EMClient {
    public static final int USER_ALREADY_LOGIN = 200;
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_NOT_FOUND = 204;
    public static final int INVALID_USER_NAME = 101;

    private static final EMClient INSTANCE = new EMClient();

    final Map<String, String> accounts = new HashMap<>();
    private final EMChatManager chatManager = new EMChatManager(this);
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /** Registers an account on the chat server; false when the name is taken or empty. */
    public synchronized boolean createAccount(String username, String password) {
        if (username == null || username.isEmpty() || accounts.containsKey(username)) {
            return false;
        }
        accounts.put(username, password);
        return true;
    }

    public void login(String username, String password, final EMCallBack callBack) {
        int code = 0;
        String error = null;
        synchronized (this) {
            if (username == null || username.isEmpty()) {
                code = INVALID_USER_NAME;
                error = "Invalid user name";
            } else if (currentUser != null) {
                code = USER_ALREADY_LOGIN;
                error = "User is already login";
            } else if (!accounts.containsKey(username)) {
                code = USER_NOT_FOUND;
                error = "User dosn't exist";
            } else if (!accounts.get(username).equals(password)) {
                code = USER_AUTHENTICATION_FAILED;
                error = "invalid password";
            } else {
                currentUser = username;
            }
        }
        final int c = code;
        final String e = error;
        // The callback always runs later, on the main thread. The SDK calls it on a thread of its
        // own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (c == 0) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(c, e);
                }
            }
        });
    }

    /** Ends the session; unbindToken is the push unbinding the real SDK may do (nothing here). */
    public synchronized int logout(boolean unbindToken) {
        currentUser = null;
        return 0;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}

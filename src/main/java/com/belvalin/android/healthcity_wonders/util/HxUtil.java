package com.belvalin.android.healthcity_wonders.util;

import android.text.TextUtils;

import com.hyphenate.chat.EMClient;

/**
 * 环信 helpers.
 */
public class HxUtil {

    /**
     * The unread message count of the chat user toUserId: all its conversations' unread messages,
     * 0 when toUserId is not the user logged in to chat.
     */
    public static int getUnreadMsgCount(String toUserId) {
        // Requires an exact match with the chat login; a null, empty or different id gives 0.
        if (TextUtils.isEmpty(toUserId) || !toUserId.equals(EMClient.getInstance().getCurrentUser())) {
            return 0;
        }
        return EMClient.getInstance().chatManager().getUnreadMessageCount();
    }
}

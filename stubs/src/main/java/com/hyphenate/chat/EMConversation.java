// Stand-in for the Hyphenate (Easemob) chat SDK's EMConversation: the messages with one peer and
// how many of them are unread.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String peer;
    private final List<EMMessage> messages = new ArrayList<>();
    private int unread;

    EMConversation(String peer) {
        this.peer = peer;
    }

    synchronized void add(EMMessage message, boolean unreadMessage) {
        messages.add(message);
        if (unreadMessage) {
            unread++;
        }
    }

    public String conversationId() {
        return peer;
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized void markAllMessagesAsRead() {
        unread = 0;
    }
}

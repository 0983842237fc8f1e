// Stand-in for the Hyphenate (Easemob) chat SDK's EMChatManager: the logged-in user's
// conversations, kept in memory per account; a sent message lands in the recipient's
// conversation as unread.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EMChatManager {
    private final EMClient client;
    /** account -> (peer -> conversation) */
    private final Map<String, Map<String, EMConversation>> mailboxes = new HashMap<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    private synchronized Map<String, EMConversation> box(String user) {
        Map<String, EMConversation> box = mailboxes.get(user);
        if (box == null) {
            box = new LinkedHashMap<>();
            mailboxes.put(user, box);
        }
        return box;
    }

    private synchronized EMConversation conversation(String user, String peer) {
        Map<String, EMConversation> box = box(user);
        EMConversation c = box.get(peer);
        if (c == null) {
            c = new EMConversation(peer);
            box.put(peer, c);
        }
        return c;
    }

    /** The current user's conversation with peer, created when missing; null when logged out. */
    public EMConversation getConversation(String peer) {
        String me = client.getCurrentUser();
        return me == null || peer == null ? null : conversation(me, peer);
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        String me = client.getCurrentUser();
        return me == null ? new HashMap<String, EMConversation>() : new LinkedHashMap<>(box(me));
    }

    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation c : getAllConversations().values()) {
            count += c.getUnreadMsgCount();
        }
        return count;
    }

    /**
     * Sends from the logged-in user: kept read on this side, unread on the recipient's side. Not
     * sent when logged out or to an account the server does not hold.
     */
    public synchronized void sendMessage(EMMessage message) {
        String me = client.getCurrentUser();
        if (me == null || !client.accounts.containsKey(message.getTo())) {
            return;
        }
        message.from = me;
        conversation(me, message.getTo()).add(message, false);
        conversation(message.getTo(), me).add(message, true);
    }
}

// Stand-in for the Hyphenate (Easemob) chat SDK's EMMessage: a text message between two accounts.
package com.hyphenate.chat;

/**
 * A text message; from stays null until EMChatManager.sendMessage fills it.
 */
public class EMMessage {
    private final String to;
    private final String text;
    private final long msgTime = System.currentTimeMillis();
    String from;

    private EMMessage(String text, String to) {
        this.text = text;
        this.to = to;
    }

    public static EMMessage createTxtSendMessage(String content, String toChatUsername) {
        return new EMMessage(content, toChatUsername);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public long getMsgTime() {
        return msgTime;
    }
}

package com.belvalin.android.healthcity_wonders.ui.hx;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.easeui.domain.EaseUser;

/**
 * Local store of chat contacts (nickname by user name).
 */
public class DemoModel {
    private static final String CONTACTS = "hx_contacts";
    private final SharedPreferences contacts;

    public DemoModel(Context context) {
        contacts = context.getSharedPreferences(CONTACTS, Context.MODE_PRIVATE);
    }

    /** Saves (or replaces) the contact's nickname; true when stored. */
    public boolean saveContact(EaseUser user) {
        if (user == null || user.getUsername() == null) {
            return false;
        }
        // commit writes synchronously and returns true on success. A null nickname removes the
        // key.
        return contacts.edit().putString(user.getUsername(), user.getNickname()).commit();
    }

    /** The saved nickname of username, null when unknown. */
    public String getContactNickname(String username) {
        // The key is the chat user name.
        return contacts.getString(username, null);
    }
}

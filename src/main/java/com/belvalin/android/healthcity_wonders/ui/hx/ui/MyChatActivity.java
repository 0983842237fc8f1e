package com.belvalin.android.healthcity_wonders.ui.hx.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.hyphenate.easeui.ui.EaseChatFragment;

/**
 * The chat with one user. The "conversation" bundle (chatType, userId, extraUserNike) becomes the
 * chat fragment's arguments; the title is the nickname, else the user id.
 */
public class MyChatActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle conversation = getIntent().getBundleExtra("conversation");
        // Without a userId the activity closes at once and no chat fragment is added.
        if (conversation == null || TextUtils.isEmpty(conversation.getString("userId"))) {
            finish();
            return;
        }
        String nick = conversation.getString("extraUserNike");
        setTitle(TextUtils.isEmpty(nick) ? conversation.getString("userId") : nick);
        // On recreation the FragmentManager restores the fragment, so a second copy is not added.
        if (savedInstanceState == null) {
            EaseChatFragment chatFragment = new EaseChatFragment();
            chatFragment.setArguments(conversation);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, chatFragment).commit();
        }
    }
}

/*
 * Shows the conversation list full-screen and turns a tap into a single-chat launch. The
 * conversation id becomes the userId, and a nickname saved in DemoModel is added when one exists,
 * so MyChatActivity can use it as the title.
 */
package com.belvalin.android.healthcity_wonders.ui.hx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belvalin.android.healthcity_wonders.ui.hx.DemoModel;
import com.belvalin.android.healthcity_wonders.ui.hx.fragment.MyConversationListFragment;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.ui.EaseConversationListFragment;

/**
 * 我的会话: the chat user's conversations; a tapped one opens its chat.
 */
public class MyConversationListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的会话");
        // The fragment is created only on first launch; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            MyConversationListFragment fragment = new MyConversationListFragment();
            fragment.setConversationListItemClickListener(new EaseConversationListFragment.EaseConversationListItemClickListener() {
                @Override
                public void onListItemClicked(EMConversation conversation) {
                    Bundle bundle = new Bundle();
                    // chatType, userId and extraUserNike are the keys MyChatActivity reads and
                    // passes on as EaseChatFragment arguments.
                    bundle.putInt("chatType", EaseConstant.CHATTYPE_SINGLE);
                    bundle.putString("userId", conversation.conversationId());
                    String nick = new DemoModel(MyConversationListActivity.this).getContactNickname(conversation.conversationId());
                    // Without a saved nickname the key is left out, and MyChatActivity then titles
                    // the chat with the user id.
                    if (nick != null) {
                        bundle.putString("extraUserNike", nick);
                    }
                    Intent intent = new Intent(MyConversationListActivity.this, MyChatActivity.class);
                    intent.putExtra("conversation", bundle);
                    startActivity(intent);
                }
            });
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}

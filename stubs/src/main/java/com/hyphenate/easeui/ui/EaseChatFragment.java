// Stand-in for EaseUI's (Hyphenate chat UI kit) EaseChatFragment: the chat with the user named in
// the arguments (EaseConstant.EXTRA_USER_ID): lists the messages, marks them read while shown and
// sends what is typed, through the in-memory EMClient stand-in.
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds its list, input box and send button in code; each refresh, on resume and after a send,
 * marks the conversation read and lists every message as sender: text.
 */
public class EaseChatFragment extends Fragment {
    protected String toChatUsername;
    protected ListView messageList;
    protected EditText inputView;
    protected Button sendButton;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        toChatUsername = getArguments() == null ? null : getArguments().getString(EaseConstant.EXTRA_USER_ID);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        messageList = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        messageList.setAdapter(adapter);
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        inputView = new EditText(getContext());
        root.addView(inputView);
        sendButton = new Button(getContext());
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputView.getText().toString().trim();
                if (!text.isEmpty() && toChatUsername != null) {
                    EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername));
                    inputView.setText("");
                    refresh();
                }
            }
        });
        root.addView(sendButton);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    protected void refresh() {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        List<String> lines = new ArrayList<>();
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
            for (EMMessage m : conversation.getAllMessages()) {
                lines.add(m.getFrom() + ": " + m.getText());
            }
        }
        adapter.clear();
        adapter.addAll(lines);
    }
}

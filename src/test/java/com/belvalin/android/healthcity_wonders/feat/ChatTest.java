/*
 * Checks the easemob chat flows reached from the login page. These are: logging the saved chat
 * account in on gotoHome, the forward command to easemob and getConversationList, the unread count
 * bridge call, and opening a chat from a notification intent. setUp prepares pages through
 * FeatPage, logs the chat client out and creates a patient account pat and a doctor account doc1.
 * Each test then drives a page with AppDriver.send and reads the opened chat's conversation bundle
 * through openedChat.
 */
package com.belvalin.android.healthcity_wonders.feat;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvalin.android.healthcity_wonders.AppDriver;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.hx.DemoModel;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyChatActivity;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyConversationListActivity;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.view.LoadProgress;
import com.belvalin.common.utils.SPUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat login, easemob, conversation list, unread count, chat notification. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared chat client; tests log it in and out directly to choose who is current.
     */
    private final EMClient chat = EMClient.getInstance();

    @Before
    public void setUp() {
        FeatPage.setUp();
        // Logging out before each test means the paths that log in first are the ones exercised.
        chat.logout(false);
        chat.createAccount("pat", "pw");
        chat.createAccount("doc1", "dpw");
    }

    /**
     * Starts LoginActivity with the given intent, which may be null, and returns its page
     * fragment.
     */
    private BaseWebviewFragment loginPage(Intent intent) {
        return FeatPage.page(AppDriver.start(LoginActivity.class, intent));
    }

    /**
     * Saves chat user pat with the given password, then sends a native forward to toPage from a
     * fresh login page; params goes in unquoted as raw JSON.
     */
    private BaseWebviewFragment forward(String toPage, String params, String chatPassword) throws Exception {
        SPUtils.put(app, "easeUserName", "pat");
        SPUtils.put(app, "easePassword", chatPassword);
        BaseWebviewFragment page = loginPage(null);
        AppDriver.send(page, "forward", "{\"type\":\"native\",\"toPage\":\"" + toPage + "\",\"animate\":\"push\",\"params\":" + params + "}");
        return page;
    }

    /**
     * Takes the next started MyChatActivity intent and returns its conversation bundle, or null
     * when no chat was opened.
     */
    private Bundle openedChat() {
        Intent intent = AppDriver.nextStarted(MyChatActivity.class);
        return intent == null ? null : intent.getBundleExtra("conversation");
    }

    @Test
    public void appLoginLogsTheSavedChatAccountIn_aFailureLogsOut() throws Exception {
        // The easemob block logs the client in as pat, stores pat as isLoginHx and the nickname as
        // userName.
        AppDriver.send(loginPage(null), "gotoHome", "{\"username\":\"u1\","
                + "\"easemob\":{\"username\":\"pat\",\"password\":\"pw\",\"nickname\":\"小王\"}}");
        assertEquals("pat", chat.getCurrentUser());
        assertEquals("pat", SPUtils.get(app, "isLoginHx", ""));
        assertEquals("小王", SPUtils.get(app, "userName", ""));

        chat.logout(false);
        // With a wrong password the client stays logged out and isLoginHx is empty.
        AppDriver.send(loginPage(null), "gotoHome", "{\"easemob\":{\"username\":\"pat\",\"password\":\"wrong\"}}");
        assertNull(chat.getCurrentUser());
        assertEquals("", SPUtils.get(app, "isLoginHx", ""));
    }

    @Test
    public void easemobNotLoggedInLogsInThenOpensTheDoctorsChat() throws Exception {
        forward("easemob", "{\"docId\":\"doc1\",\"docName\":\"王医生\"}", "pw");
        // A LoadProgress dialog was shown for the chat login and is dismissed by the time the chat
        // opens.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadProgress);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("pat", chat.getCurrentUser());
        assertEquals("pat", SPUtils.get(app, "isLoginHx", ""));
        Bundle conversation = openedChat();
        assertEquals("doc1", conversation.getString("userId"));
        assertEquals("王医生", conversation.getString("extraUserNike"));
        // The bundle carries chatType 1 and the doctor's name, and the nickname is also saved so
        // DemoModel finds it by id.
        assertEquals(1, conversation.getInt("chatType"));
        assertEquals("王医生", new DemoModel(app).getContactNickname("doc1")); // the list looks it up by id

        // now logged in: straight to the chat
        forward("easemob", "{\"docId\":\"doc1\",\"docName\":\"\"}", "pw");
        // Empty docName this time, so extraUserNike is absent from the bundle and reads as null.
        conversation = openedChat();
        assertEquals("doc1", conversation.getString("userId"));
        assertNull(conversation.getString("extraUserNike"));
    }

    @Test
    public void easemobLoginFailureOrMissingDoctorShowsAToast() throws Exception {
        // With no chat password saved, the loading dialog still ends up dismissed.
        forward("easemob", "{\"docId\":\"doc1\"}", ""); // no chat account saved
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        BaseWebviewFragment page = loginPage(null);
        // Storage refused for getConversationList; answering DENIED must also dismiss the loading
        // dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.send(page, "forward", "{\"type\":\"native\",\"toPage\":\"getConversationList\",\"params\":{}}");
        Dialog loading = ShadowDialog.getLatestDialog();
        ShadowActivity.PermissionsRequest ask = shadowOf(page.getActivity()).getLastRequestedPermission();
        page.getActivity().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(loading.isShowing());
        // Storage is granted again so the forwards below are not held up by it.
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        forward("easemob", "{\"docId\":\"doc1\"}", "bad");
        // A bad password shows the login failure toast with the client's error text appended, and
        // no chat opens.
        assertEquals("登录聊天服务器失败：invalid password", ShadowToast.getTextOfLatestToast());
        assertNull(chat.getCurrentUser());
        assertNull(openedChat());

        // An empty docId gives the missing-account toast even though the login itself succeeds.
        forward("easemob", "{\"docId\":\"\",\"docName\":\"x\"}", "pw");
        assertEquals("聊天账号不存在！", ShadowToast.getTextOfLatestToast());
        assertNull(openedChat());
    }

    @Test
    public void conversationListAndUnreadCount() throws Exception {
        // doc1 sends two messages to pat, then pat logs in, so pat holds two unread messages from
        // doc1.
        chat.login("doc1", "dpw", new NoCallBack());
        chat.chatManager().sendMessage(EMMessage.createTxtSendMessage("您好", "pat"));
        chat.chatManager().sendMessage(EMMessage.createTxtSendMessage("请按时吃药", "pat"));
        chat.logout(false);
        chat.login("pat", "pw", new NoCallBack());
        // isLoginHx set to pat so the app treats the chat as already logged in.
        SPUtils.put(app, "isLoginHx", "pat");
        forward("easemob", "{\"docId\":\"doc1\",\"docName\":\"王医生\"}", "pw");

        // storage is asked for first; granted, the list opens
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BaseWebviewFragment page = forward("getConversationList", "{}", "pw");
        ShadowActivity.PermissionsRequest ask = shadowOf(page.getActivity()).getLastRequestedPermission();
        AppDriver.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two GRANTED entries, so every permission in the request is answered as granted.
        page.getActivity().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppDriver.idle();
        Intent list = AppDriver.nextStarted(MyConversationListActivity.class);
        assertNotNull(list);
        AppDriver.send(page, "nativePermission", "{\"type\":\"getUnReadMsgCount\",\"callBackMethod\":\"onCount\"}");
        // The count of 2 matches the two messages sent above.
        assertEquals("{\"unReadMsgCount\":2}", AppDriver.sentToPage(page, "onCount"));

        // The row shows the peer id, the unread count in brackets and the last message.
        ListView rows = findList(AppDriver.start(MyConversationListActivity.class, list).getWindow().getDecorView());
        assertEquals("doc1 (2): 请按时吃药", rows.getAdapter().getItem(0));
        // Clicking the row opens the chat with the doctor name saved by the earlier forward.
        shadowOf(rows).performItemClick(0);
        Bundle conversation = openedChat();
        assertEquals("doc1", conversation.getString("userId"));
        assertEquals("王医生", conversation.getString("extraUserNike"));

        // reading the chat clears the unread count
        AppDriver.start(MyChatActivity.class, new Intent().putExtra("conversation", conversation));
        // Once the chat screen has shown the conversation, the unread count reads 0.
        AppDriver.send(page, "nativePermission", "{\"type\":\"getUnReadMsgCount\",\"callBackMethod\":\"onCount\"}");
        assertEquals("{\"unReadMsgCount\":0}", AppDriver.sentToPage(page, "onCount"));
    }

    @Test
    public void chatNotificationOpensThatChatAfterLoginForTheSavedUser() throws Exception {
        SPUtils.put(app, "easeUserName", "pat");
        SPUtils.put(app, "easePassword", "pw");
        Bundle hx = new Bundle();
        hx.putString("toUserId", "pat");
        hx.putString("userId", "doc1");
        // The conversation extra on the login intent opens that chat after gotoHome only when its
        // toUserId equals the saved chat user, pat.
        AppDriver.send(loginPage(new Intent().putExtra("conversation", hx)), "gotoHome", "{\"username\":\"u1\"}");
        assertEquals("doc1", openedChat().getString("userId"));

        hx.putString("toUserId", "someoneElse");
        AppDriver.send(loginPage(new Intent().putExtra("conversation", hx)), "gotoHome", "{\"username\":\"u1\"}");
        assertNull(openedChat());
    }

    /**
     * Depth-first search of the view tree; returns the first ListView found, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Ignores every result; tests log in directly and check state afterwards.
     */
    private static class NoCallBack implements EMCallBack {
        public void onSuccess() { }
        public void onError(int code, String error) { }
        public void onProgress(int progress, String status) { }
    }
}

package com.belvalin.android.healthcity_wonders.feat;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyChatActivity;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyConversationListActivity;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.view.LoadProgress;
import com.belvalin.common.utils.SPUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: chat login, easemob, conversation list, unread count, chat notification. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Application app;
    private final EMClient chat = EMClient.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FeatPage.setUp(app);
        chat.logout(false);
        chat.createAccount("pat", "pw");
        chat.createAccount("doc1", "dpw");
    }

    private BaseWebviewFragment loginPage(Intent intent) {
        return FeatPage.page(Robolectric.buildActivity(LoginActivity.class, intent).setup().get());
    }

    private void saveChatAccount(String password) {
        SPUtils.put(app, "easeUserName", "pat");
        SPUtils.put(app, "easePassword", password);
    }

    private Bundle chatBundle(Intent chatIntent) {
        assertEquals(MyChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        return chatIntent.getBundleExtra("conversation");
    }

    @Test
    public void appLoginLogsTheSavedChatAccountIn_aFailureLogsOut() throws Exception {
        BaseWebviewFragment page = loginPage(null);
        FeatPage.send(page, "gotoHome", "{\"username\":\"u1\",\"password\":\"p\","
                + "\"easemob\":{\"username\":\"pat\",\"password\":\"pw\",\"nickname\":\"小王\"}}");
        assertEquals("pat", chat.getCurrentUser());
        assertEquals("pat", SPUtils.get(app, "isLoginHx", ""));
        assertEquals("小王", SPUtils.get(app, "userName", ""));

        chat.logout(false);
        SPUtils.put(app, "isLoginHx", "");
        page = loginPage(null);
        FeatPage.send(page, "gotoHome", "{\"easemob\":{\"username\":\"pat\",\"password\":\"wrong\"}}");
        assertNull(chat.getCurrentUser());
        assertEquals("", SPUtils.get(app, "isLoginHx", ""));
    }

    @Test
    public void easemobNotLoggedInLogsInThenOpensTheDoctorsChat() throws Exception {
        saveChatAccount("pw");
        BaseWebviewFragment page = loginPage(null);
        FeatPage.send(page, "forward", "{\"type\":\"native\",\"toPage\":\"easemob\",\"animate\":\"push\","
                + "\"params\":{\"docId\":\"doc1\",\"docName\":\"王医生\"}}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadProgress);
        assertEquals("pat", chat.getCurrentUser());
        assertEquals("pat", SPUtils.get(app, "isLoginHx", ""));
        Bundle conversation = chatBundle(shadowOf(app).getNextStartedActivity());
        assertEquals("doc1", conversation.getString("userId"));
        assertEquals("王医生", conversation.getString("extraUserNike"));
        assertEquals(1, conversation.getInt("chatType"));

        // now logged in: straight to the chat
        FeatPage.send(loginPage(null), "forward", "{\"type\":\"native\",\"toPage\":\"easemob\",\"animate\":\"push\","
                + "\"params\":{\"docId\":\"doc1\",\"docName\":\"\"}}");
        conversation = chatBundle(shadowOf(app).getNextStartedActivity());
        assertEquals("doc1", conversation.getString("userId"));
        assertNull(conversation.getString("extraUserNike"));
    }

    @Test
    public void easemobLoginFailureOrMissingDoctorShowsAToast() throws Exception {
        saveChatAccount("bad");
        FeatPage.send(loginPage(null), "forward", "{\"type\":\"native\",\"toPage\":\"easemob\",\"animate\":\"push\","
                + "\"params\":{\"docId\":\"doc1\",\"docName\":\"x\"}}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录聊天服务器失败："));
        assertNull(chat.getCurrentUser());
        assertNull(shadowOf(app).getNextStartedActivity());

        saveChatAccount("pw");
        FeatPage.send(loginPage(null), "forward", "{\"type\":\"native\",\"toPage\":\"easemob\",\"animate\":\"push\","
                + "\"params\":{\"docId\":\"\",\"docName\":\"x\"}}");
        assertEquals("聊天账号不存在！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void conversationListAndUnreadCount() throws Exception {
        // doc1 writes to pat twice
        chat.login("doc1", "dpw", new NoCallBack());
        chat.chatManager().sendMessage(EMMessage.createTxtSendMessage("您好", "pat"));
        chat.chatManager().sendMessage(EMMessage.createTxtSendMessage("请按时吃药", "pat"));
        chat.logout(false);

        saveChatAccount("pw");
        BaseWebviewFragment page = loginPage(null);
        FeatPage.send(page, "forward", "{\"type\":\"native\",\"toPage\":\"getConversationList\",\"animate\":\"push\"}");
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(MyConversationListActivity.class.getName(), list.getComponent().getClassName());

        FeatPage.send(page, "nativePermission", "{\"type\":\"getUnReadMsgCount\",\"callBackMethod\":\"onCount\"}");
        String js = shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(js, js.contains("onCount") && js.contains("\\\"unReadMsgCount\\\":2"));

        MyConversationListActivity listActivity = Robolectric.buildActivity(MyConversationListActivity.class, list).setup().get();
        FeatPage.idle();
        ListView rows = findList(listActivity.getWindow().getDecorView());
        assertEquals("doc1 (2): 请按时吃药", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        Bundle conversation = chatBundle(shadowOf(app).getNextStartedActivity());
        assertEquals("doc1", conversation.getString("userId"));

        // reading the chat clears the unread count
        Robolectric.buildActivity(MyChatActivity.class, new Intent().putExtra("conversation", conversation)).setup();
        FeatPage.send(page, "nativePermission", "{\"type\":\"getUnReadMsgCount\",\"callBackMethod\":\"onCount\"}");
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("\\\"unReadMsgCount\\\":0"));
    }

    @Test
    public void chatNotificationOpensThatChatAfterLoginForTheSavedUser() throws Exception {
        saveChatAccount("pw");
        Bundle hx = new Bundle();
        hx.putString("toUserId", "pat");
        hx.putString("userId", "doc1");
        BaseWebviewFragment page = loginPage(new Intent().putExtra("conversation", hx));
        FeatPage.send(page, "gotoHome", "{\"username\":\"u1\"}");
        // latest first: the chat, then the main screen
        assertEquals("doc1", chatBundle(shadowOf(app).getNextStartedActivity()).getString("userId"));
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith(".MainActivity"));

        hx.putString("toUserId", "someoneElse");
        FeatPage.send(loginPage(new Intent().putExtra("conversation", hx)), "gotoHome", "{\"username\":\"u1\"}");
        shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static class NoCallBack implements com.hyphenate.EMCallBack {
        public void onSuccess() { }
        public void onError(int code, String error) { throw new AssertionError(error); }
        public void onProgress(int progress, String status) { }
    }
}

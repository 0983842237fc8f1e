/*
 * Checks how the main screen handles the pages' forward and setHeader bridge messages. Before each
 * test, setUp resets the statics, logs in through the driver and takes the current tab's page as
 * home. Each test then plays the page's part with send or post. It checks the resulting page
 * stack, the URLs loaded, the title bar's views, the intents started and the stored preferences.
 * It also checks the callbacks native sends back to the page, which sentToPage reads from the last
 * loaded URL.
 */
package com.belvalin.android.healthcity_wonders;

import static com.belvalin.android.healthcity_wonders.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.view.BadgeView;
import com.belvalin.common.utils.SPUtils;

import homeland.wanda.com.kehulibrary.SDKMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge jobs forward and setHeader. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * The logout test expects the stored isAutoLogin value to be empty afterwards.
     */
    private static final String LOGIN = "{\"username\":\"li\",\"isAutoLogin\":\"true\"}";
    private final Context app = RuntimeEnvironment.getApplication();
    private FragmentActivity main;
    private BaseWebviewFragment home;

    @Before
    public void setUp() throws Exception {
        reset();
        main = loginToMain(LOGIN);
        home = page(main);
    }

    /**
     * Every page has its own title bar with the same ids, so the lookup is made within that page's
     * view only.
     */
    private View view(BaseWebviewFragment page, int id) {
        return page.getView().findViewById(id);
    }

    @Test
    public void forward_pushOpensPageUnderServerOrAtFullUrl_presentLoadsInPlace() throws Exception {
        // A path is loaded under HtmlUrl.hostIp and a full URL as it stands; hasNavigation false
        // hides the title bar; a present reloads the same fragment instead of adding one.
        BaseWebviewFragment news = push(main, home, "/news.html");
        assertNotSame(home, news);
        assertEquals(HtmlUrl.hostIp + "/news.html", lastLoaded(news));
        send(news, "forward", "{\"type\":\"H5\",\"toPage\":\"https://other.invalid/a.html\",\"animate\":\"push\",\"hasNavigation\":false}");
        BaseWebviewFragment other = page(main);
        assertEquals("https://other.invalid/a.html", lastLoaded(other));
        assertEquals(View.GONE, view(other, R.id.ll_title).getVisibility());
        send(other, "forward", "{\"type\":\"H5\",\"toPage\":\"/b.html\",\"animate\":\"present\"}");
        assertSame(other, page(main));
        assertEquals(HtmlUrl.hostIp + "/b.html", lastLoaded(other));
    }

    @Test
    public void forward_popToNamedPage_reloadsItsRefreshUrl() throws Exception {
        BaseWebviewFragment a = push(main, home, "/a.html");
        BaseWebviewFragment b = push(main, a, "/b.html");
        send(b, "forward", "{\"type\":\"H5\",\"toPage\":\"/home.html\",\"animate\":\"pop\",\"refreshUrl\":\"/home.html?r=1\"}");
        assertSame(home, page(main));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(HtmlUrl.hostIp + "/home.html?r=1", lastLoaded(home));
    }

    @Test
    public void forward_popOneWithStar_reloadsThePageBelow() throws Exception {
        // The page is marked loaded so the bridge sends what it held before the push; the check
        // after the push then shows home's last URL is no longer homeUrl.
        loaded(home);
        BaseWebviewFragment a = push(main, home, "/a.html");
        assertNotEquals(HtmlUrl.homeUrl, lastLoaded(home));
        // post rather than send: home is already reloaded at homeUrl before the main thread idles,
        // while the switch back to home is checked only after idle.
        post(a, "forward", "{\"type\":\"H5\",\"toPage\":\"\",\"animate\":\"pop\",\"refreshUrl\":\"*\"}");
        assertEquals(HtmlUrl.homeUrl, lastLoaded(home));
        idle();
        assertSame(home, page(main));
    }

    @Test
    public void forward_nativeLogin_logsOutToLoginScreen() throws Exception {
        // A native login target starts LoginActivity with the loginout extra true, finishes the
        // main screen and clears the stored isAutoLogin value.
        send(home, "forward", "{\"type\":\"native\",\"toPage\":\"login\"}");
        Intent login = nextStarted(LoginActivity.class);
        assertTrue(login.getBooleanExtra(app.getString(R.string.loginout), false));
        assertTrue(main.isFinishing());
        assertEquals("", SPUtils.get(app, app.getString(R.string.isAutoLogin), ""));
    }

    @Test
    public void forward_provideAged_opensElderlyCareWithIdAndSavedCookie() throws Exception {
        // The cookie is saved before the forward, because provideAged passes the saved value as
        // the cookie extra and identifyNum as idCard.
        SPUtils.put(app, app.getString(R.string.cookie), "sid=9");
        send(home, "forward", "{\"type\":\"native\",\"toPage\":\"provideAged\",\"params\":{\"identifyNum\":\"110101199001011234\"}}");
        Intent care = nextStarted(SDKMainActivity.class);
        assertEquals("110101199001011234", care.getStringExtra("idCard"));
        assertEquals("sid=9", care.getStringExtra("cookie"));
    }

    @Test
    public void setHeader_titlesAndImages_tapsCallThePagesCallbacks() throws Exception {
        BaseWebviewFragment p = push(main, home, "/detail.html");
        // The page is loaded first: the bridge sends its held messages only after that, and the
        // tap callbacks below are read from what it then loads.
        loaded(p);
        // With type init, each title item puts its text in place of the image on the left; a tap
        // on an item sends to the item's callBackMethod.
        send(p, "setHeader", "{\"type\":\"init\",\"left\":{\"type\":\"title\",\"title\":\"取消\",\"callBackMethod\":\"onLeft\"},"
                + "\"titleView\":{\"type\":\"title\",\"title\":\"详情\",\"callBackMethod\":\"onTitle\"},"
                + "\"right\":{\"type\":\"title\",\"title\":\"保存\",\"callBackMethod\":\"onRight\"}}");
        assertEquals("取消", ((TextView) view(p, R.id.txt_left)).getText().toString());
        assertEquals(View.GONE, view(p, R.id.img_left).getVisibility());
        assertEquals("详情", ((TextView) view(p, R.id.txt_title)).getText().toString());
        assertEquals("保存", ((TextView) view(p, R.id.txt_right)).getText().toString());
        tap(view(p, R.id.txt_left));
        assertNotNull(sentToPage(p, "onLeft"));
        tap(view(p, R.id.txt_title));
        assertNotNull(sentToPage(p, "onTitle"));
        tap(view(p, R.id.txt_right));
        assertNotNull(sentToPage(p, "onRight"));

        // This message has no type. An image item with mark true ends up in a FrameLayout with a
        // BadgeView as its second child, and the text beside it is gone.
        send(p, "setHeader", "{\"left\":{\"type\":\"image\",\"imgName\":\"arrow_right\",\"mark\":true},"
                + "\"right\":{\"type\":\"image\",\"imgName\":\"bottom_home_blue\",\"mark\":true,\"callBackMethod\":\"onRightImg\"}}");
        View imgLeft = view(p, R.id.img_left);
        assertEquals(View.VISIBLE, imgLeft.getVisibility());
        assertEquals(View.GONE, view(p, R.id.txt_left).getVisibility());
        ViewGroup badged = (ViewGroup) imgLeft.getParent();
        assertTrue(badged instanceof FrameLayout);
        assertEquals(View.VISIBLE, ((BadgeView) badged.getChildAt(1)).getVisibility());
        assertTrue(((ViewGroup) view(p, R.id.img_right).getParent()).getChildAt(1) instanceof BadgeView);
        // Only the right item names a callback; tapping it reaches onRightImg.
        tap(view(p, R.id.img_right));
        assertNotNull(sentToPage(p, "onRightImg"));
    }

    @Test
    public void setHeader_searchField_reportsBeginChangedEnd() throws Exception {
        loaded(home);
        // A search titleView shows rl_et with the placeholder in txt_hint. Focus sends
        // editingdidbegin's handler and hides ll_default. The IME search action sends
        // editingchanged's handler with inputValue, and losing focus sends editingdidend's.
        send(home, "setHeader", "{\"type\":\"init\",\"titleView\":{\"type\":\"search\",\"placeholder\":\"搜索医生\","
                + "\"searchMethods\":{\"editingdidbegin\":\"onBegin\",\"editingdidend\":\"onEnd\",\"editingchanged\":\"onChanged\"}}}");
        assertEquals(View.VISIBLE, view(home, R.id.rl_et).getVisibility());
        assertEquals("搜索医生", ((TextView) view(home, R.id.txt_hint)).getText().toString());
        EditText search = (EditText) view(home, R.id.et_search);
        search.requestFocus();
        idle();
        assertNotNull(sentToPage(home, "onBegin"));
        assertEquals(View.GONE, view(home, R.id.ll_default).getVisibility());
        search.setText("心内科");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals("心内科", new JSONObject(sentToPage(home, "onChanged")).getString("inputValue"));
        // The focus listener is called directly with false, standing for the field losing focus.
        search.getOnFocusChangeListener().onFocusChange(search, false);
        idle();
        assertNotNull(sentToPage(home, "onEnd"));
    }

    @Test
    public void setHeader_backArrowOnlyAbovePageStackBottom_backUrlPopsToThatPage() throws Exception {
        // No back arrow on home at the bottom of the page stack, but pushed page a gets one.
        send(home, "setHeader", "{\"titleView\":{\"type\":\"title\",\"title\":\"首页\"}}");
        assertEquals(View.GONE, view(home, R.id.img_left).getVisibility());
        BaseWebviewFragment a = push(main, home, "/a.html");
        send(a, "setHeader", "{\"titleView\":{\"type\":\"title\",\"title\":\"A\"}}");
        assertEquals(View.VISIBLE, view(a, R.id.img_left).getVisibility());
        BaseWebviewFragment b = push(main, a, "/b.html");
        BaseWebviewFragment c = push(main, b, "/c.html");
        // A back item with backUrl makes the arrow pop past b to a, not just one page back.
        send(c, "setHeader", "{\"left\":{\"type\":\"back\",\"backUrl\":\"/a.html\"}}");
        tap(view(c, R.id.img_left));
        assertSame(a, page(main));

        // swiped back from the left edge, the same
        Thread.sleep(300); // a's forwards are throttled to one in 300 ms
        // a is pushed onto again after the 300 ms wait, giving the stack a, b, d.
        BaseWebviewFragment d = push(main, push(main, a, "/b.html"), "/d.html");
        send(d, "setHeader", "{\"left\":{\"type\":\"back\",\"backUrl\":\"/a.html\"}}");
        // Each pair is an action and an x: a drag starting at x=1, the left edge, that moves right
        // to 250 and lifts there, all at y=100.
        int[][] drag = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}};
        View swipe = d.getView();
        for (int[] e : drag) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 100, 0));
        }
        // Idling runs the back navigation the swipe started, which returns to a just as the arrow
        // did.
        idle();
        assertSame(a, page(main));
    }
}

/*
 * Logs in through the driver to reach the main screen, then checks for each channel the bottom
 * bar's tab titles, which page fragment each tab shows and what URL it loads. Tab reselection is
 * observed by registering a subscriber on the activity-scoped EventBus. The refreshPage bridge
 * call is checked by leaving the tab and coming back.
 */
package com.belvalin.android.healthcity_wonders;

import static com.belvalin.android.healthcity_wonders.AppDriver.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belvalin.android.healthcity_wonders.eventbus.TabSelectedEvent;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.main.HealthFragment;
import com.belvalin.android.healthcity_wonders.ui.main.MainFragment;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;

/** The main screen and its tabs, and refreshPage. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Minimal gotoHome payload; a user name alone is enough to reach the main screen.
     */
    private static final String LOGIN = "{\"username\":\"li\"}";

    public static class TabEvents {
        final List<Integer> positions = new ArrayList<>();

        @Subscribe
        public void onTab(TabSelectedEvent event) {
            positions.add(event.position);
        }
    }

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Reads every bottom-bar item's title in order so a whole tab list can be compared at once.
     */
    private static List<String> titles(MainFragment main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < main.mBottomBar.getChildCount(); i++) {
            titles.add(main.mBottomBar.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void city_fourTabs_tapShowsItsPage_reselectPostsTabSelectedEvent() throws Exception {
        FragmentActivity main = loginToMain(LOGIN);
        MainFragment mf = mainFragment(main);
        assertEquals(Arrays.asList("首页", "就诊", "健康", "个人"), titles(mf));
        assertEquals(HtmlUrl.hostIp + "/home.html", lastLoaded(page(main)));
        TabEvents events = new TabEvents();
        // Registered after the first page has shown, so only events from the taps below are
        // recorded.
        EventBusActivityScope.getDefault(main).register(events);

        tapTab(main, 2);
        assertFalse(mf.mFragments.get(2).isHidden());
        assertTrue(mf.mFragments.get(0).isHidden());
        assertEquals(HtmlUrl.hostIp + "/tz.html", lastLoaded(page(main)));
        // Tapping an unselected tab switches pages but posts nothing; tapping the selected tab
        // again posts one event with its position, 2.
        assertTrue(events.positions.isEmpty());
        tapTab(main, 2);
        assertEquals(Arrays.asList(2), events.positions);
    }

    @Test
    public void yantai_threeTabsWithoutTreatment_homeWithoutTitleBar() throws Exception {
        setChannel("yantai");
        FragmentActivity main = loginToMain(LOGIN);
        MainFragment mf = mainFragment(main);
        assertEquals(Arrays.asList("首页", "健康", "个人"), titles(mf));
        // In yantai the home page's title bar is gone, and with three tabs index 1 is the health
        // tab.
        assertEquals(View.GONE, page(main).getView().findViewById(R.id.ll_title).getVisibility());
        tapTab(main, 1);
        assertTrue(page(main) instanceof HealthFragment);
    }

    @Test
    public void newVersion_tizhengTab_homeTitleTransparentUntilScrolled500() throws Exception {
        setChannel("newcity");
        FragmentActivity main = loginToMain(LOGIN);
        assertEquals(Arrays.asList("首页", "就诊", "体征", "个人"), titles(mainFragment(main)));
        View home = page(main).getView();
        View title = home.findViewById(R.id.ll_title);
        View web = home.findViewById(R.id.webView);
        // The title bar is transparent at the top and still at a scroll of 499; at 500 it takes
        // colorPrimary, so 500 is the first offset that switches it.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) title.getBackground()).getColor());
        web.scrollTo(0, 499);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) title.getBackground()).getColor());
        web.scrollTo(0, 500);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) title.getBackground()).getColor());
    }

    @Test
    public void refreshPage_registeredPageReloadsItsRefreshUrlWhenItsTabShowsAgain() throws Exception {
        FragmentActivity main = loginToMain(LOGIN);
        BaseWebviewFragment home = page(main);
        // Registering a refresh does not reload at once; the home page still shows /home.html.
        send(home, "refreshPage", "{\"pageUrl\":\"/home.html\",\"refreshUrl\":\"/home.html?fresh=1\"}");
        assertEquals(HtmlUrl.hostIp + "/home.html", lastLoaded(home));
        // Leaving for tab 3 and returning to tab 0 reloads the refreshUrl, and the application's
        // refresh list is then empty, so the entry is used once.
        tapTab(main, 3);
        tapTab(main, 0);
        assertEquals(HtmlUrl.hostIp + "/home.html?fresh=1", lastLoaded(home));
        assertTrue(AppApplication.getInstance().getRefreshPageList().isEmpty());
    }
}

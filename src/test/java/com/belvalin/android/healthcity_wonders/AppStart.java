/*
 * Walks through the app's start in Robolectric and prints each step instead of asserting anything.
 * It resets shared statics and prints the package and the manifest's SD channel. It launches the
 * login screen and answers its storage request as granted. It then logs in through the bridge's
 * gotoHome and taps each bottom-bar tab in turn. For the login page and for each tab's page it
 * prints the URL loaded and the title bar's state.
 */
package com.belvalin.android.healthcity_wonders;

import static com.belvalin.android.healthcity_wonders.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.main.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command (not part of the test run): launches LoginActivity in Robolectric as
 * the launcher does, answers the storage prompt, logs in as the login page would, and prints what
 * each screen shows.
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The title bar counts as visible only when ll_title and all its ancestors are shown; in that
     * case txt_title's text is printed as well.
     */
    private static void show(String screen, BaseWebviewFragment page) {
        View title = page.getView().findViewById(R.id.ll_title);
        TextView text = page.getView().findViewById(R.id.txt_title);
        System.out.println(screen + "\n  page loaded: " + lastLoaded(page)
                + "\n  title bar: " + (title.isShown() ? "visible \"" + text.getText() + "\"" : "hidden"));
    }

    @Test
    public void start() throws Exception {
        // Resetting first keeps a host or update URL changed by an earlier run in the same JVM
        // from leaking into this one.
        reset();
        System.out.println("=== " + HtmlUrl.class.getPackage().getName() + " (channel \""
                + com.belvalin.common.utils.ManifestUtil.getMetaDataValueByName(
                org.robolectric.RuntimeEnvironment.getApplication(), "SD") + "\")");
        LoginActivity login = launch();
        // This is the request LoginActivity made while launching; if it made none, this is null
        // and the next line throws.
        ShadowActivity.PermissionsRequest ask = shadowOf(login).getLastRequestedPermission();
        System.out.println("LoginActivity asks for: " + String.join(", ", ask.requestedPermissions) + " -> granted");
        // The grant comes before the result is delivered, so a permission check in the callback
        // already sees it granted.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs what the callback posted, so the login page exists before it is read.
        idle();
        BaseWebviewFragment page = page(login);
        show("Login screen", page);
        System.out.println("  guide image: " + (login.findViewById(R.id.img_guide).isShown() ? "shown" : "hidden")
                + ", server settings button: " + (login.findViewById(R.id.setting_imageview).isShown() ? "shown" : "hidden"));

        System.out.println("The login page logs in: gotoHome {\"username\":\"demo\"}");
        // loginToMain launches a new LoginActivity of its own rather than reusing login, and
        // returns the MainActivity it opened.
        FragmentActivity main = loginToMain("{\"username\":\"demo\"}");
        MainFragment tabs = mainFragment(main);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.mBottomBar.getChildCount(); i++) {
            names.append(i == 0 ? "" : " | ").append(tabs.mBottomBar.getItem(i).getTitle());
        }
        System.out.println("Main screen tabs: " + names);
        // tapTab idles after the tap, so page(main) then returns the newly selected tab's page.
        for (int i = 0; i < tabs.mBottomBar.getChildCount(); i++) {
            tapTab(main, i);
            show("Tab " + tabs.mBottomBar.getItem(i).getTitle(), page(main));
        }
    }
}

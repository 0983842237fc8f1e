/*
 * Drives the app's map screens under Robolectric. Most tests start the login activity, have its
 * web page send a "forward" message that opens a native map fragment, then hand that fragment a
 * position directly and check what follows: POI searches, markers, toasts and navigation intents.
 * setUp swaps DrugstoreMapFragment's search factory so a search is only recorded in the searches
 * list and never sent; the tests then answer it themselves by calling onPoiSearched. One test
 * instead asks the web page itself for the location through a "nativePermission" message and
 * watches the platform LocationManager.
 */
package com.belvalin.android.healthcity_wonders.feat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import com.amap.api.maps2d.MapView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.belvalin.android.healthcity_wonders.AppDriver;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseBackFragment;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.map.DrugstoreMapFragment;
import com.belvalin.android.healthcity_wonders.ui.map.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's location, the hospital map and its navigation (PointUtil), nearby drugstores/hospitals. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Needed for shadowOf(app), which reads the activities the fragments started and registers
     * installed packages.
     */
    private Application app;
    /** Searches the fragment made, kept instead of asking Amap's cloud. */
    private final List<PoiSearch> searches = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs the shared set-up, which calls AppDriver.reset, before the location permissions are
        // granted on top of it.
        FeatPage.setUp();
        AppDriver.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The anonymous PoiSearch keeps the query and bound the fragment gave it, so getQuery and
        // getBound can be checked later. Its searchPOIAsyn only adds it to searches, so no result
        // comes back unless a test calls onPoiSearched. JUnit makes a new test instance per test,
        // so the list starts empty each time.
        DrugstoreMapFragment.searchFactory = (context, query) -> new PoiSearch(context, query) {
            @Override
            public void searchPOIAsyn() {
                searches.add(this);
            }
        };
    }

    /** The login page forwards to toPage; the fragment it opened. */
    private <T extends Fragment> T forward(String toPage, String params, Class<T> type) throws Exception {
        // toPage and params are pasted into the JSON unescaped. params must be valid JSON text,
        // such as "{}", and toPage must hold no quote.
        BaseWebviewFragment page = FeatPage.page(AppDriver.start(LoginActivity.class, null));
        AppDriver.send(page, "forward", "{\"type\":\"native\",\"toPage\":\"" + toPage + "\",\"animate\":\"push\",\"params\":" + params + "}");
        // Whatever fragment is on top after the forward is cast to the asked type, so a wrong page
        // fails here with a ClassCastException.
        return type.cast(AppDriver.top(page.getFragmentManager()));
    }

    /**
     * Delivers the fix straight to onLocationChanged, bypassing any location client, then advances
     * the main looper 200 ms so work the fragment posts in answer runs before the caller asserts.
     */
    private static void fix(BaseBackFragment fragment, double lat, double lng) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setCity("杭州市");
        fragment.onLocationChanged(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static PoiItem poi(String name, double lat, double lng) {
        // The name serves as both id and title; the snippet is "路" followed by the name.
        return new PoiItem(name, new LatLonPoint(lat, lng), name, "路" + name);
    }

    @Test
    public void drugstoresAroundTheUserBecomeMarkers() throws Exception {
        DrugstoreMapFragment map = forward("gotoDrugstoreMap", "{}", DrugstoreMapFragment.class);
        assertTrue(searches.isEmpty()); // no search before the user's position is known
        fix(map, 30.27, 120.15);
        // get(0) throws if the fix posted no search, which is how the test proves the fix starts
        // one.
        PoiSearch search = searches.get(0);
        assertEquals("药店", search.getQuery().getQueryString());
        assertEquals(new LatLonPoint(30.27, 120.15), search.getBound().getCenter());
        // The bound is centred on the fix with a range of 5000.
        assertEquals(5000, search.getBound().getRange());

        ArrayList<PoiItem> found = new ArrayList<>(Arrays.asList(poi("仁和大药房", 30.271, 120.151), poi("老百姓药房", 30.268, 120.149)));
        // Result code 1000 with a non-empty page is the case the fragment turns into markers, as
        // the next asserts show.
        map.onPoiSearched(PoiResult.createPagedResult(search.getQuery(), search.getBound(), null, null, 20, 1, found), 1000);
        List<Marker> markers = map.getPoiMarkers();
        assertEquals(2, markers.size());
        assertEquals("仁和大药房", markers.get(0).getTitle());
        // Markers follow the items' order: the second item's latitude 30.268 is on the second
        // marker.
        assertEquals(30.268, markers.get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void hospitalsSearchFailureAndNothingFoundAreToasted() throws Exception {
        // "MedicalRecommendation" opens the same fragment class, but its query text is "医院".
        DrugstoreMapFragment map = forward("MedicalRecommendation", "{}", DrugstoreMapFragment.class);
        fix(map, 30.27, 120.15);
        PoiSearch search = searches.get(0);
        assertEquals("医院", search.getQuery().getQueryString());

        map.onPoiSearched(null, 1804);
        // A null result is toasted with the error code appended after the colon, here 1804.
        assertEquals("搜索失败：1804", ShadowToast.getTextOfLatestToast());
        // An empty page with the success code gives the nothing-found toast and leaves no markers.
        map.onPoiSearched(PoiResult.createPagedResult(search.getQuery(), search.getBound(), null, null, 20, 0, new ArrayList<PoiItem>()), 1000);
        assertEquals("附近没有找到医院", ShadowToast.getTextOfLatestToast());
        assertTrue(map.getPoiMarkers().isEmpty());
    }

    @Test
    public void hospitalMapNavigatesInTheBrowserWithBaiduPoints() throws Exception {
        MapFragment map = forward("gotoMap", "{\"latitude\":39.915,\"longitude\":116.404,\"hosName\":\"协和医院\"}", MapFragment.class);
        // The fix equals the hospital's own position, so origin and destination end up as the same
        // converted point.
        fix(map, 39.915, 116.404);
        // No map app is installed in this test, so 导航 opens the browser.
        map.getView().findViewById(R.id.txt_right).performClick();
        AppDriver.idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        Uri uri = Uri.parse(browser.getDataString());
        // GCJ-02 (116.404, 39.915) is BD-09 (116.410369, 39.921337)
        String[] origin = uri.getQueryParameter("origin").split(",");
        String[] destination = uri.getQueryParameter("destination").split(",");
        // origin holds "lat,lng", so index 0 is the converted latitude; 2e-6 allows for rounding
        // in the conversion.
        assertEquals(39.921337, Double.parseDouble(origin[0]), 2e-6);
        assertEquals(116.410369, Double.parseDouble(origin[1]), 2e-6);
        // Both points come from the same coordinates, so both parameters must split into equal
        // lists.
        assertEquals(Arrays.asList(origin), Arrays.asList(destination));
        assertEquals("协和医院", uri.getQueryParameter("src"));
    }

    @Test
    public void pageGetsTheLocationWhenTheFixArrivesThenLocatingStops() throws Exception {
        BaseWebviewFragment page = FeatPage.page(AppDriver.start(LoginActivity.class, null));
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // callBackMethod names the page function that gets the answer, here "located".
        AppDriver.send(page, "nativePermission", "{\"type\":\"location\",\"callBackMethod\":\"located\"}");
        FeatPage.await(() -> !gps.getRequestLocationUpdateListeners().isEmpty()); // Amap is locating
        // Nothing is sent to the page before a fix exists.
        assertNull(AppDriver.sentToPage(page, "located"));
        // fix accepts this page because BaseWebviewFragment is a BaseBackFragment.
        fix(page, 30.27, 120.15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // MapHandler's next poll
        // Latitude and longitude are sent as JSON strings, not numbers.
        assertEquals("{\"latitude\":\"30.27\",\"longitude\":\"120.15\"}", AppDriver.sentToPage(page, "located"));
        // Once the page is answered, the Amap listeners are removed from the LocationManager.
        FeatPage.await(() -> gps.getRequestLocationUpdateListeners().isEmpty());

        // with a fix the answer comes at once
        AppDriver.send(page, "nativePermission", "{\"type\":\"location\",\"callBackMethod\":\"again\"}");
        // No idling between send and assert: with a fix already held, the page is answered inside
        // the send.
        assertEquals("{\"latitude\":\"30.27\",\"longitude\":\"120.15\"}", AppDriver.sentToPage(page, "again"));
    }

    @Test
    public void leavingTheMapWhileNavigationWaitsForAFix_aLateFixOpensNothing() throws Exception {
        MapFragment map = forward("gotoMap", "{\"latitude\":39.915,\"longitude\":116.404,\"hosName\":\"协和医院\"}", MapFragment.class);
        View view = map.getView();
        // Navigation now waits for a fix; going back at once removes the fragment while it still
        // waits.
        AppDriver.tap(view.findViewById(R.id.txt_right));
        AppDriver.tap(view.findViewById(R.id.img_left));
        fix(map, 30.27, 120.15);
        // The fix arriving after the fragment left must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package with the shadow package manager is what lets the app see that
        // map app as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void hospitalMapShowsTheHospitalAndNavigatesWithTheInstalledMapApps() throws Exception {
        MapFragment map = forward("gotoMap", "{\"latitude\":39.915,\"longitude\":116.404,\"hosName\":\"协和医院\"}", MapFragment.class);
        View view = map.getView();
        assertEquals("地图展示", ((TextView) view.findViewById(R.id.txt_title)).getText().toString());
        // The hospital marker is the first marker on the MapView; its snippet carries hosName.
        Marker marker = ((MapView) view.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0);
        assertEquals("协和医院", marker.getSnippet());
        assertEquals(116.404, marker.getPosition().longitude, 1e-9);

        // With only this map app installed, navigation goes straight to it, with no chooser.
        install("com.autonavi.minimap");
        AppDriver.tap(view.findViewById(R.id.txt_right));
        assertNull(shadowOf(app).getNextStartedActivity()); // 导航 waits for the user's position
        fix(map, 30.27, 120.15);
        Uri amap = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("androidamap://route", amap.getScheme() + "://" + amap.getHost());
        // dlat is the hospital's latitude as passed to gotoMap, kept as text "39.915".
        assertEquals("39.915", amap.getQueryParameter("dlat"));
        assertEquals("协和医院", amap.getQueryParameter("dname"));

        install("com.baidu.BaiduMap");
        AppDriver.tap(view.findViewById(R.id.txt_right));
        // With two map apps installed a chooser dialog appears; item index 1 leads to the
        // com.baidu.BaiduMap package.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent baidu = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertTrue(baidu.getDataString().contains("|name:协和医院"));

        // The manager is kept while the fragment is still attached, since the back tap removes it.
        FragmentManager fm = map.getFragmentManager();
        AppDriver.tap(view.findViewById(R.id.img_left));
        // After back, the web page is on top again and the map fragment is no longer added.
        assertTrue(AppDriver.top(fm) instanceof BaseWebviewFragment);
        assertFalse(map.isAdded());
    }
}

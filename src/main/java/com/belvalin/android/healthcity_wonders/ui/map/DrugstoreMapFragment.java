/*
 * Shows an Amap 2D map around the user. It marks the user's position, and adds red markers for
 * places matching a keyword ("药店" unless the arguments give another) found within RADIUS metres.
 * onCreateView starts location() and a handler poll that re-checks curLatitude every 50 ms. Once
 * that is non-zero, stopDW() is called and showAround centres the map and starts an asynchronous
 * search built by searchFactory. onPoiSearched replaces the earlier place markers with the answer
 * to the latest query only. The MapView is given each lifecycle call of the fragment, which it
 * needs in order to draw and release its resources.
 */
package com.belvalin.android.healthcity_wonders.ui.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseBackFragment;
import com.belvalin.android.healthcity_wonders.util.DrawableUtil;
import com.belvalin.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近药店 / 附近医院: the map around the user with the places of the keyword ("药店" or "医院")
 * found nearby as markers.
 */
public class DrugstoreMapFragment extends BaseBackFragment implements PoiSearch.OnPoiSearchListener {

    /** Builds the nearby search (Amap's cloud search); a setting, so a run can answer it itself. */
    public interface SearchFactory {
        /**
         * Returns the search that showAround then bounds, listens to and starts.
         */
        PoiSearch create(Context context, PoiSearch.Query query);
    }

    /**
     * The factory is static and public, so replacing it changes the search of every instance; it
     * is read again at each showAround.
     */
    public static SearchFactory searchFactory = new SearchFactory() {
        @Override
        public PoiSearch create(Context context, PoiSearch.Query query) {
            return new PoiSearch(context, query);
        }
    };

    private static final String KEYWORD = "KEYWORD";
    /** Search radius around the user, in metres. */
    static final int RADIUS = 5000;
    /**
     * The message id of the location poll; any other id is ignored by the handler.
     */
    private static final int FIXWHAT = 0x321;

    private String keyword;
    private MapView map;
    private AMap aMap;
    private PoiSearch.Query query;
    /**
     * This list holds only the place markers, so a new result can remove them while the user's
     * azure marker stays.
     */
    private final List<Marker> poiMarkers = new ArrayList<>();
    // 轮询等待定位完成后再搜索
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each FIXWHAT message either ends the poll or posts the next one, so exactly one poll
            // message is pending until the fix arrives.
            if (msg.what == FIXWHAT) {
                // A latitude of exactly 0 counts as "no fix yet". Polling goes on every 50 ms with
                // no limit until it changes or onDestroyView removes the pending messages.
                if (curLatitude != 0) {
                    stopDW();
                    showAround(curLatitude, curLongitude);
                } else {
                    handler.sendEmptyMessageDelayed(FIXWHAT, 50);
                }
            }
            // Returning true marks every message as handled, including ones with another what.
            return true;
        }
    });

    public static DrugstoreMapFragment newInstance(String keyword) {
        DrugstoreMapFragment fragment = new DrugstoreMapFragment();
        Bundle args = new Bundle();
        args.putString(KEYWORD, keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString with a default also gives "药店" when the key is absent, so every path
        // yields a non-null keyword.
        keyword = getArguments() == null ? "药店" : getArguments().getString(KEYWORD, "药店");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drugstore_map, container, false);
        map = view.findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before getMap and any drawing.
        map.onCreate(savedInstanceState);
        aMap = map.getMap();
        Resources res = AppApplication.getContextObject().getResources();
        RelativeLayout llTitle = view.findViewById(R.id.ll_title);
        llTitle.setBackgroundColor(res.getColor(R.color.colorPrimary));
        TextView txtTitle = view.findViewById(R.id.txt_title);
        // The title reads "附近" followed by the keyword, for example "附近医院".
        txtTitle.setText("附近" + keyword);
        txtTitle.setTextColor(res.getColor(R.color.white));
        ImageView imgLeft = view.findViewById(R.id.img_left);
        // The arrow_right drawable is tinted white and used as the back button; taps reach
        // onClick.
        imgLeft.setImageDrawable(DrawableUtil.tintDrawable(R.drawable.arrow_right, R.color.white));
        imgLeft.setOnClickListener(this);
        // Location is started first and the poll second, so the first poll message may already
        // find the fix.
        location();
        handler.sendEmptyMessage(FIXWHAT);
        return attachToSwipeBack(view);
    }

    /** Centres the map on the user and searches the keyword's places around. */
    private void showAround(double lat, double lng) {
        LatLng me = new LatLng(lat, lng);
        // Zoom level 14, centred on the user's fix.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(me, 14));
        aMap.addMarker(new MarkerOptions().position(me).title("我的位置")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        // A new query replaces the old one; onPoiSearched compares answers against this field, so
        // only the answer to this search is drawn. curCity comes from the base class.
        query = new PoiSearch.Query(keyword, "", curCity);
        // At most 30 places are asked for, first page only (page 0); no further pages are fetched.
        query.setPageSize(30);
        query.setPageNum(0);
        PoiSearch poiSearch = searchFactory.create(getContext(), query);
        // Limits the search to a circle of RADIUS (5000 m) around the user's point rather than the
        // whole city.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat, lng), RADIUS));
        poiSearch.setOnPoiSearchListener(this);
        // The search runs in the background; its answer comes back to onPoiSearched.
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // Nothing is drawn if the map was never set up.
        if (aMap == null) {
            return;
        }
        // On a failure code the toast shows the code, and the markers from an earlier search stay.
        if (code != AMapException.CODE_AMAP_SUCCESS) {
            ToastMessageShort("搜索失败：" + code);
            return;
        }
        // Only the answer to the latest search counts.
        if (result == null || result.getQuery() == null || !result.getQuery().equals(query)) {
            return;
        }
        // Old place markers are removed before the empty check, so a result with no places also
        // clears the previous ones.
        for (Marker m : poiMarkers) {
            m.remove();
        }
        poiMarkers.clear();
        List<PoiItem> pois = result.getPois();
        if (pois == null || pois.isEmpty()) {
            ToastMessageShort("附近没有找到" + keyword);
            return;
        }
        // Each place found becomes a red marker whose title and snippet show in its info window.
        for (PoiItem poi : pois) {
            LatLonPoint p = poi.getLatLonPoint();
            poiMarkers.add(aMap.addMarker(new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))
                    .title(poi.getTitle()).snippet(poi.getSnippet())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
        }
        LogUtil.i("DrugstoreMap", keyword + " found " + pois.size());
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int code) {
    }

    /** The markers of the places found (not the user's own). */
    public List<Marker> getPoiMarkers() {
        // Returns a copy of the list, so callers cannot add to or clear the fragment's list; the
        // Marker objects themselves are shared.
        return new ArrayList<>(poiMarkers);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_left) {
            pop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView is resumed after the fragment so the map redraws.
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The MapView is paused along with the fragment.
        map.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView add its own state, which it gets back in map.onCreate.
        map.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Removes pending poll messages so the handler stops calling showAround once the view is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map's resources after the fragment's own teardown.
        map.onDestroy();
    }
}

/*
 * Shows one destination on an AMap 2D map with a red marker and lets the user hand off to an
 * external navigation app. The fragment is built through newInstance, and onCreate reads that
 * bundle back into latitude, longitude and hosName. onCreateView then binds the views, centres the
 * camera, adds the marker and calls location(). Tapping the right title text opens navigation at
 * once when curLatitude is nonzero; otherwise a Handler polls every dWDelay ms until it is. The
 * MapView is forwarded each lifecycle call (create, resume, pause, save, destroy) so it draws and
 * releases in step with the fragment.
 */
package com.belvalin.android.healthcity_wonders.ui.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseBackFragment;
import com.belvalin.android.healthcity_wonders.util.DrawableUtil;
import com.belvalin.android.healthcity_wonders.util.PointUtil;
import com.belvalin.common.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 地图
 */

public class MapFragment extends BaseBackFragment implements AMap.OnMarkerClickListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Bundle keys shared by newInstance and onCreate. Both must use the same strings, or the
     * values come back as 0 and null.
     */
    private static final String LATITUDE = "LATITUDE";
    private static final String LONGTIUDE = "LONGTIUDE";
    private static final String HOSNAME = "HOSNAME";

    /**
     * Destination coordinates and name, filled from the arguments. They stay 0 and null when no
     * arguments were set.
     */
    private double latitude;
    private double longitude;
    private String hosName;

    @BindView(R.id.btn_driver)
    Button btnDriver;
    @BindView(R.id.btn_walk)
    Button btnWalk;
    @BindView(R.id.ll_title)
    RelativeLayout llTitle;
    @BindView(R.id.map)
    MapView map;
    @BindView(R.id.img_left)
    ImageView imgLeft;
    @BindView(R.id.txt_right)
    TextView txtRight;
    @BindView(R.id.txt_title)
    TextView txtTitle;
    /**
     * Taken from the bound MapView in init, but only while it is still null.
     */
    private AMap aMap;
    private MarkerOptions markerOption;
    /**
     * Destination as a map point. It is built in onCreateView before init uses it for the camera
     * and the marker.
     */
    private LatLng latlng = null;
    private Marker marker;
    private WeakReference<AMapLocationListener> ref;
    /**
     * Message code for the wait-for-location poll and its interval in milliseconds. At 50 ms the
     * check runs about 20 times a second until a position arrives.
     */
    private static int DHWHAT = 294;
    private int dWDelay = 50;
    // 轮询等待定位完成后再打开导航
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each DHWHAT message checks once and treats a curLatitude of exactly 0 as no position
            // yet. With a position it opens navigation, drops every other pending DHWHAT message
            // and calls stopDW, so several taps still open navigation only once. Without one it
            // re-posts itself after dWDelay ms.
            if (msg.what == DHWHAT) {
                if (curLatitude != 0) {
                    ShowMap();
                    handler.removeMessages(DHWHAT);
                    stopDW();
                } else {
                    handler.sendEmptyMessageDelayed(DHWHAT, dWDelay);
                }
            }
            return false;
        }
    });

    /**
     * The destination reaches the fragment only through the arguments bundle, which the framework
     * keeps when it recreates the fragment.
     */
    public static MapFragment newInstance(double latitude, double longitude, String hosName) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble(LATITUDE, latitude);
        args.putDouble(LONGTIUDE, longitude);
        args.putString(HOSNAME, hosName);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so the map would centre on 0,0.
        if (getArguments() != null) {
            latitude = getArguments().getDouble(LATITUDE);
            longitude = getArguments().getDouble(LONGTIUDE);
            hosName = getArguments().getString(HOSNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. ButterKnife binds the fields before map.onCreate uses them, and
        // latlng is set before init moves the camera to it and places the marker.
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        ButterKnife.bind(this, view);
        map.onCreate(savedInstanceState);
        setTitle();
        latlng = new LatLng(latitude, longitude);
        init();
        location();
        return attachToSwipeBack(view);
    }

    private void setTitle() {
        llTitle.setVisibility(View.VISIBLE);
        imgLeft.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtRight.setVisibility(View.VISIBLE);

        imgLeft.setImageDrawable(DrawableUtil.tintDrawable(R.drawable.arrow_right, R.color.white));
        txtTitle.setText("地图展示");
        txtRight.setText("导航");
        Resources res = AppApplication.getContextObject().getResources();
        llTitle.setBackgroundColor(res.getColor(R.color.colorPrimary));
        txtTitle.setTextColor(res.getColor(R.color.white));
        txtRight.setTextColor(res.getColor(R.color.white));
        // This replaces the listener ButterKnife set during binding, because a view keeps only its
        // last click listener. Both of them pop the fragment.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    private void init() {
        // Runs setup once per fragment instance: zoom level 16 centred on the destination, then
        // the marker listener and the marker.
        if (aMap == null) {
            aMap = map.getMap();
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
            setUpMap();
        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Marker taps arrive in onMarkerClick.
        aMap.setOnMarkerClickListener(this);
        addMarkersToMap();
    }


    @Override
    public void onResume() {
        super.onResume();
        //执行map.onResume()，重新绘制加载地图
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //执行map.onPause()，暂停地图的绘制
        map.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //执行map.onSaveInstanceState(outState)，保存地图当前的状态
        map.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //执行map.onDestroy()，销毁地图
        map.onDestroy();
        // a 导航 still waiting for a fix waits no more
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * 在地图上添加marker
     */
    private void addMarkersToMap() {
        LogUtil.i("mapjwd", latitude + "," + longitude);
        // Red default marker at latlng. Its info window shows 地址： over hosName, and showInfoWindow
        // opens it right away.
        markerOption = new MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .position(latlng)
                .draggable(true)
                .title("地址：")
                .snippet(hosName);

        marker = aMap.addMarker(markerOption);
        marker.showInfoWindow();

    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true marks the tap as handled. The marker bounces (only when aMap exists), and
        // the destination name is shown as a toast.
        if (null != aMap) {
            jumpPoint(marker);
        }
        ToastMessageShort(hosName);
        LogUtil.i("curLatitude", curLatitude + "");
        return true;
    }

    /**
     * marker点击时跳动一下
     */
    public void jumpPoint(final Marker marker) {
        // Animates with a local Handler on the calling thread. The start point is the marker's
        // screen position moved 100 px up, then converted back to a LatLng.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = aMap.getProjection();
        final LatLng markerLatlng = marker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatlng);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1500;

        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t follows a bounce curve over 1500 ms, and each step blends the two LatLngs
                // linearly by t. At 0 ms t is 0 and the marker sits at the raised point; as t
                // reaches 1 it lands back on its own position.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * markerLatlng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Reschedules about every 16 ms, roughly once per frame, until the curve reaches
                // 1.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });

    }

    // 根据包名判断app是否安装
    private boolean isInstallByPackageName(String packageName) {
        boolean installed = false;
        // An app counts as installed when the package manager knows it.
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch maps that to false.
            installed = getContext().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // 根据已安装的地图应用选择导航方式
    private void ShowMap() {
        // Picks by what is installed. Both apps let the user choose, a single app opens directly,
        // and neither opens the web route in a browser.
        boolean isInstallGaodeMap = isInstallByPackageName("com.autonavi.minimap");
        boolean isInstallBaiduMap = isInstallByPackageName("com.baidu.BaiduMap");
        if (isInstallGaodeMap && isInstallBaiduMap) {
            showSelectMapAppDialog();
        } else if (isInstallGaodeMap) {
            jumpToGaodeMapApp();
        } else if (isInstallBaiduMap) {
            jumpToBaiduMapApp();
        } else {//打开网页版百度地图
            jumpToBrowserMap();
        }
    }

    // 跳转到浏览器
    private void jumpToBrowserMap() {
        Intent intent = null;
        try {
            // Both ends are converted with PointUtil.gaoDeToBaidu, and each pair is written as
            // element 1, then element 0. Origin is the current position and destination the stored
            // one, with curCity as region and hosName as src.
            double[] curPoint = PointUtil.gaoDeToBaidu(curLongitude, curLatitude);
            double[] desPoint = PointUtil.gaoDeToBaidu(longitude, latitude);
            StringBuffer viewPath = new StringBuffer();
            viewPath.append("http://api.map.baidu.com/direction?");
            viewPath.append("origin=");
            viewPath.append(curPoint[1]).append(",").append(curPoint[0]);

            viewPath.append("&destination=");
            viewPath.append(desPoint[1]).append(",").append(desPoint[0]);
            viewPath.append("&mode=driving&region=");
            viewPath.append(curCity);
            viewPath.append("&output=html&src=");
            viewPath.append(hosName);

            // Parses the URL string into an intent. A malformed URL lands in the catch, and
            // nothing opens.
            intent = Intent.getIntent(viewPath.toString());
            getContext().startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // 跳转到百度地图
    private void jumpToBaiduMapApp() {
        // Only the destination is given, converted with PointUtil.gaoDeToBaidu. The URI names the
        // Baidu package, so that app handles it.
        double[] desPoint = PointUtil.gaoDeToBaidu(longitude, latitude);
        Intent intent = null;
        try {
            intent = Intent.getIntent("intent://map/direction?" +
                    "destination=latlng:" + desPoint[1] + "," + desPoint[0] + "|name:" + hosName +
                    "&mode=driving&region=" +
                    "&src=#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            getContext().startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e("intent", e.getMessage());
        }
    }

    // 跳转到高德地图
    private void jumpToGaodeMapApp() {
        // Passes the stored latitude and longitude unconverted, unlike the Baidu paths; hosName
        // goes in as dname.
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("androidamap://route?sourceApplication=健康城市"
                        + "&dlat=" + latitude + "&dlon=" + longitude
                        + "&dname=" + hosName + "&dev=0&t=1"));
        getContext().startActivity(intent);
    }

    // 显示选择地图应用DIALOG
    private void showSelectMapAppDialog() {

        // Item position becomes which: 0 opens the Gaode app and 1 the Baidu app. Dismissing the
        // dialog opens nothing.
        String[] items = new String[]{"高德地图", "百度地图"};
        new AlertDialog.Builder(getContext())
                .setTitle("选择地图应用")
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        jumpToGaodeMapApp();
                                        break;
                                    case 1:
                                        jumpToBaiduMapApp();
                                        break;
                                }
                            }
                        }).show();
    }


    @OnClick({R.id.img_left, R.id.txt_right})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_left:
                pop();
                break;
            case R.id.txt_right:
                // Uses the same nonzero curLatitude test as the handler. Without a position the
                // tap starts the poll, which opens navigation once curLatitude becomes nonzero.
                if (curLatitude != 0) {
                    ShowMap();
                    stopDW();
                } else {
                    handler.sendEmptyMessage(DHWHAT);
                }


                break;
            default:
                break;
        }
    }


}

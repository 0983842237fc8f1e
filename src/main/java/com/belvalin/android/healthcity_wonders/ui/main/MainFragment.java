/*
 * Builds the main screen: a bottom bar of tabs, each showing one web fragment, plus an update
 * check, an APK download and a timed MD count message. onCreateView reads the channel from the
 * "SD" manifest meta-data before mainView and initView run, because both use it to decide whether
 * the treatment tab exists. mFragments must stay in the same order as the tabs, since tab
 * positions index it. onActivityCreated starts the handler and the channel's update request. A
 * newer build shows a dialog whose button leads through downLoad and the storage permission to
 * startDownloadService, which uses the url stored by the response.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.ChannalContants;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.download.DownLoadService;
import com.belvalin.android.healthcity_wonders.entity.UpdateAppInfo;
import com.belvalin.android.healthcity_wonders.eventbus.TabSelectedEvent;
import com.belvalin.android.healthcity_wonders.md.MdUtil;
import com.belvalin.android.healthcity_wonders.net.NetApi;
import com.belvalin.android.healthcity_wonders.net.RetrofitClient;
import com.belvalin.android.healthcity_wonders.ui.view.BottomBar;
import com.belvalin.android.healthcity_wonders.ui.view.BottomBarTab;
import com.belvalin.android.healthcity_wonders.util.PhoneUtil;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.ManifestUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFragment extends SupportFragment implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "MainFragment";
    private static final int REQ_MSG=10;
    /**
     * Manifest meta-data value read in onCreateView. It selects the tabs, the fragment list, the
     * update id and key, and the APK name.
     */
    private String channel;

    @BindView(R.id.bottomBar)
    public BottomBar mBottomBar;

    /**
     * Root tab fragments in bottom-bar order. onTabSelected fetches entries by tab position, so
     * any tab added or removed must change both lists in step.
     */
    public List<SupportFragment> mFragments = new ArrayList<>();

    private HomeFragment homeFragment;
    private TreatmentFragment treatmentFragment;
    private HealthFragment healthFragment;
    private PersonFragment personFragment;

    /**
     * Tab positions. SECOND is the treatment tab that some channels drop.
     */
    public static final int FIRST = 0;
    public static final int SECOND = 1;
    public static final int THIRD = 2;
    public static final int FOUR = 3;

    /**
     * Label of the third tab, switched from 健康 to 体征 for NEWVERSION channels.
     */
    private String threeName;
    /**
     * Set by the update response and read by startDownloadService, so it is null until a
     * successful response has arrived.
     */
    private String url;//下载地址

    public static MainFragment newInstance(){
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            LogUtil.i(TAG, "getArguments()===" + getArguments().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container,false);
        ButterKnife.bind(this,view);
        channel = ManifestUtil.getMetaDataValueByName(_mActivity,"SD");
        LogUtil.i(TAG,"channel==="+channel);
        // mainView runs before initView so the fragment list and the tabs are built from the same
        // channel rules.
        mainView(savedInstanceState);

        initView();

        return view;
    }

    private NetApi netApi;
    /**
     * The last update call issued, kept so onDestroy can cancel it while it is still pending.
     */
    private Call<UpdateAppInfo> updateAppInfo;

    /**
     * Compares channel with each CHANNAL name in turn and calls updateApp with that channel's id
     * and key. A channel that matches none of them, or a null channel, sends no request.
     */
    private void updateAppByChannel(){
        if(ChannalContants.CHANNAL.yantai.toString().equals(channel)){//烟台
            //烟台
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_1");
        }
        if(ChannalContants.CHANNAL.deqing.toString().equals(channel)){//德清
            //德清
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_2");
        }
        if(ChannalContants.CHANNAL.dongying.toString().equals(channel)){//东营
            //东营
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_3");
        }
        if(ChannalContants.CHANNAL.city.toString().equals(channel)){
            updateApp("YOUR_API_KEY_2","YOUR_APP_KEY_4");
        }
        if(ChannalContants.CHANNAL.newcity.toString().equals(channel)){
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_5");
        }
        if(ChannalContants.CHANNAL.deyang.toString().equals(channel)){//德阳
            //德阳
            updateApp("YOUR_API_KEY_3","YOUR_APP_KEY_6");
        }
        if(ChannalContants.CHANNAL.daxing.toString().equals(channel)){//大兴
            //大兴
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_7");
        }
        if(ChannalContants.CHANNAL.yunnan.toString().equals(channel)){
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_8");
        }
        if(ChannalContants.CHANNAL.nantong.toString().equals(channel)){//南通
            //南通
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_9");
        }
        if(ChannalContants.CHANNAL.dayi.toString().equals(channel)){//大邑
            //大邑
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_10");
        }
        if(ChannalContants.CHANNAL.taizhou.toString().equals(channel)){//台州
            //台州
            updateApp("YOUR_API_KEY_1","YOUR_APP_KEY_11");
        }

        if(ChannalContants.CHANNAL.dongyang.toString().equals(channel)){//东阳
            //东阳
            updateApp("YOUR_API_KEY_2","YOUR_APP_KEY_12");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first message fires after dysj, 3 × 60 × 1000 = 180000 ms. onDestroy removes any
        // messages still queued.
        handler=new MdHandler(this);
        handler.sendEmptyMessageDelayed(CLICKMDWHAT, dysj);//启动MD计数

        updateAppByChannel();
    }

    private void initView(){
        // Registration on the activity-scoped bus is undone in onDestroyView, so each created view
        // registers once.
        EventBusActivityScope.getDefault(_mActivity).register(this);
        initBottomBarTab();
        mBottomBar.setOnTabSelectedListener(new BottomBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int prevPosition) {
                LogUtil.i("bottomPosition",position+"");
                // Shows the chosen root fragment and hides the previous one, both looked up by tab
                // position in mFragments.
                showHideFragment(mFragments.get(position), mFragments.get(prevPosition));
                MdUtil.clickCount("BottomBar_position"+position);

            }

            @Override
            public void onTabUnselected(int position) {}

            @Override
            public void onTabReselected(int position) {
                // Tapping the current tab again posts TabSelectedEvent to other subscribers on the
                // same activity bus.
                EventBusActivityScope.getDefault(_mActivity).post(new TabSelectedEvent(position));
            }
        });
    }

    private void initBottomBarTab() {
        int[] icons = new int[]{R.drawable.bottom_home_blue,
                R.drawable.bottom_treatment_gray,
                R.drawable.bottom_health_gray,
                R.drawable.bottom_person_gray
        };
        threeName = "健康";
        String[] titles = new String[]{"首页", "就诊",threeName, "个人"};
        //新的版本显示名字是体征
        if(!TextUtils.isEmpty(channel)&&Arrays.asList(ChannalContants.NEWVERSION).contains(channel)){
            threeName = "体征";
            titles = new String[]{"首页", "就诊",threeName, "个人"};
        }
        for (int i = 0; i < 4; i++) {
            BottomBarTab tab = new BottomBarTab(_mActivity,icons[i],titles[i]);
            // && binds tighter than ||, so a tab is skipped only when the channel is yantai,
            // taizhou or deyang and i is SECOND. For taizhou and i = 1 both sides are false, so
            // three tabs are added, matching the three fragments mainView lists.
            if(!"yantai".equals(channel)&&!"taizhou".equals(channel)&&!"deyang".equals(channel)
                    ||!(i==SECOND)){
                mBottomBar.addItem(tab);
            }
        }
    }

    /**
     * Starts a fragment posted on the activity bus on top of this fragment.
     */
    @Subscribe
    public void startBrotherFragment(SupportFragment targetFragment) {
        start(targetFragment);
    }

    @Subscribe
    public void startBrotherFragment(SupportFragment targetFragment, int requestCode) {
        startForResult(targetFragment, requestCode);
    }

    @Override
    public void onDestroyView() {
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back on the main screen finishes the activity. Returning true stops the default back
        // handling.
        _mActivity.finish();
        return true;
    }

    /**
     * 主屏幕页面加载与获取
     *
     * @param savedInstanceState
     */
    private void mainView(Bundle savedInstanceState) {
        //如果是烟台则首页不显示导航
        boolean hasNav = TextUtils.isEmpty(channel)||!"yantai".equals(channel);
        // A fresh start creates the tab fragments and loads them with index 0 shown. After a
        // restore the child fragments already exist, so they are looked up by class, in the same
        // order, instead of being created again.
        if (savedInstanceState == null) {
            mFragments.clear();
            homeFragment = HomeFragment.newInstance(HtmlUrl.homeUrl, hasNav);
            mFragments.add(homeFragment);
            // Uses the same three channels as initBottomBarTab; the two checks must agree or tab
            // positions and list indices no longer line up.
            if(!"yantai".equals(channel)&&!"taizhou".equals(channel)&&!"deyang".equals(channel)){
                treatmentFragment = TreatmentFragment.newInstance(HtmlUrl.treatUrl,true);
                mFragments.add(treatmentFragment);
            }
            healthFragment = HealthFragment.newInstance(HtmlUrl.tzUrl, true);
            LogUtil.i("channel",""+channel);
            if(!TextUtils.isEmpty(channel)&&Arrays.asList(ChannalContants.NEWVERSION).contains(channel)){//新体征
                healthFragment = HealthFragment.newInstance(HtmlUrl.tzUrl, true);
            }
            mFragments.add(healthFragment);
            personFragment = PersonFragment.newInstance(HtmlUrl.personUrl, false);
            mFragments.add(personFragment);

            SupportFragment[] fragmentArray = new SupportFragment[mFragments.size()];
            mFragments.toArray(fragmentArray);
            loadMultipleRootFragment(R.id.fl_tab_container, 0, fragmentArray);
        } else {
            mFragments.clear();
            mFragments.add(findChildFragment(HomeFragment.class));
            if(!"yantai".equals(channel)&&!"taizhou".equals(channel)&&!"deyang".equals(channel)){
                mFragments.add(findChildFragment(TreatmentFragment.class));
            }
            mFragments.add(findChildFragment(HealthFragment.class));
            mFragments.add(findChildFragment(PersonFragment.class));
        }
    }


    /**
     * 更新
     */
    private final static int RC_UPLOAD_PERM = 548;
    /**
     * The request is asynchronous, so results are handled in the callback, not returned. On a
     * successful response with code 0, it keeps the download URL and offers an update dialog when
     * the server build number is greater than the installed version code. For example, 12 against
     * 11 shows the dialog, while equal numbers show nothing.
     */
    private void updateApp(String appId,String appKey){
        netApi = RetrofitClient.getNetService();
        updateAppInfo = netApi.getUpdateAppInfo(appId,appKey, "", "");
        updateAppInfo.enqueue(new Callback<UpdateAppInfo>() {
            @Override
            public void onResponse(Call<UpdateAppInfo> call, Response<UpdateAppInfo> response) {
                LogUtil.i("updateApp","updateApp===");
                if(response.isSuccessful()){
                    UpdateAppInfo updateAppInfo = response.body();
                    if(updateAppInfo!=null&&updateAppInfo.getCode()==0){
                        UpdateAppInfo.DataBean dataBean = updateAppInfo.getData();
                        // Stored before the version comparison, so the field holds the latest URL
                        // even when no dialog appears.
                        url = dataBean.getDownloadURL();
                        final int versionCode = dataBean.getBuildVersionNo();
                        final String des = dataBean.getBuildUpdateDescription();
                        LogUtil.i("updateApp","updateApp==="+versionCode+","+des+","+url);
                        LogUtil.i("updateAppCode",versionCode+","+PhoneUtil.getAppVersionCode(AppApplication.getContextObject())+
                                "，"+PhoneUtil.getAppVersionName(AppApplication.getContextObject()));
                        //versionCode当前的最新的，后面是当前版本，前面大于后面可以弹出提示
                        if(versionCode>PhoneUtil.getAppVersionCode(AppApplication.getContextObject())){
                            new AlertDialog.Builder(MainFragment.this.getContext())
                                    .setTitle("有新版本了")
                                    .setMessage(des).setPositiveButton("更新", new DialogInterface.OnClickListener() {//设置确定按钮
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtil.i("更新======");
                                    downLoad();
                                }
                            }).setNegativeButton("暂不更新",null).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateAppInfo> call, Throwable t) {
                // A failed request is only logged. No dialog is shown and url keeps its previous
                // value.
                LogUtil.i("onFailure===",t.getMessage());
            }
        });
    }

    /**
     * From API 23 on, the storage permission is checked at run time. If it is missing, it is
     * requested with RC_UPLOAD_PERM and the download resumes in onPermissionsGranted. Older
     * versions grant it at install, so the download starts at once.
     */
    public void downLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(this.getContext()
                    .getApplicationContext(), perms)) {
                startDownloadService();
            } else {
                LogUtil.i("EasyPermissions===","22222");
                EasyPermissions.requestPermissions(this, "需要读取存储和安装的权限",
                        RC_UPLOAD_PERM, perms);
            }
        } else {
            startDownloadService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.i("EasyPermissions===","33333");
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LogUtil.i("EasyPermissions===","444444");
        LogUtil.i("onPermissionsGranted",requestCode+","+RC_UPLOAD_PERM);
        // Only the request made by downLoad starts the download; other request codes are ignored.
        if (requestCode == RC_UPLOAD_PERM) {
            startDownloadService();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When the user has chosen not to be asked again, the app settings screen is the only
        // route left. A plain denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    private void startDownloadService() {
        // For example, channel deqing gives "healthdeqing", and a null channel yields "healthnull"
        // through string concatenation.
        String apkName = "health"+channel;
        DownLoadService.startAction(getActivity(), url, apkName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending count messages so the handler stops after the fragment is destroyed. Then
        // it cancels an unfinished update call so its callback cannot show a dialog.
        handler.removeCallbacksAndMessages(null);
        if(updateAppInfo!=null){
            if(!updateAppInfo.isCanceled()){
                updateAppInfo.cancel();
            }
        }
    }

    /**
     * The message code MdHandler responds to; any other what value is ignored.
     */
    public static int CLICKMDWHAT = 547;// MD计数message
    private Handler handler=null;
    private int dysj=60*1000*3;//3分钟延迟
    /**
     * Reaches the fragment through a weak reference and acts only while the fragment is still
     * reachable and the message is CLICKMDWHAT. It then passes the handler, the code and the delay
     * to MdUtil.clickMdCommit.
     */
    @SuppressLint ("HandlerLeak")
    class MdHandler extends Handler {
        WeakReference<MainFragment> mWeakReference;

        public MdHandler(MainFragment fragment) {
            mWeakReference = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainFragment fragment = mWeakReference.get();
            if (fragment != null && msg.what == CLICKMDWHAT) {
                MdUtil.clickMdCommit(handler,CLICKMDWHAT,dysj);
            }
        }
    }


}

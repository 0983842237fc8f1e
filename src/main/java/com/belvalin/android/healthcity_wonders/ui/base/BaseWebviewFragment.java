package com.belvalin.android.healthcity_wonders.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.lanriza.custom.huarui.UnionSecurityWidget;
import cn.wd.checkout.api.CheckOut;
import cn.wd.checkout.api.WDCallBack;
import cn.wd.checkout.api.WDPay;
import cn.wd.checkout.api.WDPayResult;
import cn.wd.checkout.api.WDReqParams;
import cn.wd.checkout.api.WDResult;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.ChannalContants;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.entity.DoForward;
import com.belvalin.android.healthcity_wonders.entity.HeaderEntity;
import com.belvalin.android.healthcity_wonders.entity.RefreshPage;
import com.belvalin.android.healthcity_wonders.md.MdUtil;
import com.belvalin.android.healthcity_wonders.ui.MainActivity;
import com.belvalin.android.healthcity_wonders.ui.hx.DemoModel;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyChatActivity;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyConversationListActivity;
import com.belvalin.android.healthcity_wonders.ui.hx.utils.SharedPreferencesUtils;
import com.belvalin.android.healthcity_wonders.ui.jsbridgemethod.JsbridgeRegist;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.login.LoginFragment;
import com.belvalin.android.healthcity_wonders.ui.main.MainFragment;
import com.belvalin.android.healthcity_wonders.ui.map.DrugstoreMapFragment;
import com.belvalin.android.healthcity_wonders.ui.map.MapFragment;
import com.belvalin.android.healthcity_wonders.ui.view.BadgeView;
import com.belvalin.android.healthcity_wonders.ui.view.LoadProgress;
import com.belvalin.android.healthcity_wonders.util.CookieUtil;
import com.belvalin.android.healthcity_wonders.util.DrawableUtil;
import com.belvalin.android.healthcity_wonders.util.ImageOperation;
import com.belvalin.android.healthcity_wonders.util.PhoneUtil;
import com.belvalin.android.healthcity_wonders.util.PhotoUtils;
import com.belvalin.android.healthcity_wonders.util.ReflectUtil;
import com.belvalin.android.healthcity_wonders.util.maidian.Utils;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.ManifestUtil;
import com.belvalin.common.utils.SPUtils;

import homeland.wanda.com.kehulibrary.SDKMainActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.SwipeBackLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 采用jsbridge 作为web协议框架的 容器Fragment
 */
public class BaseWebviewFragment extends BaseBackFragment {
    /**
     * Log tag, and also the tag the static httpRequest uses when it logs a failed request.
     */
    static final String TAG = BaseWebviewFragment.class.getSimpleName();

    /**
     * Keys for the argument Bundle that newInstance writes and onCreate reads back, so the page
     * URL and flags survive when the system recreates the fragment.
     */
    public static final String LOGINOUT = "LOGINOUT";
    public static final String Animate = "animate";
    public static final String URL = "URL";
    public static final String HasNavigation = "hasNavigation";

    /**
     * The views bound here are null until ButterKnife.bind runs in onCreateView, so no code that
     * touches them (setNavigation, setHeader, onClick) may run earlier.
     */
    @BindView(R.id.ll_title)
    protected RelativeLayout llTitle;
    @BindView(R.id.txt_left)
    TextView txtLeft;
    @BindView(R.id.img_left)
    ImageView imgLeft;
    @BindView(R.id.txt_title)
    protected TextView txtTitle;
    @BindView(R.id.txt_right)
    TextView txtRight;
    @BindView(R.id.img_right)
    ImageView imgRight;
    @BindView(R.id.progressbar)
    ProgressBar progressbar;
    /**
     * The bridge-capable WebView for this page. onDestroy sets it to null, which is why the
     * delayed callbacks (requestData replies, payment results, visibleRefresh) check it before
     * use.
     */
    @BindView(R.id.webView)
    public BridgeWebView webView;
    /**
     * Taken from getActivity in onCreateView. The logout receiver is registered on this same
     * Activity in onResume and unregistered from it in onDestroy, so both calls use one context.
     */
    Activity mActivity;
    @BindView(R.id.rl_et)
    protected RelativeLayout rlEt;
    @BindView(R.id.img_default)
    ImageView imgDefault;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.setting_imageview)
    protected ImageView settingImageview;
    @BindView(R.id.txt_hint)
    TextView txtHint;
    @BindView(R.id.ll_default)
    LinearLayout llDefault;
    @BindView(R.id.img_guide)
    protected ImageView imgGuide;

    /**
     * The full URL this fragment shows. Besides loading it, code compares it with HtmlUrl.loginUrl
     * to decide on cookie syncing and the gotoHome handler, and other fragments read it to find a
     * page in the back stack.
     */
    public String url = "";
    public boolean hasNavigation = true;
    protected boolean isLoginOut = false;

    /**
     * Login form values. initLoginInfo loads them from storage for the login page, and
     * saveLoginInfo replaces them with what the page sends on gotoHome.
     */
    String username = "";
    String password = "";
    String isSavaPass = "";
    String coverUrl = "";
    /**
     * Defaults to 3 * 60 * 1000 = 180000, which reads as milliseconds. saveLoginInfo overwrites it
     * with the page's integer "dysj" and stores that value.
     */
    int dysj = 3 * 60 * 1000;
    String isAutoLogin = "";

    private static final String TN_URL_01 = "http://101.231.204.84:8091/sim/getacptn";
    public static final int PLUGIN_VALID = 0;                   /* 插件已安装并可用                 */
    public static final int PLUGIN_NOT_INSTALLED = -1;          /* 插件未安装                       */
    public static final int PLUGIN_NEED_UPGRADE = 2;            /* 插件需要升级                    */
    private boolean first = true;
    private final String mMode = "01";
    /**
     * Set to a MapHandler in onActivityCreated. It drives the location polling through DWWHAT
     * messages and carries requestData replies back to the main thread; onDestroy clears its
     * queue.
     */
    private Handler handler = null;
    /**
     * The "params" object of the most recent forward message. The throttled subscriber reads this
     * field when it delivers, so a forward dropped by the throttle still replaces params for later
     * use.
     */
    JSONObject params;
    CallBackFunction nativePermissionFunction;
    String easeUserName;
    private String easePassword;
    String easePhoto;
    String easeNickname;
    /**
     * Created lazily by gotoNativePage before a chat login starts. The login callbacks, the
     * permission results for codes 545 and 546, and onDestroy dismiss it.
     */
    LoadProgress loadProgress = null;

    /**
     * Bundles for chat and push notifications that subclasses may fill. gotoHome only logs them
     * here before calling the showHX and showJPush hooks.
     */
    protected Bundle hxBundle;
    protected Bundle jpushBundle;

    BackAndRefreshInterface backAndRefreshInterface;
    /**
     * Holds the forward subscription made in doForward. It is cleared in onDestroyView, after
     * which bridge "forward" messages still arrive but nothing navigates.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The most recent setHeader configuration. onClick reads it to decide which page callback a
     * title-bar tap triggers and whether a tap pops the page.
     */
    private HeaderEntity headerEntity;
    private ZfHandler zfHandler;
    /**
     * Name of the page's JS handler for replies from nativePermission. It is replaced only when a
     * message carries callBackMethod, so a message without one leaves the earlier name in place,
     * and location, picture, QR and payment results all go to whatever name is current.
     */
    String callBackMethodStr;

    /**
     * Limits from the camera or photoLibrary params. A maxCount above 1 selects the multi-picture
     * gallery, and maxBytes is passed to ImageOperation.getBitmapFormUri when each picture is
     * read. Both keep their previous values, starting at 0, when a message has no params.
     */
    private int maxCount;
    private int maxBytes;

    /**
     * Set from the header's left.backUrl. When it is non-empty, the back key, a swipe past 30% and
     * a left "back" tap unwind the stack to the page whose url is HtmlUrl.hostIp + backUrl.
     */
    private String backUrl;
    /**
     * Value of the manifest meta-data "SD", read in onCreateView. It switches channel-specific
     * behaviour: "deqing" forces the saved-password flag, "yunnan" sets the title background, and
     * the NEWVERSION channels or deqing restyle the search box.
     */
    public String channel;
    private Handler mYLHandler = null;
    private boolean progressSucc = false;
    /**
     * The last page pushed by gotoWebView.
     */
    private BaseWebviewFragment baseWebviewFragment;
    /**
     * Keeps onResume from registering logoutReceiver a second time when the fragment resumes
     * again.
     */
    private boolean logoutRegistered = false;

    public static final String JPUSHBUNDLE = "JPUSHBUNDLE";

    public static final String HXBUNDLE = "HXBUNDLE";
    public static int CLICKMDWHAT = 0x223;
    public static int LOGINMDWHAT = 0x224;
    public static int LOGINOUTMDWHAT = 0x225;

    // 退出
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the "com.wonder.sendBroadCast" broadcast. It starts LoginActivity with the
            // loginout extra set to true, finishes the host activity, records the logout through
            // MdUtil and clears the stored isAutoLogin value. The "login" forward target repeats
            // these same steps.
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            loginIntent.putExtra(AppApplication.getContextObject().getString(R.string.loginout), true);
            getActivity().startActivity(loginIntent);
            getActivity().finish();
            MdUtil.logoutMd();
            SPUtils.put(AppApplication.getContextObject(), getString(R.string.isAutoLogin), "");
        }
    };


    /**
     * The system needs a public no-argument constructor to recreate a fragment, so options travel
     * in the arguments Bundle instead of constructor parameters.
     */
    public BaseWebviewFragment() {
    }

    /**
     * Leaves LOGINOUT out of the Bundle, so onCreate's getBoolean returns false and isLoginOut
     * stays false for pages built this way.
     */
    public static BaseWebviewFragment newInstance(String url, boolean hasNavigation) {
        BaseWebviewFragment fragment = new BaseWebviewFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putBoolean(HasNavigation, hasNavigation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the two-argument version, but also records whether this page was opened as part of a
     * logout.
     */
    public static BaseWebviewFragment newInstance(String url, boolean hasNavigation, boolean isLoginOut) {
        BaseWebviewFragment fragment = new BaseWebviewFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putBoolean(HasNavigation, hasNavigation);
        args.putBoolean(LOGINOUT, isLoginOut);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the field defaults stay: url is "" and hasNavigation is true.
        if (getArguments() != null) {
            url = getArguments().getString(URL);
            hasNavigation = getArguments().getBoolean(HasNavigation);
            isLoginOut = getArguments().getBoolean(LOGINOUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_webview, container, false);
        // The bind must come before setNavigation and initWebview, because both of them
        // dereference bound views.
        ButterKnife.bind(this, rootView);
        mActivity = getActivity();
        channel = ManifestUtil.getMetaDataValueByName(_mActivity, "SD");
        LogUtil.i(TAG, "channel===" + channel);

        // initWebview runs here, before loadWebview in onActivityCreated, so the user agent,
        // JavaScript setting and synced cookies are in place before the first load.
        setNavigation(hasNavigation);
        initWebview();
        // attachToSwipeBack from the base class wraps the root view so the page can be closed by
        // swiping; setMySwipeListener later hooks into this layout.
        return attachToSwipeBack(rootView);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before the page loads and before the handlers are registered, because the
        // requestData and location handlers post to it.
        handler = new MapHandler(this);

        loadWebview();
        // Registers the bridge handlers. gotoHome is added only when this fragment shows the login
        // URL.
        initJsbridgeMethed();
    }


    @Override
    public void onResume() {
        super.onResume();
        // once: it stays registered while other screens are in front (they send it), until onDestroy
        if (mActivity != null && !logoutRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            // The action name must match the one used by the screens that send the logout
            // broadcast.
            intentFilter.addAction("com.wonder.sendBroadCast");
            mActivity.registerReceiver(logoutReceiver, intentFilter);
            logoutRegistered = true;
        }
    }


    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        refresh();

        JSONObject object = new JSONObject();
        LogUtil.i("webview==", "" + webView);
        if (webView != null) {
            webView.callHandler("visibleRefresh", object.toString(), null);
        }

    }

    /**
     * The title bar is GONE rather than INVISIBLE, so a page without navigation gives that space
     * to the WebView.
     */
    public void setNavigation(boolean hasNavigation) {
        if (hasNavigation) {
            llTitle.setVisibility(View.VISIBLE);
        } else {
            llTitle.setVisibility(View.GONE);
        }
    }


    /**
     * Reloads the URL this fragment was created with. gotoWebView calls it on a lower page when a
     * pop carries refreshUrl "*".
     */
    public void loadWebview() {
        LogUtil.i("myurl", url);
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebview() {
        WebSettings ws = webView.getSettings();
        Utils.userAgent = ws.getUserAgentString();
        ws.setUserAgentString(Utils.userAgent + " android_appName");
        ws.setJavaScriptEnabled(true);
        ws.setBlockNetworkImage(false);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        LogUtil.i("dddddddd=====", HtmlUrl.loginUrl + "," + url);
        // Every page except the login page gets the cookie string saved by gotoHome pushed into
        // the WebView cookie store, so the server session carries over. The login page is skipped
        // because initLoginInfo clears session cookies and gotoHome captures new ones.
        if (!HtmlUrl.loginUrl.equals(url)) {
            String cookieStr = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.cookie), "");
            CookieUtil.syncCookie(AppApplication.getContextObject(), cookieStr);
        }


        // DefaultHandler answers bridge messages that name no registered handler.
        webView.setDefaultHandler(new DefaultHandler());
        LogUtil.i("setWebChromeClient======");
        // Drives the progress bar from page loading. At 100 the bar is hidden, and nothing in this
        // code shows it again for later loads.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressbar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                }
            }
        });


        // The jsbridge message protocol depends on BridgeWebViewClient, so replacing this client
        // with a plain WebViewClient would stop every registered handler from receiving calls.
        webView.setWebViewClient(new BridgeWebViewClient(webView));
    }

    private void initJsbridgeMethed() {
        // Only the login page gets initLoginInfo and the gotoHome handler. All pages get the other
        // five handlers.
        if (HtmlUrl.loginUrl.equals(url)) {
            login();
        }
        doForward();
        setHeader();
        requestData();
        nativePermission();
        refreshPage();
    }


    /**
     * Uses the application-wide queue filled by the refreshPage handler. An entry matches when
     * HtmlUrl.hostIp + pageUrl equals this page's url exactly, including any query string. A match
     * is removed and hostIp + refreshUrl is loaded. The i-- after remove keeps the index on the
     * next entry: with two matches [A, B], removing A at i = 0 makes i -1, the loop moves it to 0,
     * and B is examined next.
     */
    private void refresh() {
        List<RefreshPage> refreshPageList = AppApplication.getInstance().getRefreshPageList();
        LogUtil.i("refreshPageListsize", "" + refreshPageList.size());
        for (int i = 0; i < refreshPageList.size(); i++) {
            String pageUrl = refreshPageList.get(i).getPageUrl();
            String refreshUrl = refreshPageList.get(i).getRefreshUrl();

            LogUtil.i("refreshPageList", HtmlUrl.hostIp + pageUrl + "," + url);
            String myUrl = HtmlUrl.hostIp + pageUrl;
            boolean iequ = url.equals(myUrl);
            LogUtil.i("needRe====", "" + iequ + "===");

            if (url.equals(myUrl)) {
                AppApplication.getInstance().getRefreshPageList().remove(i--);
                webView.loadUrl(HtmlUrl.hostIp + refreshUrl);
            }
        }
    }

    /**
     * Sends the stored credentials to the login page first, then waits for the page to call
     * gotoHome after a successful web login.
     */
    protected void login() {
        initLoginInfo();
        webView.registerHandler("gotoHome", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.i(TAG, "=====gotoHome====");
                // This save must run before the easeUserName and other chat values are read below,
                // because saveEaseMobInfo writes those values to storage from this same message.
                // Reading them first would pick up the previous user's values.
                saveLoginInfo(data);
                MdUtil.loginMd();
                MdUtil.clickCount("首页");
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Reads the session cookie the login set for HtmlUrl.loginUrl, for use by later
                // pages in initWebview. When there is no cookie, the + "" stores the text "null".
                String cookieStr = cookieManager.getCookie(HtmlUrl.loginUrl);
                LogUtil.i(TAG, "cookieStr===" + cookieStr);
                SPUtils.put(AppApplication.getContextObject(), getString(R.string.cookie), cookieStr + "");

                easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
                easePassword = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easePassword), "");
                easePhoto = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easePhoto), "");
                easeNickname = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeNickname), "");
                LogUtil.i("easePhoto", easePhoto + "");
                LogUtil.i("easeNickname", easeNickname + "");


                // May only ask for the storage permission and return; in that case the chat login
                // continues in onPermissionsGranted under request code 297.
                emclientLogin();

                Intent intent = new Intent(AppApplication.getContextObject(), MainActivity.class);
                startActivity(intent);

                LogUtil.i("hxbundle", hxBundle + "");
                LogUtil.i("==JPush", jpushBundle + "");

                showHX();
                showJPush();

                // Starts MainActivity first and calls the subclass hooks next, and only then
                // finishes the login activity, so the hooks still run with a live activity.
                getActivity().finish();


                // Clears the chat-login flag in step with the new session. hxLogin's success
                // callback runs later and writes the username here, so the flag stays empty until
                // the chat login actually succeeds.
                SPUtils.put(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), "");
            }
        });

    }


    /**
     * Logs into the chat server with the stored chat credentials and does nothing if either one is
     * empty. On success it writes the chat username under isLoginHx, the flag gotoNativePage
     * checks, and copies the nickname and photo into the chat preferences when they are present.
     * On error it calls logout(false) so no half-finished session remains.
     */
    private void hxLogin() {
        easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
        easePassword = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easePassword), "");
        LogUtil.i("hx======", easeUserName);
        if (!TextUtils.isEmpty(easeUserName) && !TextUtils.isEmpty(easePassword)) {
            EMClient.getInstance().login(easeUserName, easePassword, new EMCallBack() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "登录聊天服务器成功！");
                    SPUtils.put(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), easeUserName);
                    if (!TextUtils.isEmpty(easeNickname)) {
                        SharedPreferencesUtils.setParam(AppApplication.getContextObject(), "userName", easeNickname);
                    }
                    if (!TextUtils.isEmpty(easePhoto)) {
                        SharedPreferencesUtils.setParam(AppApplication.getContextObject(), "userHeadImg", easePhoto);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.i(TAG, "登录聊天服务器失败！"+message);
                    EMClient.getInstance().logout(false);
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        }
    }

    /**
     * 在登录之后，环信没成功时再次登录
     */
    private void tryHxLtLogin() {
        // ChatLoginCallback receives this fragment and handles the login result for the chat-page
        // path. Without credentials no login starts, so the dialog shown by gotoNativePage is
        // dismissed here.
        easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
        easePassword = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easePassword), "");
        LogUtil.i("tryHxLtLogin", "在登录之后，环信没成功再次登录时");
        if (!TextUtils.isEmpty(easeUserName) && !TextUtils.isEmpty(easePassword)) {
            EMClient.getInstance().login(easeUserName, easePassword, new ChatLoginCallback(this));
        } else {
            loadProgress.dismiss();
        }
    }

    /**
     * Same login as tryHxLtLogin, but the success path opens the conversation list. The error path
     * switches to the UI thread to dismiss the dialog, log out and show the failure message in a
     * toast.
     */
    private void tryHxListLogin() {
        easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
        easePassword = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easePassword), "");
        if (!TextUtils.isEmpty(easeUserName) && !TextUtils.isEmpty(easePassword)) {
            EMClient.getInstance().login(easeUserName, easePassword, new EMCallBack() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "登录聊天服务器成功！");
                    loadProgress.dismiss();
                    SPUtils.put(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), easeUserName);
                    conversationList();//转到相应界面
                }

                @Override
                public void onError(int code, String message) {
                    Log.i(TAG, "登录聊天服务器失败！"+message);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadProgress.dismiss();
                            EMClient.getInstance().logout(false);
                            ToastMessageShort("登录聊天服务器失败："+message);
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } else {
            loadProgress.dismiss();
        }
    }

    //跳转到会话列表
    public void conversationList() {
        // From Android 6.0, both storage permissions must be granted before the list opens.
        // Otherwise a request with code 553 is made, and onPermissionsGranted opens the list when
        // the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            boolean hasPerms = EasyPermissions.hasPermissions(AppApplication.getContextObject(), perms);
            if (hasPerms) {
                Intent intent = new Intent(AppApplication.getContextObject(), MyConversationListActivity.class);
                startActivity(intent);
            } else {
                EasyPermissions.requestPermissions(this, "需要读写存储的权限", 553,
                        perms);
            }
        } else {
            Intent intent = new Intent(AppApplication.getContextObject(), MyConversationListActivity.class);
            startActivity(intent);
        }
    }

    //登录环信
    public void emclientLogin() {
        // Request code 297 is matched in onPermissionsGranted, which repeats the credential check
        // and then calls hxLogin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean hasPerms = EasyPermissions.hasPermissions(AppApplication.getContextObject(), perms);
            if (hasPerms) {
                hxLogin();
            } else {
                EasyPermissions.requestPermissions(this, "需要读取存储的权限", 297,
                        perms);
            }
        } else {
            hxLogin();
        }
    }

    //环信尝试登录环信
    public void emclientTryLtLogin() {
        // Request code 545 leads back to tryHxLtLogin after the grant. A denial is handled in
        // onPermissionsDenied, which dismisses loadProgress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean hasPerms = EasyPermissions.hasPermissions(AppApplication.getContextObject(), perms);
            if (hasPerms) {
                tryHxLtLogin();
            } else {
                EasyPermissions.requestPermissions(this, "需要读取存储的权限", 545,
                        perms);
            }
        } else {
            tryHxLtLogin();
        }
    }

    //环信尝试登录环信到会话列表
    public void emclientListLogin() {
        // Request code 546 leads back to tryHxListLogin after the grant. The denial path matches
        // that of 545.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean hasPerms = EasyPermissions.hasPermissions(AppApplication.getContextObject(), perms);
            if (hasPerms) {
                tryHxListLogin();
            } else {
                EasyPermissions.requestPermissions(this, "需要读取存储的权限", 546,
                        perms);
            }
        } else {
            tryHxListLogin();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (requestCode == 545 || requestCode == 546) {
            loadProgress.dismiss();
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Reads the chat credentials again because cases 297, 545 and 546 check them. The codes
        // map to these paths: 293 reopens the photo-library flow, 297 the chat login after
        // gotoHome, 545 the chat login before a chat page, 546 the chat login before the list, and
        // 553 opens the list.
        easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
        easePassword = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easePassword), "");
        switch (requestCode) {
            case 293:
                requestPermission();
                break;
            case 297:
                if (!TextUtils.isEmpty(easeUserName) && !TextUtils.isEmpty(easePassword)) {
                    hxLogin();
                }
                break;
            case 545:
                if (!TextUtils.isEmpty(easeUserName) && !TextUtils.isEmpty(easePassword)) {
                    tryHxLtLogin();
                } else {
                    loadProgress.dismiss();
                }
                break;
            case 546:
                if (!TextUtils.isEmpty(easeUserName) && !TextUtils.isEmpty(easePassword)) {
                    tryHxListLogin();
                } else {
                    loadProgress.dismiss();
                }
                break;
            case 553:
                Intent intent = new Intent(AppApplication.getContextObject(), MyConversationListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Clears session cookies before the login page is filled in, so a previous session does not go
     * along with the new login. The password comes from UnionSecurityWidget, not SPUtils, the same
     * store that saveLoginInfo writes to. On the "deqing" channel, an empty or "false"
     * saved-password flag is sent as "true".
     */
    protected void initLoginInfo() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();

        username = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.username), "");
        password = UnionSecurityWidget.getData(AppApplication.getContextObject(), "password");
        isAutoLogin = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.isAutoLogin), "");
        isSavaPass = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.isSavaPass), "");
        if ((TextUtils.isEmpty(isSavaPass) || "false".equals(isSavaPass)) && "deqing".equals(channel)) {
            isSavaPass = "true";
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getString(R.string.username), username);
            jsonObject.put("password", password);
            jsonObject.put(getString(R.string.isAutoLogin), isAutoLogin);
            jsonObject.put(getString(R.string.isSavaPass), isSavaPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("initLoginInfo", username);
        // The JSON keys come from string resources, except "password", and must match what the
        // page's initLoginInfo handler expects.
        webView.callHandler("initLoginInfo", jsonObject.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    // ***** forward 消息转发 *****
    private Subject<DoForward> doForwardSubject = PublishSubject.create();

    private void doForward() {
        // throttleFirst passes the first forward and then drops any others for 300 ms. For taps at
        // 0, 200 and 350 ms, the first and third navigate and the second is dropped. Type "H5"
        // opens a web page; any other type, including a missing one, is treated as a native page.
        compositeDisposable.add(doForwardSubject.throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(doForward -> {
            if ("H5".equals(doForward.type)) {
                gotoWebView(doForward.toPage, doForward.refreshUrl, null, doForward.hasNavigation, doForward.animate, params);
            } else {
                gotoNativePage(doForward.toPage, doForward.hasNavigation, doForward.animate, params);
            }
        }));

        webView.registerHandler("forward", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.i("====doForward=====", data);
                // Reset for each message, so a message without "params", or one whose JSON fails
                // to parse, leaves params null. The Gson parse is separate, so the navigation
                // still happens without params.
                params = null;
                try {
                    JSONObject json = new JSONObject(data);
                    params = json.getJSONObject("params");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Gson gson = new Gson();
                    DoForward doForward = gson.fromJson(data, DoForward.class);
                    doForwardSubject.onNext(doForward);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Chooses by animate, which must not be null: "pop" unwinds the back stack, "present" loads
     * the new page in this same WebView, and any other value pushes a new BaseWebviewFragment.
     * After any of the three, if params has type "article" and a labelId, the article click is
     * counted through MdUtil.
     */
    public void gotoWebView(String toPage, String refreshUrl, String title, boolean hasNavigation, String animate, JSONObject params) {
        LogUtil.i("url", "url===" + toPage);
        if (animate.equals("pop")) {
            // this page may pop itself below, and then has no FragmentManager: keep the one it is in
            FragmentManager fm = getFragmentManager();
            List<Fragment> fragmentList = fm.getFragments();
            int position = fragmentList.size() - 1;
            LogUtil.i("fs==", fragmentList.size() + "");
            if (!"".equals(toPage)) {
                // Walks down from the top and pops each page whose URL path differs from hostIp +
                // toPage, stopping at the first match. Only the part before "?" is compared, so
                // "a.html?id=1" matches "a.html?id=2". For a stack [Main, A, B, C] and toPage A: C
                // and B are popped and position becomes 1.
                for (int i = fm.getFragments().size() - 1; i >= 0; i--) {
                    String[] arr = (HtmlUrl.hostIp + toPage).split("\\?");
                    String[] urlItem = getFragentByPositon(fm, i).url.split("\\?");
                    if (urlItem[0].equals(arr[0])) {
                        position = i;
                        break;
                    }
                    fm.popBackStackImmediate();
                }
            } else {
                // An empty toPage pops only this page, and the page below it, at index size - 2,
                // is the one refreshed next.
                pop();
                position--;
            }

            LogUtil.i("fs1==", fm.getFragments().size() + "," + position);
            // An empty refreshUrl leaves the target page as it is. "*" reloads the target's own
            // URL, and any other value loads hostIp + refreshUrl into the target's WebView.
            if (!TextUtils.isEmpty(refreshUrl)) {
                if ("*".equals(refreshUrl)) {
                    LogUtil.i("fs*==", refreshUrl);
                    getFragentByPositon(fm, position).loadWebview();
                } else {
                    LogUtil.i("fsrefresh==", refreshUrl);
                    getFragentByPositon(fm, position).webView.loadUrl(HtmlUrl.hostIp + refreshUrl);
                }
            }
        } else if (animate.equals("present")) {

            webView.loadUrl(HtmlUrl.hostIp + toPage);
        } else {

            LogUtil.i("push====");
            // An absolute http or https toPage is used as is. Anything else is treated as a path
            // on HtmlUrl.hostIp.
            baseWebviewFragment = BaseWebviewFragment.newInstance(isValidUrl(toPage) ? toPage : (HtmlUrl.hostIp + toPage), hasNavigation);
            pushForward(baseWebviewFragment);
        }
        try {
            if (params != null) {
                if (params.has("type")) {
                    String type = params.getString("type");
                    if (!TextUtils.isEmpty(type) && params.has("labelId")) {
                        String labelId = params.getString("labelId");
                        if ("article".equals(type)) {//文章点击
                            MdUtil.articleClickCount(labelId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否是合法URL
     *
     * @param url
     * @return
     */
    public static boolean isValidUrl(String url) {
        return url != null &&
                !TextUtils.isEmpty(url) &&
                (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Resolves a back-stack index to the page it shows. At index 0, a LoginFragment is returned as
     * itself; otherwise index 0 must be a MainFragment, and the fragment of its bottom bar's
     * current tab is returned. Every other index is cast to BaseWebviewFragment directly, so a
     * fragment of another type there makes the cast throw ClassCastException.
     */
    private BaseWebviewFragment getFragentByPositon(FragmentManager fm, int page) {
        Fragment fragment = fm.getFragments().get(page);
        BaseWebviewFragment fragmentTarget;
        if (page == 0) {

            if ("LoginFragment".equals(fragment.getClass().getSimpleName())) {
                fragmentTarget = (BaseWebviewFragment) fragment;
            } else {
                MainFragment mainFragment = (MainFragment) fragment;
                page = mainFragment.mBottomBar.getCurrentItemPosition();
                fragmentTarget = (BaseWebviewFragment) mainFragment.mFragments.get(page);
            }

        } else {
            fragmentTarget = (BaseWebviewFragment) fragment;
        }
        return fragmentTarget;
    }

    /**
     * With an empty back stack this page sits inside the root fragment, so the new page is handed
     * to the parent's startBrotherFragment, and that parent must be a LoginFragment or
     * MainFragment as the first fragment's name says. Once the stack has entries, start() from the
     * base class is used.
     */
    private void pushForward(BaseWebviewFragment fragment) {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            String simpleName = getFragmentManager().getFragments().get(0).getClass().getSimpleName();
            if ("LoginFragment".equals(simpleName)) {
                LoginFragment loginFragment = (LoginFragment) getParentFragment();
                loginFragment.startBrotherFragment(fragment);
            } else {
                MainFragment mainFragment = (MainFragment) getParentFragment();
                mainFragment.startBrotherFragment(fragment);
            }
        } else {
            start(fragment);
        }
    }

    /**
     * Each known toPage value is tested in turn. The values differ from one another, so at most
     * one branch runs, and an unknown value does nothing. The gotoMap, easemob and provideAged
     * branches read their inputs from params.
     */
    private void gotoNativePage(String toPage, boolean hasNavigation, String animate, JSONObject params) {

        // Reads longitude, latitude and hosName from params; note that MapFragment.newInstance
        // takes latitude first. The empty-stack check works as in pushForward, but the parent is
        // cast to MainFragment only.
        if ("gotoMap".equals(toPage)) {
            try {
                double longitude = params.getDouble("longitude");
                double latitude = params.getDouble("latitude");
                String hosName = params.getString("hosName");
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    MainFragment mainFragment = (MainFragment) getParentFragment();
                    mainFragment.startBrotherFragment(MapFragment.newInstance(latitude, longitude, hosName));
                } else {
                    start(MapFragment.newInstance(latitude, longitude, hosName));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if ("gotoDrugstoreMap".equals(toPage)) {//药店地图
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                MainFragment mainFragment = (MainFragment) getParentFragment();
                mainFragment.startBrotherFragment(DrugstoreMapFragment.newInstance("药店"));
            } else {
                start(DrugstoreMapFragment.newInstance("药店"));
            }
        }

        if ("MedicalRecommendation".equals(toPage)) {//就近医院

            if (getFragmentManager().getBackStackEntryCount() == 0) {
                MainFragment mainFragment = (MainFragment) getParentFragment();
                mainFragment.startBrotherFragment(DrugstoreMapFragment.newInstance("医院"));
            } else {
                start(DrugstoreMapFragment.newInstance("医院"));
            }
        }

        if ("easemob".equals(toPage)) {//环信
            String isLoginHx = (String) SPUtils.get(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), "");
            // An empty isLoginHx means the chat login has not succeeded yet. The dialog is shown
            // and the login runs through emclientTryLtLogin, whose callback takes over from there;
            // no chat page opens in this branch.
            if (TextUtils.isEmpty(isLoginHx)) {
                Log.i(TAG, "环信未登录！");
                if (loadProgress == null) {
                    loadProgress = new LoadProgress(getContext(), R.style.LoadDialog);
                }
                loadProgress.show();
                emclientTryLtLogin();
            } else {
                Log.i(TAG, "环信已经登录！");
                try {
                    String docId = params.getString("docId");
                    String docName = params.getString("docName");
                    // Opens a one-to-one chat (chatType 1) with docId. When docName is given, it
                    // is passed as the extra nickname and also saved as a contact through
                    // DemoModel. An empty docId shows a toast instead.
                    if (docId != null && !"".equals(docId)) {
                        easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
                        if (!TextUtils.isEmpty(easeNickname)) {
                            SharedPreferencesUtils.setParam(AppApplication.getContextObject(), "userName", easeNickname);
                        }
                        if (!TextUtils.isEmpty(easePhoto)) {
                            SharedPreferencesUtils.setParam(AppApplication.getContextObject(), "userHeadImg", easePhoto);
                        }
                        Intent intent = new Intent(AppApplication.getContextObject(), MyChatActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("chatType", 1);
                        bundle.putString("userId", docId);
                        if (!TextUtils.isEmpty(docName)) {
                            bundle.putString("extraUserNike", docName);
                            DemoModel model = new DemoModel(AppApplication.getContextObject());
                            EaseUser easeUser = new EaseUser(docId);
                            easeUser.setNickname(docName);
                            model.saveContact(easeUser);
                        }
                        intent.putExtra("conversation", bundle);
                        startActivity(intent);
                    } else {
                        ToastMessageShort("医生聊天账号不存在！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if ("provideAged".equals(toPage)) {//养老
            try {
                // Starts SDKMainActivity with the identifyNum from params and the cookie stored
                // under the same cookie key, read through SharedPreferencesUtils.
                String identifyNum = params.getString("identifyNum");
                String cookie = (String) SharedPreferencesUtils.getParam(AppApplication.getContextObject(), getString(R.string.cookie), "");
                Intent intent = new Intent(getContext(), SDKMainActivity.class);
                LogUtil.i("idcard", identifyNum + "");
                intent.putExtra("idCard", identifyNum);
                intent.putExtra("cookie", cookie);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if ("getConversationList".equals(toPage)) {//消息列表
            String isLoginHx = (String) SPUtils.get(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), "");
            // Like the easemob branch, but a pending login ends in the conversation list through
            // tryHxListLogin, and an existing login opens the list at once.
            if (TextUtils.isEmpty(isLoginHx)) {
                Log.i(TAG, "环信未登录！");
                if (loadProgress == null) {
                    loadProgress = new LoadProgress(getContext(), R.style.LoadDialog);
                }
                loadProgress.show();
                emclientListLogin();
            } else {
                Log.i(TAG, "环信已经登录！");
                conversationList();
            }

        }
        // The same steps as logoutReceiver, triggered by the page instead of by a broadcast.
        if ("login".equals(toPage)) {//去登录页面
            LogUtil.i("loginout===");
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra(AppApplication.getContextObject().getString(R.string.loginout), true);
            getActivity().startActivity(intent);
            getActivity().finish();
            MdUtil.logoutMd();
            SPUtils.put(AppApplication.getContextObject(), getString(R.string.isAutoLogin), "");
        }
    }


    /**
     * Applies the page's HeaderEntity JSON to the title bar. A missing type counts as "update",
     * which changes only the parts given; "init" first hides every header element. The left, right
     * and titleView sections are each optional and handled independently.
     */
    public void setHeader() {
        webView.registerHandler("setHeader", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.i("=====setHeader====", data + "");
                if (data != null) {
                    Gson gson = new Gson();
                    headerEntity = gson.fromJson(data, HeaderEntity.class);
                    if (headerEntity.getType() == null) {
                        headerEntity.setType("update");
                    }
                    if ("init".equals(headerEntity.getType())) {
                        imgLeft.setVisibility(View.GONE);
                        txtLeft.setVisibility(View.GONE);
                        imgRight.setVisibility(View.GONE);
                        txtTitle.setVisibility(View.GONE);
                        txtRight.setVisibility(View.GONE);
                        rlEt.setVisibility(View.GONE);
                    }
                    HeaderEntity.LeftBean leftBean = headerEntity.getLeft();

                    // With no left section, the back arrow shows only when the back stack has
                    // entries, so the bottom page has no back arrow.
                    if (leftBean == null) {
                        if (getFragmentManager().getBackStackEntryCount() != 0) {//栈底fragment 隐藏后退键
                            imgLeft.setVisibility(View.VISIBLE);
                        } else {
                            imgLeft.setVisibility(View.GONE);
                        }
                        imgLeft.setImageDrawable(DrawableUtil.tintDrawable(R.drawable.arrow_right, R.color.white));


                    }
                    if (headerEntity.getLeft() != null) {

                        if ("title".equals(leftBean.getType())) {
                            if (leftBean.getTitle() != null && !"".equals(leftBean.getTitle())) {
                                txtLeft.setVisibility(View.VISIBLE);
                                txtLeft.setText(leftBean.getTitle());
                                imgLeft.setVisibility(View.GONE);
                            }

                        } else if ("image".equals(leftBean.getType())) {

                            if (leftBean.getImgName() != null && !"".equals(leftBean.getImgName())) {
                                imgLeft.setVisibility(View.VISIBLE);
                                txtLeft.setVisibility(View.GONE);
                                LogUtil.i("leftimag", leftBean.getImgName() + "");
                                // The image is looked up by resource name through ReflectUtil.
                                // When imgUrl is also set, Glide then loads that URL into the same
                                // view, and it replaces the resource image.
                                int imgRes = ReflectUtil.getResourceByReflect(leftBean.getImgName());//反射获取图片
                                imgLeft.setImageResource(imgRes);
                                String imgUrl = leftBean.getImgUrl();
                                if (imgUrl != null && !"".equals(imgUrl)) {
                                    imgLeft.setVisibility(View.VISIBLE);
                                    txtLeft.setVisibility(View.GONE);
                                    Glide.with(AppApplication.getInstance()).load(imgUrl).into(imgLeft);
                                }
                            }
                        } else if ("back".equals(leftBean.getType())) {
                            imgLeft.setVisibility(View.VISIBLE);
                            txtLeft.setVisibility(View.GONE);
                            imgLeft.setImageDrawable(DrawableUtil.tintDrawable(R.drawable.arrow_right, R.color.white));
                        }
                        // Each header with a backUrl adds another swipe listener; they all call
                        // popToTagByBackurl.
                        if (!TextUtils.isEmpty(leftBean.getBackUrl())) {
                            backUrl = leftBean.getBackUrl();
                            setMySwipeListener();
                        }
                        // Attaches a small BadgeView marker to the left image, with empty text and
                        // text size 3.
                        if (leftBean.isMark()) {
                            BadgeView badgeView = new BadgeView(AppApplication.getContextObject(), imgLeft);
                            badgeView.setText("");
                            badgeView.setTextSize(3);
                            badgeView.show();
                        }
                    }

                    if (headerEntity.getRight() != null) {
                        HeaderEntity.RightBean rightBean = headerEntity.getRight();
                        // The right title needs both type "title" and non-empty text. For type
                        // "image", a named resource and an imgUrl can both apply, and the Glide
                        // load comes last.
                        if ("title".equals(rightBean.getType()) && rightBean.getTitle() !=null&& !"".equals(rightBean.getTitle())) {
                            txtRight.setVisibility(View.VISIBLE);
                            txtRight.setText(rightBean.getTitle());
                            imgRight.setVisibility(View.GONE);

                        }
                        if ("image".equals(rightBean.getType())) {
                            if (rightBean.getImgName() != null && !"".equals(rightBean.getImgName())) {
                                imgRight.setVisibility(View.VISIBLE);
                                txtRight.setVisibility(View.GONE);
                                int imgRes = ReflectUtil.getResourceByReflect(rightBean.getImgName());//反射获取图片
                                imgRight.setImageResource(imgRes);
                            }
                            if (rightBean.getImgUrl() != null && !"".equals(rightBean.getImgUrl())) {
                                imgRight.setVisibility(View.VISIBLE);
                                Glide.with(AppApplication.getInstance()).load(rightBean.getImgUrl()).into(imgRight);
                            }
                        }
                        if (rightBean.isMark()) {
                            BadgeView badgeView = new BadgeView(AppApplication.getContextObject(), imgRight);
                            badgeView.show();
                        }
                    }
                    Resources resourcesAll = AppApplication.getContextObject().getResources();
                    if (headerEntity.getTitleView() != null) {
                        // The "yunnan" channel gets a special title background whenever a
                        // titleView section is present, whatever the titleView type.
                        if(ChannalContants.CHANNAL.yunnan.toString().equals(channel)){
                            llTitle.setBackgroundResource(R.drawable.bg_top);
                        }
                        HeaderEntity.TitleViewBean titleViewBean = headerEntity.getTitleView();
                        if ("title".equals(titleViewBean.getType())) {
                            txtTitle.setTextColor(resourcesAll.getColor(R.color.white));

                            if (titleViewBean.getTitle() != null && !"".equals(titleViewBean.getTitle())) {
                                txtTitle.setVisibility(View.VISIBLE);
                                txtTitle.setText(titleViewBean.getTitle());
                            }
                        }
                        if ("search".equals(titleViewBean.getType())) {
                            if (titleViewBean.getPlaceholder() != null && !"".equals(titleViewBean.getPlaceholder())) {
                                rlEt.setVisibility(View.VISIBLE);
                                txtHint.setText(titleViewBean.getPlaceholder());
                                if (Arrays.asList(ChannalContants.NEWVERSION).contains(channel)||ChannalContants.CHANNAL.deqing.toString().equals(channel)) {
                                    txtHint.setTextColor(getResources().getColor(R.color.white));
                                    // Alpha 100 out of 255 leaves the search box background about
                                    // 39% opaque.
                                    rlEt.getBackground().setAlpha(100);
                                }
                            }
                            if (titleViewBean.getCallBackMethod() != null) {
                                // With a callBackMethod the field cannot take focus, so no
                                // keyboard appears and a tap goes to onClick's et_search case,
                                // which sends the text to the page.
                                etSearch.setFocusable(false);//禁止弹出键盘
                            }

                            if (titleViewBean.getSearchMethods() != null) {
                                final HeaderEntity.TitleViewBean.SearchMethodsBean searchMethodsBean = titleViewBean.getSearchMethods();
                                // Focus changes call the page's editingdidbegin or editingdidend
                                // handler with an empty string. Gaining focus also hides
                                // llDefault.
                                etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {//获取焦点
                                            llDefault.setVisibility(View.GONE);
                                            if (searchMethodsBean.getEditingdidbegin() != null) {
                                                webView.callHandler(searchMethodsBean.getEditingdidbegin(), "", null);
                                            }

                                        } else {
                                            if (searchMethodsBean.getEditingdidend() != null) {
                                                webView.callHandler(searchMethodsBean.getEditingdidend(), "", null);
                                            }

                                        }
                                    }
                                });

                                etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        // Only the keyboard's search action triggers this. The
                                        // page's editingchanged handler receives {"inputValue":
                                        // "<trimmed text>"}. Returning false lets the editor's
                                        // default action run as well.
                                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                                            if (searchMethodsBean.getEditingchanged() != null) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("inputValue", etSearch.getText().toString().trim());
                                                    webView.callHandler(searchMethodsBean.getEditingchanged(), jsonObject.toString(), null);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                        return false;
                                    }
                                });
                            }

                        }

                    }
                }

            }
        });
    }

    /**
     * The page must send type, url, params and callBackMethod. If any is missing, getString throws
     * and the call is dropped with no reply. params may be an object or a string holding JSON,
     * because getString gives an object's JSON text. The request runs on a new thread, and its
     * reply is posted through handler to the main thread, where WebView calls must be made.
     */
    private void requestData() {
        webView.registerHandler("requestData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String type = jsonObject.getString("type");
                    String url = jsonObject.getString("url");
                    String params = jsonObject.getString("params");
                    String callBackMethod = jsonObject.getString("callBackMethod");
                    String requestUrl = isValidUrl(url) ? url : HtmlUrl.hostIp + url;
                    new Thread(() -> {
                        String reply = httpRequest(type, requestUrl, params);
                        handler.post(() -> {
                            if (webView != null) {
                                webView.callHandler(callBackMethod, reply, null);
                            }
                        });
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The page's request: GET with params (a JSON object) as the query, else POST with them
     * form-encoded; the server's cookie goes along. Returns the reply body, or {"error":...}.
     */
    private static String httpRequest(String type, String url, String params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            // Empty params give an empty query. Each value goes through optString and URL
            // encoding, so {"a":"x y","b":2} becomes "a=x+y&b=2", in the object's key order.
            JSONObject paramsJson = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            for (java.util.Iterator<String> keys = paramsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(paramsJson.optString(key), "UTF-8"));
            }
            // Only a type equal to "GET", ignoring case, is a GET. Any other value, including
            // null, sends a POST with the query as the form body.
            boolean get = "GET".equalsIgnoreCase(type);
            if (get && query.length() > 0) {
                // Adds to an existing query string if there is one: "list?x=1" with "b=2" becomes
                // "list?x=1&b=2".
                url += (url.contains("?") ? "&" : "?") + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connection and read timeouts are 15000 ms each, so a stalled server ends in the
            // error JSON after about 15 seconds per phase.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Uses the WebView's cookie for this URL, so the native request shares the page's
            // server session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (!get) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.getOutputStream().write(query.toString().getBytes("UTF-8"));
            }
            // Status 400 and above reads the error stream, so the server's error body reaches the
            // page instead of an exception. A null error stream gives an empty reply body.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. The body is decoded as UTF-8
            // whatever charset the server declares.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(TAG, "requestData " + url + ": " + e);
            try {
                // Any failure, including bad params JSON, a bad URL or a network error, gives
                // {"error": "<exception text>"}. The "{}" fallback covers the unlikely
                // JSONException from building that object.
                return new JSONObject().put("error", String.valueOf(e)).toString();
            } catch (JSONException je) {
                return "{}";
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Handles the page's device requests by "type". Any exception while parsing or acting is
     * caught and printed, and the page then gets no reply.
     */
    private void nativePermission() {
        webView.registerHandler("nativePermission", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.i("nativePermission======", data);
                nativePermissionFunction = function;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String type = jsonObject.getString("type");
                    String params = "";
                    String callBackMethod = "";
                    if (jsonObject.has("params")) {
                        params = jsonObject.getString("params");
                    }
                    if (jsonObject.has("callBackMethod")) {
                        callBackMethod = jsonObject.getString("callBackMethod");
                        callBackMethodStr = callBackMethod;
                    }

                    if ("location".equals(type)) {//定位
                        location();
                        LogUtil.i("location", curLatitude + "," + curLongitude);
                        // A curLatitude of 0 is treated as "no fix yet". With a fix already known,
                        // the reply goes out at once and the location updates stop; otherwise
                        // DWWHAT starts MapHandler's 500 ms polling.
                        if (curLatitude != 0) {
                            JSONObject replyJson = new JSONObject();
                            replyJson.put("latitude", curLatitude + "");
                            replyJson.put("longitude", curLongitude + "");
                            LogUtil.i("json==", replyJson.toString() + "");
                            if (callBackMethodStr != null) {
                                webView.callHandler(callBackMethodStr, replyJson.toString(), new CallBackFunction() {
                                    @Override
                                    public void onCallBack(String data) {
                                        LogUtil.i("location==", data + "");
                                    }
                                });
                            }
                            stopDW();
                            handler.removeMessages(BaseBackFragment.DWWHAT);
                        } else {
                            handler.sendEmptyMessage(DWWHAT);
                        }

                    }
                    if ("qrCodeScan".equals(type)) {
                        // The scan result comes back in onActivityResult under RC_QR_SCAN, where
                        // it is shown as a toast and not sent to the page.
                        qrCodeScanTask();
                    }

                    if ("camera".equals(type)) {//相机
                        if (jsonObject.has("params")) {
                            JSONObject paramsJson = new JSONObject(params);
                            // getInt throws when maxCount or maxBytes is missing, which aborts the
                            // whole message before cameraTask runs.
                            maxCount = paramsJson.getInt("maxCount");
                            maxBytes = paramsJson.getInt("maxBytes");
                        }

                        cameraTask();
                    }

                    if ("photoLibrary".equals(type)) {//相册
                        if (jsonObject.has("params")) {
                            JSONObject paramsJson = new JSONObject(params);
                            maxCount = paramsJson.getInt("maxCount");
                            maxBytes = paramsJson.getInt("maxBytes");
                        }
                        // Selecting more than one picture uses the PictureSelector gallery after
                        // the storage permission check. Otherwise albumTask from the base class
                        // handles a single picture.
                        if (maxCount > 1) {
                            requestPermission();

                        } else {
                            albumTask();
                        }

                    }

                    if ("contacts".equals(type)) {//联系人
                    }
                    if ("pay".equals(type)) {
                        if (jsonObject.has("params")) {
                            JSONObject paramsJson = new JSONObject(params);
                            String appId = paramsJson.getString("appid");
                            String appSecret = paramsJson.getString("appSecret");
                            String channelType = paramsJson.getString("channelType");
                            String submerno = paramsJson.getString("submerno");
                            String billTitle = paramsJson.getString("billTitle");
                            String goods_desc = paramsJson.getString("goods_desc");
                            long billTotalFee = paramsJson.getLong("billTotalFee");
                            String billNum = paramsJson.getString("billNum");
                            String order_desc = paramsJson.getString("order_desc");
                            CheckOut.setIsPrint(true);
                            CheckOut.setNetworkWay("");

                            WDReqParams.WDChannelTypes wdChannelTypes = null;
                            // Maps the page's channel names to the SDK's types. Any other
                            // channelType leaves the type null and still makes the request. The
                            // result arrives in mWDCallBack.
                            if ("alipay".equals(channelType)) {
                                wdChannelTypes = WDReqParams.WDChannelTypes.alipay;
                            } else if ("wepay".equals(channelType)) {
                                wdChannelTypes = WDReqParams.WDChannelTypes.wepay;
                            } else if ("uppay".equals(channelType)) {
                                wdChannelTypes = WDReqParams.WDChannelTypes.uppaydirect_appand;
                            }
                            WDPay.reqPayAsync(getContext(), appId, appSecret, wdChannelTypes, submerno, billTitle, goods_desc, billTotalFee, billNum, order_desc, null, mWDCallBack);
                        }

                    }

                    if ("getUnReadMsgCount".equals(type)) {//获取未读消息数
                        String username = (String) SPUtils.get(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), "");
                        // Counts unread messages for the chat user stored under isLoginHx.
                        // JsbridgeRegist sends the reply to callBackMethod.
                        JsbridgeRegist.getUnReaderMsgCount(webView, callBackMethod, username);
                    }

                    if ("version".equals(type)) {//获取版本号
                        String versionName = PhoneUtil.getAppVersionName(AppApplication.getContextObject());
                        JSONObject replyJson = new JSONObject();
                        replyJson.put("version", versionName);
                        // The reply is {"version": "<versionName>"}. If the message had no
                        // callBackMethod, the name passed here is "".
                        webView.callHandler(callBackMethod, replyJson.toString(), null);

                    }
                    if ("macAddress".equals(type)) {
                        String macAddress = PhoneUtil.getAdresseMAC(getContext());//获取MAC地址
                        JSONObject replyJson = new JSONObject();
                        replyJson.put("macAddress", macAddress);
                        webView.callHandler(callBackMethod, replyJson.toString(), null);
                    }
                    if ("phone".equals(type)) {
                        JSONObject paramsJson = new JSONObject(params);
                        String mode = paramsJson.getString("mode");
                        String phoneNumber = paramsJson.getString("phoneNumber");
                        String content = paramsJson.getString("content");
                        // Mode "call" opens the dialer with the number filled in, and the user
                        // still has to place the call. Any other mode opens an SMS composer for
                        // the number with content as the message text.
                        if ("call".equals(mode)) {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + phoneNumber));
                            getActivity().startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("smsto:" + phoneNumber));
                            intent.putExtra(
                                    "sms_body", content);
                            getActivity().startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queues a reload for another page. For {pageUrl: "list.html", refreshUrl: "list.html?x=1"},
     * the next time the page at hostIp + "list.html" becomes visible, refresh() loads hostIp +
     * "list.html?x=1" and removes the entry. A null parse result is not queued.
     */
    private void refreshPage() {
        webView.registerHandler("refreshPage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.i("refreshPage====", data + "");
                Gson gson = new Gson();
                RefreshPage refreshPage = gson.fromJson(data, RefreshPage.class);
                if (refreshPage != null) {
                    AppApplication.getInstance().getRefreshPageList().add(refreshPage);
                }


            }
        });
    }


    /**
     * Each key is optional. A key that is present updates both the field and the stored value, and
     * the password goes through UnionSecurityWidget. The keys are handled in order, so a
     * non-numeric "dysj" throws and skips "easemob", leaving the chat credentials unsaved.
     */
    private void saveLoginInfo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("username")) {
                username = jsonObject.getString("username");
                SPUtils.put(AppApplication.getContextObject(), getString(R.string.username), username);
            }
            if (jsonObject.has("password")) {
                password = jsonObject.getString("password");
                UnionSecurityWidget.saveData(AppApplication.getContextObject(), "password", password);
            }
            if (jsonObject.has("isSavaPass")) {
                isSavaPass = jsonObject.getString("isSavaPass");
                SPUtils.put(AppApplication.getContextObject(), getString(R.string.isSavaPass), isSavaPass);
            }
            if (jsonObject.has("isAutoLogin")) {
                isAutoLogin = jsonObject.getString("isAutoLogin");
                SPUtils.put(AppApplication.getContextObject(), getString(R.string.isAutoLogin), isAutoLogin);
            }

            if (jsonObject.has("cover_url")) {
                coverUrl = jsonObject.getString("cover_url");
                SPUtils.put(AppApplication.getContextObject(), getString(R.string.coverUrl), coverUrl);
            }

            if(jsonObject.has("dysj")){
                dysj = jsonObject.getInt("dysj");
                SPUtils.put(AppApplication.getContextObject(),getString(R.string.dysj),dysj);
            }
            if(jsonObject.has("easemob")){
                String easemob = jsonObject.getString("easemob");
                saveEaseMobInfo(easemob);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The locals here shadow the fields of the same names, so only storage changes. gotoHome reads
     * the values back into the fields right after this call.
     */
    private void saveEaseMobInfo(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("username")) {
                    String easeUserName = jsonObject.getString("username");
                    SPUtils.put(AppApplication.getContextObject(), getString(R.string.easeUserName), easeUserName);
                }
                if (jsonObject.has("password")) {
                    String easePassword = jsonObject.getString("password");
                    SPUtils.put(AppApplication.getContextObject(), getString(R.string.easePassword), easePassword);
                }
                if (jsonObject.has("photo")) {
                    String easePhoto = jsonObject.getString("photo");
                    SPUtils.put(AppApplication.getContextObject(), getString(R.string.easePhoto), easePhoto);
                }
                if (jsonObject.has("nickname")) {
                    String easeNickname = jsonObject.getString("nickname");
                    SPUtils.put(AppApplication.getContextObject(), getString(R.string.easeNickname), easeNickname);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(TAG, "saveEaseMobInfo() -> json is null!");
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive. Codes
     * -1, 0 and 1 take a String from msg.obj, and other codes send an empty info. The page
     * receives {"payStateCode": what, "payBackInfo": info} on callBackMethodStr.
     */
    static class ZfHandler extends Handler {
        WeakReference<BaseWebviewFragment> mWeakfragment;

        public ZfHandler(BaseWebviewFragment fragment) {
            mWeakfragment = new WeakReference<BaseWebviewFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseWebviewFragment fragment = mWeakfragment.get();
            if (fragment != null) {
                String info = "";
                switch (msg.what) {
                    case -1:
                        info = (String) msg.obj;
                        break;
                    case 0:
                        info = (String) msg.obj;
                        break;
                    case 1:
                        info = (String) msg.obj;
                        break;
                    default:
                        break;
                }
                LogUtil.i(TAG, "msg.what=" + msg.what + " info=" + info);
                if (fragment.callBackMethodStr != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("payStateCode", msg.what);
                        jsonObject.put("payBackInfo", info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    fragment.webView.callHandler(fragment.callBackMethodStr, jsonObject.toString(), new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Polls for a location fix. When curLatitude is non-zero, it replies {"latitude", "longitude"}
     * as strings, stops location updates and drops pending polls. Otherwise it checks again in 500
     * ms. With a fix arriving at 1.2 s, the checks run at 0, 0.5, 1.0 and 1.5 s, and the reply
     * goes out at 1.5 s.
     */
    class MapHandler extends Handler {
        WeakReference<BaseWebviewFragment> mWeakReference;

        MapHandler(BaseWebviewFragment fragment) {
            mWeakReference = new WeakReference<BaseWebviewFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseWebviewFragment fragment = mWeakReference.get();
            if (fragment != null && msg.what == DWWHAT) {
                if (fragment.curLatitude != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("latitude", fragment.curLatitude + "");
                        jsonObject.put("longitude", fragment.curLongitude + "");
                        LogUtil.i("json===", jsonObject.toString());
                        if (fragment.callBackMethodStr != null) {
                            fragment.webView.callHandler(fragment.callBackMethodStr, jsonObject.toString(), new CallBackFunction() {
                                @Override
                                public void onCallBack(String data) {
                                    LogUtil.i("location==", data + "");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    fragment.stopDW();
                    fragment.handler.removeMessages(DWWHAT);
                } else {
                    fragment.handler.sendEmptyMessageDelayed(DWWHAT, 500);
                }
            }
        }
    }


    /**
     * From Android 6.0, READ_EXTERNAL_STORAGE is needed first. When it is granted under code 293,
     * onPermissionsGranted calls this method again, which now finds the permission and opens the
     * gallery.
     */
    private void requestPermission() {
        //android 6.0及以后需要先检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            boolean hasPerms = EasyPermissions.hasPermissions(getContext().getApplicationContext(), perms);
            if (hasPerms) {
                openPhotoLibrary();

            } else {
                EasyPermissions.requestPermissions(this, "需要读取存储的权限", 293,
                        perms);
            }
        } else {
            openPhotoLibrary();
        }


    }

    /**
     * 打开相册（多选）
     */
    private void openPhotoLibrary() {
        // Multi-select of 1 to maxCount images, with no camera tile. The selection returns through
        // onActivityResult under PictureConfig.CHOOSE_REQUEST.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .maxSelectNum(maxCount)// 最大图片选择数量 int
                .minSelectNum(1)// 最小选择数量 int
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .previewImage(true)// 是否可预览图片 true or false
                .isZoomAnim(true)// 图片列表点击 缩放效果 默认true
                .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间 选择性传入
                .isCamera(false)// 是否显示拍照按钮 true or false
                .compress(true)// 是否压缩 true or false
                .glideOverride(160, 160)// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                .withAspectRatio(16, 9)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .isGif(false)// 是否显示gif图片 true or false
                .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中) true or false
                .minimumCompressSize(100)// 小于100kb的图片不压缩
                .synOrAsy(true)//同步true或异步false 压缩 默认同步
                .isDragFrame(false)// 是否可拖动裁剪框(固定)
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
    }

    /**
     * The base64 of the most recently read picture. It persists between results and is what the
     * reply's "avatar" field carries.
     */
    private String baseStr;


    @OnClick({R.id.txt_left, R.id.img_left, R.id.img_right, R.id.txt_right, R.id.txt_title, R.id.et_search})
    @Override
    public void onClick(final View v) {
        // Taps do nothing when no header has been configured (headerEntity is null), except that a
        // left tap with a header but no left section pops the page. Callback names must be
        // non-empty to be called, and most taps send null data.
        switch (v.getId()) {
            case R.id.et_search://搜索
                LogUtil.i("et_search", "et_search");
                if (headerEntity != null && headerEntity.getTitleView() != null) {
                    HeaderEntity.TitleViewBean titleViewBean = headerEntity.getTitleView();
                    if (titleViewBean.getType() != null && "search".equals(titleViewBean.getType())) {
                        if (titleViewBean.getCallBackMethod() != null && !"".equals(titleViewBean.getCallBackMethod())) {
                            webView.callHandler(titleViewBean.getCallBackMethod(), etSearch.getText().toString(), null);
                        }

                    }
                }
                break;
            case R.id.img_left:
                LogUtil.i("left====");
                if (headerEntity != null) {
                    if (headerEntity.getLeft() != null) {
                        HeaderEntity.LeftBean leftBean = headerEntity.getLeft();

                        // A left section of type "back" pops, to backUrl when one is set. A
                        // callBackMethod, if present, is called as well, so one tap can do both.
                        if (!TextUtils.isEmpty(leftBean.getType()) && "back".equals(leftBean.getType())) {
                            if (!TextUtils.isEmpty(backUrl)) {
                                LogUtil.i("backurl============");
                                popToTagByBackurl(true);
                            } else {
                                pop();
                            }
                        }
                        if (leftBean.getCallBackMethod() != null && !"".equals(leftBean.getCallBackMethod())) {

                            webView.callHandler(leftBean.getCallBackMethod(), null, null);
                        }
                    } else {
                        // Hides the keyboard after popping, so the soft input does not stay open
                        // over the page below.
                        pop();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                break;
            case R.id.img_right:
                if (headerEntity != null && headerEntity.getRight() != null) {
                    HeaderEntity.RightBean rightBean = headerEntity.getRight();
                    if (rightBean.getCallBackMethod() != null && !"".equals(rightBean.getCallBackMethod())) {
                        webView.callHandler(rightBean.getCallBackMethod(), null, null);
                    }
                }
                break;
            case R.id.txt_left:
                if (headerEntity != null) {
                    if (headerEntity.getLeft() != null) {
                        HeaderEntity.LeftBean leftBean = headerEntity.getLeft();
                        if (leftBean.getCallBackMethod() != null && !"".equals(leftBean.getCallBackMethod())) {
                            webView.callHandler(leftBean.getCallBackMethod(), null, new CallBackFunction() {
                                @Override
                                public void onCallBack(String data) {
                                    LogUtil.i("leftcallback", data + "");
                                }
                            });
                        }
                    } else {
                        pop();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                break;
            case R.id.txt_right:
                if (headerEntity != null && headerEntity.getRight() != null) {
                    HeaderEntity.RightBean rightBean = headerEntity.getRight();
                    if (rightBean.getCallBackMethod() != null && !"".equals(rightBean.getCallBackMethod())) {
                        webView.callHandler(rightBean.getCallBackMethod(), null, null);
                    }
                }
                break;
            case R.id.txt_title:
                if (headerEntity != null && headerEntity.getTitleView() != null) {
                    HeaderEntity.TitleViewBean titleViewBean = headerEntity.getTitleView();
                    if (titleViewBean.getCallBackMethod() != null) {
                        // A title tap is forwarded only for type "title". Search taps go through
                        // the et_search case instead.
                        if (titleViewBean.getType() != null && titleViewBean.getType() != null && "title".equals(titleViewBean.getType())) {
                            if (titleViewBean.getCallBackMethod() != null && !"".equals(titleViewBean.getCallBackMethod())) {
                                webView.callHandler(titleViewBean.getCallBackMethod(), null, null);
                            }
                        }
                    }
                }
                break;
        }

    }


    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (headerEntity != null && headerEntity.getTitleView() != null) {
            HeaderEntity.TitleViewBean titleViewBean = headerEntity.getTitleView();
            // For a search-type title with searchMethods set, sends the field's raw text to the
            // title's callBackMethod. Returning false lets the editor's default action continue.
            if (titleViewBean.getType() != null && "search".equals(titleViewBean.getType())) {
                if (titleViewBean.getSearchMethods() != null && !"".equals(titleViewBean.getSearchMethods())) {
                    webView.callHandler(titleViewBean.getCallBackMethod(), etSearch.getText().toString(), null);
                }

            }
        }

        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);


        //结果回调
        if (data == null && requestCode != RC_CAMERA) {
            return;
        }
        if (requestCode == RC_QR_SCAN) {
            Bundle bundle = data.getExtras();
            String scanResult = "";
            if (bundle != null) {
                scanResult = bundle.getString("qr_scan_result");
            }
            ToastMessageShort(scanResult);
        } else if (resultCode == Activity.RESULT_OK && (requestCode == RC_ALBUM || requestCode == RC_CAMERA || requestCode == PictureConfig.CHOOSE_REQUEST)) {
            JSONArray jsonArray = new JSONArray();
            if (requestCode == RC_ALBUM) {
                // Turns the picked content Uri into a file path first, so the FileProvider step
                // below can build a shareable Uri from a File.
                Uri aUri = Uri.parse(PhotoUtils.getPath(getContext(), data.getData()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android 7.0 提供了一种新的文件分享机制，主要通过FileProvider来进行。
                    aUri = FileProvider.getUriForFile(_mActivity,
                            AppApplication.getContextObject().getPackageName() + ".fileprovider",
                            new File(aUri.getPath()));
                }

                try {
                    baseStr = ImageOperation.bitmapToBase64(ImageOperation.getBitmapFormUri(mActivity, aUri, maxBytes));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == RC_CAMERA) {
                // The camera wrote its picture to photoFile, which the base class prepared, so the
                // Uri is built from that file.
                imageUri = Uri.fromFile(photoFile);
                try {
                    baseStr = ImageOperation.bitmapToBase64(ImageOperation.getBitmapFormUri(mActivity, imageUri, maxBytes));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {//pictureSelector选择
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                // Each selected path becomes one data-URL entry in "images". Failed conversions
                // are skipped when baseStr is empty.
                for (int i = 0; i < selectList.size(); i++) {
                    String path = selectList.get(i).getPath();
                    LogUtil.iLogger(TAG, "path" + i + "===" + path);

                    Uri imgUri = Uri.parse("file:///" + path);

                    //android 7.0 提供了一种新的文件分享机制，主要通过FileProvider来进行
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imgUri = FileProvider.getUriForFile(_mActivity,
                                AppApplication.getContextObject().getPackageName() + ".fileprovider",
                                new File(imgUri.getPath()));
                    }
                    try {
                        baseStr = ImageOperation.bitmapToBase64(ImageOperation.getBitmapFormUri(mActivity, imgUri, maxBytes));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(baseStr)) {
                        jsonArray.put("data:image/png;base64," + baseStr);
                    }

                }
            }
            try {
                LogUtil.i("avatar", "data:image/png;base64," + baseStr);
                JSONObject jsonObject = new JSONObject();
                // "avatar" is always present and holds the last picture read. With two pictures
                // selected, "images" has two entries and "avatar" equals the second. "images" is
                // added only when the array is not empty.
                jsonObject.put("avatar", "data:image/png;base64," + baseStr);
                if (jsonArray.length() > 0) {
                    jsonObject.put("images", jsonArray);
                }
                String json = jsonObject.toString();
                LogUtil.json(TAG, json);
                if (callBackMethodStr != null) {
                    webView.callHandler(callBackMethodStr, json, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The app settings dialog opened from onPermissionsDenied returns here.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(AppApplication.getContextObject(), R.string.returned_from_app_settings_to_activity,
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the forward subscription together with the view. The bridge still accepts "forward"
        // messages after this, but they lead nowhere.
        compositeDisposable.clear();
    }

    /**
     * Maps the payment result to a readable message on the UI thread and sends only
     * {"payBackInfo": msg} to callBackMethodStr, without a state code.
     */
    WDCallBack bcCallback = new WDCallBack() {

        @Override
        public void done(WDResult wdResult) {
            final WDPayResult bcPayResult = (WDPayResult) wdResult;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String result = bcPayResult.getResult();
                    Log.i("demo", "done   result=" + result);
                    String msg = "invalid return";
                    if (result.equals("SUCCESS")) {
                        msg = "用户支付成功";
                    } else if (result.equals("CANCEL")) {
                        msg = "用户取消支付";
                    } else if (result.equals("FAIL")) {
                        msg = "支付失败, 原因: " + bcPayResult.getErrMsg() + ", " + bcPayResult.getDetailInfo();
                    } else if (result.equals("UNKNOWN_WAY")) {
                        msg = "未知支付渠道";
                    } else if (result.equals("WEIXIN_VERSION_ERROR")) {
                        msg = "针对微信 支付版本错误（版本不支持）";
                    } else if (result.equals("FAIL_EXCEPTION")) {
                        msg = "支付过程中的Exception";
                    } else if (result.equals("FAIL_ERR_FROM_CHANNEL")) {
                        msg = "从第三方app支付渠道返回的错误信息，原因: " + bcPayResult.getErrMsg();
                    } else if (result.equals("FAIL_INVALID_PARAMS")) {
                        msg = "参数不合法造成的支付失败";
                    } else if (result.equals("RESULT_PAYING_UNCONFIRMED")) {
                        msg = "表示支付中，未获取确认信息";
                    }
                    if (callBackMethodStr != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("payBackInfo", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        webView.callHandler(callBackMethodStr, jsonObject.toString(), new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {

                            }
                        });
                    }

                }
            });
        }
    };
    /**
     * The callback passed to WDPay.reqPayAsync. It maps the SDK's result string to an index, then
     * to a state code and log message, and sends the page the raw result string, not the message.
     * A CANCEL result sends {"payStateCode": -1, "payBackInfo": "CANCEL"}.
     */
    private WDCallBack mWDCallBack = new WDCallBack() {
        @Override
        public void done(WDResult wdResult) {
            final WDPayResult bcPayResult = (WDPayResult) wdResult;
            String result = bcPayResult.getResult();
            LogUtil.i(TAG, "done result=" + result);
            String msg = "invalid return";
            // 回传给页面的状态：1 成功，-1 取消，0 其他
            int payStateCode = 1;
            // A result string not listed below keeps index -1 and falls into the default case with
            // payStateCode 0.
            int resultIndex = -1;
            switch (result) {
                case "SUCCESS":
                    resultIndex = 0;
                    break;
                case "CANCEL":
                    resultIndex = 1;
                    break;
                case "FAIL":
                    resultIndex = 2;
                    break;
                case "UNKNOWN_WAY":
                    resultIndex = 3;
                    break;
                case "WEIXIN_VERSION_ERROR":
                    resultIndex = 4;
                    break;
                case "FAIL_EXCEPTION":
                    resultIndex = 5;
                    break;
                case "FAIL_ERR_FROM_CHANNEL":
                    resultIndex = 6;
                    break;
                case "FAIL_INVALID_PARAMS":
                    resultIndex = 7;
                    break;
                case "RESULT_PAYING_UNCONFIRMED":
                    resultIndex = 8;
                    break;
            }
            switch (resultIndex) {
                case 0:
                    msg = "用户支付成功~";

                    LogUtil.i(TAG, msg);
                    break;
                case 1:
                    msg = "用户取消支付!";
                    LogUtil.w(TAG, msg);
                    payStateCode = -1;
                    break;
                case 2:
                    msg = "支付失败, 原因: " + bcPayResult.getErrMsg() + ", " + bcPayResult.getDetailInfo();
                    LogUtil.w(TAG,"info===" + msg);
                    payStateCode = 0;
                    break;
                case 3:
                    msg = "未知支付渠道";
                    LogUtil.w(TAG, msg);
                    payStateCode = 0;
                    break;
                case 4:
                    msg = "针对微信 支付版本错误（版本不支持）";
                    LogUtil.w(TAG, msg);
                    payStateCode = 0;
                    break;
                case 5:
                    msg = "支付过程中的Exception";
                    LogUtil.e(TAG, msg);
                    payStateCode = 0;
                    break;
                case 6:
                    msg = "从第三方app支付渠道返回的错误信息，原因: " + bcPayResult.getErrMsg();
                    LogUtil.e(TAG, msg);
                    payStateCode = 0;
                    break;
                case 7:
                    msg = "参数不合法造成的支付失败";
                    LogUtil.e(TAG, msg);
                    payStateCode = 0;
                    break;
                case 8:
                    msg = "表示支付中，未获取确认信息";
                    LogUtil.e(TAG, msg);
                    payStateCode = 0;
                    break;
                default:
                    LogUtil.e(TAG, "invalid return");
                    payStateCode = 0;
                    break;
            }

            LogUtil.d("pay", "callBackMethodStr===" + callBackMethodStr);
            // No reply is sent when the page gave no callback name. The WebView call switches to
            // the UI thread and is skipped when the view has already been destroyed.
            if (!TextUtils.isEmpty(callBackMethodStr)) {
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("payStateCode", payStateCode);
                    jsonObject.put("payBackInfo", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.d("pay", "webView===" + webView);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            LogUtil.d("pay", "payBackInfo.toString()===" + jsonObject.toString());
                            webView.callHandler(callBackMethodStr, jsonObject.toString(), new CallBackFunction() {
                                @Override
                                public void onCallBack(String data) {

                                }
                            });

                        }
                    }
                });

            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the payment SDK's resources together with the fragment.
        WDPay.ReleasePayserver();
        if (webView != null) {
            LogUtil.i("onDestroy===url", url);
            // The WebView is removed from its parent before destroy, because a WebView must be
            // detached from the view hierarchy before it is destroyed.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            // Stopping, disabling JavaScript and loading about:blank first ends page scripts and
            // timers before destroy. The field is then nulled so late replies skip through their
            // null checks.
            webView.loadUrl("about:blank");
            webView.removeAllViews();

            try {
                webView.destroy();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            webView = null;
        }
        // Cancels MapHandler's pending location polls and any requestData replies not yet
        // delivered.
        handler.removeCallbacksAndMessages(null);

        if(loadProgress !=null && loadProgress.isShowing()){
            loadProgress.dismiss();
        }
        if(mYLHandler !=null){
            mYLHandler.removeCallbacksAndMessages(null);
            mYLHandler = null;
        }
        if(mActivity !=null){
            // Balances the registration made in onResume on the same Activity.
            mActivity.unregisterReceiver(logoutReceiver);
        }
    }


    public void setBackAndRefreshInterface(BackAndRefreshInterface backAndRefreshInterface) {
        this.backAndRefreshInterface = backAndRefreshInterface;
    }

    /**
     * Callback type that receives a back URL and a refresh flag; this file only stores it through
     * the setter.
     */
    public interface BackAndRefreshInterface {

        void backAndRefresh(String backUrl, boolean backAndRefresh);
    }


    protected void setMySwipeListener() {//滑动返回监听


        // Reports swipe progress on the swipe-back layout that attachToSwipeBack set up. Only
        // onDragScrolled acts; the other two callbacks only log or do nothing.
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.OnSwipeListener() {
            @Override
            public void onDragStateChange(int state) {
                LogUtil.i("onDragStateChange", "" + state);

            }

            @Override
            public void onEdgeTouch(int edgeFlag) {

            }

            @Override
            public void onDragScrolled(float scrollPercent) {

                if (scrollPercent > 0.3 && isAdded()) {// the first pop takes this page away; the drag's later moves do nothing
                    popToTagByBackurl(true);
                }
            }
        });


    }

    /**
     * Starts at the page just below this one (index size - 2) and pops toward the page whose url
     * equals hostIp + backUrl. For [Main, A, B, C] with this page C and backUrl pointing at A: B
     * does not match, so C is popped; A matches, so B is popped and A is on top. With
     * backAndRefresh false, the walk stops without the pop at the match or at index 0, leaving the
     * last pop to the caller.
     */
    private void popToTagByBackurl(boolean backAndRefresh) {
        if (!TextUtils.isEmpty(backUrl)) {
            // popping this page leaves it without a FragmentManager: keep the one it is in
            FragmentManager fm = getFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            for (int i = fragments.size() - 2; i >= 0; i--) {


                // Index 0 is never compared with backUrl. Reaching it means no page above matched,
                // and it pops once more when backAndRefresh is true.
                if (i != 0) {
                    BaseWebviewFragment fragment = (BaseWebviewFragment) fragments.get(i);
                    String url = fragment.url;
                    String backUrlPos = HtmlUrl.hostIp + backUrl;
                    LogUtil.i("url===back", backUrlPos + "," + url);
                    if (url.equals(backUrlPos)) {
                        if (!backAndRefresh) {
                            return;
                        }
                        fm.popBackStackImmediate();
                        return;// backUrl's page is on top now
                    } else {
                        fm.popBackStackImmediate();
                    }
                } else {
                    if (!backAndRefresh) {
                        return;
                    }
                    fm.popBackStackImmediate();
                }
            }
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        if (!TextUtils.isEmpty(backUrl)) {
            popToTagByBackurl(false);
        }
        return super.onBackPressedSupport();
    }

    /**
     * Empty hooks that gotoHome calls after starting MainActivity and before finishing; subclasses
     * may override them to use hxBundle and jpushBundle.
     */
    protected void showHX() {
    }

    protected void showJPush() {
    }

}

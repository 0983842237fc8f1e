/*
 * Hosts the app's fragment stack: on a fresh start it loads MainFragment into fl_container. When
 * the manifest meta-data SD equals yunnan, it also starts JPush, registers a receiver that logs
 * pushed messages, and sets the push alias to the stored username. isForeground follows resume and
 * pause; on destroy the stored cookie is cleared and the receiver unregistered.
 */
package com.belvalin.android.healthcity_wonders.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.jpush.ExampleUtil;
import com.belvalin.android.healthcity_wonders.jpush.LocalBroadcastManager;
import com.belvalin.android.healthcity_wonders.jpush.Logger;
import com.belvalin.android.healthcity_wonders.jpush.TagAliasOperatorHelper;
import com.belvalin.android.healthcity_wonders.ui.main.MainFragment;
import com.belvalin.android.healthcity_wonders.util.InputCleanLeakUtils;
import com.belvalin.android.healthcity_wonders.util.SystemBarTintManager;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.ManifestUtil;
import com.belvalin.common.utils.SPUtils;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class       MainActivity extends SupportActivity {
    private MessageReceiver mMessageReceiver;
    /**
     * Only intents with exactly this action are logged by MessageReceiver.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Static, so it reflects the last resumed or paused instance and other code can read it
     * without an activity reference.
     */
    public static boolean isForeground = false;
    /**
     * Incremented before each alias request, so each request gets a new number; starting at 1, the
     * first request uses 2.
     */
    public static int sequence = 1;
    private String channel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constructed for its effect on this activity; the instance is not kept.
        new SystemBarTintManager(this);
        setContentView(R.layout.activity_main);

        // The channel value decides whether the push setup below runs.
        channel = ManifestUtil.getMetaDataValueByName(MainActivity.this, "SD");

        // Only on a fresh start; after recreation the restored state already holds the fragments,
        // and loading again would add a second MainFragment.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, MainFragment.newInstance());
        }
        LogUtil.i("channel=====" + "yunnan".equals(channel));
        // Calling equals on the literal tolerates a null channel, which just skips push setup.
        if ("yunnan".equals(channel)) {
            // JPush is initialised before the receiver is registered and the alias is set.
            init();
            registerMessageReceiver();
            setAlias();
            Logger.i(" JPush==RegId:"
                    , JPushInterface.getRegistrationID(getApplicationContext()) + "===");
        }
        LogUtil.i("appid",AppApplication.getContextObject().getApplicationInfo().packageName
        +","+AppApplication.getContextObject().getApplicationInfo().processName);
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i("MAIN","===onDestroy");
        // Writes an empty string to clear the stored cookie, then reads it back for the log.
        SPUtils.put(AppApplication.getContextObject(),getString(R.string.cookie),"");
        LogUtil.i("==ll1",(String) SPUtils.get(AppApplication.getContextObject(),getString(R.string.cookie),""));
        InputCleanLeakUtils.fixInputMethodManagerLeak(this);
        // The receiver exists only if the yunnan branch ran, so other channels skip unregistering.
        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }
    }
    private void init() {
        JPushInterface.init(getApplicationContext());
    }

    private void setAlias() {
        LogUtil.i("alias====");
        // The stored username is the alias; if it is empty or absent, no alias request is made and
        // sequence is left unchanged.
        String  alias = (String) SPUtils.get(AppApplication.getContextObject(),getString(R.string.username),"");
        LogUtil.i("username===",""+alias);
        if (TextUtils.isEmpty(alias)) {
            return;
        }
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
        sequence++;
        tagAliasBean.alias = alias;
        tagAliasBean.isAliasAction = true;
        // Passes the application context, so the request isn't tied to this activity's lifetime.
        TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(), sequence, tagAliasBean);
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    //for receive message
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Registered through the jpush package's LocalBroadcastManager and unregistered through
        // the same manager in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Other actions are ignored.
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    // A null message is still appended and shows as the text null.
                    showMsg.append("message : " + messge + "\n");
                    // The extras line is added only when ExampleUtil.isEmpty reports content; any
                    // exception in this block is caught and ignored, so only the log line is lost.
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append("extras : " + extras + "\n");
                    }
                    LogUtil.i("JPush===",showMsg.toString());
                }
            } catch (Exception e) {
            }
        }
    }


}

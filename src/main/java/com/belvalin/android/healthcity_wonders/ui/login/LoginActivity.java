package com.belvalin.android.healthcity_wonders.ui.login;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.util.InputCleanLeakUtils;
import com.belvalin.android.healthcity_wonders.util.PhoneUtil;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.SPUtils;

import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends SupportActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    private static final String TAG = "LoginActivity";
    private static final int RC_UPLOAD_PERM = 0x224;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        this.requestStoragePermission();

    }

    private void loadLoginFragment() {
        boolean isLoginOut = getIntent().getBooleanExtra(AppApplication.getContextObject().getString(R.string.loginout), false);
        HtmlUrl.hostIp = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.serverurl), HtmlUrl.hostIp);
        HtmlUrl.loginUrl = HtmlUrl.hostIp + getString(R.string.loginPath);
        LogUtil.i(TAG, HtmlUrl.hostIp);
        LogUtil.i(TAG, "macAddress===" + PhoneUtil.getAdresseMAC(getApplicationContext()));
        Bundle hxbundle = getIntent().getBundleExtra("conversation");
        Bundle jPushbundle = getIntent().getBundleExtra("JPush");
        LoginFragment mLoginfragment;
        if (hxbundle != null) {
            mLoginfragment = LoginFragment.newInstanceHX(HtmlUrl.loginUrl, false, isLoginOut, hxbundle);
        } else {
            if (jPushbundle != null) {
                LogUtil.i("mybundle===LOGIN", "" + jPushbundle);
                mLoginfragment = LoginFragment.newInstanceJpush(HtmlUrl.loginUrl, false, isLoginOut, jPushbundle);
            } else {
                mLoginfragment = LoginFragment.newInstance(HtmlUrl.loginUrl, false, isLoginOut);
            }
        }
        loadRootFragment(R.id.fl_container, mLoginfragment);
    }

    private void requestStoragePermission() {
        String[] writeList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(this, writeList)) {
                EasyPermissions.requestPermissions(this, "亲，您需要允许存储的权限", RC_UPLOAD_PERM, writeList);
            } else {
                loadLoginFragment();
            }
        } else {
            loadLoginFragment();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.i("EasyPermissions===", "33333");
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LogUtil.i("onPermissionsGranted", requestCode + "," + RC_UPLOAD_PERM);
        if (requestCode == RC_UPLOAD_PERM) {
            Toast.makeText(this, "您允许了读取存储的权限！", Toast.LENGTH_SHORT).show();
            loadLoginFragment();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // the login page needs no storage: it loads anyway (chat asks again when it needs it)
        if (requestCode == RC_UPLOAD_PERM) {
            loadLoginFragment();
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputCleanLeakUtils.fixInputMethodManagerLeak(this);
    }
}

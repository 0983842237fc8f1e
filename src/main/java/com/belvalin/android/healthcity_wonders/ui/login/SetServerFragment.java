/*
 * Lets the user change the server root address. onCreateView fills the field with the address
 * saved under R.string.serverurl, or with HtmlUrl.hostIp when nothing is saved. The save button
 * trims the text, strips trailing slashes and checks the scheme. It then stores the address in the
 * preferences and in the static HtmlUrl.hostIp, starts LoginActivity with the loginout extra set
 * to true, and finishes the current activity.
 */
package com.belvalin.android.healthcity_wonders.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseBackFragment;
import com.belvalin.common.utils.SPUtils;

/**
 * 设置服务器地址 (city channels): the server root saved under R.string.serverurl; the login screen
 * then starts again on it.
 */
public class SetServerFragment extends BaseBackFragment {
    private EditText etServer;

    public static SetServerFragment newInstance() {
        return new SetServerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_server, container, false);
        etServer = view.findViewById(R.id.et_server);
        // The cast assumes that any value stored under this key is a String; the current HostIp is
        // the default shown when nothing is stored.
        etServer.setText((String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.serverurl), HtmlUrl.hostIp));
        view.findViewById(R.id.img_left).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        return attachToSwipeBack(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_left) {
            pop();
        } else if (v.getId() == R.id.btn_save) {
            String address = etServer.getText().toString().trim();
            while (address.endsWith("/")) {
                address = address.substring(0, address.length() - 1);
            }
            if (!address.startsWith("http://") && !address.startsWith("https://")) {
                ToastMessageShort(getString(R.string.server_invalid));
                return;
            }
            SPUtils.put(AppApplication.getContextObject(), getString(R.string.serverurl), address);
            // Setting the static field as well means code that reads HtmlUrl.hostIp sees the new
            // server without reading the preferences again.
            HtmlUrl.hostIp = address;
            Intent intent = new Intent(_mActivity, LoginActivity.class);
            intent.putExtra(getString(R.string.loginout), true);
            startActivity(intent);
            // Finished after the login activity is started, so back does not return to this
            // screen.
            _mActivity.finish();
        }
    }
}

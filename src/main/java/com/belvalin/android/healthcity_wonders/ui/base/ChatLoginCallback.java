/*
 * Handles the result of a chat server login started from a BaseWebviewFragment. On success it
 * records the logged-in chat user name, reads the doctor id and name from the fragment's params
 * and opens MyChatActivity for a one-to-one chat, or shows a toast when no id is present. On
 * failure it logs out again and reports the message.
 */
package com.belvalin.android.healthcity_wonders.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.hx.DemoModel;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyChatActivity;
import com.belvalin.android.healthcity_wonders.ui.hx.utils.SharedPreferencesUtils;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.SPUtils;

import org.json.JSONException;

class ChatLoginCallback implements EMCallBack {
    final BaseWebviewFragment fragment;

    ChatLoginCallback(BaseWebviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        Log.i(BaseWebviewFragment.TAG, "登录聊天服务器成功！");
        fragment.loadProgress.dismiss();
        // The value saved under the isLoginHx key is the chat user name, not a boolean flag.
        SPUtils.put(AppApplication.getContextObject(), AppApplication.getContextObject().getString(R.string.isLoginHx), fragment.easeUserName);//存储环信已登录
        try {
            String docId = fragment.params.getString("docId");//用户名
            String docName = fragment.params.getString("docName");//昵称
            LogUtil.i("docid",docId+"");
            // Appending "" above lets the log print "null" without failing; here both null and
            // empty ids fall through to the not-found toast.
            if (docId != null && !"".equals(docId)) {
                if (!TextUtils.isEmpty(fragment.easeNickname))
                    SharedPreferencesUtils.setParam(AppApplication.getContextObject(), "userName", fragment.easeNickname);
                if (!TextUtils.isEmpty(fragment.easePhoto))
                    SharedPreferencesUtils.setParam(AppApplication.getContextObject(), "userHeadImg", fragment.easePhoto);
                Intent intent = new Intent(AppApplication.getContextObject(), MyChatActivity.class);

                Bundle bundle = new Bundle();
                // chatType 1 and the userId tell MyChatActivity which conversation to open; the
                // bundle travels under the "conversation" extra.
                bundle.putInt("chatType", 1);
                bundle.putString("userId", docId);
                // Without a docName, no nickname extra is set and no contact is saved.
                if (!TextUtils.isEmpty(docName)) {
                    bundle.putString("extraUserNike", docName);
                    DemoModel demoModel = new DemoModel(AppApplication.getContextObject());
                    EaseUser easeUser = new EaseUser(docId);
                    easeUser.setNickname(docName);
                    demoModel.saveContact(easeUser);
                }
                intent.putExtra("conversation", bundle);
                fragment.startActivity(intent);
            }     else{
                fragment.ToastMessageShort("聊天账号不存在！");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final int code, final String message) {
        // Logs the client out again before the failure is reported.
        EMClient.getInstance().logout(false);
        Log.i(BaseWebviewFragment.TAG, "登录聊天服务器失败！" + message);
        // Dismissing the dialog and showing the toast are posted through the activity's
        // runOnUiThread.
        fragment.mActivity.runOnUiThread(() -> {
            fragment.loadProgress.dismiss();
            fragment.ToastMessageShort("登录聊天服务器失败：" + message);
        });
    }

    @Override
    public void onProgress(int progress, String status) {

    }
}

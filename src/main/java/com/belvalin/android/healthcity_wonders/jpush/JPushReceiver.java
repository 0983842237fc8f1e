/*
 * Dispatches each push broadcast on its action string, and the intent's extras may be null.
 * Registration ids are only logged. Custom messages need a bundle and reach MainActivity through
 * the in-process LocalBroadcastManager. Opened notifications start the login screen.
 */
package com.belvalin.android.healthcity_wonders.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvalin.android.healthcity_wonders.ui.MainActivity;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;

import cn.jpush.android.api.JPushInterface;

/**
 * The push service's broadcasts: a custom message goes on to MainActivity's receiver while it is
 * in front; a tapped notification opens LoginActivity with the push extras as the "JPush" bundle.
 */
public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            Logger.i(TAG, "RegistrationId: " + (bundle == null ? null : bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)));
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action) && bundle != null) {
            processCustomMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Intent login = new Intent(context, LoginActivity.class);
            // An empty Bundle is sent when the intent had no extras, so LoginActivity never finds
            // the "JPush" extra null.
            login.putExtra("JPush", bundle == null ? new Bundle() : bundle);
            // NEW_TASK is required when starting an activity from a receiver's context; CLEAR_TOP
            // finishes the activities above an existing LoginActivity instead of stacking another
            // one.
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(login);
        } else {
            Logger.i(TAG, "unhandled " + action);
        }
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        // Messages arriving while MainActivity is not in front are dropped here, not queued.
        if (!MainActivity.isForeground) {
            return;
        }
        Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
        msgIntent.putExtra(MainActivity.KEY_MESSAGE, bundle.getString(JPushInterface.EXTRA_MESSAGE));
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // Null or blank extras are left out, so a receiver must treat a missing KEY_EXTRAS as no
        // extras.
        if (!ExampleUtil.isEmpty(extras)) {
            msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }
}

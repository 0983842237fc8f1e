// Stand-in for the JPush (push service) SDK's JPushInterface: init gives this install a
// registration id, setAlias keeps the alias the pushes are addressed to, and the constants name
// the broadcasts (and their extras) the push service sends to the app's push receiver.
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    /** JSON of the extras a push carries (JpushActivity reads it under this key). */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

    private static final String PREFS = "jpush_stand_in";

    public static void init(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!sp.contains("rid")) {
            // Unlike JPush, whose id comes from its server after init, this stub makes one at
            // once.
            sp.edit().putString("rid", UUID.randomUUID().toString().replace("-", "").substring(0, 19)).apply();
        }
    }

    /** The id the service gave this install; empty before init. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rid", "");
    }

    /** Binds alias to this install; ignored before init (nothing is registered yet). */
    public static void setAlias(Context context, int sequence, String alias) {
        if (!getRegistrationID(context).isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        }
    }

    /** The alias the service holds for this install (null when none). */
    public static String getAlias(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("alias", null);
    }
}

/*
 * A lazily created singleton that passes alias-set requests to JPushInterface.setAlias with the
 * caller's sequence number unchanged. Every other request is only logged.
 */
package com.belvalin.android.healthcity_wonders.jpush;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * Carries out tag/alias requests on the push service.
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "JIGUANG-TagAliasHelper";
    public static final int ACTION_SET = 2;

    private static TagAliasOperatorHelper instance;

    public static synchronized TagAliasOperatorHelper getInstance() {
        if (instance == null) {
            instance = new TagAliasOperatorHelper();
        }
        return instance;
    }

    /** Only alias setting is done here; other requests are logged and dropped. */
    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        if (tagAliasBean == null) {
            Logger.i(TAG, "tagAliasBean was null");
            return;
        }
        // All three must hold: the alias flag, action equal to ACTION_SET (2), and a non-blank
        // alias. For example, action 2 with alias "  " is refused and logged.
        if (tagAliasBean.isAliasAction && tagAliasBean.action == ACTION_SET
                && !ExampleUtil.isEmpty(tagAliasBean.alias)) {
            JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
        } else {
            Logger.i(TAG, "unsupported action " + tagAliasBean);
        }
    }

    public static class TagAliasBean {
        public int action;
        public Set<String> tags;
        public String alias;
        public boolean isAliasAction;

        @Override
        public String toString() {
            // This text is what the unsupported-action log prints, so it lists every field.
            return "TagAliasBean{action=" + action + ", tags=" + tags + ", alias='" + alias
                    + "', isAliasAction=" + isAliasAction + '}';
        }
    }
}

/*
 * Looks up Android resource ids by name and type in the calling app's package, so the keyboard's
 * styles, ids, layouts and drawables resolve against the host app's resources.
 */
package cn.lanriza.keyboard.view;

import android.content.Context;

/**
 * 按名称查找资源 id（库以资源名引用键盘的资源）
 */
public class UR {

    public static int getUnionStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getUnionId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getUnionLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getUnionDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Android returns 0 when no resource has that name and type, so callers must check for 0.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

/*
 * Groups integer resource identifiers by kind in nested holder classes; the fields are mutable
 * statics, and the theme holder declares none.
 */
package com.belvalin.wdpwsdk;

public final class ResourceIds {
    
    public static final class DrawableIds {
        public static int drawableId = 0x7f020000;
    }

    public static final class LayoutIds {
        public static int layoutId = 0x7f030000;
    }

    public static final class ThemeIds {
    }

    public static final class ValueIds {
        public static int menuId = 0x7f040000;
        public static int colorId = 0x7f040001;
    }
}

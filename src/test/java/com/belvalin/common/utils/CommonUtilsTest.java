/*
 * Checks two helper classes: ManifestUtil reads the "SD" meta-data as "city" and gives an empty
 * string for a name that is not present, and SPUtils gives back an int, a boolean and a string as
 * put, or the default for a key never saved.
 */
package com.belvalin.common.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestUtil_readsChannelMetaData() {
        assertEquals("city", ManifestUtil.getMetaDataValueByName(context, "SD"));
        assertEquals("", ManifestUtil.getMetaDataValueByName(context, "missing"));
    }

    @Test
    public void spUtils_keepsEachValueType() {
        SPUtils.put(context, "interval", 180000);
        SPUtils.put(context, "auto", true);
        SPUtils.put(context, "name", "zhang");
        // The saved 180000 comes back as an int; the cast unboxes the result of get.
        assertEquals(180000, (int) SPUtils.get(context, "interval", 0));
        assertEquals(true, SPUtils.get(context, "auto", false));
        assertEquals("zhang", SPUtils.get(context, "name", ""));
        assertEquals("default", SPUtils.get(context, "unset", "default"));
    }
}

/*
 * Device and app details. getAdresseMAC gives the wlan0 interface's hardware address as lowercase
 * colon-separated hex. When that address is not found, it falls back to WifiManager's answer, or
 * "" if that is missing too. The version methods read this app's PackageInfo and give 0 or "" when
 * the package lookup fails.
 */
package com.belvalin.android.healthcity_wonders.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class PhoneUtil {

    /** The Wi-Fi MAC address ("aa:bb:..."): the wlan0 interface's, else WifiManager's, else "". */
    public static String getAdresseMAC(Context context) {
        try {
            // Any exception while listing interfaces, including a null list, skips to the
            // WifiManager path.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name match ignores case; every other interface is skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Formatter renders a negative byte as its unsigned value, so 0xFF gives
                        // "ff:"; the bytes 0x0a 0xff build "0a:ff:".
                        sb.append(String.format("%02x:", b));
                    }
                    // Drops the final colon: "0a:ff:" becomes "0a:ff".
                    return sb.substring(0, sb.length() - 1);
                }
            }
        } catch (Exception ignored) {
            // no interface list: ask WifiManager
        }
        // The application context is used so no activity is held by the system service.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // "" when there is no manager, no connection info, or no address, so the result is never
        // null.
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // 0 when the package lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 request only the basic fields, which include versionCode and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

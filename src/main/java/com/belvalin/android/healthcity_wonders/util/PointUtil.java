package com.belvalin.android.healthcity_wonders.util;

/**
 * Coordinate conversion between 高德 (GCJ-02) and 百度 (BD-09).
 */
public class PointUtil {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * GCJ-02 to BD-09.
     *
     * @return {longitude, latitude} in BD-09
     */
    public static double[] gaoDeToBaidu(double gdLon, double gdLat) {
        // Takes longitude first, and the result is also {longitude, latitude}; callers must keep
        // that order.
        double x = gdLon, y = gdLat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }
}

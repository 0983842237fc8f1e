package com.belvalin.android.healthcity_wonders.entity.jsbridge;

/**
 * 无法用对象表示的json传值给js使用。
 */

public class Empty {
}

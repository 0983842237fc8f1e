/*
 * Holds a single compile-time debug flag, currently switched on.
 */
package com.belvalin.wdpwsdk;

public final class SdkConfig {
	public static final boolean DEBUG = true;
}

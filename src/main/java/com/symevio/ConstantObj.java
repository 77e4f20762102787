/*
 * Compile-time constants for ad requests: a request base URL, an ad count of 3, and numeric codes
 * for ad type, ad class, SDK and OS.
 */
package com.symevio;

public class ConstantObj {
	public static final String BASE_URL = "http://203.0.113.1/WebSystem/agent/sspGetAd?";
	public static final int AD_COUNT = 3;
	public static final int AD_TYPE_IMG = 0x0000;
	public static final int AD_TYPE_HTML = 0x0002;
	public static final int AD_CLASS_APP = 0x0001;
	public static final int AD_CLASS_GAME = 0x0002;
	public static final int AD_CLASS_SHOP = 0x0004;
	public static final int SDK_TYPE = 0x0000;
	public static final int DEVICE_OS = 0x0000;
}

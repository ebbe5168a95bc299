/*
 * Fixed build settings: feature flags, links to more products, and the purchase URL template.
 */
package com.fenlerel.msdict.viewer;

public class BuildConfiguration {
	public static final boolean COMMERCIAL = false;
	public static final String ANDROID_PLATFORM_NAME = "Android";

	public static final String MORE_PRODUCTS_URLS[] = { 
		"market://search?q=pub:\"Example Publisher\" dictionary",
		"http://www.vendor.example/mobile/products-mp.html?platform=Android", 
	};

	/**
	 * Takes three integers and then two strings, in the order product id, version, site id,
	 * platform, IMEI.
	 */
	public static final String PRODUCT_BUY_URL = "http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s";
	public static final boolean MERGE_ABOUTS = false;

	public static final boolean DEBUG = false;

}

/*
 * Hands out one fixed application ID string through a static getter.
 */
package com.MeltaRa.coresdk;

public class AppIdHelper {

	private final static String appid = "YOUR_APP_ID";


	public static String getAppID() {
		return appid;
	}

}

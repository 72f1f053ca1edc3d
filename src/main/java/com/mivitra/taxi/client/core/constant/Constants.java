/*
 * Turns the build flavor into one constant switch for taxigroup-only behaviour.
 */
package com.mivitra.taxi.client.core.constant;

import com.mivitra.taxi.BuildConfig;

public class Constants {
	/**
	 * True only in the "taxigroup" flavor; this build's flavor is "unicab".
	 */
	public static final boolean TAXI_GROUP = "taxigroup".equals(BuildConfig.FLAVOR);
}

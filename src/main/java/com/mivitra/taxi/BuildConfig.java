package com.mivitra.taxi;

public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String APPLICATION_ID = "com.mivitra.rider";
	public final static String BUILD_TYPE = "release";
	public final static String FLAVOR = "unicab";
	public final static int VERSION_CODE = 160;
	public final static String VERSION_NAME = "4.6.0";
	public final static String APP_ID = "rider_p";
	public final static int APP_REVISION = 20500;
	public final static String FLEET_ID = "rider";
	public final static boolean HAVE_INTRO = true;
	public final static int PASS_CODE = 7620;
	public final static String URL = "https://dispatch.example:443";
	public final static String URL_LOCATION = "https://maps.example:443";
}

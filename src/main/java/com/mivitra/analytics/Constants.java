/*
 * Holds the one static path under which the analytics reports are written.
 */
package com.mivitra.analytics;

public class Constants {
    /**
     * Directory of the report files, without a trailing slash. Set by the application at start.
     */
    public static String FILES_PATH;
}

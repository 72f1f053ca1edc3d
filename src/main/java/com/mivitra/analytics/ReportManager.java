/*
 * Builds a report of one app event from the caller's identifiers and has the report write itself.
 * Each report is stamped with the current UTC time, the Android release, the SDK level and the
 * app's version name. Every call builds its own formatter and report, so no state is shared
 * between calls.
 */
package com.mivitra.analytics;

import android.os.Build;

import com.mivitra.analytics.model.ReportDetails;
import com.mivitra.taxi.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes the report of an event into Constants.FILES_PATH.
 */
public class ReportManager {

    public static void writeEventReport(String event, String phone, String userId, String fleetId, String ime, String bookId, String from) {
        // The quoted 'Z' is literal text and is correct only because the next line fixes the zone
        // to GMT; a time formats as yyyy-MM-dd HH:mm:ss.SSS followed by Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // One file per event name: a later report of the same event replaces it.
        ReportDetails report = new ReportDetails(event);
        report.setEvent(event);
        report.setPhone(phone);
        report.setUserId(userId);
        report.setFleetId(fleetId);
        report.setIme(ime);
        report.setBookId(bookId);
        report.setFrom(from);
        report.setTime(format.format(new Date()));
        report.setOsVersion(Build.VERSION.RELEASE);
        // The SDK level is an int, stored as its decimal text.
        report.setOsBuild(String.valueOf(Build.VERSION.SDK_INT));
        report.setAppVersion(BuildConfig.VERSION_NAME);
        report.writeCrashReport();
    }
}

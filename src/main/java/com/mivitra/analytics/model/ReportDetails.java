/*
 * Holds one report's fields, filled by setters in any order, and emits them in two forms that
 * share the key constants. writeCrashReport writes a "key: value" text file named after the report
 * under Constants.FILES_PATH. The nested ReportAdapter turns the same object into a Gson JSON
 * tree. The file stamps the current UTC time and includes the OS fields. The JSON uses the time
 * given to setTime, adds a fixed platform entry and nests book id and stack trace under "info".
 */
package com.mivitra.analytics.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivitra.analytics.Constants;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReportDetails {

    public static final String TIME = "time";
    public static final String PHONE = "phone";
    public static final String IME = "ime";
    public static final String CRASH = "crash";
    public static final String CONNECTED = "connected";
    public static final String REGISTER = "register";
    public static final String DISCONNECTED = "disconnected";
    public static final String REQUEST_JOB = "rqJob";
    public static final String APP_VERSION = "version";
    public static final String STACK_TRACE = "stacktrace";
    public static final String BOOK_ID = "bookId";
    public static final String USER_ID = "userId";
    public static final String FLEET_ID = "fleetId";
    public static final String EVENT = "event";
    public static final String FROM = "from";
    public static final String OS_VERSION = "osVersion";
    public static final String OS_BUILD = "osBuild";

    /**
     * One formatter shared by every instance. writeCrashReport sets it to GMT before each use, and
     * the quoted 'Z' is a literal suffix, not a zone the formatter computes.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
    private String fleetId;
    private String userId;
    private String phone;
    private String bookId;
    private String event;
    private String from;
    private String ime;
    private String time;
    private String stacktrace;
    private String osVersion;
    private String osBuild;
    private String appVersion;
    /**
     * Fixed at construction and used as the base name of the report file, so two reports with the
     * same name write to the same path.
     */
    private final String reportName;

    public ReportDetails(String reportName) {
        this.reportName = reportName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOsBuild(String osBuild) {
        this.osBuild = osBuild;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setIme(String ime) {
        this.ime = ime;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Writes FILES_PATH/<reportName>.report, replacing any existing file of that name because
     * FileWriter opens it for overwrite. Seven keys are always written, and a null value appears
     * as the text "null" through string concatenation. User id, phone and book id appear only when
     * TextUtils.isEmpty is false, that is, not null and not zero length. An IOException is caught
     * and the method returns normally, so a partly written file can remain.
     */
    public void writeCrashReport() {
        String path = Constants.FILES_PATH + "/" + reportName + ".report";
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(path));
            writeLine(writer, FLEET_ID, fleetId);
            writeLine(writer, EVENT, event);
            writeLine(writer, IME, ime);
            writeLine(writer, FROM, from);
            writeLine(writer, OS_VERSION, osVersion);
            writeLine(writer, OS_BUILD, osBuild);
            writeLine(writer, APP_VERSION, appVersion);
            // The time written here is the current moment, not the time field; only ReportAdapter
            // uses the time field.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            writeLine(writer, TIME, dateFormat.format(new Date()));
            if (!TextUtils.isEmpty(userId)) {
                writeLine(writer, USER_ID, userId);
            }
            if (!TextUtils.isEmpty(phone)) {
                writeLine(writer, PHONE, phone);
            }
            if (!TextUtils.isEmpty(bookId)) {
                writeLine(writer, BOOK_ID, bookId);
            }
            if (!TextUtils.isEmpty(stacktrace)) {
                // Each earlier line already ends with a newline, so this one leaves a blank line
                // between the header lines and the raw trace, which is written without a trailing
                // newline.
                writer.write("\n");
                writer.write(stacktrace);
            }
            writer.flush();
        } catch (IOException ignored) {
        } finally {
            // writer stays null if the FileWriter constructor threw, and then there is nothing to
            // close.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Produces one line, for example "fleetId: 42" followed by a newline.
     */
    private void writeLine(Writer writer, String key, String value) throws IOException {
        writer.write(key + ": " + value + "\n");
    }

    /**
     * Gson serializer for ReportDetails that reads the private fields directly because it is
     * nested in the class. OS version and build are left out. "info" gets bookId and stacktrace
     * only when they are non-empty, so it can be an empty object.
     */
    public static class ReportAdapter implements JsonSerializer<ReportDetails> {
        @Override
        public JsonElement serialize(ReportDetails src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("platform", "Android");
            object.addProperty(USER_ID, src.userId);
            object.addProperty(FLEET_ID, src.fleetId);
            object.addProperty(PHONE, src.phone);
            object.addProperty(EVENT, src.event);
            object.addProperty(TIME, src.time);

            object.addProperty(FROM, src.from);
            object.addProperty(IME, src.ime);
            object.addProperty(APP_VERSION, src.appVersion);

            JsonObject jsonInfo = new JsonObject();

            if (!TextUtils.isEmpty(src.bookId)) {
                jsonInfo.addProperty(BOOK_ID, src.bookId);
            }

            if (!TextUtils.isEmpty(src.stacktrace)) {
                jsonInfo.addProperty(STACK_TRACE, src.stacktrace);
            }

            object.add("info", jsonInfo);

            return object;
        }
    }
}

/*
 * Static helpers that read device identity and state from Android system services. getDeviceId
 * tries the telephony id, which needs READ_PHONE_STATE, then Build.SERIAL, then a fixed text.
 * getCountry tries the region of the line-1 phone number through libphonenumber, then the network
 * country ISO, then the default locale, and upper-cases the result. The remaining methods check
 * whether this package owns the top running task and whether a given service class of this package
 * is running.
 */
package com.mivitra.taxi.library.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.List;
import java.util.Locale;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String deviceId = deviceIdIfPermitted(context);

        if (TextUtils.isEmpty(deviceId)) {
            // Used when the permission is missing or the telephony id is empty.
            deviceId = Build.SERIAL;
            if (TextUtils.isEmpty(deviceId)) {
                // So the result is never null or empty.
                deviceId = "Error getting deviceId";
            }
        }
        return deviceId;
    }

    public static String getCountry(Context context) {
        String countryId = null;
        TelephonyManager tm = null;

        // Without the permission tm stays null, which skips both telephony steps below.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (tm != null) {
            // try to get country from device phone number
            String rawPhone = tm.getLine1Number();
            // Skips empty numbers and all-zero ones such as "0000000000".
            if (!TextUtils.isEmpty(rawPhone) && !rawPhone.matches("^0*$")) {
                countryId = regionFromNumber(rawPhone);
            }
        }

        if (countryId == null) {
            // try to get country from device's network
            if (tm != null) {
                // An empty ISO string is not null, so it is returned as an empty string and the
                // locale is not tried.
                countryId = tm.getNetworkCountryIso();
            }

            if (countryId == null) {
                // try to get country from device's locale
                countryId = Locale.getDefault().getCountry();
            }
        }
        // return the country code in upper case
        return (countryId != null) ? countryId.toUpperCase() : null;
    }

    private static String regionFromNumber(String cellPhone) {
        String region = null;
        if (cellPhone != null) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                // With a null default region, parsing succeeds only for numbers in international
                // form starting with "+"; others throw and leave region null.
                PhoneNumber phoneNumber = phoneNumberUtil.parse(cellPhone, null);
                String regionCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                if (regionCode != null) {
                    region = regionCode;
                }
            } catch (NumberParseException e) {
            }
        }
        return region;
    }

    private static String deviceIdIfPermitted(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        }
        return null;
    }

    public static boolean isAppVisible(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Asks for at most the single top task; any exception from the call leads to false.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty()) {
                if (taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service; a match needs both the class name and
        // this context's package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String name = serviceClass.getName();
            String targetName = service.service.getClassName();
            String packageName = service.service.getPackageName();
            String contextPackage = context.getPackageName();

            if (name.equals(targetName) && contextPackage.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}

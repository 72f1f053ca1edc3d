/*
 * Checks whether the app can use location and reports any gaps through a Callback. The only check
 * adds LOCATION_PERMISSION on API 23 and up when neither fine nor coarse location is granted.
 * LOCATION_DISABLED is never added here. check returns true when nothing is missing. Otherwise it
 * calls the callback once with the missing set and returns false. checkWithDefaultDialogs plugs in
 * RequirementsCallback, so missing items open its helper screen.
 */
package com.mivitra.taxi.library.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class SystemRequirements {

    enum Requirement {
        LOCATION_PERMISSION, LOCATION_DISABLED
    }

    public interface Callback {
        void onRequirementsMissing(EnumSet<Requirement> missing);
    }

    public static boolean check(Context context, Callback callback) {
        Preconditions.checkNotNull(callback, "callback == null");

        Set<Requirement> missingRequirements = new HashSet<>();

        // Below API 23, location permissions are granted at install time, so there is nothing to
        // request at runtime.
        if (!hasAnyLocationPermission(context) && Build.VERSION.SDK_INT >= 23) {
            missingRequirements.add(Requirement.LOCATION_PERMISSION);
        }

        if (missingRequirements.isEmpty()) {
            return true;
        } else {
            // This branch runs only with a non-empty set, as EnumSet.copyOf on an empty plain
            // collection throws IllegalArgumentException.
            callback.onRequirementsMissing(EnumSet.copyOf(missingRequirements));
            return false;
        }
    }

    public static boolean checkWithDefaultDialogs(Activity activity, RequirementsCallback.onRequestPermissionsResult listener) {
        return check(activity, new RequirementsCallback().setActivity(activity).setListener(listener));
    }

    public static boolean hasAnyLocationPermission(Context context) {
        int fineLocation  = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation  = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either permission is enough, so granting only coarse location still passes.
        return fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED;
    }

}

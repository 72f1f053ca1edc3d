/*
 * Default handler for SystemRequirements.check. When requirements are missing, it opens the nested
 * helper Activity once for the current host activity and passes the missing set as an intent
 * extra. The helper queues the requirements and, on each resume, takes the next one: it requests
 * coarse location permission, showing a rationale message first when Android asks for one, or
 * shows the GPS prompt. When the queue is empty it finishes. Location permission results go to the
 * static, weakly held listener. setActivity must be called before onRequirementsMissing, because
 * activity is dereferenced there.
 */
package com.mivitra.taxi.library.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.common.base.Preconditions;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.util.Messages;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.LinkedList;

public class RequirementsCallback implements SystemRequirements.Callback {
    private android.app.Activity activity;

    public interface onRequestPermissionsResult {
        public void onResult(@NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * Makes sure the helper screen starts at most once per host activity. setActivity resets it
     * only when the activity changes.
     */
    private boolean requested;
    /**
     * Static, so one listener is shared by every instance. setListener replaces it for all of
     * them, and the helper screen reads the latest one. Held weakly, so a destroyed activity is
     * not kept.
     */
    private static WeakReference<onRequestPermissionsResult> listener;

    /**
     * Package-private, so instances are created from this package, such as through
     * SystemRequirements.checkWithDefaultDialogs.
     */
    RequirementsCallback() {
    }

    public RequirementsCallback setActivity(android.app.Activity activity) {
        if (this.activity != activity) {
            requested = false;
        }
        this.activity = activity;
        return this;
    }

    public RequirementsCallback setListener(onRequestPermissionsResult onListener) {
        this.listener = new WeakReference<onRequestPermissionsResult>(onListener);
        return this;
    }

    @Override
    public void onRequirementsMissing(EnumSet<SystemRequirements.Requirement> requirements) {
        if (!requested) {
            requested = true;
            // Missing requirements are handled in the helper screen, not here. This method returns
            // right after starting it.
            activity.startActivity(Activity.createIntent(activity, requirements));
        }
    }

    public static class Activity extends android.app.Activity {

        /**
         * Request code for the coarse location request. onRequestPermissionsResult forwards
         * results only for this code.
         */
        private static final int REQUEST_CODE_LOCATION = 102;

        /**
         * Requirements still to handle, filled once in onCreate and consumed from the front by
         * checkNextRequirement.
         */
        private LinkedList<SystemRequirements.Requirement> pendingRequirements;

        public boolean shouldShowCoarseLocationRequestPermissionRationale(android.app.Activity activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        static Intent createIntent(Context context, EnumSet<SystemRequirements.Requirement> requirements) {
            Intent intent = new Intent(context, Activity.class);
            // checkNotNull throws NullPointerException for a null set. EnumSet is Serializable, so
            // it travels as a serializable extra.
            intent.putExtra("requirements", Preconditions.checkNotNull(requirements));
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            @SuppressWarnings("unchecked")
            EnumSet<SystemRequirements.Requirement> requirements = (EnumSet<SystemRequirements.Requirement>)
                    getIntent().getSerializableExtra("requirements");

            // EnumSet iterates in declaration order, so LOCATION_PERMISSION is handled before
            // LOCATION_DISABLED.
            pendingRequirements = new LinkedList<SystemRequirements.Requirement>(requirements);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Runs on every resume, so when the permission dialog or GPS prompt closes and this
            // screen comes back, the next requirement is handled. The screen finishes once none
            // remain.
            checkNextRequirement();
        }

        private void checkNextRequirement() {
            if (pendingRequirements.isEmpty()) {
                finish();
            } else {
                // Each requirement is removed before it is handled, so it is tried only once,
                // whatever the user answers.
                SystemRequirements.Requirement requirement = pendingRequirements.removeFirst();
                switch (requirement) {
                    case LOCATION_PERMISSION:
                        // When a rationale is needed, the permission request waits until the user
                        // taps the message.
                        if (shouldShowCoarseLocationRequestPermissionRationale(this)) {
                            Messages.showMessage(this, R.string.requesting_location_access_rationale, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    ActivityCompat.requestPermissions(Activity.this,
                                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                            REQUEST_CODE_LOCATION);
                                }
                            });

                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    REQUEST_CODE_LOCATION);
                        }
                        break;
                    case LOCATION_DISABLED:
                        Messages.showGPSRequire(this);
                        break;
                    default:
                        // Any Requirement value without a case here throws.
                        throw new RuntimeException("Unknown requirement: " + requirement);
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Only the location request result is forwarded. Nothing happens when no listener is
            // set, or when it is gone.
            onRequestPermissionsResult listener = RequirementsCallback.listener == null ? null : RequirementsCallback.listener.get();
            switch (requestCode) {
                case REQUEST_CODE_LOCATION:
                    if (listener != null) {
                        listener.onResult(permissions, grantResults);
                    }
                    break;
            }
        }

    }

}

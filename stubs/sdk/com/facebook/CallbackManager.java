// Stand-in for the Facebook SDK CallbackManager (not served here): no Facebook screen is ever opened, so no activity
// result is Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's manager returns true for results it handles.
                    return false;
                }
            };
        }
    }
}

// Stand-in for the AdWords conversion tracking SDK (not served here): no ad service is reached; reports are dropped.
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    /**
     * Drops the report; the SDK sends a conversion ping.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
    }
}

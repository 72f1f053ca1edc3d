// Stand-in for Google Play services' AutocompletePredictionBuffer (not served here): a successful answer holding no
// predictions.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;

public class AutocompletePredictionBuffer {

    AutocompletePredictionBuffer() {
    }

    public Status getStatus() {
        return new Status(0);
    }

    public int getCount() {
        // Always zero; the library's buffer counts the predictions found.
        return 0;
    }

    public Iterator<AutocompletePrediction> iterator() {
        return Collections.<AutocompletePrediction>emptyList().iterator();
    }

    public void release() {
    }
}

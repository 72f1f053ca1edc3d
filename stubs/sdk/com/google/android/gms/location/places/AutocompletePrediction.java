// Stand-in for Google Play services' AutocompletePrediction (not served here).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import java.util.List;

public interface AutocompletePrediction {

    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);

    List<Integer> getPlaceTypes();
}

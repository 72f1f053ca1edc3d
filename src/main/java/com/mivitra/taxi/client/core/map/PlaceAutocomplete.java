/*
 * Holds one place suggestion: its id, display text and type codes, plus a BookingLocation that can
 * be attached after construction through the setter.
 */
package com.mivitra.taxi.client.core.map;

import com.mivitra.mapprovider.model.BookingLocation;

import java.util.List;

public class PlaceAutocomplete {
    public CharSequence placeId;
    public CharSequence description;
    public List<Integer> placeTypes;
    BookingLocation searchDetail;

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

    public PlaceAutocomplete(CharSequence placeId, CharSequence description, List<Integer> placeTypes) {
        this.placeId = placeId;
        this.description = description;
        this.placeTypes = placeTypes;
    }

    /**
     * Used when only the text is known; placeId and placeTypes stay null.
     */
    public PlaceAutocomplete(CharSequence description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Renders the suggestion as its description alone.
        return description.toString();
    }
}

/*
 * Wraps a single BookingLocation in a Serializable holder whose location can be replaced after
 * construction.
 */
package com.mivitra.taxi.client.core.map;

import com.mivitra.mapprovider.model.BookingLocation;

import java.io.Serializable;

public class SearchDetailResponse implements Serializable{
    /**
     * Serializing this object also requires BookingLocation to be serializable.
     */
    private BookingLocation searchDetail;

    public SearchDetailResponse(BookingLocation searchDetail) {
        super();
        this.searchDetail = searchDetail;
    }

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

}

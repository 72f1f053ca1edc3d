/*
 * Gson fills all four fields, but only etaFare and currencyISO have getters here. basicFare and
 * currencySymbol are still kept, so they are written back when the whole object is serialized.
 */
package com.mivitra.taxi.client.core.model.book;

import java.io.Serializable;

/**
 * The fare object of an "eta" reply. Book sends it back unchanged as request.estimate.fare, so the
 * field names are the JSON keys of that object.
 */
public class BookETA implements Serializable {
	private double basicFare;
	private double etaFare;
	private String currencyISO;
	private String currencySymbol;

	public double getEtaFare() {
		return etaFare;
	}

	public String getCurrencyISO() {
		return currencyISO;
	}
}

/*
 * Serializable holder for one receipt. Gson fills every field from JSON through the empty
 * constructor. The setters let code rebuild a receipt from a subset of fields. The surcharges,
 * isMinimum and the plate number have no setter, so only Gson or reflection fills them. Each
 * surcharge is a pair of a flag and an amount, read through separate getters.
 */
package com.mivitra.taxi.client.core.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A trip receipt (ticket). Gson reads it from the server's ticket JSON, so the field names are
 * the JSON keys; ReceiptDB keeps a subset of it.
 */
public class Receipt implements Serializable {
	private String bookId;
	private String currencyISO;
	private String currencyISOCharged;
	private String paidBy;
	private String bookFrom;
	private String pickup, destination;
	private String driverName, plateNumber;
	/**
	 * Amounts are plain doubles with no currency attached; this class does no rounding or
	 * formatting.
	 */
	private double total, subTotal, fare, tip, promoAmount, totalCharged, techFee, tax, partnerCommission;
	private boolean taxActive, tipActive, techFeeActive, bookingFeeActive, rating;
	/**
	 * Kept as an int and returned unchanged by getIsMinimum; it is 0 when the JSON has no such
	 * key.
	 */
	private int isMinimum;
	private boolean airportActive, heavyTrafficActive, otherFeeActive, rushHourActive, meetDriverActive, tollFeeActive;
	private double airportSurcharge, heavyTraffic, otherFees, rushHour, meetDriverFee, tollFee;

	/**
	 * Gson uses this constructor. Until a field is set, every number is 0, every flag false and
	 * every text null.
	 */
	public Receipt() {
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getCurrencyISO() {
		return currencyISO;
	}

	public void setCurrencyISO(String currencyISO) {
		this.currencyISO = currencyISO;
	}

	public String getCurrencyISOCharged() {
		return currencyISOCharged;
	}

	public void setCurrencyISOCharged(String currencyISOCharged) {
		this.currencyISOCharged = currencyISOCharged;
	}

	public String getPaidBy() {
		return paidBy;
	}

	public void setPaidBy(String paidBy) {
		this.paidBy = paidBy;
	}

	/**
	 * The text shown as the receipt's status: how it was paid, or why it was closed.
	 */
	public String getPaiByString() {
		return paidBy;
	}

	public String getBookFrom() {
		return bookFrom;
	}

	public void setBookFrom(String bookFrom) {
		this.bookFrom = bookFrom;
	}

	public String getPickup() {
		return pickup;
	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	/**
	 * For example, "John" and "AB12" give "John [AB12]". Either part alone is returned as it is.
	 */
	public String getNameAndPlatNumber() {
		// TextUtils.isEmpty treats null and "" alike. An empty plate therefore returns the driver
		// name alone, and when both are empty the driver name is returned as stored, which may be
		// null or "".
		if (!TextUtils.isEmpty(plateNumber)) {
			if (!TextUtils.isEmpty(driverName)) {
				return String.format("%s [%s]", driverName, plateNumber);
			}
			return plateNumber;
		}
		return driverName;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}

	public double getFare() {
		return fare;
	}

	public void setFare(double fare) {
		this.fare = fare;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}

	public double getPromoAmount() {
		return promoAmount;
	}

	public void setPromoAmount(double promoAmount) {
		this.promoAmount = promoAmount;
	}

	public double getTotalCharged() {
		return totalCharged;
	}

	public void setTotalCharged(double totalCharged) {
		this.totalCharged = totalCharged;
	}

	public double getTechFee() {
		return techFee;
	}

	public void setTechFee(double techFee) {
		this.techFee = techFee;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public double getPartnerCommission() {
		return partnerCommission;
	}

	public void setPartnerCommission(double partnerCommission) {
		this.partnerCommission = partnerCommission;
	}

	public boolean isTaxActive() {
		return taxActive;
	}

	public void setTaxActive(boolean taxActive) {
		this.taxActive = taxActive;
	}

	public boolean isTipActive() {
		return tipActive;
	}

	public void setTipActive(boolean tipActive) {
		this.tipActive = tipActive;
	}

	public boolean isTechFeeActive() {
		return techFeeActive;
	}

	public void setTechFeeActive(boolean techFeeActive) {
		this.techFeeActive = techFeeActive;
	}

	public boolean isBookingFeeActive() {
		return bookingFeeActive;
	}

	/**
	 * Takes the stored column value: any value above 0 is active.
	 */
	public void setBookingFeeActive(int bookingFeeActive) {
		// For example, 1 or 2 gives true, while 0 or a negative value gives false.
		this.bookingFeeActive = bookingFeeActive > 0;
	}

	public boolean isRating() {
		return rating;
	}

	public void setRating(boolean rating) {
		this.rating = rating;
	}

	public int getIsMinimum() {
		return isMinimum;
	}

	/**
	 * The surcharge getters return the flag and the amount separately. Nothing here zeroes an
	 * amount whose flag is false, so the caller decides whether to show it.
	 */
	public boolean isAirportActive() {
		return airportActive;
	}

	public double getAirportSurcharge() {
		return airportSurcharge;
	}

	public boolean isHeavyTrafficActive() {
		return heavyTrafficActive;
	}

	public double getHeavyTraffic() {
		return heavyTraffic;
	}

	public boolean isOtherFeeActive() {
		return otherFeeActive;
	}

	public double getOtherFees() {
		return otherFees;
	}

	public boolean isRushHourActive() {
		return rushHourActive;
	}

	public double getRushHour() {
		return rushHour;
	}

	public boolean isMeetDriverActive() {
		return meetDriverActive;
	}

	public double getMeetDriverFee() {
		return meetDriverFee;
	}

	public boolean isTollFeeActive() {
		return tollFeeActive;
	}

	public double getTollFee() {
		return tollFee;
	}
}

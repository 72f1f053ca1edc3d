/*
 * Pairs a receipt with a display message; both are fixed at construction, and either may be null,
 * since nothing checks them.
 */
package com.mivitra.taxi.client.feature.trip.event;

import com.mivitra.taxi.client.core.model.Receipt;

/**
 * Posted with a booking's receipt when it is cancelled or marked no show, with the message to
 * show.
 */
public class UpdateReceiptEvent {
	private Receipt receipt;
	private String message;

	public UpdateReceiptEvent(Receipt receipt, String message) {
		this.receipt = receipt;
		this.message = message;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public String getMessage() {
		return message;
	}
}

/*
 * Holds one booking id, set once in the constructor with no setter, for receivers to match
 * against.
 */
package com.mivitra.taxi.client.feature.trip.event;

/**
 * Asks the detail screen of this booking to close.
 */
public class FinishEvent {
	private String bookId;

	public FinishEvent(String bookId) {
		this.bookId = bookId;
	}

	public String getBookId() {
		return bookId;
	}
}

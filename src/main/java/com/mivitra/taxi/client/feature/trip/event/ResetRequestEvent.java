/*
 * Carries only the booking id, set once in the constructor with no setter, so the event cannot
 * change after posting.
 */
package com.mivitra.taxi.client.feature.trip.event;

/**
 * Posted when a booking is over (completed or opened from its notification), so the booking
 * screen resets the request it may still show for it.
 */
public class ResetRequestEvent {
	private String bookId;

	public ResetRequestEvent(String bookId) {
		this.bookId = bookId;
	}

	public String getBookId() {
		return bookId;
	}
}

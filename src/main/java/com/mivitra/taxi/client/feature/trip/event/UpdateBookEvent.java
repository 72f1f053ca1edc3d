/*
 * Wraps the changed Book as given; the kind of change is read from the book itself, not from the
 * event.
 */
package com.mivitra.taxi.client.feature.trip.event;

import com.mivitra.taxi.client.core.model.book.Book;

/**
 * Posted when a booking changes; the book's updateStatus tells a removal (-1) or a new one (-2).
 */
public class UpdateBookEvent {
	private Book book;

	public UpdateBookEvent(Book book) {
		this.book = book;
	}

	public Book getBook() {
		return book;
	}
}

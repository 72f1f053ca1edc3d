/*
 * Checks three stores that all come from getInstance with the same app context. BookDB keeps
 * bookings by id and splits them into lists by status. RecentLocationDB keeps a capped,
 * newest-first history of places with no repeats. ReceiptDB stores a receipt with all its flags
 * and deletes it by booking id.
 */
package com.mivitra.taxi.client.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.standin.Phone;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.model.book.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** BookDB, RecentLocationDB and ReceiptDB keep and return what a booking leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class BookingStoresTest {
	/**
	 * The one context handed to every getInstance call in this class.
	 */
	private final Context app = new Phone().app();

	/**
	 * Builds a BookingLocation where only the address varies. Gson reads the unquoted keys and
	 * single-quoted strings leniently. For example, "5 Main St" yields a place whose getAddress is
	 * "5 Main St".
	 */
	private static BookingLocation place(String address) {
		return new Gson().fromJson("{address:'" + address + "',geo:[-73.98,40.75]}", BookingLocation.class);
	}

	@Test
	public void aBookingIsKeptByIdAndItsStatusUpdateMovesItBetweenLists() {
		// As the booking screen stores the "rq" reply.
		Book book = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create()
				.fromJson("{bookId:'1002',status:'pre',request:{pickup:{address:'1 Main St'},note:'gate 2'}}", Book.class);
		// The reply went through Book.BookingTypeAdapter, which lifts request.pickup and
		// request.note onto getPickup and getNote, as the asserts below read them.
		BookDB db = BookDB.getInstance(app);
		db.addBook(book);
		// A booking built from its id alone carries no 'pre' status, so it stays out of the list
		// asked for with true.
		db.addBook(new Book("1001"));
		assertEquals("1 Main St", db.getBooking("1002").getPickup().getAddress());
		assertEquals("gate 2", db.getBooking("1002").getNote());
		assertNull(db.getBooking("9999"));
		// With true, only 1002, the 'pre' booking, comes back.
		assertEquals(1, db.getListBooking(0, 10, true).size());

		// updateStatus must touch the status alone, so the pickup stored from the reply is still
		// there afterwards.
		db.updateStatus("1002", Book.CONFIRM);
		assertEquals(Book.CONFIRM, db.getBooking("1002").getStatus());
		assertEquals("1 Main St", db.getBooking("1002").getPickup().getAddress());
		// With no 'pre' booking left, the list asked for with true comes back null rather than
		// empty, so callers must check for null.
		assertNull(db.getListBooking(0, 10, true));
		List<Book> current = db.getListBooking(0, 10, false);
		// 1002 comes first although it was added first, so this list is not in insertion order.
		assertEquals("1002", current.get(0).getBookId());
		assertEquals("1001", current.get(1).getBookId());
		// A Book holding only the id is found in a HashSet of stored books, so equals and hashCode
		// agree for two books sharing an id.
		assertTrue(new HashSet<>(current).contains(new Book("1002")));
	}

	@Test
	public void recentLocationsComeNewestFirstOnceEachAndAtMostTen() {
		RecentLocationDB db = RecentLocationDB.getInstance(app);
		// Eleven distinct addresses, 1 to 11, against a cap of ten: the oldest, "1 Main St", has
		// to drop.
		for (int i = 1; i <= 11; i++) {
			db.addRecentLocation(place(i + " Main St"));
		}
		// Adding "5 Main St" again moves it to the front instead of keeping a second copy. The
		// list then reads 5, 11, 10, 9, 8, 7, 6, 4, 3, 2.
		db.addRecentLocation(place("5 Main St"));
		List<String> addresses = new ArrayList<>();
		for (BookingLocation location : db.getRecentLocation()) {
			addresses.add(location.getAddress());
		}
		assertEquals(10, addresses.size());
		assertEquals("5 Main St", addresses.get(0));
		assertEquals("11 Main St", addresses.get(1));
		// A last index of 0 proves the address appears exactly once.
		assertEquals(addresses.lastIndexOf("5 Main St"), 0);
		assertFalse(addresses.contains("1 Main St"));
	}

	@Test
	public void aReceiptRoundTripsWithItsFlags() {
		Receipt receipt = new Receipt();
		receipt.setBookId("1002");
		receipt.setCurrencyISO("USD");
		receipt.setCurrencyISOCharged("EUR");
		receipt.setPaidBy("Cash");
		receipt.setTotal(23.5);
		receipt.setTotalCharged(21.7);
		receipt.setTip(3);
		receipt.setTipActive(true);
		receipt.setTechFeeActive(true);
		// This setter takes an int while isBookingFeeActive returns a boolean; 1 reads back as
		// true.
		receipt.setBookingFeeActive(1);
		ReceiptDB.getInstance(app).addReceipt(receipt);

		Receipt stored = ReceiptDB.getInstance(app).getReceipt("1002");
		assertEquals("USD", stored.getCurrencyISO());
		assertEquals("EUR", stored.getCurrencyISOCharged());
		assertEquals("Cash", stored.getPaidBy());
		// A delta of 0 means the doubles must come back exactly, with no rounding in storage.
		assertEquals(23.5, stored.getTotal(), 0);
		assertEquals(21.7, stored.getTotalCharged(), 0);
		assertEquals(3, stored.getTip(), 0);
		assertTrue(stored.isTipActive() && stored.isTechFeeActive() && stored.isBookingFeeActive());
		// Flags never set must read back false.
		assertFalse(stored.isTaxActive() || stored.isRating());

		// After delete by booking id, getReceipt returns null instead of throwing.
		ReceiptDB.getInstance(app).delete("1002");
		assertNull(ReceiptDB.getInstance(app).getReceipt("1002"));
	}
}

/*
 * Shared callback through which the card fields report to the screen that one of them is complete.
 */
package com.mivitra.taxi.client.core.payment;

/**
 * Told when a card field is complete: 0 the number, 1 the expiry date, 2 the security code.
 */
public interface CardListener {
	void onFullTextChange(int field);
}

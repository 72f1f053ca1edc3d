// Stand-in for Stripe's Android SDK Token (not served here): a test-mode card token. Its id is made from the card's
// last four digits and expiry, and it carries the card's summary only, never the number or the CVC.
package com.stripe.android.model;

public class Token {

    /**
     * No field has a getter here, unlike Stripe's Token, which exposes its id, type and card.
     */
    private final String id;
    private final String type = "card";
    private final boolean livemode = false;
    private final boolean used = false;
    private final long created;
    private final Card card;

    public Token(Card card) {
        id = "tok_" + card.getLast4() + "_" + card.getExpMonth() + "_" + card.getExpYear();
        created = System.currentTimeMillis() / 1000;
        this.card = card.summary();
    }
}

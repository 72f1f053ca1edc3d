// Stand-in for Stripe's Android SDK Card (not served here): the card details a token is asked for.
package com.stripe.android.model;

public class Card {

    private final String number;
    private final String cvc;
    private final Integer expMonth;
    private final Integer expYear;
    private final String addressZip;
    private final String last4;

    private Card(String number, String cvc, Integer expMonth, Integer expYear, String addressZip, String last4) {
        this.number = number;
        this.cvc = cvc;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.addressZip = addressZip;
        this.last4 = last4;
    }

    /**
     * The card as a token carries it: expiry, postal code and the last four digits, without the
     * number or the CVC.
     */
    Card summary() {
        return new Card(null, null, expMonth, expYear, addressZip, last4);
    }

    /**
     * These getters are package-private here, unlike the public ones on Stripe's Card.
     */
    String getLast4() {
        return last4;
    }

    Integer getExpMonth() {
        return expMonth;
    }

    Integer getExpYear() {
        return expYear;
    }

    public static class Builder {

        private final String number;
        private final Integer expMonth;
        private final Integer expYear;
        private final String cvc;
        private String addressZip;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }

        public Builder addressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public Card build() {
            String last4 = number != null && number.length() >= 4 ? number.substring(number.length() - 4) : number;
            return new Card(number, cvc, expMonth, expYear, addressZip, last4);
        }
    }
}

// Stand-in for Stripe's PaymentMethodCreateParams (com.stripe.android.model): the card details
// CardInputWidget hands to Stripe.createPaymentMethod. They never leave the device here.
package com.stripe.android.model;

public final class PaymentMethodCreateParams {
    private final String number;
    private final int expiryMonth;
    private final int expiryYear;
    private final String cvc;

    private PaymentMethodCreateParams(String number, int expiryMonth, int expiryYear, String cvc) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    /** A card: its number (digits), expiry month 1-12 and four-digit year, and CVC. */
    public static PaymentMethodCreateParams create(String number, int expiryMonth, int expiryYear, String cvc) {
        return new PaymentMethodCreateParams(number, expiryMonth, expiryYear, cvc);
    }
}

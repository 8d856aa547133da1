// Stand-in for Stripe's PaymentMethod (com.stripe.android.model): only its id is read.
package com.stripe.android.model;

public final class PaymentMethod {
    public final String id;

    public PaymentMethod(String id) {
        this.id = id;
    }
}

// Stand-in for Stripe's PaymentConfiguration (com.stripe.android): keeps the publishable key that
// init was last given, for the process.
package com.stripe.android;

import android.content.Context;

public final class PaymentConfiguration {
    private static PaymentConfiguration instance;

    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public static void init(Context context, String publishableKey) {
        instance = new PaymentConfiguration(publishableKey);
    }

    /** @throws IllegalStateException before init */
    public static PaymentConfiguration getInstance(Context context) {
        if (instance == null)
            throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
        return instance;
    }

    public String getPublishableKey() {
        return publishableKey;
    }
}

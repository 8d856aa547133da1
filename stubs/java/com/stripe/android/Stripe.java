// Stand-in for Stripe's Stripe client (com.stripe.android), written from PaymentsActivity's calls.
// No card network is reached from here, so it answers UNPAID: createPaymentMethod reports onError
// unless test code sets the public switch Stripe.paid to true, in which case it reports onSuccess
// with a PaymentMethod whose id is made on the device ("pm_" and random letters). Nothing in the
// app sets the switch. Answers come on the main thread.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.security.SecureRandom;

public class Stripe {
    /** Test switch: true makes createPaymentMethod succeed. Only tests set it. */
    public static volatile boolean paid;

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public Stripe(Context context, String publishableKey, String stripeAccountId) {
    }

    public void createPaymentMethod(PaymentMethodCreateParams params, ApiResultCallback<PaymentMethod> callback) {
        boolean answerPaid = paid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answerPaid)
                callback.onSuccess(new PaymentMethod(newId()));
            else
                callback.onError(new Exception("Card payments are not available: the card was not saved."));
        });
    }

    private static String newId() {
        StringBuilder id = new StringBuilder("pm_");
        for (int i = 0; i < 24; i++)
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }
}

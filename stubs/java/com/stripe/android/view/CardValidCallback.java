// Stand-in for Stripe's CardValidCallback (com.stripe.android.view): told on every change whether
// the card entered in a CardInputWidget is complete and valid, and which fields are not.
package com.stripe.android.view;

import java.util.Set;

public interface CardValidCallback {
    enum Fields { Number, Expiry, Cvc }

    void onInputChanged(boolean isValid, Set<Fields> invalidFields);
}

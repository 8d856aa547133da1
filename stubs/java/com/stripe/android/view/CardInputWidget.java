// Stand-in for Stripe's CardInputWidget (com.stripe.android.view), written from PaymentsActivity's
// calls: a row of three EditTexts, hinted "Card number", "MM/YY" and "CVC". The card is valid when
// the number has 13 to 19 digits and passes the Luhn check, the expiry is a month not yet past,
// and the CVC has 3 or 4 digits. There is no postal code field; its two settings are kept only.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardInputWidget extends LinearLayout {
    private static final Pattern EXPIRY = Pattern.compile("(\\d{1,2})\\s*/?\\s*(\\d{2})");

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;
    private CardValidCallback cardValidCallback;
    private boolean postalCodeRequired;
    private boolean postalCodeEnabled;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", 2f);
        expiryField = addField(context, "MM/YY", 1f);
        cvcField = addField(context, "CVC", 1f);
    }

    private EditText addField(Context context, String hint, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(hint.equals("MM/YY") ? InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE
                : InputType.TYPE_CLASS_NUMBER);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyValidity();
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public void clear() {
        numberField.setText("");
        expiryField.setText("");
        cvcField.setText("");
    }

    public void setPostalCodeRequired(boolean required) {
        postalCodeRequired = required;
    }

    public void setPostalCodeEnabled(boolean enabled) {
        postalCodeEnabled = enabled;
    }

    /** Told at once and then on every change. */
    public void setCardValidCallback(CardValidCallback callback) {
        cardValidCallback = callback;
        notifyValidity();
    }

    /** Null unless the card entered is valid. */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        if (!invalidFields().isEmpty())
            return null;
        int[] expiry = expiry();
        return PaymentMethodCreateParams.create(digits(numberField), expiry[0], expiry[1], digits(cvcField));
    }

    private void notifyValidity() {
        if (cardValidCallback == null)
            return;
        Set<CardValidCallback.Fields> invalid = invalidFields();
        cardValidCallback.onInputChanged(invalid.isEmpty(), invalid);
    }

    private Set<CardValidCallback.Fields> invalidFields() {
        Set<CardValidCallback.Fields> invalid = EnumSet.noneOf(CardValidCallback.Fields.class);
        if (!validNumber(digits(numberField)))
            invalid.add(CardValidCallback.Fields.Number);
        if (expiry() == null)
            invalid.add(CardValidCallback.Fields.Expiry);
        String cvc = digits(cvcField);
        // Any card takes a 3- or 4-digit CVC here, whereas Stripe's widget ties the CVC length to
        // the card brand (4 digits only for American Express).
        if (cvc.length() < 3 || cvc.length() > 4 || cvc.length() != cvcField.getText().toString().trim().length())
            invalid.add(CardValidCallback.Fields.Cvc);
        return invalid;
    }

    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[^0-9]", "");
    }

    private boolean validNumber(String number) {
        // Any length from 13 to 19 digits passes here, whereas Stripe's widget checks the number
        // against the lengths its card brand allows.
        if (number.length() < 13 || number.length() > 19
                || !numberField.getText().toString().matches("[0-9 -]*"))
            return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** {month, four-digit year}, or null when the expiry is malformed or past. */
    private int[] expiry() {
        Matcher m = EXPIRY.matcher(expiryField.getText().toString().trim());
        if (!m.matches())
            return null;
        int month = Integer.parseInt(m.group(1));
        int year = 2000 + Integer.parseInt(m.group(2));
        if (month < 1 || month > 12)
            return null;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
        if (year < thisYear || (year == thisYear && month < thisMonth))
            return null;
        return new int[]{month, year};
    }
}

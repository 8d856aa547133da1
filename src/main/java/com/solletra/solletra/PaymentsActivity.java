/*
 * Lets a user record cash and cheque payments for one occurrence, and authorize, charge, refund,
 * add or delete stored credit cards through a server script, with new cards tokenized by the
 * Stripe SDK. Each operation posts a multipart request to /ios.payments.php. The request carries a
 * function name, the user's credentials and, for all but the card-setup call, a JSON f_data
 * payload. After a successful authorize, charge, refund, add or delete, loadPaymentData runs
 * again, and parsePaymentData rebuilds the fields, the spinner and the button states. The shared
 * a_data object starts as just the occurrence id and is replaced by the server's copy on each
 * load, and every later request sends it back. Adding a card runs in three steps:
 * stripeCreateSetupIntent, then the card form in stripeLoadPaymentIntent, then
 * stripe_payment_intent_attach.
 */
package com.solletra.solletra;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.koushikdutta.ion.Ion;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base activity for getServer, getUID, getEmail, getPassword and
 * recallUserJSONObject. These supply the server address, the credentials sent with every request,
 * and the stored user object read for the Stripe keys and the quickbooks_enabled flag.
 */
public class PaymentsActivity extends SolletraActivity {

    /**
     * Log tag, also used for Ion request logging in every request except the load, which logs
     * under DContact.
     */
    private static final String TAG = PaymentsActivity.class.getSimpleName();

    private static final int INITIAL_STATE = 0;
    private static final int BEGINNING_STATE = 1;
    private static final int READY_STATE = 2;
    private static final int SENDING_STATE = 3;

    /**
     * Each constant is a value of the multipart function parameter that selects the server-side
     * operation in ios.payments.php. Every request here posts to that one script and differs
     * mainly by this value and by f_data. Loading uses the literal php_ios_payment_load instead of
     * a constant.
     */
    private static final String AUTHORIZE_FUNCTION = "php_ios_payment_authorise";
    private static final String CHARGE_FUNCTION = "php_ios_payment_charge";
    private static final String REFUND_FUNCTION = "php_ios_payment_refund";
    private static final String SAVE_FUNCTION = "php_ios_payment_save";
    private static final String CREATE_FUNCTION = "php_ios_payment_stripe_card_create";
    private static final String UPDATE_FUNCTION = "php_ios_payment_stripe_attach_payment_intent";
    private static final String DELETE_FUNCTION = "php_ios_payment_card_delete";

    /**
     * Auth and charge amounts exactly as last loaded from the server, kept apart from the editable
     * fields; an empty string means none is recorded. They drive the Authorize button state, the
     * re-authorize prompt and the charge field's fallback.
     */
    String originalAuthAmount = "";
    String originalChargeAmount = "";

    CardView addCardCardView;

    BottomNavigationView bottomNavigationView;

    TextView cashamount;
    TextView checknumber;
    TextView checkamount;
    TextView preauthamount;
    TextView chargeamount;
    TextView refundamount;
    Spinner  creditcardSpinner;

    ProgressBar progressBarLoadData;

    /**
     * Cards from the last successful load, in the same order as the spinner entries, so a spinner
     * position indexes this list directly. It stays null until a load returns at least one data
     * row, which is what creditCardPickerEdit checks.
     */
    ArrayList<HashMap<String,String>> creditCards;

    /**
     * Card last tapped in the delete bottom sheet. It persists between sheets, but each sheet's OK
     * button starts disabled, so a fresh tap is needed before it is used.
     */
    private HashMap<String,String> selectedCard;
    private android.widget.ArrayAdapter<String> creditCardAdapter;

    /**
     * Form context sent as a_data in every request. onCreate seeds it with only the occurrence id,
     * and each parse replaces it with the server's a_data object, so later calls echo back
     * whatever the server last returned.
     */
    JSONObject a_data;

    //The Stripe secret for transacting this payment
    String stripe_secret = "";

    /**
     * Occurrence id taken from the launching intent's oid extra.
     */
    String c_oid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        cashamount = findViewById(R.id.cash_amount);
        checknumber = findViewById(R.id.check_number);
        checkamount = findViewById(R.id.check_amount);
        preauthamount = findViewById(R.id.preauth_amount);
        chargeamount = findViewById(R.id.charge_amount);
        refundamount = findViewById(R.id.refund_amount);
        creditcardSpinner = findViewById(R.id.creditcardSpinner);
        bottomNavigationView = findViewById(R.id.payments_bottom_menu_view);
        addCardCardView = findViewById(R.id.addCardCard);
        progressBarLoadData = findViewById(R.id.progressBarLoadData);

        c_oid = getIntent().getStringExtra("oid");

        // a_data must exist before loadPaymentData, because the first load request sends it as
        // f_data to identify the occurrence.
        a_data = new JSONObject();

        try
        {
            a_data.put("oid", c_oid);
        }
        catch (JSONException ex)
        {
            // Display error and close activity
            Toast.makeText(this, "Something went wrong. Invalid Occurrence ID.", Toast.LENGTH_LONG).show();

            // finish does not return from onCreate, so the lines below still run after this toast.
            finish();
        }

        // Until the reply arrives the fields and spinner are empty. A press on a payment button in
        // that window has no selected item, so the press handlers report that no credit card is
        // selected.
        loadPaymentData();

        // The add-card button toggles. When the card entry form is open it closes it and restores
        // the bottom navigation; otherwise it starts the three-step add flow with the server call.
        findViewById(R.id.payments_add_card).setOnClickListener(view ->
        {
            if (addCardCardView.getVisibility() == View.VISIBLE) {
                // It's visible, so hide it
                addCardCardView.setVisibility(View.GONE);
                bottomNavigationView.setVisibility(View.VISIBLE);
            } else {
                stripeCreateSetupIntent();
            }
        });

        findViewById(R.id.payments_edit_cards).setOnClickListener(view ->
            creditCardPickerEdit()
        );

        // Each press handler only validates and asks for confirmation; the network call happens in
        // the matching payment method after the user confirms.
        findViewById(R.id.preauth_button).setOnClickListener(this::authorizePress);

        findViewById(R.id.charge_button).setOnClickListener(this::chargePress);

        findViewById(R.id.refund_button).setOnClickListener(this::refundPress);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem  item)
    {
        // Every menu item ends the activity. Save reports RESULT_OK; anything else, including the
        // up arrow enabled in onCreateOptionsMenu, reports RESULT_CANCELED without saving.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save_payment)
        {
            // savePayment only starts an asynchronous request, so the activity finishes before the
            // reply arrives. That request and its error toasts use the application context, not
            // this activity.
            savePayment();

            setResult(RESULT_OK);

            finish();

            return true;
        }

        setResult(RESULT_CANCELED);

        finish();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payments_menu   , menu);

        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        setTitle("Payments");

        return true;
    }

    private void loadPaymentData()
    {
        // This progress bar is shared with the card-add, authorize, refund and delete flows. Here
        // it is hidden again in both the success and fail callbacks.
        progressBarLoadData.setVisibility(View.VISIBLE);

        // Posts the current a_data as f_data with the user's credentials. A non-empty reply is
        // parsed into the form; an empty one leaves the fields as they were.
        Ion.with( this )
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging("DContact", Log.VERBOSE)
                .setMultipartParameter("function", "php_ios_payment_load")
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", a_data.toString())
                .asString()
                .success(s -> {
                    progressBarLoadData.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(s)) {
                        Log.d(TAG, "loadPayment: <no data>");
                        return;
                    }
                    // The response holds card data, so only its size is logged
                    Log.d(TAG, "loadPayment: " + s.length() + " chars");
                    // parsePaymentData replaces a_data and rebuilds the card list and spinner,
                    // which is why every successful card operation ends by calling loadPaymentData
                    // again.
                    parsePaymentData(new JSONObject(s));
                })
                .fail(e -> {
                    // A network or server failure keeps the previous form contents; only a toast
                    // reports it.
                    progressBarLoadData.setVisibility(View.GONE);

                    e.printStackTrace();

                    String errorString = "There was a error reading the data. Please try again.";

                    Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Used when the server returns no rows or an unparsable reply. With the spinner adapter
     * removed, getSelectedItem returns null, so the press handlers stop at their first check.
     */
    private void clearFields()
    {
        // No Data for this Table
        cashamount.setText("");
        checknumber.setText("");
        checkamount.setText("");
        preauthamount.setText("");
        chargeamount.setText("");
        creditcardSpinner.setAdapter(null);
    }

    // Json parser
    private void parsePaymentData( JSONObject json )
    {
        // Expects a reply of the form {a_data: object, data: [row, ...]}. A missing top-level key
        // or a missing required field in the first row throws JSONException, which ends in
        // clearFields.
        try
        {
            // get form data
            a_data = json.getJSONObject("a_data");

            JSONArray jsonArray = json.getJSONArray("data");

            if (jsonArray.length() > 0)
            {
                // Only the first entry is used
                JSONObject data = jsonArray.getJSONObject( 0 );

                // getString throws when a key is absent, so chargeAmount, authAmount, cashAmount,
                // chequeNumber and chequeTotal must all be present in the row.
                originalChargeAmount = data.getString( "chargeAmount" );

                originalAuthAmount = data.getString( "authAmount" );

                cashamount.setText(data.getString( "cashAmount" ));
                checknumber.setText(data.getString( "chequeNumber" ));
                checkamount.setText(data.getString( "chequeTotal" ));
                preauthamount.setText(originalAuthAmount);
                // Before anything is charged, the charge field is prefilled with the authorized
                // amount. For example, authAmount 50.00 with chargeAmount empty shows 50.00 in
                // both fields and leaves refund empty. A chargeAmount of 40.00 shows 40.00 for
                // both charge and refund.
                chargeamount.setText(TextUtils.isEmpty(originalChargeAmount) ? originalAuthAmount : originalChargeAmount);
                refundamount.setText(originalChargeAmount);

                // optJSONArray returns null when cc_decrypted is absent or not an array, which
                // leaves an empty spinner and an empty creditCards list.
                JSONArray jCCD = data.optJSONArray("cc_decrypted");

                List<String> spinnerArray =  new ArrayList<>();

                // A fresh list on each load, so cards removed on the server disappear here too.
                creditCards = new ArrayList<>();

                if( jCCD != null)
                {
                    for (int i = 0; i < jCCD.length(); i++)
                    {
                        JSONObject jc = jCCD.getJSONObject(i);
                        HashMap ccMap = new HashMap<>();

                        // A card enters creditCards and the spinner together or not at all, which
                        // keeps their indices aligned for paymentAuthorize and paymentCharge.
                        // Entries without a data label are dropped from both.
                        UtilFunc.mapSimpleJSONObject(jc, ccMap);
                        // Get the data
                        if( ccMap.containsKey( "data" ) ) {
                            creditCards.add( ccMap );
                            spinnerArray.add( (String) ccMap.get( "data" ) );
                        } else {
                            Log.d(TAG, "parsePaymentData: card without data. " + jc.toString() );
                        }
                    }
                }

                // Each entry is the card's data string, the same label shown in the confirmation
                // dialogs and the delete sheet.
                android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                        this, android.R.layout.simple_list_item_single_choice,
                        spinnerArray );

                creditcardSpinner.setAdapter(adapter);


                // Only the exact string "1" counts as charged; an absent value, "0" or anything
                // else means not charged.
                boolean charged =  "1".equals(data.optString( "charged" ));
                //todo: do we need other restrictions?
                // has invoice already been emailed if we use it to determine previous calls to backend?
                boolean qbEnabled = recallUserJSONObject().optBoolean("quickbooks_enabled");

                // Amounts stay editable unless the occurrence is charged and the stored user
                // object has quickbooks_enabled true; optBoolean gives false when the flag is
                // missing. Charged with the flag set locks both fields, while charged without it
                // keeps them editable.
                boolean editCost = !charged || !qbEnabled;

                preauthamount.setEnabled(editCost);
                // Authorize is offered only while no authorization amount is on record, and Charge
                // only until the occurrence is charged. The refund group is shown only once it is
                // charged.
                findViewById(R.id.preauth_button).setEnabled(TextUtils.isEmpty(originalAuthAmount));

                chargeamount.setEnabled(editCost);
                findViewById(R.id.charge_button).setEnabled(!charged);

                // Set visibility for refunds
                findViewById(R.id.refund_group).setVisibility(charged ? View.VISIBLE : View.GONE);
            }
            else
            {
                // No Data for this Table
                clearFields();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // No data for this table.

            clearFields();
        }
    }

    /**
     * Sends the cash and cheque fields with the current a_data under SAVE_FUNCTION. Only failures
     * are reported: a reply with error false shows nothing, and the caller finishes the activity
     * without waiting for it.
     */
    private void savePayment()
    {
        final JSONObject json = new JSONObject();

        try
        {
            json.put( "a_data", a_data );
            json.put( "cash_amount", this.cashamount.getText());
            json.put( "cheque_amount", this.checkamount.getText());
            json.put( "cheque_number", this.checknumber.getText());
        }
        catch ( JSONException ex )
        {
            ex.printStackTrace();
            return;
        }

        Ion.with( getApplicationContext() )
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging(TAG, Log.DEBUG)
                .setMultipartParameter("function", SAVE_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", json.toString())
                .asString()
                .setCallback((e, result) -> {
                    try
                    {
                        // A failed request reaches this callback with no result. Turning an empty
                        // reply into a JSONException routes network errors, empty replies,
                        // unparsable JSON and a missing error key into the same toast.
                        if( TextUtils.isEmpty(result) )
                        {
                            throw new JSONException("Error: No internet connection.");
                        }

                        JSONObject reply = new JSONObject(result);

                        if( reply.getBoolean("error") )
                        {
                            Toast.makeText(getApplicationContext(), "There was a error saving the payment info. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException ex)
                    {
                        Toast.makeText(getApplicationContext(), "There was a error saving the payment info. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void setUIAddCreditCardState(int what )
    {
    }

    /**
     * First step of adding a card. It asks the server, under CREATE_FUNCTION and without f_data,
     * for a value returned under the stripe key, then opens the card form. The bottom navigation
     * stays hidden for the flow, and every failure path here makes it visible again.
     */
    private void stripeCreateSetupIntent()
    {
        bottomNavigationView.setVisibility(View.GONE);

        findViewById(R.id.progressBarAddCard).setVisibility(View.VISIBLE);
        findViewById(R.id.textContactingPaymentProvider).setVisibility(View.VISIBLE);

        Ion.with(getApplicationContext())
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging(TAG, Log.DEBUG)
                .setMultipartParameter("function", CREATE_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .asString()
                .done((ex, result) -> {
                    // done runs on both outcomes, so the progress indicator and status text are
                    // hidden once here rather than in each branch.
                    findViewById(R.id.progressBarAddCard).setVisibility(View.GONE);
                    findViewById(R.id.textContactingPaymentProvider).setVisibility(View.GONE);
                })
                .success(s ->
                {
                    if (TextUtils.isEmpty(s))
                    {
                        Toast.makeText(this, "Server did not respond. Please try again.", Toast.LENGTH_SHORT).show();
                        bottomNavigationView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        try
                        {
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");
                            if (!error)
                            {
                                // Only an error-free reply carrying a stripe string opens the card
                                // form; a missing stripe key throws and takes the JSONException
                                // branch.
                                stripe_secret = json.getString("stripe");
                                stripeLoadPaymentIntent();
                            }
                            else
                            {
                                // optString supplies "There was a problem." when the reply has no
                                // message, so the middle of the toast always has text.
                                Toast.makeText(this, String.format("Error loading data. %s Contact Solletra.", json.optString("message", "There was a problem.")), Toast.LENGTH_LONG).show();
                                bottomNavigationView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException ex)
                        {
                            Toast.makeText(this, "Unable to add CC. Contact Solletra.", Toast.LENGTH_LONG).show();
                            bottomNavigationView.setVisibility(View.VISIBLE);
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(ex ->
                {
                    bottomNavigationView.setVisibility(View.VISIBLE);
                    // Timeouts get their own wording; other failures show the exception's message.
                    if (ex instanceof TimeoutException)
                    {
                        Toast.makeText(this, "Network Timeout. Please Check Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, String.format("Connection Failed. %s", ex.getMessage()), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Second step: configures Stripe from the stored user object and shows the card entry form.
     * stripe_debug_mode defaults to true, so a missing flag selects stripe_test_key; only an
     * explicit false selects stripe_key.
     */
    private void stripeLoadPaymentIntent()
    {
        final JSONObject companyJsonObject = recallUserJSONObject();
        // Defaults to an empty string when the user object has no connected account id, and that
        // value is what the Stripe client below receives.
        String connectedStripeAccountID = companyJsonObject.optString("stripe_account_connect_id", "");

        String stripePublishableKey = companyJsonObject.optBoolean("stripe_debug_mode", true)
                ? companyJsonObject.optString("stripe_test_key")
                : companyJsonObject.optString("stripe_key");

        // Initialised on every entry, so the publishable key read back when OK is pressed matches
        // the mode chosen here.
        PaymentConfiguration.init(
                getApplicationContext(),
                stripePublishableKey
        );

        final TextView cardOk = findViewById(R.id.stripe_card_ok);
        final TextView cardCancel = findViewById(R.id.stripe_card_cancel);
        final CardInputWidget cardInputWidget = findViewById(R.id.stripe_card_input);

        addCardCardView.setVisibility(View.VISIBLE);

        // The form is reset each time it opens. Old card data is cleared, postal code is neither
        // asked for nor required, and OK stays disabled until the widget reports a valid card.
        cardInputWidget.clear();
        cardInputWidget.setPostalCodeRequired(false);
        cardInputWidget.setPostalCodeEnabled(false);
        cardOk.setEnabled(false);
        cardInputWidget.requestFocus();

        cardInputWidget.setCardValidCallback((valid, invalidFields) ->
        {
            cardOk.setEnabled(valid);
        });

        // Handlers are attached again on each opening; setOnClickListener replaces the previous
        // listener, so repeated add attempts do not stack handlers.
        cardCancel.setOnClickListener(view ->
        {
            addCardCardView.setVisibility(View.GONE);
            bottomNavigationView.setVisibility(View.VISIBLE);
        });

        cardOk.setOnClickListener(view ->
        {
            // OK and Cancel are hidden while the card goes to Stripe, so the user cannot submit
            // twice or close the form mid-request. Every exit path below shows them again.
            progressBarLoadData.setVisibility(View.VISIBLE);

            cardOk.setVisibility(View.GONE);
            cardCancel.setVisibility(View.GONE);

            // getPaymentMethodCreateParams returns null when the entered card is incomplete or
            // invalid. The buttons are then restored and the form stays open.
            final PaymentMethodCreateParams params = cardInputWidget.getPaymentMethodCreateParams();

            if (params == null)
            {
                progressBarLoadData.setVisibility(View.GONE);
                cardOk.setVisibility(View.VISIBLE);
                cardCancel.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Card Information Not Valid", Toast.LENGTH_SHORT).show();
                return;
            }

            // Uses the key stored by PaymentConfiguration.init above together with the connected
            // account id, so the payment method is created for that account.
            Stripe stripe = new Stripe(
                    getApplicationContext(),
                    PaymentConfiguration.getInstance(this).getPublishableKey(),
                    connectedStripeAccountID
            );

            stripe.createPaymentMethod(params,
                    new ApiResultCallback<PaymentMethod>()
                    {
                        @Override
                        public void onSuccess(PaymentMethod result)
                        {
                            // The form closes at once, but progressBarLoadData stays visible until
                            // the server has attached the new payment method in
                            // stripe_payment_intent_attach.
                            String pm = result.id;
                            addCardCardView.setVisibility(View.GONE);
                            bottomNavigationView.setVisibility(View.VISIBLE);
                            cardOk.setVisibility(View.VISIBLE);
                            cardCancel.setVisibility(View.VISIBLE);
                            stripe_payment_intent_attach(pm);
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            // A Stripe error leaves the form open with the entered card, so the
                            // user can correct it and press OK again.
                            progressBarLoadData.setVisibility(View.GONE);
                            e.printStackTrace();
                            cardOk.setVisibility(View.VISIBLE);
                            cardCancel.setVisibility(View.VISIBLE);
                            Toast.makeText(PaymentsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

            );
        });
    }

    /**
     * Third step: sends the Stripe payment method id as payment_intent_id, together with a_data,
     * under UPDATE_FUNCTION. On success it reloads the payment data so the new card appears in the
     * spinner. progressBarLoadData, shown when OK was pressed, is hidden on every outcome.
     */
    final void stripe_payment_intent_attach(String paymentMethodId)
    {
        JSONObject data = new JSONObject();

        try
        {
            data.put("a_data", a_data);
            data.put("payment_intent_id", paymentMethodId);
        }
        catch ( JSONException ex )
        {
            ex.printStackTrace();
            return;
        }

        Ion.with( getApplicationContext() )
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging(TAG, Log.DEBUG)
                .setMultipartParameter("function", UPDATE_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", data.toString())
                .asString()
                .success(s ->
                {
                    progressBarLoadData.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(s))
                    {
                        Toast.makeText(this, "Server did not respond.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");

                            if (!error)
                            {
                                Toast.makeText(this, "Card Added", Toast.LENGTH_SHORT).show();
                                loadPaymentData();
                            }
                            else
                            {
                                Toast.makeText(this, String.format("Error adding card. %s Contact Solletra.", json.optString("message", "There was a problem.")), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException ex)
                        {
                            Toast.makeText(this, "Unable to add CC. Contact Solletra.", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(ex ->
                {
                    // Client fail
                    progressBarLoadData.setVisibility(View.GONE);
                    Toast.makeText(this, "Unable to add CC. Contact Solletra.", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                });
    }

    /**
     * creditCards is null until a load returns at least one data row, so until then the edit
     * button does nothing. An empty list is handled by promptDeleteCard.
     */
    private void creditCardPickerEdit()
    {
        if( creditCards != null )
        {
            promptDeleteCard();
        }
    }

    /**
     * Shows a dismissible one-button alert. message is used as a format string with the selected
     * card label and the preauth text as arguments. The current messages have no format
     * specifiers, so those arguments are ignored, and a message must not contain a bare %, which
     * String.format rejects.
     */
    private void notifyError(
            final String title,
            final String message )
    {
        new android.app.AlertDialog.Builder( this )
                .setCancelable(true)
                .setTitle( title )
                .setMessage( String.format( message,
                                            creditcardSpinner.getSelectedItem(),
                                            preauthamount.getText()  ) )
                .setNeutralButton( getString( R.string.okay ),
                        ( dialog, which ) -> dialog.dismiss() )
                .create()
                .show();
    }

    /**
     * Checks run in order and stop at the first problem: no selected item, an empty card label, an
     * empty amount, an existing authorization, then an unparsable amount. Only when all pass is
     * the user asked to confirm, and only confirming calls paymentAuthorize.
     */
    private void authorizePress(View v)
    {
        final String authorizeAmount = preauthamount.getText().toString();

        if( this.creditcardSpinner.getSelectedItem() == null )
        {
            notifyError( "Authorize Card", "No credit card selected." );
        }
        else if( TextUtils.isEmpty( this.creditcardSpinner.getSelectedItem().toString() ) )
        {
            notifyError( "Authorize Card", "No credit card selected." );
        }
        else if( TextUtils.isEmpty( authorizeAmount ) )
        {
            notifyError( "Authorize Card", "No authorization amount entered." );
        }
        else if( !TextUtils.isEmpty( originalAuthAmount ) )
        {
            // Was already approved/authorized
            new android.app.AlertDialog.Builder( this )
                    .setCancelable(true)
                    .setTitle( "Re-Authorize" )
                    .setIcon( R.drawable.bank_cards )
                    .setMessage( String.format( "This charge appears to have been authorized previously for %s.",
                                                originalAuthAmount  ) )
                    .setNegativeButton( R.string.okay,
                            ( dialog, which) -> {
                                // Pressing OK puts the recorded amount back into the field,
                                // discarding whatever was typed.
                                this.preauthamount.setText( originalAuthAmount );
                                dialog.dismiss();
                            } )
                    .create()
                    .show();
        }
        else
        {
            // Check Amount
            try
            {
                final String cardNumber = this.creditcardSpinner.getSelectedItem().toString();
                // The parsed value is discarded: parseDouble only validates, and paymentAuthorize
                // sends the text as typed. For example, 12.50 and 1e3 pass, while 12,50 or abc
                // throw NumberFormatException and show Amount entered not valid.
                Double.parseDouble( authorizeAmount );

                new android.app.AlertDialog.Builder( this )
                        .setCancelable(true)
                        .setTitle( "Authorize Card" )
                        .setIcon( R.drawable.bank_card_back_side )
                        .setMessage( String.format( "You are about to authorize the selected credit card %s for %s.\n\nAre you sure?",
                                cardNumber, authorizeAmount ) )
                        .setPositiveButton( "Authorize",
                                ( dialog, which) -> {
                                    paymentAuthorize( authorizeAmount );
                                    dialog.dismiss();
                                } )
                        .setNegativeButton( "Cancel", ( dialog, which) -> dialog.dismiss() )
                        .create()
                        .show();
            }
            catch ( NumberFormatException ex )
            {
                notifyError( "Authorize Card", "Amount entered not valid." );
            }
        }
    }


    /**
     * Same validation order as authorizePress, without the existing-amount check. Whether a charge
     * is allowed at all is set by parsePaymentData, which enables the button only while the
     * occurrence is not charged.
     */
    private void chargePress(View v)
    {
        final String chargeAmount = chargeamount.getText().toString();

        if( this.creditcardSpinner.getSelectedItem() == null )
        {
            notifyError( "Charge Card", "No credit card selected." );
        }
        else if( TextUtils.isEmpty( this.creditcardSpinner.getSelectedItem().toString() ) )
        {
            notifyError( "Charge Card", "No credit card selected." );
        }
        else if( TextUtils.isEmpty( chargeAmount ) )
        {
            notifyError( "Charge Card", "No charge amount entered." );
        }
        else
        {
            // Check Amount
            try
            {
                final String cardNumber = this.creditcardSpinner.getSelectedItem().toString();
                // Validation only; paymentCharge receives the typed string unchanged.
                Double.parseDouble( chargeAmount );

                new android.app.AlertDialog.Builder( this )
                        .setCancelable(true)
                        .setTitle( "Charge Card" )
                        .setIcon( R.drawable.currency_large )
                        .setMessage( String.format( "You are about to charge the selected credit card %s for %s.\n\nAre you sure?",
                                cardNumber, chargeAmount ) )
                        .setPositiveButton( "Charge",
                                ( dialog, which) -> {
                                    paymentCharge( chargeAmount );
                                    dialog.dismiss();
                                } )
                        .setNegativeButton( "Cancel", ( dialog, which) -> dialog.dismiss() )
                        .create()
                        .show();
            }
            catch ( NumberFormatException ex )
            {
                notifyError( "Charge Card", "Amount entered not valid." );
            }
        }
    }


    /**
     * Mirrors chargePress for refunds. The refund field starts as the loaded charge amount and the
     * refund group appears only once charged, so it opens as a full refund of that amount, which
     * the user can edit before confirming.
     */
    private void refundPress(View v)
    {
        final String refundAmount = refundamount.getText().toString();

        // A selected card is required here even though paymentRefund sends no card details.
        if( this.creditcardSpinner.getSelectedItem() == null )
        {
            notifyError( "Refund Card", "No credit card selected." );
        }
        else if( TextUtils.isEmpty( this.creditcardSpinner.getSelectedItem().toString() ) )
        {
            notifyError( "Refund Card", "No credit card selected." );
        }
        else if( TextUtils.isEmpty( refundAmount ) )
        {
            notifyError( "Refund Card", "No refund amount entered." );
        }
        else
        {
            // Check Amount
            try
            {
                final String cardNumber = this.creditcardSpinner.getSelectedItem().toString();
                Double.parseDouble( refundAmount );

                new android.app.AlertDialog.Builder( this )
                        .setCancelable(true)
                        .setTitle( "Refund Card" )
                        .setIcon( R.drawable.refund )
                        .setMessage( String.format( "You are about to refund the selected credit card %s for %s.\n\nAre you sure?",
                                cardNumber, refundAmount ) )
                        .setPositiveButton( "Refund",
                                ( dialog, which) -> {
                                    paymentRefund( refundAmount );
                                    dialog.dismiss();
                                } )
                        .setNegativeButton( "Cancel", ( dialog, which) -> dialog.dismiss() )
                        .create()
                        .show();
            }
            catch ( NumberFormatException ex )
            {
                notifyError( "Refund Card", "Amount entered not valid." );
            }
        }
    }

    /**
     * Builds f_data from a_data, the selected card as obj and the amount, then posts
     * AUTHORIZE_FUNCTION. The card is looked up by spinner position, which matches creditCards
     * because parsePaymentData fills both in step. authorizePress has already ensured that a
     * selection exists.
     */
    private void paymentAuthorize( final String amount )
    {
        JSONObject card = UtilFunc.packageSimpleJSONObject(
                this.creditCards.get( this.creditcardSpinner.getSelectedItemPosition() )
        );

        JSONObject data = new JSONObject();

        try
        {
            data.put("a_data", a_data);
            data.put("obj", card);
            data.put("authorise_amount", amount);
        }
        catch ( JSONException ex )
        {
            ex.printStackTrace();
            return;
        }

        this.progressBarLoadData.setVisibility( View.VISIBLE );
        //Label for Authorize button manipulated when making REST calls
        this.findViewById( R.id.preauth_button ).setVisibility( View.GONE );

        // Both callbacks restore the button and the progress bar first, so they reappear on every
        // outcome. A success reloads the form, which then disables Authorize because an amount is
        // on record.
        Ion.with( getApplicationContext() )
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging(TAG, Log.DEBUG)
                .setMultipartParameter("function", AUTHORIZE_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", data.toString())
                .asString()
                .success(s ->
                {
                    progressBarLoadData.setVisibility(View.GONE);
                    this.findViewById(R.id.preauth_button).setVisibility(View.VISIBLE);

                    if (TextUtils.isEmpty(s))
                    {
                        Toast.makeText(this, "Server did not respond.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");
                            if (!error)
                            {
                                Toast.makeText(this, "Authorization Successful", Toast.LENGTH_SHORT).show();
                                loadPaymentData();
                            }
                            else
                            {
                                Toast.makeText(this, String.format("Error authorizing card. %s Contact Solletra.", json.optString("message", "There was a problem.")), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException ex)
                        {
                            Toast.makeText(this, "Unable to authorize CC. Contact Solletra.", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(ex -> {
                    // Client fail
                    progressBarLoadData.setVisibility(View.GONE);
                    findViewById(R.id.preauth_button).setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Unable to Authorize CC. Contact Solletra.", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                });

    }

    /**
     * Same request shape as paymentAuthorize, with charge_amount and CHARGE_FUNCTION. While the
     * call runs, progressBarCharge shows in place of the hidden Charge button.
     */
    private void paymentCharge( final String amount )
    {
        JSONObject card = UtilFunc.packageSimpleJSONObject(
                this.creditCards.get( this.creditcardSpinner.getSelectedItemPosition() )
        );

        JSONObject data = new JSONObject();

        try
        {
            data.put( "a_data", a_data );
            data.put( "obj", card );
            data.put( "charge_amount", amount );
        }
        catch ( JSONException ex )
        {
            ex.printStackTrace();
            return;
        }

        //Label for charge button is changed during REST call
        this.findViewById( R.id.charge_button ).setVisibility( View.GONE );
        this.findViewById( R.id.progressBarCharge ).setVisibility( View.VISIBLE );

        // Ion is also given progressBarLoadData to report transfer progress, though this method
        // does not change that bar's visibility. Both callbacks hide progressBarCharge and restore
        // the Charge button.
        Ion.with( getApplicationContext() )
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging( TAG, Log.DEBUG )
                .progressBar( progressBarLoadData )
                .setMultipartParameter("function", CHARGE_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", data.toString())
                .asString()
                .success( s -> {
                    this.findViewById( R.id.progressBarCharge ).setVisibility( View.GONE );
                    this.findViewById( R.id.charge_button ).setVisibility( View.VISIBLE );

                    if (TextUtils.isEmpty(s))
                    {
                        Toast.makeText(this, "Server did not respond.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");
                            if (!error)
                            {
                                Toast.makeText(this, "Charge Successful", Toast.LENGTH_SHORT).show();
                                // If the server now reports the occurrence charged, the reload
                                // disables Charge, shows the refund group and, with
                                // quickbooks_enabled set, locks the amount fields.
                                loadPaymentData();
                            }
                            else
                            {
                                Toast.makeText(this, String.format("Error charging card. %s Contact Solletra.", json.optString("message", "There was a problem.")), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException ex)
                        {
                            Toast.makeText(this, "Unable to charge CC. Contact Solletra.", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(ex -> {
                    // Client fail
                    this.findViewById( R.id.progressBarCharge ).setVisibility( View.GONE );
                    this.findViewById( R.id.charge_button ).setVisibility( View.VISIBLE );
                    Toast.makeText(this, "Unable to charge CC. Contact Solletra.", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                });

    }

    /**
     * Sends only a_data and refund_amount under REFUND_FUNCTION; the selected card is not part of
     * this request.
     */
    private void paymentRefund( final String amount )
    {
        JSONObject data = new JSONObject();

        try
        {
            data.put("a_data", a_data);
            data.put("refund_amount", amount);
        }
        catch ( JSONException ex )
        {
            ex.printStackTrace();
            return;
        }

        // The Refund button is hidden for the duration of the request and restored in both
        // callbacks.
        this.progressBarLoadData.setVisibility( View.VISIBLE );
        this.findViewById( R.id.refund_button ).setVisibility( View.GONE );

        Ion.with( getApplicationContext() )
                .load("POST", getServer() + "/ios.payments.php")
                .setLogging(TAG, Log.DEBUG)
                .setMultipartParameter("function", REFUND_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", data.toString())
                .asString()
                .success(s -> {
                    progressBarLoadData.setVisibility(View.GONE);
                    this.findViewById(R.id.refund_button).setVisibility(View.VISIBLE);

                    if (TextUtils.isEmpty(s))
                    {
                        Toast.makeText(this, "Server did not respond.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");
                            if (!error)
                            {
                                Toast.makeText(this, "Refund Successful", Toast.LENGTH_SHORT).show();
                                loadPaymentData();
                            }
                            else
                            {
                                Toast.makeText(this, String.format("Error refunding card. %s Contact Solletra.", json.optString("message", "There was a problem.")), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException ex)
                        {
                            Toast.makeText(this, "Unable to refund CC. Contact Solletra.", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(ex -> {
                    // Client fail
                    progressBarLoadData.setVisibility(View.GONE);
                    this.findViewById(R.id.refund_button).setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Unable to refund CC. Contact Solletra.", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                });
    }


    /**
     * Called only with creditCards non-null. An empty list gets an alert. Otherwise the user picks
     * a card in a bottom sheet and then confirms in an alert before deleteCard runs, so deletion
     * takes two explicit steps.
     */
    private void promptDeleteCard()
    {
        if( this.creditCards.size() < 1 )
        {
            // No cards to delete
            notifyError( "Delete Card", "There are no cards to delete." );
        }
        else
        {
            selectCardToDelete( card -> {
                final String cardNumber = card.get( "data" );
                new android.app.AlertDialog.Builder( this )
                        .setCancelable(true)
                        .setTitle( "Delete Card" )
                        .setIcon( R.drawable.delete_forever )
                        .setMessage( String.format( "You are about to delete the selected credit card %s.\n\nAre you sure?",
                                                    cardNumber ) )
                        .setPositiveButton( "Delete",
                                    ( dialog, which ) -> {
                                        deleteCard( card );
                                        dialog.dismiss();
                                    } )
                        .setNegativeButton( "Cancel",
                                    ( dialog, which) -> dialog.dismiss() )
                        .create()
                        .show();
            } );

        }
    }


    /**
     * Receives the card map chosen in the delete sheet; selectCardToDelete invokes it only after
     * OK is pressed with a card selected.
     */
    interface OnCardSelectedListener {
        void onCardSelected( HashMap<String, String> card );
    }

    /**
     * Shows a bottom sheet listing the card labels in creditCards order, so a tapped position
     * indexes creditCards directly. OK starts disabled and is enabled by a tap. OK hands the
     * chosen card to listener and dismisses the sheet; Cancel only cancels it.
     */
    private void selectCardToDelete(
            final OnCardSelectedListener listener ) {
        final List<String> cardLabels =  new ArrayList<>();

        for( HashMap<String, String> card : this.creditCards) {
            cardLabels.add( card.get( "data" ) );
        }

        // Rebuilt on every call, so the list reflects the most recent load.
        creditCardAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        cardLabels );

        final View view = getLayoutInflater().inflate(R.layout.dialog_bottom_spinner, null);
        final BottomSheetDialog dialog = new BottomSheetDialog( this );

        dialog.setContentView( view );
        // Not cancelable, so back presses and outside taps leave the sheet open; only the Cancel
        // and OK buttons close it.
        dialog.setCancelable( false );
        dialog.show();

        ((TextView)view.findViewById( R.id.dialog_notification_title ))
                .setText( "Delete Credit Card" );
        ((TextView)view.findViewById(R.id.dialog_notification_message))
                .setText( "Select a card to delete." );

        final TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setEnabled( false );
        final ListView spinnerListView = view.findViewById(R.id.spinner_list_view);
        spinnerListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

        spinnerListView.setOnItemClickListener( (parent, v, position, id) -> {
            // Entries built by parsePaymentData are never null, so every tap records a card and
            // enables OK.
            final HashMap<String,String> card = this.creditCards.get( position );

            if(card != null ) {
                selectedCard = card;
            }

            okBtn.setEnabled( selectedCard != null );
        });
        spinnerListView.setAdapter( creditCardAdapter );

        // Clearing the container's background leaves only the inflated layout's own background
        // visible. The lookup can return null, hence the check.
        FrameLayout bottomSheet = dialog.findViewById(
                com.google.android.material.R.id.design_bottom_sheet);

        if ( bottomSheet != null ) {
            bottomSheet.setBackground(null);
        }

        okBtn.setOnClickListener( v -> {
            if( listener == null) {
                return;
            }

            // Only proceed once a card has been selected
            if( selectedCard != null) {
                listener.onCardSelected( selectedCard );
                dialog.dismiss();
            }

        } );

        view.findViewById(R.id.cancel_btn).setOnClickListener( v -> {
            dialog.cancel();
        });
    }

    /**
     * Sends the card's id inside e_data, the current a_data and the card label as f_carnnumber
     * under DELETE_FUNCTION. A success reloads the form, so the card leaves the spinner and
     * creditCards.
     */
    private void deleteCard( final HashMap<String,String> card )
    {
        JSONObject data = new JSONObject();
        JSONObject eData = new JSONObject();

        try
        {
            eData.put("id", card.get("id"));

            data.put("e_data", eData);
            data.put("a_data", a_data);
            data.put("f_carnnumber", card.get("data"));

        }
        catch ( JSONException ex )
        {
            ex.printStackTrace();
            return;
        }

        Ion.with( getApplicationContext() )
                .load( "POST", getServer() + "/ios.payments.php")
                .setLogging(TAG, Log.DEBUG)
                .setMultipartParameter("function", DELETE_FUNCTION)
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", data.toString())
                .asString()
                .success( s -> {
                    this.progressBarLoadData.setVisibility( View.GONE );

                    if (TextUtils.isEmpty(s))
                    {
                        Toast.makeText(this, "Server did not respond.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");
                            if (!error)
                            {
                                Toast.makeText(this, "Card Deleted", Toast.LENGTH_SHORT).show();
                                loadPaymentData();
                            }
                            else
                            {
                                Toast.makeText(this, String.format("Error deleting card. %s Contact Solletra.", json.optString("message", "There was a problem.")), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException ex)
                        {
                            Toast.makeText(this, "Unable to delete CC. Contact Solletra.", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                })
                .fail(ex -> {
                    // Client fail
                    progressBarLoadData.setVisibility( View.GONE );
                    Toast.makeText(this, "Unable to delete CC. Contact Solletra.", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                });
    }

}

/*
 * Lets a passenger add or edit a payment card. onCreate fills the form from an optional CreditCard
 * extra and, unless the card is cross-zone, asks the server whether a postal code is needed. On
 * submit, the fields are validated according to the fleet's credit gateway, the card is tokenized
 * with Stripe first when that gateway is used, and a create or update request goes out over the
 * socket. The reply either opens a 3DS dialog that resubmits with its result, or stores the card
 * in UserInfoDB, posts it on the bus and closes the screen. localToken, crossZone, publicKey and
 * showZipCode carry state between these steps.
 */
package com.mivitra.taxi.client.feature.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.fleet.PaymentMethod;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.mivitra.taxi.client.core.payment.CardEditText;
import com.mivitra.taxi.client.core.payment.CardHolderEditText;
import com.mivitra.taxi.client.core.payment.CardListener;
import com.mivitra.taxi.client.core.payment.CardType;
import com.mivitra.taxi.client.core.payment.CvvEditText;
import com.mivitra.taxi.client.core.payment.ErrorCode;
import com.mivitra.taxi.client.core.payment.MonthYearEditText;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CardEditActivity extends PsgActivity implements CardEditText.OnCardTypeChangedListener, CardListener {

    /**
     * Request code for the card scanner; onActivityResult only acts on results that carry this
     * code.
     */
    public static final int SCAN_CARD = 100;

    @InjectView(R.id.edtCardHolder) CardHolderEditText mHolderEt;
    @InjectView(R.id.edtCardNumber) CardEditText mCardEt;
    @InjectView(R.id.edtExpDate) MonthYearEditText mMonthYearEt;
    @InjectView(R.id.edtCVV) CvvEditText mCvvEt;
    @InjectView(R.id.edtPostalCode) EditText mZipEt;
    @Inject ActionBar actionBar;

    /**
     * Set only when an existing card is being edited; a non-empty value turns the server call into
     * an update and is sent back under localToken.
     */
    private String localToken;
    /**
     * Starts as true, so the postal code is required until the server's isShowZipCode reply or
     * cross-zone mode turns it off.
     */
    private boolean showZipCode = true;
    private boolean crossZone;
    /**
     * Stripe publishable key from the launch intent; when it is empty, a Stripe submit shows an
     * error toast instead of tokenizing.
     */
    private String publicKey;

    /**
     * onCreate also reads a serializable CreditCard under the "card" extra, which this builder
     * does not set; without that extra the screen opens in add mode.
     */
    public static Intent getIntent(Context context, boolean isCrossZone, String publicKey) {
        Intent intent = new Intent(context, CardEditActivity.class);
        intent.putExtra("crossZone", isCrossZone);
        intent.putExtra("publicKey", publicKey);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCardFields();
        // Restored values are overwritten below whenever getIntent returns non-null, because the
        // same keys are read again from the extras.
        if (savedInstanceState!=null) {
            crossZone = savedInstanceState.getBoolean("crossZone", false);
            publicKey = savedInstanceState.getString("publicKey");
        }
        Intent intent = getIntent();
        if (intent!=null) {
            CreditCard creditCard = (CreditCard) intent.getSerializableExtra("card");
            crossZone = intent.getBooleanExtra("crossZone",false);
            publicKey = intent.getStringExtra("publicKey");
            if (creditCard!=null) {
                mHolderEt.setText(creditCard.getCardHolder());
                // When editing, the stored mask, not the full number, is placed in the number
                // field.
                mCardEt.setText(creditCard.getCardMask());
                mMonthYearEt.setText(creditCard.getExpiredDate());
                mCvvEt.setText(creditCard.getCvv());
                mZipEt.setText(creditCard.getPostalCode());
                // Keeping the token switches sendCardToken to the update request and
                // handleCardResponse to the edit path.
                localToken = creditCard.getLocalToken();
                mHolderEt.requestFocus();
                actionBar.setTitle(getString(R.string.edit_credit));
            } else {
                actionBar.setTitle(getString(R.string.add_credit));
            }
        }
        // The demo notice is shown only for flavours ending in paxplus, on fleets whose id starts
        // with demo, ignoring case.
        if (BuildConfig.FLAVOR.endsWith("paxplus") && DeviceDB.getInstance(this).getFleetId().toLowerCase().startsWith("demo")) {
            findViewById(R.id.tvForDemo).setVisibility(View.VISIBLE);
        }
        // Cross-zone cards never query the server and always hide the postal code; otherwise the
        // field stays visible and required until the isShowZipCode reply arrives.
        if (!crossZone) {
            //get option to show zip code
            callSocket(new RequestEvent("isShowZipCode",this));
        } else {
            showZipCode = false;
            mZipEt.setVisibility(View.GONE);
        }

    }

    /**
     * Only crossZone and publicKey are saved here; localToken and showZipCode are not.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("crossZone",crossZone);
        outState.putString("publicKey",publicKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.card_edit_activity;
    }

    private void setupCardFields() {
        // Falls back to Braintree when the fleet has no credit payment method; the gateway name is
        // passed to the number field's setup.
        PaymentMethod methodObject = FleetInfoDB.getInstance(this).getPaymentMethods("credit");
        String gatewayName = "Braintree";
        if (methodObject != null)
            gatewayName = methodObject.getGateway();
        mCardEt.setFullTextListener(this, this, gatewayName);
        mMonthYearEt.setFullTextListener(this);
        mCvvEt.setFullTextListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up navigation posts a cancel CreditCard on the bus before finishing; the back button
            // only finishes.
            case android.R.id.home:
                CreditCard cardCancel = new CreditCard();
                cardCancel.setAction(CreditCard.ACTION_CANCEL);
                bus.post(cardCancel);
                finish();
                break;
            case R.id.actionDone:
                onSubmitClick(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @OnClick({R.id.btn_scan_card, R.id.btnScanCard}) public void onScanCardClick() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        // Only the number is required from the scanner and manual entry stays allowed;
        // onActivityResult copies just the number into the form.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        startActivityForResult(scanIntent, SCAN_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_CARD:
                // A cancelled scan returns no data or no scan result, which leaves the form
                // unchanged.
                if (null != data && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    io.card.payment.CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                    mCardEt.setText(scanResult.cardNumber);
                }
                break;
        }
    }

    /**
     * data3ds is null for a normal submit and holds the 3DS dialog's result when show3dsDialog
     * resubmits, so the form is read and validated again each time.
     */
    public void onSubmitClick(final String data3ds) {
        final String cardName = mHolderEt.getText().toString();
        final String cardExpDate = mMonthYearEt.getExpDate();
        final String cardSecurityCode = mCvvEt.getText().toString();
        final String cardZipCode = mZipEt.getText().toString();
        final String cardNumber = mCardEt.getCardNumber();
        //get payment gateway
        PaymentMethod methodObject = FleetInfoDB.getInstance(this).getPaymentMethods("credit");
        String gatewayName = "Braintree";
        if (methodObject != null)
            gatewayName = methodObject.getGateway();
        // Payfort is matched ignoring case and skips only the local number and CVV validity
        // checks; the empty-field checks still apply.
        boolean isPayfort = gatewayName.equalsIgnoreCase("Payfort");

        // Only the exact lowercase name mercury bypasses every local check and sends the fields as
        // entered.
        if (!gatewayName.equals("mercury")) {
            if (TextUtils.isEmpty(cardName)) {
                Messages.showToast(this, R.string.error_input_cardholder, false);
                mHolderEt.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(cardNumber)) {
                Messages.showToast(this, R.string.error_input_card_number, false);
                mCardEt.requestFocus();
                return;
            }

            if (!isPayfort && !mCardEt.isValid()) {
                Messages.showToast(this, R.string.error_card_number_invalid, false);
                mCardEt.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(cardExpDate)) {
                Messages.showToast(this, R.string.error_input_exp_date, false );
                mMonthYearEt.requestFocus();
                return;
            }

            // The expiry must contain a slash and pass the field's own validation; this is the
            // only toast in the checks shown with the true flag.
            if (!mMonthYearEt.getExpDate().contains("/") || !mMonthYearEt.isValid()) {
                Messages.showToast(this, R.string.error_exp_date_invalid_format, true );
                mMonthYearEt.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(cardSecurityCode)) {
                Messages.showToast(this, R.string.error_input_security_code, false );
                mCvvEt.requestFocus();
                return;
            }

            if (!isPayfort && !mCvvEt.isValid()) {
                Messages.showToast(this, R.string.cvv_invalid, false );
                mCvvEt.requestFocus();
                return;
            }

            // The postal code is required only while showZipCode is true; when the field is
            // hidden, its text is still put into the JSON.
            if (TextUtils.isEmpty(cardZipCode) && showZipCode) {
                Messages.showToast(this, R.string.postal_code_input_error, false );
                mZipEt.requestFocus();
                return;
            }
        }

        final JSONObject cardJson = ServiceUtils.getJSONEdtCard(cardNumber, cardExpDate, cardName, cardZipCode, cardSecurityCode, gatewayName);
        try {
            // The cross-zone flag and 3DS data travel with the card; a JSONException here is only
            // printed, and the request is still sent.
            cardJson.put("isCrossZone", crossZone);
            cardJson.put("data3ds", data3ds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For Stripe, the card is tokenized on the device first, and only the token's JSON, added
        // under token, reaches the server through sendCardToken.
        if (gatewayName.equalsIgnoreCase("Stripe")) {
            //call Stripe sdk common first
            try {
                if (TextUtils.isEmpty(publicKey)) {
                    Messages.showToast(this, R.string.error_415, false );
                } else {
                    Messages.showProgress(this);
                    // Month and year are parsed as integers; a non-numeric part throws, and the
                    // outer catch then closes the progress indicator.
                    Card.Builder cardBuilder = new Card.Builder(cardNumber, Integer.parseInt(mMonthYearEt.getMonth()), Integer.parseInt(mMonthYearEt.getYear()), cardSecurityCode);
                    if (showZipCode) {
                        cardBuilder.addressZip(cardZipCode);
                    }

                    Stripe stripe = new Stripe(publicKey);
                    stripe.createToken(
                        cardBuilder.build(),
                        new TokenCallback() {
                            @Override
                            public void onError(Exception error) {
                                // On a tokenizing failure the error text is shown and no request
                                // is sent to the server.
                                Messages.showMessage(CardEditActivity.this, error.getLocalizedMessage());
                            }
                            @Override
                            public void onSuccess(Token token) {
                                try {
                                    cardJson.put("token", new Gson().toJson(token));
                                    sendCardToken(cardJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    );
                }
            } catch (Exception e) {
                Messages.closeMessage();
            }
        } else {
            Messages.showProgress(this);
            sendCardToken(cardJson);
        }

    }

    /**
     * An empty localToken means a new card and createCreditToken; otherwise the token is added to
     * the JSON and updateCreditToken is sent. Both replies come back through onSocketResponse.
     */
    private void sendCardToken(JSONObject cardJson) {
        try {
            if (TextUtils.isEmpty(localToken)) {
                callSocket(new RequestEvent(cardJson,"createCreditToken",this));
            } else {
                cardJson.put("localToken", localToken);
                callSocket(new RequestEvent(cardJson,"updateCreditToken",this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSocketResponse(final String event, final Object data) {
        // Events other than these three are ignored.
        switch (event) {
            case "createCreditToken":
            case "updateCreditToken":
                handleCardResponse((JSONObject) data);
                break;
            case "isShowZipCode":
                // The visibility change runs on the UI thread, and the reply's data is cast to
                // Boolean.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((Boolean)data) {
                            showZipCode = true;
                            mZipEt.setVisibility(View.VISIBLE);
                        } else {
                            showZipCode = false;
                            mZipEt.setVisibility(View.GONE);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Closes the progress indicator first, then branches on returnCode. Every code other than 200
     * shows a matching message and leaves the screen open for correction; codes not listed are
     * mapped through ErrorCode.
     */
    private void handleCardResponse(JSONObject jsonResult) {
        try {
            Messages.closeMessage();
            int returnCode = jsonResult.getInt("returnCode");
            switch (returnCode) {
                case 200:
                    JSONObject cardJson = jsonResult.getJSONObject("response");
                    // When a 3ds_url is present, nothing is saved yet: the dialog resubmits the
                    // form with its result instead.
                    if (cardJson.has("3ds_url")) {
                        show3dsDialog(cardJson.getString("3ds_url"));
                    } else {
                        CreditCard creditCard = new Gson().fromJson(cardJson.toString(), CreditCard.class);
                        // localToken decides between editing the stored card and adding a new one.
                        if (localToken != null) {
                            UserInfoDB.getInstance(this).editCreditCard(creditCard);
                            creditCard.setAction(CreditCard.ACTION_UPDATE);
                        } else {
                            creditCard.setCrossZone(crossZone);
                            // addCreditCard reports whether the new card became the default; if
                            // so, the action becomes ACTION_DEFAULT and the server is told as
                            // well.
                            boolean isDefault = UserInfoDB.getInstance(this).addCreditCard(creditCard);
                            creditCard.setDefault(isDefault);
                            creditCard.setAction(CreditCard.ACTION_ADD);
                            if (isDefault) {
                                creditCard.setAction(CreditCard.ACTION_DEFAULT);
                                //set this card as default in server side
                                setDefaultCard(creditCard);
                            }
                        }
                        // Bus listeners receive the card along with its action, and then the
                        // screen closes.
                        bus.post(creditCard);
                        finish();
                    }
                    break;
                case 430:
                    Messages.showToast(this, R.string.AVS_not_match, false);
                    break;
                case 431:
                    Messages.showToast(this, R.string.AVS_not_verified, false);
                    break;
                case 432:
                    Messages.showToast(this, R.string.cvv_invalid, false);
                    break;
                case 433:
                    Messages.showToast(this, R.string.cvv_not_match, false);
                    break;
                case 434:
                    Messages.showToast(this, R.string.cvv_not_veri, false);
                    break;
                case 435:
                    Messages.showToast(this, R.string.cvv_not_participate, false);
                    break;
                case 436:
                    Messages.showMessage(this, R.string.card_error_436);
                    break;
                case 437:
                    Messages.showToast(this, R.string.error_process, false);
                    break;
                case 448:
                    Messages.showMessage(this, R.string.card_error_448);
                    break;
                case 452:
                    Messages.showMessage(this, getString(R.string.card_error_452, UserInfoDB.getInstance(this).getFullPhone()));
                    break;
                case 555:
                    Messages.showToast(this, R.string.card_error_555, false);
                    break;
                case 421:
                    Messages.showToast(this, R.string.error_card_number_invalid, false);
                    break;
                case 422:
                    Messages.showToast(this, R.string.error_exp_date_invalid_format, true);
                    break;
                case 429:
                    Messages.showToast(this, R.string.error_postal_code_invalid, false);
                    break;
                default:
                    Messages.showToast(this, ErrorCode.getErrorAddCard(returnCode), true);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created inside runOnUiThread, and its listener passes the dialog's data back
     * into onSubmitClick as data3ds.
     */
    private void show3dsDialog(final String data3dsUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CardDialog dialog = new CardDialog(CardEditActivity.this, data3dsUrl, new CardDialog.Listener() {
                    @Override
                    public void onCardResponse(Object data) {
                        onSubmitClick((String) data);
                    }
                });
                dialog.show();
            }
        });
    }

    private void setDefaultCard(CreditCard card) {
        // A card with an empty id skips the server call.
        if (!TextUtils.isEmpty(card.getId())) {
            JSONObject jso = new JSONObject();
            try {
                jso.put("cardId", card.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestEvent requestEvent = new RequestEvent(jso,"setCardDefault",this);
            requestEvent.setMode(2);
            callSocket(requestEvent);
        }
    }

    /**
     * Moves focus forward when a field reports it is full: 0 goes to the expiry field, 1 to the
     * CVV field, and any other value to the postal code field, even when that field is hidden.
     */
    @Override
    public void onFullTextChange(int accept) {
        if (accept == 0) {
            mMonthYearEt.requestFocus();
        } else if (accept == 1) {
            mCvvEt.requestFocus();
        } else {
            mZipEt.requestFocus();
        }
    }

    /**
     * Passes the card type detected by the number field to the CVV field, whose isValid result is
     * checked on submit.
     */
    @Override
    public void onCardTypeChanged(CardType cardType) {
        mCvvEt.setCardType(cardType);
    }
}

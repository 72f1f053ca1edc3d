/*
 * Shows the receipt for a finished ride, lets the rider send a like or dislike with a comment, and
 * then leaves the screen. onCreate takes the booking id from the launch intent or from saved state
 * and loads the receipt from ReceiptDB. It then either fills the summary and breakdown views or,
 * when no receipt is found, goes to the main screen. The radio group listener keeps selectedLikeId
 * current, and onDoneClick reads it to send the rating over the socket before it deletes the
 * stored receipt. Back, home and a failed load all go through openMainScreen.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.Action0;
import com.mivitra.taxi.client.core.app.event.FragmentEvent;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.ReceiptDB;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.trip.event.ResetRequestEvent;
import com.mivitra.taxi.library.util.Log;

import javax.inject.Inject;

import org.json.JSONObject;

/** Activity to display completed receipt */


public class PaymentCompletedActivity extends PsgActivity {
    /**
     * Key for the booking id in both the launch intent and saved state; when it is missing or
     * empty, the top stored receipt is shown.
     */
    public static final String RECEIPT_BOOK_ID = "bookId";

    @InjectView(R.id.tvPaymentMethod)  TextView tvPaymentMethod;
    @InjectView(R.id.tvTotalPaid)      TextView tvTotal;
    @InjectView(R.id.tvFareDetail)     TextView tvFareDetail;
    @InjectView(R.id.edtComment)       EditText edtComment;
    @InjectView(R.id.rgLike) RadioGroup mRadioGroup;
    @InjectView(R.id.tvPaidDetailCompleted) TextView tvPaidDetailCompleted;

    @InjectView(R.id.llRateDriver)     LinearLayout llRateDriver;
    @InjectView(R.id.llPaidDetail)     LinearLayout llPaidDetail;
    @InjectView(R.id.tvSubtotalAmount) TextView tvSubtotalAmount;
    @InjectView(R.id.tvTechFeeAmount)  TextView tvTechFeeAmount;
    @InjectView(R.id.tvTaxAmount)      TextView tvTaxAmount;
    @InjectView(R.id.tvTipAmount)      TextView tvTipAmount;
    @InjectView(R.id.tvPromoAmount)    TextView tvPromoAmount;
    @InjectView(R.id.tvTotal)          TextView tvTotalAmount;
    @InjectView(R.id.tvBookingFee)     TextView tvBookingFee;

    /**
     * Once a receipt is found this is replaced by that receipt's own id, so rating, deletion and
     * the notification cancel all use the booking that is actually shown.
     */
    private String bookId;
    private Receipt receipt;
    /**
     * Defaults to like, so a rider who never touches the radio group sends a positive rating.
     */
    private int selectedLikeId = R.id.rbLike;

    @Inject ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startServiceIfNeeded();
        super.onCreate(savedInstanceState);
        // A fresh launch reads the intent, while a recreation reads the saved id, so the reset
        // event for a notification tap is posted only on the first launch.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            bookId = intent.getStringExtra(RECEIPT_BOOK_ID);
            // is click from notification
            if (intent.getBooleanExtra("is_from_notification", false)) {
                bus.post(new ResetRequestEvent(bookId));
            }
        } else {
            bookId = savedInstanceState.getString(RECEIPT_BOOK_ID);
        }
        if (!TextUtils.isEmpty(bookId)) {
            receipt = ReceiptDB.getInstance(this).getReceipt(bookId);
        } else {
            receipt = ReceiptDB.getInstance(this).getReceiptOnTop();
        }
        // With no receipt there is nothing to show: openMainScreen finishes the activity and none
        // of the views below are filled.
        if (receipt == null) {
            openMainScreen();
        } else {
            bookId = receipt.getBookId();
            actionBar.setTitle(getString(R.string.status_completed));
            actionBar.setDisplayHomeAsUpEnabled(false);
            tvTotal.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(),receipt.getTotal()));
            // An already rated receipt hides the rating panel, and onDoneClick checks the same
            // flag before it sends anything.
            findById(R.id.llRatingDetail).setVisibility(receipt.isRating() ? View.GONE : View.VISIBLE);
            // Maps the stored payment type to a message. Cases that fall through share one text:
            // Fleet card, External card and B2BTerminal share one, and Personal card and Credit
            // share another. Any type not listed gets the generic card text.
            switch (receipt.getPaidBy()) {
                case "Fleet card":
                    //by Fleet card
                case "External card":
                    //by External card
                case "B2BTerminal":
                    //by B2BTerminal
                    tvPaymentMethod.setText(R.string.you_get_paid_by_fleetcard);
                    break;
                case "Cash":
                    //payment by Cash
                    tvPaymentMethod.setText(R.string.you_get_paid_by_cash);
                    break;
                case "Direct billing":
                    //by Direct billing
                    tvPaymentMethod.setText(R.string.you_get_paid_by_direct_billing);
                    break;
                case "Personal card":
                    //payment by Personal card
                case "Credit":
                    //Payment by Credit
                    tvPaymentMethod.setText(R.string.you_get_paid_by_personal_card);
                    break;
                case "Corporate card":
                    //payment by Corporate card
                    tvPaymentMethod.setText(R.string.you_get_paid_by_corporate_card);
                    break;
                case "mDispatcher card":
                    //by mDispatcher Card
                    tvPaymentMethod.setText(R.string.you_get_paid_by_dispatcher_card);
                    break;
                case "Prepaid":
                case "Corporate prepaid":
                    tvPaymentMethod.setText(R.string.you_get_paid_by_pre_paid);
                    break;
                default:
                    String type = getString(R.string.text_card);
                    tvPaymentMethod.setText(String.format(getString(R.string.you_get_paid_by), type));
                    break;
            }
            // The fleet tip setting picks the format. With tips it takes subtotal, tip and promo;
            // without tips it takes only subtotal and promo, so each format string must have
            // matching placeholders.
            if (FleetInfoDB.getInstance(this).isTipActive())
                tvFareDetail.setText(String.format(getString(R.string.fare_detail), NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getSubTotal()),
                        NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getTip()),
                        NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getPromoAmount())));
            else
                tvFareDetail.setText(String.format(getString(R.string.fare_detail_no_tip), NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getSubTotal()),
                        NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getPromoAmount())));

            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A cleared group reports -1, which onDoneClick sends as not liked without the
                    // empty-comment check that applies to dislike.
                    selectedLikeId = checkedId;
                }
            });

            // Facebook analytics
            postAction(new Action0() {

                // The SDK is initialized before activateApp is called.
                @Override
                public void call() {
                    // SDK initialization
                    FacebookSdk.sdkInitialize(PaymentCompletedActivity.this);
                    // app launches
                    AppEventsLogger.activateApp(PaymentCompletedActivity.this);
                }
            });
            bindReceipt(receipt);
        }
    }

    /**
     * Fills the breakdown panel. Each optional row (tax, tip, tech fee, booking fee) either gets
     * its amount or is hidden as a whole, and every amount is rounded for the receipt's own
     * currency.
     */
    private void bindReceipt(Receipt receipt) {
        String currency = receipt.getCurrencyISO();
        tvSubtotalAmount.setText(NumberUtils.roundNumber(currency, receipt.getSubTotal()));
        tvPromoAmount.setText(NumberUtils.roundNumber(currency, receipt.getPromoAmount()));
        tvTotalAmount.setText(NumberUtils.roundNumber(currency, receipt.getTotal()));
        if (receipt.isTaxActive()) {
            tvTaxAmount.setText(NumberUtils.roundNumber(currency, receipt.getTax()));
        } else {
            findById(R.id.rlTax).setVisibility(View.GONE);
        }
        if (receipt.isTipActive()) {
            tvTipAmount.setText(NumberUtils.roundNumber(currency, receipt.getTip()));
        } else {
            findById(R.id.rlTip).setVisibility(View.GONE);
        }
        if (receipt.isTechFeeActive()) {
            tvTechFeeAmount.setText(NumberUtils.roundNumber(currency, receipt.getTechFee()));
        } else {
            findById(R.id.rlTechfee).setVisibility(View.GONE);
        }
        // The booking-fee row also shows for Partner or mDispatcher bookings even when the fee
        // flag is off, and it shows the partner commission amount.
        if (receipt.isBookingFeeActive() || "Partner".equalsIgnoreCase(receipt.getBookFrom()) || "mDispatcher".equalsIgnoreCase(receipt.getBookFrom())) {
            tvBookingFee.setText(NumberUtils.roundNumber(currency, receipt.getPartnerCommission()));
        } else {
            findById(R.id.rlBookingFee).setVisibility(View.GONE);
        }
        // The extra paid line appears only when the charged currency differs from the receipt
        // currency; it then shows the charged total rounded for the charged currency, and the two
        // colour arguments go into the HTML format.
        if (!currency.equals(receipt.getCurrencyISOCharged())) {
            String total = NumberUtils.roundNumber(receipt.getCurrencyISOCharged(), receipt.getTotalCharged());
            tvPaidDetailCompleted.setText(Html.fromHtml(String.format(getString(R.string.paid_cross_zone), "#000000", receipt.getCurrencyISOCharged(), "#000000", total)));
        } else {
            tvPaidDetailCompleted.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without this a recreated activity would lose the id and fall back to the top stored
        // receipt.
        outState.putString(RECEIPT_BOOK_ID, bookId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // cancel notification when receipt screen shows
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is keyed by a fixed tag plus the numeric booking id. A missing or
            // non-numeric id makes parseInt throw, and the catch prints it so onStart still
            // finishes.
            notificationManager.cancel("direct_tag",
                    Integer.parseInt(bookId));
            Log.d(tag+" notification cancel", bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_completed_activity;
    }

    @OnClick(R.id.btnNoThanksPayment)
    protected void onDoneClick() {
        // if dont have rating data yet
        if (!receipt.isRating()) {
            // empty feedback case
            if (selectedLikeId == R.id.rbDislike && TextUtils.isEmpty(edtComment.getText())) {
                Messages.showToast(this, R.string.error_input_feed_back, true);
                return;
            }
            // send rating data
            JSONObject data = ServiceUtils.getJSONLike(bookId
                    , selectedLikeId == R.id.rbLike,
                    edtComment.getText().toString());
            callSocket(new RequestEvent(data, "rating", this));
        }
        // Removed from local storage so that the receipt is not loaded again.
        ReceiptDB.getInstance(this).delete(bookId);
        // Analytics errors are caught and printed, so they do not stop the navigation that
        // follows.
        try {
            Bundle params = new Bundle();
            params.putString("item_id", "rider_p");
            params.putString("item_name", "rider");
            params.putString("group_id", "android");
            params.putString("content_type", "Android - Complete ride");
            mFirebaseAnalytics.logEvent("select_content", params);
            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                    "YOUR_ADWORDS_CONVERSION_ID",
                    "YOUR_ADWORDS_CONVERSION_LABEL", "0.00",
                    true);
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("Android - Complete ride");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startActivityClearTop(PaymentCompletedActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Home is handled like back and goes to the main screen instead of the default up
        // navigation.
        switch (item.getItemId()) {
            case android.R.id.home:
                openMainScreen();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void openMainScreen() {
        FragmentEvent event = new FragmentEvent(2);
        Intent intent = new Intent(this, QUpMainActivity.class);
        // CLEAR_TOP brings back a main activity already in the task, and finish below removes this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("event", event);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen; it always goes through openMainScreen.
        openMainScreen();
    }

    @OnClick(R.id.imvShowDetail)
    void onShowClick() {
        // After either click only one of the rating and detail panels is visible.
        llRateDriver.setVisibility(View.GONE);
        llPaidDetail.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_close)
    void onCloseClick() {
        llRateDriver.setVisibility(View.VISIBLE);
        llPaidDetail.setVisibility(View.GONE);
    }
}

/*
 * Shows the detail screen for a single booking's Receipt, which arrives as a serialized extra on
 * the launching intent. The screen offers an expandable section, a fee breakdown dialog and an
 * option to email the receipt. onCreate reads the receipt, posts bus events keyed by its book id
 * and fills the views, and onResume cancels the notification keyed by that same id. The email flow
 * runs from the menu through a confirm dialog to a socket request named sendMailApp; its reply
 * arrives in onSocketResponse, which reuses the address saved by the dialog. Back and home both
 * open QUpMainActivity first when the screen was not started for a result.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.util.AnimationUtils;
import com.mivitra.taxi.client.core.util.EmailValidator;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.trip.event.FinishEvent;
import com.mivitra.taxi.client.feature.trip.event.ResetRequestEvent;
import com.mivitra.taxi.library.util.Log;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptDetailActivity extends PsgActivity {

    @InjectView(R.id.ivScrollReceipt)
    ImageView ivScrollReceipt;
    @InjectView(R.id.tvPaidDetail)
    TextView tvPaidDetail;

    @Inject
    ActionBar actionBar;

    /**
     * Holds the address from the most recent send so the success toast can name it; a later send
     * overwrites it before any earlier reply arrives.
     */
    private String email;
    /**
     * Set once in onCreate from the intent extra. Every handler reads it, so a missing extra makes
     * the getBookId calls in onCreate throw a NullPointerException.
     */
    Receipt receipt;
    /**
     * Expand/collapse state passed to AnimationUtils; it starts false and is flipped on every
     * onScroll.
     */
    private boolean scrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startServiceIfNeeded();
        super.onCreate(savedInstanceState);
        // The cast needs the extra to be a Receipt; an absent key yields null.
        receipt = (Receipt) getIntent().getSerializableExtra("receipt");
        // A reset request for this booking is posted only when the intent marks the screen as
        // opened from a notification.
        if (getIntent().getBooleanExtra("is_from_notification", false))
            bus.post(new ResetRequestEvent(receipt.getBookId()));
        actionBar.setTitle(getString(R.string.bookId) + ":" + receipt.getBookId());
        fillReceipt(receipt);
        // Posted after the views are filled, and again whenever the activity is recreated, since
        // it lives in onCreate.
        bus.post(new FinishEvent(receipt.getBookId()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the book id parsed as an int, for example "12345" cancels tag
            // "direct_tag" with id 12345. A non-numeric id throws NumberFormatException, which the
            // catch only prints, so resume carries on.
            notificationManager.cancel("direct_tag", Integer.parseInt(receipt.getBookId()));
            Log.d(tag + " notification cancel", receipt.getBookId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_detail_activity;
    }

    @OnClick({R.id.ivScrollReceipt, R.id.llContainScr})
    protected void onScroll() {
        // The current flag is passed before it is toggled, so the animation acts on the old state.
        AnimationUtils.scrollView(findViewById(R.id.llScrollReceipt), findViewById(R.id.llContainScr), ivScrollReceipt, scrolled);
        // The returned value becomes the new state, so the icon and flag alternate on every tap.
        scrolled = updateScrollIcon();
    }

    /**
     * update scroll icon
     *
     * @return the toggled scroll state
     */
    private boolean updateScrollIcon() {
        // Runs before the flip: on the first tap scrolled is false, so the icon becomes down_scr
        // and true is returned; the next tap sets up_scr and returns false.
        if (scrolled) {
            ivScrollReceipt.setBackgroundResource(R.drawable.up_scr);
        } else {
            ivScrollReceipt.setBackgroundResource(R.drawable.down_scr);
        }
        return !scrolled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_email:
                showSendEmailDialog();
                consumed = true;
                break;
            case android.R.id.home:
                // getCallingActivity is null when the screen was started with startActivity rather
                // than for a result; only then is the main screen opened before this one finishes.
                if (getCallingActivity() == null) {
                    startActivityClearTop(QUpMainActivity.class);
                }
                finish();
                consumed = true;
                break;
            default:
                // Any other item falls through to the superclass so its menu handling still works.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void showSendEmailDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        final EditText emailField = (EditText) view.findViewById(R.id.edtEmailTo);
        // Prefills the stored user email and moves the cursor to its end; an empty stored value
        // leaves the field blank.
        String emailPsg = UserInfoDB.getInstance(this).getEmail();
        if (!TextUtils.isEmpty(emailPsg)) {
            emailField.setText(emailPsg);
            emailField.setSelection(emailPsg.length());
        }
        Messages.showMessageConfirm(this, view, R.string.cancel, R.string.send, new Messages.Listener() {
            @Override
            public void onClick() {
                // The progress indicator appears before validation; onSocketResponse closes it
                // with Messages.closeMessage when the sendMailApp reply arrives.
                Messages.showProgress(ReceiptDetailActivity.this);
                // The address is trimmed so stray spaces don't fail validation, then stored in the
                // field for the success message.
                email = emailField.getText().toString().trim();
                if (EmailValidator.validate(email)) {
                    JSONObject json = ServiceUtils.getJSONSendReceipt(
                            email, receipt.getBookId());
                    // The event name must match the case handled in onSocketResponse, or the reply
                    // is ignored.
                    callSocket(new RequestEvent(json, "sendMailApp", ReceiptDetailActivity.this));
                } else {
                    Messages.showToast(ReceiptDetailActivity.this, R.string.invalidate_email, false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same rule as the home button, so both exits land on the main screen when there is no
        // caller.
        if (getCallingActivity() == null) {
            startActivityClearTop(QUpMainActivity.class);
        }
        finish();
    }

    @OnClick(R.id.llStatusRD)
    void onStatusClick() {
        // intentionally does nothing
    }

    /**
     * fill receipt's data
     */
    private void fillReceipt(final Receipt receipt) {
        // This currency formats every amount on the screen except the cross-zone charged total,
        // which uses the charged currency.
        final String currencyStr = receipt.getCurrencyISO();
        //address from and address to
        ((TextView) findById(R.id.tvAddressFromReceiptDetail)).setText(receipt.getPickup());
        ((TextView) findById(R.id.tvAddressToReceiptDetail)).setText(receipt.getDestination());
        ((TextView) findById(R.id.tvDriverID)).setText(receipt.getNameAndPlatNumber());
        ((TextView) findById(R.id.tvStatus)).setText(receipt.getPaiByString());
        ((TextView) findById(R.id.tvFareRC)).setText(NumberUtils.roundNumber(currencyStr, receipt.getFare()));
        ((TextView) findById(R.id.tvPromotion)).setText(NumberUtils.roundNumber(currencyStr, receipt.getPromoAmount()));
        ((TextView) findById(R.id.tvTotalRC)).setText(NumberUtils.roundNumber(currencyStr, receipt.getTotal()));
        ((TextView) findById(R.id.tvSubtotal)).setText(NumberUtils.roundNumber(currencyStr, receipt.getSubTotal()));

        // Each optional fee shows its amount when active; otherwise its whole row is hidden rather
        // than showing zero.
        if (receipt.isTechFeeActive()) {
            ((TextView) findById(R.id.tvTechFee)).setText(NumberUtils.roundNumber(currencyStr, receipt.getTechFee()));
        } else {
            findById(R.id.rlTF).setVisibility(View.GONE);
        }
        // The minimum-fare label is an int flag: 1 shows it, and any other value, including 0,
        // hides it.
        if (receipt.getIsMinimum() == 1) {
            findById(R.id.tvMinimum).setVisibility(View.VISIBLE);
        } else {
            findById(R.id.tvMinimum).setVisibility(View.GONE);
        }

        // The booking fee row also shows when the booking source is Partner or mDispatcher,
        // compared case-insensitively. For example, bookFrom "partner" with the fee inactive still
        // shows the row, and the amount shown is the partner commission.
        if (receipt.isBookingFeeActive() || "Partner".equalsIgnoreCase(receipt.getBookFrom()) || "mDispatcher".equalsIgnoreCase(receipt.getBookFrom())) {
            ((TextView) findById(R.id.tvBookingFee)).setText(NumberUtils.roundNumber(currencyStr, receipt.getPartnerCommission()));
        } else {
            findById(R.id.rlBookingFee).setVisibility(View.GONE);
        }

        if (receipt.isTaxActive()) {
            ((TextView) findById(R.id.tvTax)).setText(NumberUtils.roundNumber(currencyStr, receipt.getTax()));
        } else {
            findById(R.id.rlTax).setVisibility(View.GONE);
        }
        if (receipt.isTipActive()) {
            ((TextView) findById(R.id.tvTip)).setText(NumberUtils.roundNumber(currencyStr, receipt.getTip()));
        } else {
            findById(R.id.llTip2).setVisibility(View.GONE);
        }

        //currency charged is used for cross zones
        if (!receipt.getCurrencyISO().equals(receipt.getCurrencyISOCharged())) {
            String paidDetailStr = getString(R.string.paid_cross_zone);
            String totalCharged = NumberUtils.roundNumber(receipt.getCurrencyISOCharged(), receipt.getTotalCharged());
            // paid_cross_zone must take four format arguments in this order: colour, charged
            // currency, colour, amount. The colour values are inserted into the string, which
            // Html.fromHtml then renders.
            tvPaidDetail.setText(Html.fromHtml(String.format(paidDetailStr, "#ffffff", receipt.getCurrencyISOCharged(), "#ffffff", totalCharged)));
        } else {
            tvPaidDetail.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.llSubtotal)
    void onSubTotalClick() {
        // A new dialog and view are built on every click, so the values always reflect the current
        // receipt.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ReceiptDetailActivity.this);
        View view = getLayoutInflater().inflate(R.layout.receipt_detail_dialog, null, false);
        builder.setView(view);

        String currencyStr = receipt.getCurrencyISO();

        // Uses the same 1-only rule as fillReceipt for the minimum label.
        if (receipt.getIsMinimum() == 1) {
            view.findViewById(R.id.tvMinimumDialog).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tvMinimumDialog).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.tvBasicFare)).setText(NumberUtils.roundNumber(currencyStr, receipt.getFare()));
        ((TextView) view.findViewById(R.id.tvSubTotal)).setText(NumberUtils.roundNumber(currencyStr, receipt.getSubTotal()));
        // Each inactive surcharge hides both its row and the divider paired with it (vv2, vv4,
        // vv5, vv3, vv7, vv8).
        if (receipt.isAirportActive()) {
            ((TextView) view.findViewById(R.id.tvAirportSurchg)).setText(NumberUtils.roundNumber(currencyStr, receipt.getAirportSurcharge()));
        } else {
            view.findViewById(R.id.llAirportSurcharge).setVisibility(View.GONE);
            view.findViewById(R.id.vv2).setVisibility(View.GONE);
        }
        if (receipt.isHeavyTrafficActive()) {
            ((TextView) view.findViewById(R.id.tvSurchg)).setText(NumberUtils.roundNumber(currencyStr, receipt.getHeavyTraffic()));
        } else {
            view.findViewById(R.id.llSurcharge).setVisibility(View.GONE);
            view.findViewById(R.id.vv4).setVisibility(View.GONE);
        }
        if (receipt.isOtherFeeActive()) {
            ((TextView) view.findViewById(R.id.tvOtherFee)).setText(NumberUtils.roundNumber(currencyStr, receipt.getOtherFees()));
        } else {
            view.findViewById(R.id.llOthersFee).setVisibility(View.GONE);
            view.findViewById(R.id.vv5).setVisibility(View.GONE);
        }
        if (receipt.isRushHourActive()) {
            ((TextView) view.findViewById(R.id.tvRushHour)).setText(NumberUtils.roundNumber(currencyStr, receipt.getRushHour()));
        } else {
            view.findViewById(R.id.llRushHour).setVisibility(View.GONE);
            view.findViewById(R.id.vv3).setVisibility(View.GONE);
        }
        if (receipt.isMeetDriverActive()) {
            ((TextView) view.findViewById(R.id.tvMeetDriverFee)).setText(NumberUtils.roundNumber(currencyStr, receipt.getMeetDriverFee()));
        } else {
            view.findViewById(R.id.llMeetDriver).setVisibility(View.GONE);
            view.findViewById(R.id.vv7).setVisibility(View.GONE);
        }
        if (receipt.isTollFeeActive()) {
            ((TextView) view.findViewById(R.id.tvTollFEe)).setText(NumberUtils.roundNumber(currencyStr, receipt.getTollFee()));
        } else {
            view.findViewById(R.id.llTollFee).setVisibility(View.GONE);
            view.findViewById(R.id.vv8).setVisibility(View.GONE);
        }

        //set message button close
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close only dismisses; the dialog keeps no state to clean up.
                dialog.dismiss();
            }
        });
        // show creates the dialog from the builder and displays it in one call.
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.email_menu, menu);
        // Returns the superclass result, so the base class still decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSocketResponse(String evt, Object data) {
        // Only sendMailApp replies are handled; any other event name is ignored here.
        switch (evt) {
            case "sendMailApp":
                Messages.closeMessage();
                JSONObject json = (JSONObject) data;
                try {
                    // returnCode is read as a string and only "200" counts as success. A missing
                    // key throws JSONException, which is only printed, so no toast appears.
                    final String returnCode = json.getString("returnCode");
                    if ("200".equals(returnCode)) {
                        // The message uses the email field saved at submit time, not a value from
                        // the reply.
                        final String msg = String.format(getString(R.string.send_receipt_ok),
                                email);
                        Messages.showToast(this, msg, true);
                    } else {
                        Messages.showToast(ReceiptDetailActivity.this, R.string.send_receipt_error, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}

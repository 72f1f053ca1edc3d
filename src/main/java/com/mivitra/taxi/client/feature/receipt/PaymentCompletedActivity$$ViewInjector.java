/*
 * Binds the receipt activity's view fields and click handlers with ButterKnife. inject looks up
 * each id through the finder, casts the view into the matching field and gives three controls
 * debounced click listeners that call the activity. Every lookup is a required one, so a layout
 * missing any of these ids makes inject fail instead of leaving a field null. reset later nulls
 * the same fields so the activity no longer holds the views.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class PaymentCompletedActivity$$ViewInjector<T extends PaymentCompletedActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // Reused holder for the three views that only get a click listener and are not kept in a
        // field.
        View view;

        // The description strings name the field or method, so an error about a missing view says
        // which binding failed.
        target.tvPaymentMethod = finder.castView(finder.findRequiredView(source, R.id.tvPaymentMethod, "field 'tvPaymentMethod'"), R.id.tvPaymentMethod, "field 'tvPaymentMethod'");

        // Ids and field names do not line up here: tvTotal gets the tvTotalPaid view, while
        // tvTotalAmount below gets the tvTotal view, so match them one by one and not by name.
        target.tvTotal = finder.castView(finder.findRequiredView(source, R.id.tvTotalPaid, "field 'tvTotal'"), R.id.tvTotalPaid, "field 'tvTotal'");

        target.tvFareDetail = finder.castView(finder.findRequiredView(source, R.id.tvFareDetail, "field 'tvFareDetail'"), R.id.tvFareDetail, "field 'tvFareDetail'");

        target.edtComment = finder.castView(finder.findRequiredView(source, R.id.edtComment, "field 'edtComment'"), R.id.edtComment, "field 'edtComment'");

        target.mRadioGroup = finder.castView(finder.findRequiredView(source, R.id.rgLike, "field 'mRadioGroup'"), R.id.rgLike, "field 'mRadioGroup'");

        target.tvPaidDetailCompleted = finder.castView(finder.findRequiredView(source, R.id.tvPaidDetailCompleted, "field 'tvPaidDetailCompleted'"), R.id.tvPaidDetailCompleted, "field 'tvPaidDetailCompleted'");

        target.llRateDriver = finder.castView(finder.findRequiredView(source, R.id.llRateDriver, "field 'llRateDriver'"), R.id.llRateDriver, "field 'llRateDriver'");

        target.llPaidDetail = finder.castView(finder.findRequiredView(source, R.id.llPaidDetail, "field 'llPaidDetail'"), R.id.llPaidDetail, "field 'llPaidDetail'");

        target.tvSubtotalAmount = finder.castView(finder.findRequiredView(source, R.id.tvSubtotalAmount, "field 'tvSubtotalAmount'"), R.id.tvSubtotalAmount, "field 'tvSubtotalAmount'");

        target.tvTechFeeAmount = finder.castView(finder.findRequiredView(source, R.id.tvTechFeeAmount, "field 'tvTechFeeAmount'"), R.id.tvTechFeeAmount, "field 'tvTechFeeAmount'");

        target.tvTaxAmount = finder.castView(finder.findRequiredView(source, R.id.tvTaxAmount, "field 'tvTaxAmount'"), R.id.tvTaxAmount, "field 'tvTaxAmount'");

        target.tvTipAmount = finder.castView(finder.findRequiredView(source, R.id.tvTipAmount, "field 'tvTipAmount'"), R.id.tvTipAmount, "field 'tvTipAmount'");

        target.tvPromoAmount = finder.castView(finder.findRequiredView(source, R.id.tvPromoAmount, "field 'tvPromoAmount'"), R.id.tvPromoAmount, "field 'tvPromoAmount'");

        target.tvTotalAmount = finder.castView(finder.findRequiredView(source, R.id.tvTotal, "field 'tvTotalAmount'"), R.id.tvTotal, "field 'tvTotalAmount'");

        target.tvBookingFee = finder.castView(finder.findRequiredView(source, R.id.tvBookingFee, "field 'tvBookingFee'"), R.id.tvBookingFee, "field 'tvBookingFee'");

        // A debounced listener drops taps that come in quick succession, so one burst of taps runs
        // onDoneClick once and the rating is sent and the receipt deleted only once.
        view = finder.findRequiredView(source, R.id.btnNoThanksPayment, "method 'onDoneClick'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View v
                ) {
                    target.onDoneClick(
                    );
                }
            });

        // Opens the fare breakdown panel; the btn_close listener below switches back to the rating
        // panel.
        view = finder.findRequiredView(source, R.id.imvShowDetail, "method 'onShowClick'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View v
                ) {
                    target.onShowClick(
                    );
                }
            });

        view = finder.findRequiredView(source, R.id.btn_close, "method 'onCloseClick'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View v
                ) {
                    target.onCloseClick(
                    );
                }
            });
    }

    /**
     * Only clears the fields; the click listeners set in inject stay attached to their views.
     */
    @Override public void reset(T target) {
        target.tvPaymentMethod = null;
        target.tvTotal = null;
        target.tvFareDetail = null;
        target.edtComment = null;
        target.mRadioGroup = null;
        target.tvPaidDetailCompleted = null;
        target.llRateDriver = null;
        target.llPaidDetail = null;
        target.tvSubtotalAmount = null;
        target.tvTechFeeAmount = null;
        target.tvTaxAmount = null;
        target.tvTipAmount = null;
        target.tvPromoAmount = null;
        target.tvTotalAmount = null;
        target.tvBookingFee = null;
    }
}

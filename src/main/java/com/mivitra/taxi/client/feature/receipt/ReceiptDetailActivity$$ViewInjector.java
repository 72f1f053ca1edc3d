/*
 * Wires the activity's annotated views and click handlers to the inflated layout. Each view is
 * looked up by id through the Finder; a required view that is missing causes a failure naming the
 * field or method in the description string. Clicks reach the target's methods through
 * ButterKnife's DebouncingOnClickListener, which drops repeated taps in quick succession. reset
 * nulls only the two view fields and leaves the listeners on the views.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class ReceiptDetailActivity$$ViewInjector<T extends com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The same view is both stored as a field and given a click listener, so one lookup serves
        // both bindings.
        view = finder.findRequiredView(source, R.id.ivScrollReceipt, "field 'ivScrollReceipt' and method 'onScroll'");
        target.ivScrollReceipt = finder.castView(view, R.id.ivScrollReceipt, "field 'ivScrollReceipt'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onScroll();
            }
        });
        target.tvPaidDetail = finder.castView(finder.<View>findRequiredView(source, R.id.tvPaidDetail, "field 'tvPaidDetail'"), R.id.tvPaidDetail, "field 'tvPaidDetail'");
        // llContainScr has no field but shares the onScroll handler, so tapping the icon or its
        // container toggles the same section.
        view = finder.findRequiredView(source, R.id.llContainScr, "method 'onScroll'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onScroll();
            }
        });
        view = finder.findRequiredView(source, R.id.llStatusRD, "method 'onStatusClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onStatusClick();
            }
        });
        view = finder.findRequiredView(source, R.id.llSubtotal, "method 'onSubTotalClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onSubTotalClick();
            }
        });
    }

    @Override public void reset(T target) {
        target.ivScrollReceipt = null;
        target.tvPaidDetail = null;
    }
}

/*
 * Binds the views of a NewBookFragment layout to the fragment's fields and wires up its click
 * handlers, using ButterKnife's Finder to look up each view by id in source. inject walks the ids
 * in a fixed sequence and, for each one, assigns a field, attaches a debounced click listener that
 * calls a method on the target, or does both. reset clears the same fields so the fragment stops
 * holding views once they are released. Every lookup goes through findRequiredView, so each id
 * must exist in the inflated layout.
 */
package com.mivitra.taxi.client.feature.trip;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class NewBookFragment$$ViewInjector<T extends NewBookFragment> implements ButterKnife.Injector<T> {
  /**
   * target is final because every anonymous listener below captures it. view is reused for each
   * lookup, and no listener reads it, so reassigning it between lookups affects nothing already
   * bound.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, using the quoted description in its message.
    // A layout missing any of these ids therefore fails here instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.tvNoSupArea, "field 'tvNoSupArea'");
    // castView converts the found View to the field's declared type and raises an error naming the
    // field if the layout holds a different widget class under this id.
    target.tvNoSupArea = finder.castView(view, R.id.tvNoSupArea, "field 'tvNoSupArea'");
    view = finder.findRequiredView(source, R.id.requestView, "field 'mRequestView'");
    target.mRequestView = finder.castView(view, R.id.requestView, "field 'mRequestView'");
    view = finder.findRequiredView(source, R.id.headerConfirm, "field 'mHeaderConfirm'");
    target.mHeaderConfirm = finder.castView(view, R.id.headerConfirm, "field 'mHeaderConfirm'");
    view = finder.findRequiredView(source, R.id.tvAddFromPickUp, "field 'mTextViewPickUpLocation' and method 'onSearchFromClick'");
    target.mTextViewPickUpLocation = finder.castView(view, R.id.tvAddFromPickUp, "field 'mTextViewPickUpLocation'");
    // DebouncingOnClickListener ignores further clicks, on any of its listeners, until a runnable
    // it posts to the view has run, so a quick double tap reaches onSearchFromClick only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // The handler takes no arguments, so the clicked View passed in as p0 is dropped.
          target.onSearchFromClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvAddToPickUp, "field 'mTextViewDestination' and method 'onSearchToClick'");
    target.mTextViewDestination = finder.castView(view, R.id.tvAddToPickUp, "field 'mTextViewDestination'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSearchToClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvPromoCode, "field 'mTextViewPromo'");
    target.mTextViewPromo = finder.castView(view, R.id.tvPromoCode, "field 'mTextViewPromo'");
    view = finder.findRequiredView(source, R.id.tvTimePickup, "field 'mTextViewTimePickup' and method 'onTimePickupClick'");
    target.mTextViewTimePickup = finder.castView(view, R.id.tvTimePickup, "field 'mTextViewTimePickup'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTimePickupClick();
        }
      });
    view = finder.findRequiredView(source, R.id.edtNote, "field 'edtNote'");
    target.edtNote = finder.castView(view, R.id.edtNote, "field 'edtNote'");
    view = finder.findRequiredView(source, R.id.llTime, "field 'mContainTimePickup'");
    target.mContainTimePickup = finder.castView(view, R.id.llTime, "field 'mContainTimePickup'");
    view = finder.findRequiredView(source, R.id.llHour, "field 'mContainHourly'");
    target.mContainHourly = finder.castView(view, R.id.llHour, "field 'mContainHourly'");
    view = finder.findRequiredView(source, R.id.llRoundTrip, "field 'mContainRoundTrip'");
    target.mContainRoundTrip = finder.castView(view, R.id.llRoundTrip, "field 'mContainRoundTrip'");
    view = finder.findRequiredView(source, R.id.edtAirline, "field 'edtAirline'");
    target.edtAirline = finder.castView(view, R.id.edtAirline, "field 'edtAirline'");
    view = finder.findRequiredView(source, R.id.edtFlight, "field 'edtFlight'");
    target.edtFlight = finder.castView(view, R.id.edtFlight, "field 'edtFlight'");
    view = finder.findRequiredView(source, R.id.edtAirlineToAirport, "field 'edtAirlineToAirport'");
    target.edtAirlineToAirport = finder.castView(view, R.id.edtAirlineToAirport, "field 'edtAirlineToAirport'");
    view = finder.findRequiredView(source, R.id.edtFlightToAirport, "field 'edtFlightToAirport'");
    target.edtFlightToAirport = finder.castView(view, R.id.edtFlightToAirport, "field 'edtFlightToAirport'");
    // The pre-book button is stored as a field and also given a handler, so the fragment can
    // change the button while taps still go to onPreBookClick.
    view = finder.findRequiredView(source, R.id.btnPreBook, "field 'btnPreBook' and method 'onPreBookClick'");
    target.btnPreBook = finder.castView(view, R.id.btnPreBook, "field 'btnPreBook'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPreBookClick();
        }
      });
    view = finder.findRequiredView(source, R.id.llFlightInfo, "field 'mContainFlight'");
    target.mContainFlight = finder.castView(view, R.id.llFlightInfo, "field 'mContainFlight'");
    view = finder.findRequiredView(source, R.id.llFlightInfoToAirport, "field 'mContainFlightToAirport'");
    target.mContainFlightToAirport = finder.castView(view, R.id.llFlightInfoToAirport, "field 'mContainFlightToAirport'");
    view = finder.findRequiredView(source, R.id.containMeetGreet, "field 'containMeetGreet'");
    target.containMeetGreet = finder.castView(view, R.id.containMeetGreet, "field 'containMeetGreet'");
    view = finder.findRequiredView(source, R.id.btnRequestCab, "field 'mButtonRequestCab' and method 'onRequestCabClick'");
    target.mButtonRequestCab = finder.castView(view, R.id.btnRequestCab, "field 'mButtonRequestCab'");
    // The debounce is shared across all of these listeners, so a tap here that comes right after a
    // tap on another bound view, before the posted runnable runs, is ignored.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRequestCabClick();
        }
      });
    view = finder.findRequiredView(source, R.id.imClearDestination, "field 'mIMCLearDestination' and method 'onClearDestinationClick'");
    target.mIMCLearDestination = finder.castView(view, R.id.imClearDestination, "field 'mIMCLearDestination'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClearDestinationClick();
        }
      });
    view = finder.findRequiredView(source, R.id.pinView, "field 'mPinView'");
    target.mPinView = finder.castView(view, R.id.pinView, "field 'mPinView'");
    view = finder.findRequiredView(source, R.id.tvETAFare, "field 'mETAView' and method 'onETAFareClick'");
    target.mETAView = finder.castView(view, R.id.tvETAFare, "field 'mETAView'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onETAFareClick();
        }
      });
    view = finder.findRequiredView(source, R.id.progressETA, "field 'mETAProgressView'");
    // There is no castView here because the field is a plain View, so the found view is stored
    // directly and any widget class under this id is accepted.
    target.mETAProgressView = view;
    view = finder.findRequiredView(source, R.id.spnMeetGreet, "field 'mSpinnerMeetGreet'");
    target.mSpinnerMeetGreet = finder.castView(view, R.id.spnMeetGreet, "field 'mSpinnerMeetGreet'");
    view = finder.findRequiredView(source, R.id.spnHourly, "field 'mSpinnerHourly'");
    target.mSpinnerHourly = finder.castView(view, R.id.spnHourly, "field 'mSpinnerHourly'");
    view = finder.findRequiredView(source, R.id.cbHourly, "field 'mCbHourly'");
    target.mCbHourly = finder.castView(view, R.id.cbHourly, "field 'mCbHourly'");
    view = finder.findRequiredView(source, R.id.cbRoundTrip, "field 'mCbRoundTrip'");
    target.mCbRoundTrip = finder.castView(view, R.id.cbRoundTrip, "field 'mCbRoundTrip'");
    view = finder.findRequiredView(source, R.id.containHourly, "field 'mViewHourly'");
    // As with the ETA progress view, the hourly container is kept as a plain View without a cast.
    target.mViewHourly = view;
    // These last three ids get a click handler but no field, so reset has nothing to clear for
    // them, and their description names only the method.
    view = finder.findRequiredView(source, R.id.btnIntroPk, "method 'onPackageInfoClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPackageInfoClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvCreditCard, "method 'onCreditCardClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCreditCardClick();
        }
      });
    view = finder.findRequiredView(source, R.id.containPromo, "method 'onPromoCodeClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPromoCodeClick();
        }
      });
  }

  /**
   * Clears every field that inject assigned, in the same order, so the fragment drops its view
   * references. The click listeners stay on the views, and the three handler-only views were never
   * stored.
   */
  @Override public void reset(T target) {
    target.tvNoSupArea = null;
    target.mRequestView = null;
    target.mHeaderConfirm = null;
    target.mTextViewPickUpLocation = null;
    target.mTextViewDestination = null;
    target.mTextViewPromo = null;
    target.mTextViewTimePickup = null;
    target.edtNote = null;
    target.mContainTimePickup = null;
    target.mContainHourly = null;
    target.mContainRoundTrip = null;
    target.edtAirline = null;
    target.edtFlight = null;
    target.edtAirlineToAirport = null;
    target.edtFlightToAirport = null;
    target.btnPreBook = null;
    target.mContainFlight = null;
    target.mContainFlightToAirport = null;
    target.containMeetGreet = null;
    target.mButtonRequestCab = null;
    target.mIMCLearDestination = null;
    target.mPinView = null;
    target.mETAView = null;
    target.mETAProgressView = null;
    target.mSpinnerMeetGreet = null;
    target.mSpinnerHourly = null;
    target.mCbHourly = null;
    target.mCbRoundTrip = null;
    target.mViewHourly = null;
  }
}

/*
 * Fills RequestView's fields from the inflated layout and wires the previous and next buttons to
 * its page-scroll handlers. Each required id is looked up in the source, and typed fields are cast
 * to their declared types. Both button clicks go through debouncing listeners. reset nulls every
 * field it set, so the view stops holding child references after it is released.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class RequestView$$ViewInjector<T extends RequestView> implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    // One local is reused for every lookup. Each value is stored in its field, or given a
    // listener, before the next lookup replaces it.
    View view;
    view = finder.findRequiredView(source, R.id.containerVehicleRadio, "field 'mContainerVehicleRadio'");
    target.mContainerVehicleRadio = finder.castView(view, R.id.containerVehicleRadio, "field 'mContainerVehicleRadio'");
    view = finder.findRequiredView(source, R.id.vDivider, "field 'mDividerView'");
    target.mDividerView = view;
    view = finder.findRequiredView(source, R.id.containerSlider, "field 'mContainerSlider'");
    target.mContainerSlider = finder.castView(view, R.id.containerSlider, "field 'mContainerSlider'");
    view = finder.findRequiredView(source, R.id.containerConfirmation, "field 'mContainerConfirmation'");
    target.mContainerConfirmation = finder.castView(view, R.id.containerConfirmation, "field 'mContainerConfirmation'");
    view = finder.findRequiredView(source, R.id.vehicleRadioGroup, "field 'mVehicleRadioGroup'");
    target.mVehicleRadioGroup = finder.castView(view, R.id.vehicleRadioGroup, "field 'mVehicleRadioGroup'");
    view = finder.findRequiredView(source, R.id.containerVHSV, "field 'mContainerVehicleHorizontalScrollView'");
    target.mContainerVehicleHorizontalScrollView = finder.castView(view, R.id.containerVHSV, "field 'mContainerVehicleHorizontalScrollView'");
    view = finder.findRequiredView(source, R.id.vehicleLabel, "field 'mVehicleLabel'");
    target.mVehicleLabel = finder.castView(view, R.id.vehicleLabel, "field 'mVehicleLabel'");
    view = finder.findRequiredView(source, R.id.vehSeekBar, "field 'mVehSeekBar'");
    target.mVehSeekBar = finder.castView(view, R.id.vehSeekBar, "field 'mVehSeekBar'");
    view = finder.findRequiredView(source, R.id.tvCreditCard, "field 'mTextViewCreditCard'");
    target.mTextViewCreditCard = finder.castView(view, R.id.tvCreditCard, "field 'mTextViewCreditCard'");
    view = finder.findRequiredView(source, R.id.containPromo, "field 'mContainPromo'");
    // The promo container and the fare view are kept as plain Views because RequestView only
    // toggles their visibility.
    target.mContainPromo = view;
    view = finder.findRequiredView(source, R.id.tvETAFare, "field 'mTVETAFare'");
    target.mTVETAFare = view;
    // The previous and next buttons have no fields. They are looked up only to attach clicks, and
    // RequestView finds them again by id when it shows or hides them.
    view = finder.findRequiredView(source, R.id.imbPre, "method 'onPreClick'");
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onPreClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imbNext, "method 'onNextClick'");
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onNextClick();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay on their views.
   */
  @Override
  public void reset(T target)
  {
    target.mContainerVehicleRadio = null;
    target.mDividerView = null;
    target.mContainerSlider = null;
    target.mContainerConfirmation = null;
    target.mVehicleRadioGroup = null;
    target.mContainerVehicleHorizontalScrollView = null;
    target.mVehicleLabel = null;
    target.mVehSeekBar = null;
    target.mTextViewCreditCard = null;
    target.mContainPromo = null;
    target.mTVETAFare = null;
  }
}

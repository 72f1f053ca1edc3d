package com.mivitra.taxi.client.feature.trip.request;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

/**
 * Binds RequestView's fields by id; onFinishInflate triggers this through ButterKnife.inject.
 * Every id is required, and a missing view or one of the wrong type fails injection with the field
 * name in the message.
 */
public class RequestView$$ViewInjector<T extends RequestView> implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    View view;
    view = (View) finder.findRequiredView(source, R.id.containerVehicleRadio, "field 'mContainerVehicleRadio'");
    target.mContainerVehicleRadio = ((HorizontalScrollView) finder.castView(view, R.id.containerVehicleRadio, "field 'mContainerVehicleRadio'"));
    view = (View) finder.findRequiredView(source, R.id.vDivider, "field 'mDividerView'");
    target.mDividerView = view;
    view = (View) finder.findRequiredView(source, R.id.containerSlider, "field 'mContainerSlider'");
    target.mContainerSlider = ((LinearLayout) finder.castView(view, R.id.containerSlider, "field 'mContainerSlider'"));
    view = (View) finder.findRequiredView(source, R.id.containerConfirmation, "field 'mContainerConfirmation'");
    target.mContainerConfirmation = ((LinearLayout) finder.castView(view, R.id.containerConfirmation, "field 'mContainerConfirmation'"));
    view = (View) finder.findRequiredView(source, R.id.vehicleRadioGroup, "field 'mVehicleRadioGroup'");
    target.mVehicleRadioGroup = ((LinearLayout) finder.castView(view, R.id.vehicleRadioGroup, "field 'mVehicleRadioGroup'"));
    view = (View) finder.findRequiredView(source, R.id.containerVHSV, "field 'mContainerVehicleHorizontalScrollView'");
    target.mContainerVehicleHorizontalScrollView = ((LinearLayout) finder.castView(view, R.id.containerVHSV, "field 'mContainerVehicleHorizontalScrollView'"));
    view = (View) finder.findRequiredView(source, R.id.vehicleLabel, "field 'mVehicleLabel'");
    target.mVehicleLabel = ((VehicleLabel) finder.castView(view, R.id.vehicleLabel, "field 'mVehicleLabel'"));
    view = (View) finder.findRequiredView(source, R.id.vehSeekBar, "field 'mVehSeekBar'");
    target.mVehSeekBar = ((VehSeekBar) finder.castView(view, R.id.vehSeekBar, "field 'mVehSeekBar'"));
    view = (View) finder.findRequiredView(source, R.id.tvCreditCard, "field 'mTextViewCreditCard'");
    target.mTextViewCreditCard = ((TextView) finder.castView(view, R.id.tvCreditCard, "field 'mTextViewCreditCard'"));
    view = (View) finder.findRequiredView(source, R.id.containPromo, "field 'mContainPromo'");
    target.mContainPromo = view;
    view = (View) finder.findRequiredView(source, R.id.tvETAFare, "field 'mTVETAFare'");
    target.mTVETAFare = view;
    // imbPre and imbNext get click handlers but no field. RequestView finds them with findViewById
    // whenever it changes their visibility.
    view = (View) finder.findRequiredView(source, R.id.imbPre, "method 'onPreClick'");
    // Debounced so that taps landing together page the row only once.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onPreClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.imbNext, "method 'onNextClick'");
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onNextClick();
      }
    });
  }

  @Override
  public void reset(T target)
  {
    // reset clears the fields only; the arrow click listeners stay on their views.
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

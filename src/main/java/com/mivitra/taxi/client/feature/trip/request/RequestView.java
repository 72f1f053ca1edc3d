/*
 * Lets the rider pick a vehicle type and switches the panel between the vehicle slider and the
 * booking confirmation. In group mode (TAXI_GROUP set and no view option), a seek bar and label
 * list the types, and each multi-type gets its own hidden scroll view that is shown when that type
 * is picked. In the other mode, one scroll view holds every type and radio groups are kept for
 * multi-types. Callbacks from these children come back through showVehicleNear or
 * setSelectedVehicle, which record the chosen type and report it to the Listener. It also shows
 * the chosen card masked to its last four characters.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.common.base.Predicate;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.constant.Constants;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.mivitra.taxi.library.util.IterableUtil;
import com.mivitra.taxi.library.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RequestView extends LinearLayout implements VehSeekBar.Listener, VehicleHorizontalScrollView.Listener, VehicleRadioGroup.Listener
{
	@InjectView(R.id.containerVHSV)
	LinearLayout mContainerVehicleHorizontalScrollView;
	@InjectView(R.id.vehicleLabel)
	VehicleLabel mVehicleLabel;
	@InjectView(R.id.vehSeekBar)
	VehSeekBar mVehSeekBar;
	@InjectView(R.id.tvCreditCard)
	TextView mTextViewCreditCard;
	@InjectView(R.id.containPromo)
	View mContainPromo;
	@InjectView(R.id.tvETAFare)
	View mTVETAFare;
	@InjectView(R.id.containerVehicleRadio)
	HorizontalScrollView mContainerVehicleRadio;
	@InjectView(R.id.vDivider)
	View mDividerView;
	@InjectView(R.id.containerSlider)
	LinearLayout mContainerSlider;
	@InjectView(R.id.containerConfirmation)
	LinearLayout mContainerConfirmation;
	@InjectView(R.id.vehicleRadioGroup)
	LinearLayout mVehicleRadioGroup;

	private Listener listener;
	/**
	 * True while the confirmation panel is shown, and false after showRequestView.
	 */
	private boolean confirmationView;
	/**
	 * The last reported type; in group mode it is handed back to the seek bar on each refresh, and
	 * a mode switch clears it.
	 */
	private String selectedVehicleType;
	/**
	 * The scroll view that the previous and next buttons page through, and whose end state decides
	 * whether they are shown.
	 */
	private VehicleHorizontalScrollView selectedVehicleScrollView;
	private List<VehicleNear> vehicleNears;
	/**
	 * Mode used in the last setVehicleNears call; a change in it triggers a full clear of the
	 * containers.
	 */
	private boolean viewOption;

	public RequestView(Context context)
	{
		super(context);
	}

	public RequestView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RequestView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onVehicleNearChanged(String vehicleId, boolean isManual)
	{
		showVehicleNear(vehicleId, isManual);
	}

	@OnClick(R.id.imbPre)
	void onPreClick()
	{
		if (selectedVehicleScrollView != null)
		{
			selectedVehicleScrollView.pageScroll(View.FOCUS_LEFT);
		}
	}

	@OnClick(R.id.imbNext)
	void onNextClick()
	{
		if (selectedVehicleScrollView != null)
		{
			selectedVehicleScrollView.pageScroll(View.FOCUS_RIGHT);
		}
	}

	@Override
	public void onVehicleNearHorizontalChanged(String vehicleId, boolean isManual)
	{
		// In group mode a pick inside a type's scroll view is already a concrete vehicle, so it is
		// reported directly; in the other mode it goes through showVehicleNear so the matching
		// radio group is shown.
		if (Constants.TAXI_GROUP && !viewOption)
		{
			setSelectedVehicle(vehicleId, isManual);
		}
		else
		{
			showVehicleNear(vehicleId, isManual);
		}
	}

	@Override
	public void onHideNext(boolean isHide)
	{
		// INVISIBLE keeps the button's space, so hiding it does not shift the row.
		findViewById(R.id.imbNext).setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onHidePre(boolean isHide)
	{
		findViewById(R.id.imbPre).setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void backToHome()
	{
		if (listener != null)
		{
			listener.backToHome();
		}
	}

	@Override
	public void onVehicleViewOptionChanged(String vehicleId, boolean isManual)
	{
		setSelectedVehicle(vehicleId, isManual);
	}

	private void setSelectedVehicle(String vehicleId, boolean isManual)
	{
		selectedVehicleType = vehicleId;
		if (listener != null)
		{
			listener.onVehicleChanged(vehicleId, isManual);
		}
		// Logged at error level for every selection.
		Log.e("RequestView", "updateDriverNear - " + vehicleId);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Fields are bound only after inflation, when the child views exist; mVehSeekBar is used
		// right after and would be null before this.
		ButterKnife.inject(this);

		mVehSeekBar.setListener(this);
	}

	public void setVehicleNears(List<VehicleNear> vehicleNears, boolean isViewOption)
	{
		// Stored before anything else because updateRadioGroups and findVehicleNear read this
		// field, not the parameter.
		this.vehicleNears = vehicleNears;
		boolean changedViewType = viewOption != isViewOption;
		if (changedViewType)
		{
			// The two modes fill the scroll container with different children (one view per
			// multi-type or one shared view), so a mode change drops them all and the selection
			// first.
			removeAllView();
		}
		viewOption = isViewOption;

		if (Constants.TAXI_GROUP && !isViewOption)
		{
			mVehSeekBar.setVisibility(View.VISIBLE);
			mVehicleLabel.setVisibility(View.VISIBLE);
			mContainerVehicleRadio.setVisibility(View.GONE);
			// Scroll views are refreshed before the label and seek bar, so they exist when a seek
			// bar selection calls showVehicleNear.
			updateHorizontalScrollViews(vehicleNears);

			mVehicleLabel.setVehicleNears(vehicleNears);
			mVehSeekBar.setVehicleNears(vehicleNears);
			mVehSeekBar.setSelectedVehicle(selectedVehicleType);
		}
		else
		{
			mVehSeekBar.setVisibility(View.GONE);
			mVehicleLabel.setVisibility(View.GONE);
			mContainerVehicleRadio.setVisibility(View.GONE);

			// update RadioView
			updateRadioGroups();

			// Created once and reused on later refreshes; removeAllView sets it to null so it is
			// rebuilt after a mode switch.
			if (selectedVehicleScrollView == null)
			{
				selectedVehicleScrollView = new VehicleHorizontalScrollView(getContext());
				mContainerVehicleHorizontalScrollView.removeAllViews();
				mContainerVehicleHorizontalScrollView.addView(selectedVehicleScrollView);
			}
			selectedVehicleScrollView.setListener(this);
			selectedVehicleScrollView.setVehicleNears(vehicleNears);

			// Next is hidden when there are three or fewer types or the view is already at its
			// end; for example, with 5 types at the start it shows, and with 3 it never does.
			boolean isHideNext = !(vehicleNears.size() > 3) || selectedVehicleScrollView.isAtEnd();
			findViewById(R.id.imbNext).setVisibility(isHideNext ? View.INVISIBLE : View.VISIBLE);
			selectedVehicleScrollView.notifyDataSetChanged();

		}
	}

	public void removeAllView()
	{
		// Null checks let this run before injection; the scroll container is made visible again
		// because showVehicleNear may have hidden it.
		selectedVehicleType = null;
		selectedVehicleScrollView = null;
		if (mVehicleRadioGroup != null)
		{
			mVehicleRadioGroup.removeAllViews();
		}
		if (mContainerVehicleHorizontalScrollView != null)
		{
			mContainerVehicleHorizontalScrollView.setVisibility(View.VISIBLE);
			mContainerVehicleHorizontalScrollView.removeAllViews();
		}
	}

	private void showVehicleNear(String vehicleId, boolean isManual)
	{
		// Can be null when the id matches no type; findScrollView and findRadioGroup then return
		// null, and the else branches run.
		VehicleNear vehicleNear = findVehicleNear(vehicleId);
		if (Constants.TAXI_GROUP && !viewOption)
		{
			List<VehicleHorizontalScrollView> viewList = getVehicleHorizontalScrollView();
			for (VehicleHorizontalScrollView view : viewList)
			{
				view.setVisibility(View.GONE);
			}

			// Only one scroll view is shown at a time: all are hidden first, and then only the one
			// for the chosen type is revealed.
			selectedVehicleScrollView = findScrollView(viewList, vehicleNear);

			if (selectedVehicleScrollView != null)
			{
				mContainerVehicleHorizontalScrollView.setVisibility(View.VISIBLE);
				mDividerView.setVisibility(View.VISIBLE);
				selectedVehicleScrollView.setVisibility(View.VISIBLE);

				// Reports the scroll view's own vehicle id rather than the given id, so picking a
				// group reports whatever the view holds.
				setSelectedVehicle(selectedVehicleScrollView.getVehicleId(), isManual);

				// Arrows appear only for more than three children. For example, 5 children
				// scrolled to the start gives Next visible and Pre hidden; 3 children hide both.
				boolean isHideNext = vehicleNear.getChild() == null || !(vehicleNear.getChild().size() > 3) || selectedVehicleScrollView.isAtEnd();

				findViewById(R.id.imbNext).setVisibility(isHideNext ? View.INVISIBLE : View.VISIBLE);
				boolean isHidePre = vehicleNear.getChild() == null || !(vehicleNear.getChild().size() > 3) || !selectedVehicleScrollView.canScrollBack();
				findViewById(R.id.imbPre).setVisibility(isHidePre ? View.INVISIBLE : View.VISIBLE);
			}
			else
			{
				// A type with no scroll view of its own is reported as given, and the scroll area,
				// divider and both arrows are hidden.
				setSelectedVehicle(vehicleId, isManual);
				mContainerVehicleHorizontalScrollView.setVisibility(View.GONE);
				mDividerView.setVisibility(View.GONE);
				findViewById(R.id.imbNext).setVisibility(View.INVISIBLE);
				findViewById(R.id.imbPre).setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			List<VehicleRadioGroup> viewList = getVehicleRadioGroups();

			for (VehicleRadioGroup view : viewList)
			{
				view.setVisibility(View.GONE);
			}

			VehicleRadioGroup vehicleRadioGroup = findRadioGroup(viewList, vehicleNear);

			if (vehicleRadioGroup != null)
			{
				mContainerVehicleRadio.setVisibility(View.VISIBLE);
				mDividerView.setVisibility(View.VISIBLE);
				vehicleRadioGroup.setVisibility(View.VISIBLE);
				// As in group mode, the radio group's own vehicle id is reported, not the given
				// id.
				setSelectedVehicle(vehicleRadioGroup.getVehicleId(), isManual);
			}
			else
			{
				setSelectedVehicle(vehicleId, isManual);
				mContainerVehicleRadio.setVisibility(View.GONE);
				mDividerView.setVisibility(View.GONE);
			}
		}
	}

	private void updateHorizontalScrollViews(List<VehicleNear> vehicleNears)
	{
		List<VehicleHorizontalScrollView> listViews = getVehicleHorizontalScrollView();
		for (VehicleNear vehicleNear : vehicleNears)
		{
			VehicleHorizontalScrollView view = findScrollView(listViews, vehicleNear);
			// Single types need no scroll view, so one left from an earlier list is removed.
			if (!vehicleNear.isMulti())
			{
				if (view != null)
				{
					mContainerVehicleHorizontalScrollView.removeView(view);
				}
				continue;
			}
			if (view == null)
			{
				// New views start GONE so only showVehicleNear reveals one; listener and data are
				// set on every refresh.
				view = new VehicleHorizontalScrollView(getContext());
				view.setVisibility(GONE);
				mContainerVehicleHorizontalScrollView.addView(view);
			}
			view.setListener(this);
			view.setVehicleNear(vehicleNear);
		}
	}

	private VehicleHorizontalScrollView findScrollView(List<VehicleHorizontalScrollView> vehicleHorizontalScrollViews, final VehicleNear vehicleNear)
	{
		return IterableUtil.tryFind(vehicleHorizontalScrollViews, new Predicate<VehicleHorizontalScrollView>()
		{
			@Override
			public boolean apply(VehicleHorizontalScrollView view)
			{
				// A null target or a view with no data never matches; the first view with the same
				// vehicle type wins.
				return vehicleNear != null
						&& view.getVehicleNear() != null
						&& view.getVehicleNear().getVehicleType().equals(vehicleNear.getVehicleType());
			}
		}).orNull();
	}

	private void updateRadioGroups()
	{
		List<VehicleRadioGroup> vehicleRadioGroups = getVehicleRadioGroups();
		for (VehicleNear vehicleNear : vehicleNears)
		{
			VehicleRadioGroup viewGroup = findRadioGroup(vehicleRadioGroups, vehicleNear);

			if (!vehicleNear.isMulti())
			{
				if (viewGroup != null)
				{
					// The listener is detached before removal so a removed group stops calling
					// back.
					viewGroup.removeListener(this);
					mVehicleRadioGroup.removeView(viewGroup);
				}
				continue;
			}

			if (viewGroup == null)
			{
				// The listener is added only when a group is created, since addListener on every
				// refresh could register it more than once.
				viewGroup = new VehicleRadioGroup(getContext());
				viewGroup.addListener(this);
				viewGroup.setVisibility(GONE);
				mVehicleRadioGroup.addView(viewGroup);
			}
			viewGroup.updateVehicleNear(vehicleNear);
		}
	}

	private VehicleRadioGroup findRadioGroup(List<VehicleRadioGroup> vehicleRadioGroups, final VehicleNear vehicleNear)
	{
		return IterableUtil.tryFind(vehicleRadioGroups, new Predicate<VehicleRadioGroup>()
		{
			@Override
			public boolean apply(VehicleRadioGroup group)
			{
				return vehicleNear != null
						&& group.getVehicleNear() != null
						&& group.getVehicleNear().getVehicleType().equals(vehicleNear.getVehicleType());
			}
		}).orNull();
	}

	private List<VehicleRadioGroup> getVehicleRadioGroups()
	{
		List<VehicleRadioGroup> result = new ArrayList<>();
		int count = mVehicleRadioGroup.getChildCount();
		for (int i = 0; i < count; i++)
		{
			// Every child of the container must be a VehicleRadioGroup, or this cast throws.
			VehicleRadioGroup child = (VehicleRadioGroup) mVehicleRadioGroup.getChildAt(i);
			result.add(child);
		}
		return result;
	}

	private List<VehicleHorizontalScrollView> getVehicleHorizontalScrollView()
	{
		List<VehicleHorizontalScrollView> result = new ArrayList<>();
		int count = mContainerVehicleHorizontalScrollView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			// Every child of the container must be a VehicleHorizontalScrollView, or this cast
			// throws.
			VehicleHorizontalScrollView child = (VehicleHorizontalScrollView) mContainerVehicleHorizontalScrollView.getChildAt(i);
			result.add(child);
		}
		return result;
	}

	private Predicate<VehicleNear> vehicleTypeMatches(final String vehicleId)
	{
		return new Predicate<VehicleNear>()
		{
			@Override
			public boolean apply(VehicleNear vehicleNear)
			{
				return vehicleNear.getVehicleType().equals(vehicleId);
			}
		};
	}

	private VehicleNear findVehicleNear(String vehicleId)
	{
		Predicate<VehicleNear> predicate = vehicleTypeMatches(vehicleId);
		// A top-level type wins over a child with the same type. Children are searched one level
		// deep in list order, and the first match is returned, or null when none matches.
		VehicleNear vehicleNear = IterableUtil.tryFind(vehicleNears, predicate).orNull();
		if (vehicleNear == null)
		{
			// not a top-level type: search the children
			for (VehicleNear parent : vehicleNears)
			{
				if (parent.getChild() != null)
				{
					vehicleNear = IterableUtil.tryFind(parent.getChild(), predicate).orNull();
					if (vehicleNear != null)
					{
						return vehicleNear;
					}
				}
			}
		}
		return vehicleNear;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void showConfirmationView(boolean isCompact)
	{
		// Compact mode hides the promo area and the fare; in both modes the slider is swapped for
		// the confirmation panel.
		setConfirmationView(true);
		if (isCompact)
		{
			mContainPromo.setVisibility(View.GONE);
			mTVETAFare.setVisibility(View.GONE);
		}
		else
		{
			mContainPromo.setVisibility(View.VISIBLE);
			mTVETAFare.setVisibility(View.VISIBLE);
		}
		mContainerSlider.setVisibility(View.GONE);
		mContainerConfirmation.setVisibility(View.VISIBLE);
	}

	public void showRequestView()
	{
		// Promo and fare visibility is left as the last showConfirmationView set it.
		setConfirmationView(false);
		mContainerSlider.setVisibility(View.VISIBLE);
		mContainerConfirmation.setVisibility(View.GONE);
	}

	public boolean isConfirmationView()
	{
		return confirmationView;
	}

	private void setConfirmationView(boolean confirmationView)
	{
		this.confirmationView = confirmationView;
	}

	public void setSelectedCard(String card)
	{
		// Strings longer than four characters are masked, e.g. "1234567812345678" becomes
		// "***5678"; null, empty or short strings are shown as given.
		if (!TextUtils.isEmpty(card) && card.length() > 4)
		{
			card = "***" + card.substring(card.length() - 4, card.length());
		}
		mTextViewCreditCard.setText(card);
	}

	public void setSelectedCard(int stringResId)
	{
		mTextViewCreditCard.setText(stringResId);
	}

	/**
	 * Receives the back-to-home request from the child views and each vehicle type selection, with
	 * isManual passed through from the child view.
	 */
	public interface Listener
	{
		void backToHome();

		void onVehicleChanged(String vehicleId, boolean isManual);
	}
}

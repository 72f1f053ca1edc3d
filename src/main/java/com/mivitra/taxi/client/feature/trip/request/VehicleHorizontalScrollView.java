/*
 * Each type is a radio in one RadioGroup, and the checked state lives only there; getVehicleId
 * reads it back through the checked radio's id. The updating flag mutes onCheckedChanged while
 * rebuild recreates the radios, so only user taps reach the listener as manual. Each radio is a
 * third of the view's width. Before the first layout the width is 0, so radios fall back to wrap
 * content until onSizeChanged resizes them.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A scrolling row of vehicle types, three to a page: either all types (setVehicleNears, then
 * notifyDataSetChanged) or the children of one multi type (setVehicleNear). A tap on a type is
 * reported with isManual true. When the shared row is rebuilt, the type checked before stays
 * checked while it is listed; otherwise the first is checked and reported with isManual false.
 * Scrolling reports whether the next and previous arrows should hide.
 */
public class VehicleHorizontalScrollView extends HorizontalScrollView implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Radios per page; item width is the view width divided by this, so a width of 900 px gives
	 * 300 px items.
	 */
	private static final int VISIBLE_ITEMS = 3;
	private static final int ICON_SIZE_DP = 60;

	public interface Listener {
		void onVehicleNearHorizontalChanged(String vehicleId, boolean isManual);

		void onHideNext(boolean isHide);

		void onHidePre(boolean isHide);

		void backToHome();
	}

	@Inject
	Picasso picasso;

	/**
	 * Sole child of this scroll view, since HorizontalScrollView hosts one direct child; it holds
	 * one radio per type.
	 */
	private final RadioGroup radioGroup;
	private Listener listener;
	private VehicleNear vehicleNear;
	private List<VehicleNear> vehicleNears = new ArrayList<>();
	/**
	 * True only while rebuild runs, so the check changes it causes are not taken as taps.
	 */
	private boolean updating;

	public VehicleHorizontalScrollView(Context context) {
		super(context);
		((PsgActivity) context).inject(this);
		setHorizontalScrollBarEnabled(false);
		radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setOnCheckedChangeListener(this);
		addView(radioGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The shared row of all types; shown after notifyDataSetChanged.
	 */
	public void setVehicleNears(List<VehicleNear> vehicleNears) {
		// Clearing the multi type makes getVehicleNear report the shared row; the old radios stay
		// until notifyDataSetChanged.
		this.vehicleNear = null;
		this.vehicleNears = vehicleNears;
	}

	/**
	 * The row of one multi type's children, shown at once.
	 */
	public void setVehicleNear(VehicleNear vehicleNear) {
		this.vehicleNear = vehicleNear;
		// A multi type without children gives an empty row instead of a null list, which rebuild
		// and isAtEnd would dereference.
		this.vehicleNears = vehicleNear.getChild() != null ? vehicleNear.getChild() : new ArrayList<VehicleNear>();
		// Rebuilds directly, not through notifyDataSetChanged, so the type first checked here is
		// not reported.
		rebuild();
	}

	/**
	 * The multi type this row shows, or null for the shared row.
	 */
	public VehicleNear getVehicleNear() {
		return vehicleNear;
	}

	/**
	 * The checked type's vehicle id, or null when the row is empty.
	 */
	public String getVehicleId() {
		int checkedId = radioGroup.getCheckedRadioButtonId();
		// RadioGroup gives -1 when nothing is checked, as after clearCheck or with no radios.
		if (checkedId == -1) {
			return null;
		}
		VehicleTypeRadio radio = (VehicleTypeRadio) radioGroup.findViewById(checkedId);
		return radio != null ? radio.getVehicleId() : null;
	}

	/**
	 * True when the last page is shown. Before the first layout the row is at its start, so only
	 * a row of at most one page is at its end.
	 */
	public boolean isAtEnd() {
		// Width 0 means not laid out yet, so scroll values mean nothing; three types give true,
		// four give false.
		if (getWidth() == 0) {
			return vehicleNears.size() <= VISIBLE_ITEMS;
		}
		// With scroll 300, width 900 and a group 1200 wide, 300 + 900 >= 1200 gives true.
		return getScrollX() + getWidth() >= radioGroup.getWidth();
	}

	public boolean canScrollBack() {
		return getScrollX() > 0;
	}

	public void notifyDataSetChanged() {
		String before = getVehicleId();
		rebuild();
		String after = getVehicleId();
		// Silent for an empty row or when the same type stays checked; isManual is false because
		// the code chose the type.
		if (listener != null && after != null && !after.equals(before)) {
			listener.onVehicleNearHorizontalChanged(after, false);
		}
	}

	private void rebuild() {
		// Read before the radios are removed, since clearCheck below leaves no checked id.
		String selectedId = getVehicleId();
		// Set before clearCheck and check, which both fire onCheckedChanged.
		updating = true;
		radioGroup.clearCheck();
		radioGroup.removeAllViews();
		String imageUrl = DeviceDB.getInstance(getContext()).getImageUrl();
		// dp to px with the system density: densityDpi 480 gives 480 * 60 / 160 = 180 px.
		int iconSize = (int) (Resources.getSystem().getDisplayMetrics().densityDpi * ICON_SIZE_DP / 160f);
		// 0 before the first layout, so radios use wrap content until onSizeChanged sets their
		// width.
		int itemWidth = getWidth() / VISIBLE_ITEMS;
		VehicleTypeRadio selected = null;
		for (VehicleNear item : vehicleNears) {
			VehicleTypeRadio radio = new VehicleTypeRadio(getContext());
			radio.setId(generateViewId());
			radio.setVehicleId(item.getVehicleType());
			// Falls back to the vehicle type code when there is no display name.
			radio.setText(TextUtils.isEmpty(item.getDisplayName()) ? item.getVehicleType() : item.getDisplayName());
			radio.setButtonDrawable(null);
			radio.setChecked(false);
			if (!TextUtils.isEmpty(item.getIcon())) {
				// The icon path is appended to the base url stored on the device; items without an
				// icon get no image.
				radio.setUrl(picasso, imageUrl + item.getIcon(), iconSize);
			}
			radioGroup.addView(radio, new RadioGroup.LayoutParams(itemWidth > 0 ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The first radio is the fallback, and a later one replaces it only when it matches
			// the previous selection: old B among A, B, C keeps B, while old D checks A.
			if (selected == null || item.getVehicleType().equals(selectedId)) {
				selected = radio;
			}
		}
		if (selected != null) {
			radioGroup.check(selected.getId());
		}
		updating = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only width changes alter item widths; height-only changes are ignored.
		if (w != oldw) {
			final int itemWidth = w / VISIBLE_ITEMS;
			// Posted so the layout params change runs after the current layout pass, not inside
			// it.
			post(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < radioGroup.getChildCount(); i++) {
						ViewGroup.LayoutParams lp = radioGroup.getChildAt(i).getLayoutParams();
						lp.width = itemWidth;
						radioGroup.getChildAt(i).setLayoutParams(lp);
					}
				}
			});
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			// Recomputed on every scroll step; onHidePre gets true at the start, where there is
			// nothing to go back to.
			listener.onHideNext(isAtEnd());
			listener.onHidePre(!canScrollBack());
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Skips checks made by rebuild and the -1 sent when the check is cleared.
		if (updating || checkedId == -1) {
			return;
		}
		VehicleTypeRadio radio = (VehicleTypeRadio) group.findViewById(checkedId);
		if (listener != null && radio != null && radio.isChecked()) {
			listener.onVehicleNearHorizontalChanged(radio.getVehicleId(), true);
		}
	}
}

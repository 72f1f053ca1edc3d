/*
 * Rebuilds a row of VehicleTypeRadio buttons from a vehicle type's children and reports the
 * choices a user makes to registered listeners. updateVehicleNear reads the current choice before
 * tearing the buttons down, then raises the updating flag while it checks one button itself.
 * onCheckedChanged skips anything seen while that flag is up. getVehicleId maps the checked
 * button's view id back to its vehicle id.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.RadioGroup;

import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The children of one multi vehicle type as a row of VehicleTypeRadio buttons. A tap on a button
 * tells every listener (isManual true). The checked child stays checked across refreshes while it
 * is still listed; otherwise the first child is checked.
 */
public class VehicleRadioGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {
	private static final int ICON_SIZE_DP = 60;

	public interface Listener {
		void onVehicleViewOptionChanged(String vehicleId, boolean isManual);
	}

	private final List<Listener> listeners = new ArrayList<>();
	private VehicleNear vehicleNear;
	/**
	 * True only inside updateVehicleNear, so the clearCheck and check calls made there don't reach
	 * listeners.
	 */
	private boolean updating;

	public VehicleRadioGroup(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setOnCheckedChangeListener(this);
	}

	/**
	 * A listener already present (by equals) is not added twice.
	 */
	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public VehicleNear getVehicleNear() {
		return vehicleNear;
	}

	/**
	 * Rebuilds the buttons from the type's children.
	 */
	public void updateVehicleNear(VehicleNear vehicleNear) {
		// Read before clearCheck and removeAllViews, which lose the previous choice.
		String selectedId = getCheckedVehicleId();
		this.vehicleNear = vehicleNear;
		updating = true;
		clearCheck();
		removeAllViews();
		Picasso picasso = Picasso.with(getContext());
		String imageUrl = DeviceDB.getInstance(getContext()).getImageUrl();
		// Converts dp to pixels using the system display metrics: at densityDpi 480 the icon is
		// 480 * 60 / 160 = 180 px.
		int iconSize = (int) (Resources.getSystem().getDisplayMetrics().densityDpi * ICON_SIZE_DP / 160f);
		VehicleTypeRadio selected = null;
		if (vehicleNear.getChild() != null) {
			for (VehicleNear child : vehicleNear.getChild()) {
				VehicleTypeRadio radio = new VehicleTypeRadio(getContext());
				// The generated id is what check() and findViewById use to find this button again.
				radio.setId(generateViewId());
				radio.setVehicleId(child.getVehicleType());
				radio.setText(TextUtils.isEmpty(child.getDisplayName()) ? child.getVehicleType() : child.getDisplayName());
				radio.setButtonDrawable(null);
				radio.setChecked(false);
				if (!TextUtils.isEmpty(child.getIcon())) {
					radio.setUrl(picasso, imageUrl + child.getIcon(), iconSize);
				}
				addView(radio);
				// The first child is taken by default, then replaced by the child whose type
				// matches the previous choice, if there is one.
				if (selected == null || child.getVehicleType().equals(selectedId)) {
					selected = radio;
				}
			}
		}
		// With no children nothing is checked, so getVehicleId then answers null.
		if (selected != null) {
			check(selected.getId());
		}
		updating = false;
	}

	/**
	 * The checked child's vehicle id, or null when the type has no children.
	 */
	public String getVehicleId() {
		return getCheckedVehicleId();
	}

	private String getCheckedVehicleId() {
		int checkedId = getCheckedRadioButtonId();
		if (checkedId == -1) {
			return null;
		}
		VehicleTypeRadio radio = (VehicleTypeRadio) findViewById(checkedId);
		return radio != null ? radio.getVehicleId() : null;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// -1 arrives from clearCheck; neither it nor the rebuild's own check is a user choice.
		if (updating || checkedId == -1) {
			return;
		}
		VehicleTypeRadio radio = (VehicleTypeRadio) findViewById(checkedId);
		if (radio != null && radio.isChecked()) {
			// Iterates over a copy so a listener can remove itself during the callback.
			for (Listener listener : new ArrayList<>(listeners)) {
				listener.onVehicleViewOptionChanged(radio.getVehicleId(), true);
			}
		}
	}
}

/*
 * Shows one equal-width text label per vehicle type in a horizontal row, with side padding sized
 * so each label sits centred under the seek bar node of the same index. setVehicleNears rebuilds
 * the labels and keeps the list. onMeasure uses that list's size to work out the padding before
 * LinearLayout splits the remaining width among the weighted labels.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.mivitra.taxi.client.core.util.PaddingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the vehicle types under the seek bar's nodes. The seek bar keeps
 * PaddingUtils.paddingRadio on each side and spreads its nodes evenly between, so each name
 * is one node gap wide and centred on its node.
 */
public class VehicleLabel extends LinearLayout {
	private List<VehicleNear> vehicleNears = new ArrayList<>();

	public VehicleLabel(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public VehicleLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setVehicleNears(List<VehicleNear> vehicleNears) {
		this.vehicleNears = vehicleNears;
		removeAllViews();
		for (VehicleNear vehicleNear : vehicleNears) {
			TextView label = new TextView(getContext());
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setTextColor(ContextCompat.getColor(getContext(), R.color.textCartypeName));
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setText(TextUtils.isEmpty(vehicleNear.getDisplayName()) ? vehicleNear.getVehicleType()
					: vehicleNear.getDisplayName());
			// Width 0 with weight 1 gives every label the same share of the width left inside the
			// padding.
			addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int size = vehicleNears.size();
		int padding = 0;
		if (size > 1 && width > 0) {
			int paddingX = PaddingUtils.paddingRadio(getContext(), size);
			int gap = (width - 2 * paddingX) / (size - 1);
			// Worked: width 1080, four types and paddingX 240 give gap (1080 - 480) / 3 = 200 and
			// padding 240 - 100 = 140. Each label is then (1080 - 280) / 4 = 200 wide, and the
			// first centre falls at 140 + 100 = 240. When half a gap exceeds paddingX the padding
			// is held at 0.
			padding = Math.max(0, paddingX - gap / 2);
		}
		// setPadding is called only when the value changes, since it requests another layout.
		if (padding != getPaddingLeft() || padding != getPaddingRight()) {
			setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
		}
		// Padding must be set before LinearLayout measures, because the weighted split uses the
		// width inside it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

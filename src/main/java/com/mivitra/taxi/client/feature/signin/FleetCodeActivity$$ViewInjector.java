/*
 * Binds FleetCodeActivity's views: inject assigns the fleet-code field and wires the continue
 * button to OnContinueClick, and reset clears the field.
 */
package com.mivitra.taxi.client.feature.signin;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class FleetCodeActivity$$ViewInjector<T extends FleetCodeActivity> implements ButterKnife.Injector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {

		target.edtFleetCode = finder.castView(finder
				.findRequiredView(source, R.id.edtFleetCode,
						"field 'edtFleetCode'"), R.id.edtFleetCode,
				"field 'edtFleetCode'");
		
		((View) finder.findRequiredView(source,
				R.id.btnContinueFleet, "method 'OnContinueClick'"))
				.setOnClickListener(new DebouncingOnClickListener() {

					// The debouncing base class drops clicks that arrive right after a previous
					// one, so rapid taps call OnContinueClick only once.
					@Override
					public void doClick(View p0) {
						target.OnContinueClick();

					}
				});
	}

	@Override
	public void reset(T target) {
		target.edtFleetCode = null;
	}
}

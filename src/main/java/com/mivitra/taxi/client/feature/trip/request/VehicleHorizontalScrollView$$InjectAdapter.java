/*
 * Lets Dagger fill VehicleHorizontalScrollView's Picasso field. attach resolves the Picasso
 * binding through the linker, getDependencies reports it as a members dependency, and
 * injectMembers copies its current value into the field. attach must run before injectMembers, or
 * the binding is still null.
 */
package com.mivitra.taxi.client.feature.trip.request;

import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members-only binding that sets the Picasso field of a VehicleHorizontalScrollView. The
 * view is built by its callers, so there is no Provider.
 */
public final class VehicleHorizontalScrollView$$InjectAdapter extends Binding<VehicleHorizontalScrollView>
		implements MembersInjector<VehicleHorizontalScrollView> {
	private Binding<Picasso> picasso;

	public VehicleHorizontalScrollView$$InjectAdapter() {
		// The null provide key and the members/ key make this a members-injection binding only,
		// not a source of new views.
		super(null, "members/com.mivitra.taxi.client.feature.trip.request.VehicleHorizontalScrollView", NOT_SINGLETON, VehicleHorizontalScrollView.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", VehicleHorizontalScrollView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(picasso);
	}

	@Override
	public void injectMembers(VehicleHorizontalScrollView object) {
		object.picasso = picasso.get();
	}
}

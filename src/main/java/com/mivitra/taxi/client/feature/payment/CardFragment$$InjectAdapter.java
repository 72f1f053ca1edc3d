/*
 * Dagger binding that builds a CardFragment and fills its injected members. attach resolves two
 * bindings through the linker, and getDependencies reports both as members-injection dependencies.
 * get creates the fragment with the no-argument constructor and passes it to injectMembers, which
 * sets actionBar and then lets the PsgFragment binding fill the superclass fields. attach has to
 * run before get or injectMembers, because both binding fields are null until then.
 */
package com.mivitra.taxi.client.feature.payment;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgFragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardFragment$$InjectAdapter extends Binding<CardFragment>
		implements MembersInjector<CardFragment>, Provider<CardFragment> {
	private Binding<ActionBar> actionBarBinding;
	private Binding<PsgFragment> psgFragmentBinding;

	public CardFragment$$InjectAdapter() {
		super("com.mivitra.taxi.client.feature.payment.CardFragment", "members/com.mivitra.taxi.client.feature.payment.CardFragment", false, CardFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", CardFragment.class, getClass().getClassLoader());
		// The "members/" key asks for PsgFragment's members injector rather than a provider, so
		// injectMembers below can fill the superclass fields on this same object.
		psgFragmentBinding = (Binding<PsgFragment>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgFragment", CardFragment.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(actionBarBinding);
		injectMembersBindings.add(psgFragmentBinding);
	}

	@Override
	public CardFragment get() {
		CardFragment result = new CardFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(CardFragment object) {
		object.actionBar = actionBarBinding.get();
		psgFragmentBinding.injectMembers(object);
	}
}

/*
 * Supplies NewBookFragment objects to the Dagger object graph and fills the fields the fragment
 * expects to be injected. The linker first calls attach, which resolves bindings for an ActionBar,
 * a Picasso and the members of PsgFragment. Then get creates a fragment, and injectMembers sets
 * this class's two fields before passing the same object to the superclass binding.
 */
package com.mivitra.taxi.client.feature.trip;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgFragment;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NewBookFragment$$InjectAdapter extends Binding<NewBookFragment> implements MembersInjector<NewBookFragment>, Provider<NewBookFragment> {
  private Binding<ActionBar> actionBar;
  private Binding<Picasso> picasso;
  private Binding<PsgFragment> supertype;

  public NewBookFragment$$InjectAdapter() {
    // Registers the binding under both the plain type key and the members/ key. The false marks it
    // as not a singleton, so each call to get builds a new fragment.
    super("com.mivitra.taxi.client.feature.trip.NewBookFragment", "members/com.mivitra.taxi.client.feature.trip.NewBookFragment", false, NewBookFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", NewBookFragment.class, getClass().getClassLoader());
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", NewBookFragment.class, getClass().getClassLoader());
    supertype = (Binding<PsgFragment>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgFragment", NewBookFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NewBookFragment get() {
    NewBookFragment result = new NewBookFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NewBookFragment object) {
    object.actionBar = actionBar.get();
    object.picasso = picasso.get();
    // This runs after the subclass fields are set, so PsgFragment's binding fills its own injected
    // fields on the same object.
    supertype.injectMembers(object);
  }

}

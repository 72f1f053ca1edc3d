/*
 * Dagger binding for ProfileEditActivity, which creates the activity and fills its injected
 * fields. The linker calls attach first to resolve the Picasso and ActionBar bindings and the
 * member binding of the PsgActivity superclass. getDependencies reports those same three bindings
 * so the graph can be checked. get builds an activity with the no-argument constructor and passes
 * it to injectMembers. injectMembers sets the two fields and then lets the superclass binding fill
 * the fields it declares. The binding fields stay null until attach has run, so neither get nor
 * injectMembers works before it.
 */
package com.mivitra.taxi.client.feature.profile;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProfileEditActivity$$InjectAdapter extends Binding<ProfileEditActivity> implements MembersInjector<ProfileEditActivity>, Provider<ProfileEditActivity> {
  private Binding<Picasso> picasso;
  private Binding<ActionBar> actionBar;
  private Binding<PsgActivity> supertype;

  public ProfileEditActivity$$InjectAdapter() {
    // Keys are the class name for providing instances and the "members/" form for field injection;
    // false marks the binding as not a singleton.
    super("com.mivitra.taxi.client.feature.profile.ProfileEditActivity", "members/com.mivitra.taxi.client.feature.profile.ProfileEditActivity", false, ProfileEditActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", ProfileEditActivity.class, getClass().getClassLoader());
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", ProfileEditActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for injection into the superclass's fields, not for a new
    // PsgActivity instance.
    supertype = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", ProfileEditActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into the get set, because get needs nothing
    // beyond the no-argument constructor.
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override public ProfileEditActivity get() {
    ProfileEditActivity result = new ProfileEditActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ProfileEditActivity object) {
    object.picasso = picasso.get();
    object.actionBar = actionBar.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}

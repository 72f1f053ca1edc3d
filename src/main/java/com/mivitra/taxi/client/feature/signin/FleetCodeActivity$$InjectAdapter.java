/*
 * Dagger binding that both creates FleetCodeActivity instances and injects existing ones. attach
 * must run first, to resolve an ActionBar binding and the members binding of PsgActivity. After
 * that, injectMembers sets actionBar and then hands the object to the superclass binding for its
 * inherited fields.
 */
package com.mivitra.taxi.client.feature.signin;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FleetCodeActivity$$InjectAdapter extends Binding<FleetCodeActivity> implements MembersInjector<FleetCodeActivity>, Provider<FleetCodeActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<PsgActivity> supertype;

  public FleetCodeActivity$$InjectAdapter() {
    // Registered under both its provide key and its members key, and not as a singleton.
    super("com.mivitra.taxi.client.feature.signin.FleetCodeActivity", "members/com.mivitra.taxi.client.feature.signin.FleetCodeActivity", false, FleetCodeActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", FleetCodeActivity.class, getClass().getClassLoader());
    supertype = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", FleetCodeActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed as members-injection dependencies, so the linker resolves them before this
    // binding is used.
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FleetCodeActivity get() {
    FleetCodeActivity result = new FleetCodeActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FleetCodeActivity object) {
    object.actionBar = actionBar.get();
    supertype.injectMembers(object);
  }

}

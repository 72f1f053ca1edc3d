/*
 * Dagger binding that both provides and member-injects SearchLocationActivity. attach resolves two
 * bindings from the Linker, and getDependencies reports them so the graph can be checked.
 * injectMembers sets the ActionBar field and then hands the object to PsgActivity's members
 * binding. attach must run before get or injectMembers, because both binding fields stay null
 * until it does.
 */
package com.mivitra.taxi.client.feature.location;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * <p>A Dagger binding that injects the members of SearchLocationActivity.</p>
 * 
 */

public final class SearchLocationActivity$$InjectAdapter extends Binding<SearchLocationActivity> implements MembersInjector<SearchLocationActivity>, Provider<SearchLocationActivity> {
  private Binding<ActionBar> actionBarBinding;
  private Binding<PsgActivity> activityBinding;

  /**
   * The binding is registered under both the provision key and the members key and is not a
   * singleton, so each call to get builds a new activity.
   */
  public SearchLocationActivity$$InjectAdapter() {
    super("com.mivitra.taxi.client.feature.location.SearchLocationActivity", "members/com.mivitra.taxi.client.feature.location.SearchLocationActivity", NOT_SINGLETON, SearchLocationActivity.class);
  }

   @Override 
  public void attach(Linker linker)   {
    actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", SearchLocationActivity.class, getClass().getClassLoader());
    // Requested as a library binding that need not have injections, so linking still succeeds if
    // PsgActivity has no injectable members.
    activityBinding = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", SearchLocationActivity.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

   @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)   {
    injectMembersBindings.add(actionBarBinding);
    injectMembersBindings.add(activityBinding);
  }

   @Override 
  public SearchLocationActivity get()   {
    SearchLocationActivity result = new SearchLocationActivity();
    injectMembers(result);
    return result;
  }

   @Override 
  public void injectMembers(SearchLocationActivity object)   {
    object.actionBar = actionBarBinding.get();
    activityBinding.injectMembers(object);
  }

}

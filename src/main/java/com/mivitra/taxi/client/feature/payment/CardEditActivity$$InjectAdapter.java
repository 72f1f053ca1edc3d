/*
 * Wires Dagger dependencies into CardEditActivity. attach resolves two bindings: one for the
 * ActionBar and the members binding of PsgActivity. getDependencies reports both as
 * member-injection dependencies. injectMembers sets the actionBar field and then hands the same
 * object to the PsgActivity injector for its own fields. get creates a new activity and injects
 * it, so attach must run before get or injectMembers.
 */
package com.mivitra.taxi.client.feature.payment;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardEditActivity$$InjectAdapter extends Binding<CardEditActivity> implements MembersInjector<CardEditActivity>, Provider<CardEditActivity> {
  private Binding<ActionBar> actionBarBinding;
  private Binding<PsgActivity> psgActivityBinding;

  public CardEditActivity$$InjectAdapter() {
    super("com.mivitra.taxi.client.feature.payment.CardEditActivity", "members/com.mivitra.taxi.client.feature.payment.CardEditActivity", false, CardEditActivity.class);
  }

  @Override public void attach(Linker linker) {
    actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", CardEditActivity.class, getClass().getClassLoader());
    // This is requested as a members binding, so it fills PsgActivity's injected fields on the
    // given object instead of supplying a separate instance.
    psgActivityBinding = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", CardEditActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBarBinding);
    injectMembersBindings.add(psgActivityBinding);
  }

  @Override public CardEditActivity get() {
    CardEditActivity result = new CardEditActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CardEditActivity object) {
    object.actionBar = actionBarBinding.get();
    psgActivityBinding.injectMembers(object);
  }
}

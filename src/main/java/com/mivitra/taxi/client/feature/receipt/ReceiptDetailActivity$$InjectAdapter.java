/*
 * Builds ReceiptDetailActivity instances for Dagger and fills their injected members. attach looks
 * up two bindings by key: the ActionBar binding and the members-only binding of PsgActivity.
 * getDependencies reports both as member dependencies. get constructs the activity and then calls
 * injectMembers. attach has to run before get or injectMembers, because both read the binding
 * fields it sets.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides ReceiptDetailActivity and injects its members.
 */
public final class ReceiptDetailActivity$$InjectAdapter extends Binding<ReceiptDetailActivity>
    implements MembersInjector<ReceiptDetailActivity>, Provider<ReceiptDetailActivity> {
  private Binding<ActionBar> actionBarBinding;
  private Binding<PsgActivity> psgActivityBinding;

  public ReceiptDetailActivity$$InjectAdapter() {
    // The first key provides the activity and the second injects its members only. The false flag
    // marks the binding as non-singleton, so each get call builds a new activity.
    super("com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity", "members/com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity", false, ReceiptDetailActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", ReceiptDetailActivity.class, getClass().getClassLoader());
    // The members/ key asks only for PsgActivity's own injected fields, so the superclass fills
    // those itself.
    psgActivityBinding = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", ReceiptDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBarBinding);
    injectMembersBindings.add(psgActivityBinding);
  }

  @Override
  public ReceiptDetailActivity get() {
    ReceiptDetailActivity result = new ReceiptDetailActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReceiptDetailActivity object) {
    object.actionBar = actionBarBinding.get();
    // The subclass field is set first, then the superclass members binding injects the inherited
    // fields into the same object.
    psgActivityBinding.injectMembers(object);
  }

}

/*
 * Lets Dagger build and fill a SignInActivity. attach must run first, because it resolves the
 * ActionBar binding and the member binding for the PsgActivity superclass; get and injectMembers
 * read those fields and would fail on null without it. getDependencies reports both bindings as
 * member-injection dependencies, so the linker can check them before injection.
 */
package com.mivitra.taxi.client.feature.signin;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignInActivity$$InjectAdapter extends Binding<SignInActivity> implements MembersInjector<SignInActivity>, Provider<SignInActivity> {
  private Binding<ActionBar> actionBarBinding;
  private Binding<PsgActivity> psgActivityBinding;

  public SignInActivity$$InjectAdapter() {
    super("com.mivitra.taxi.client.feature.signin.SignInActivity", "members/com.mivitra.taxi.client.feature.signin.SignInActivity", false, SignInActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", SignInActivity.class, getClass().getClassLoader());
    psgActivityBinding = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", SignInActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBarBinding);
    injectMembersBindings.add(psgActivityBinding);
  }

  @Override
  public SignInActivity get() {
    SignInActivity result = new SignInActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignInActivity object) {
    object.actionBar = actionBarBinding.get();
    psgActivityBinding.injectMembers(object);
  }

}

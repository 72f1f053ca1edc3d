/*
 * Supplies MyBookDetailActivity instances to the injection framework and fills their injected
 * fields. attach resolves a Picasso binding and the members binding of PsgActivity, and
 * getDependencies reports both as member-injection dependencies. get builds an activity with its
 * no-argument constructor and then runs injectMembers on it.
 */
package com.mivitra.taxi.client.feature.mybook;

import com.mivitra.taxi.client.core.app.PsgActivity;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MyBookDetailActivity$$InjectAdapter extends Binding<MyBookDetailActivity> implements Provider<MyBookDetailActivity>, MembersInjector<MyBookDetailActivity> {
  private Binding<Picasso> picasso;
  private Binding<PsgActivity> supertype;

  public MyBookDetailActivity$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; false marks the
    // binding as not a singleton.
    super("com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity", "members/com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity", false, MyBookDetailActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", MyBookDetailActivity.class, getClass().getClassLoader());
    supertype = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", MyBookDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MyBookDetailActivity get() {
    MyBookDetailActivity result = new MyBookDetailActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MyBookDetailActivity object) {
    object.picasso = picasso.get();
    // The Picasso field is set first; the supertype binding then fills the fields that PsgActivity
    // declares, so inherited members are injected too.
    supertype.injectMembers(object);
  }

}

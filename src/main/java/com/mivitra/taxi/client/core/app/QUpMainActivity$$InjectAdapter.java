/*
 * Dagger binding that can both create a QUpMainActivity and inject an existing one. attach
 * requests an ActionBar binding and the members binding of the superclass PsgActivity. get builds
 * a new instance and passes it to injectMembers. injectMembers sets the actionBar field and then
 * lets the PsgActivity binding fill the inherited fields, so one call covers the whole class
 * hierarchy.
 */
package com.mivitra.taxi.client.core.app;

import android.support.v7.app.ActionBar;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter providing QUpMainActivity and injecting its members.
 */
public final class QUpMainActivity$$InjectAdapter extends Binding<QUpMainActivity>
        implements MembersInjector<QUpMainActivity>, Provider<QUpMainActivity>
{
    private Binding<ActionBar> actionBarBinding;
    private Binding<PsgActivity> activityBinding;

    public QUpMainActivity$$InjectAdapter()
    {
        // Unlike the fragment adapter, this one has a provide key as well as a members key, which
        // is why it also implements Provider.
        super("com.mivitra.taxi.client.core.app.QUpMainActivity", "members/com.mivitra.taxi.client.core.app.QUpMainActivity", false, QUpMainActivity.class);
    }

    @Override
    public void attach(Linker linker)
    {
        actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", QUpMainActivity.class, getClass().getClassLoader());
        // The "members/" key asks for PsgActivity's members injector instead of a provider, so the
        // superclass fields are injected without creating a PsgActivity.
        activityBinding = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", QUpMainActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(actionBarBinding);
        injectMembersBindings.add(activityBinding);
    }

    @Override
    public QUpMainActivity get()
    {
        QUpMainActivity result = new QUpMainActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(QUpMainActivity object)
    {
        object.actionBar = actionBarBinding.get();
        // Chains to the superclass injector on the same object; without this step the inherited
        // fields, such as bus, would stay null.
        activityBinding.injectMembers(object);
    }
}

/*
 * Lets Dagger create and fill a MessagesActivity. attach asks the linker for three bindings:
 * ActionBar, NotificationManager and the members binding of PsgActivity. getDependencies reports
 * all three as members-injection needs, and injectMembers copies the first two values into the
 * activity's fields before passing it to the PsgActivity binding. attach must run before get or
 * injectMembers, because the three binding fields stay null until then.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.app.NotificationManager;
import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MessagesActivity>} 's instances are members injected
 */
public final class MessagesActivity$$InjectAdapter extends Binding<MessagesActivity> implements Provider<MessagesActivity>, MembersInjector<MessagesActivity> {
    private Binding<ActionBar> actionBar;
    private Binding<NotificationManager> notificationManager;
    private Binding<PsgActivity> supertype;

    public MessagesActivity$$InjectAdapter() {
        // The first key is used to provide a new instance and the "members/" key to fill an
        // existing one; false means no single shared instance is kept.
        super("com.mivitra.taxi.client.feature.mybook.MessagesActivity", "members/com.mivitra.taxi.client.feature.mybook.MessagesActivity", false, MessagesActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", MessagesActivity.class, getClass().getClassLoader());
        notificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", MessagesActivity.class, getClass().getClassLoader());
        // Only the members key of the parent class is requested, so PsgActivity's own injected
        // fields get filled but no PsgActivity is ever built.
        supertype = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", MessagesActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are listed as members dependencies because they are only used to set fields,
        // never to construct the object.
        injectMembersBindings.add(actionBar);
        injectMembersBindings.add(notificationManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public MessagesActivity get() {
        // The activity is built with its no-argument constructor and then filled exactly as an
        // existing instance would be.
        MessagesActivity result = new MessagesActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessagesActivity object) {
        object.actionBar = actionBar.get();
        object.notificationManager = notificationManager.get();
        // The parent's fields are filled after this class's two fields, through the parent's own
        // binding.
        supertype.injectMembers(object);
    }

}

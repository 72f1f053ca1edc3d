/*
 * Dagger binding that creates and fills QUPService. attach() looks up the Bus and
 * QUpNotificationManager bindings through the Linker. getDependencies() reports both as
 * member-injection dependencies. injectMembers() copies their current values into the service's
 * bus and notificationManager fields. get() builds a new QUPService with its no-arg constructor
 * and then injects it. attach must run before get or injectMembers, because both Binding fields
 * stay null until then.
 */
package com.mivitra.taxi.client.core.service;

import com.mivitra.taxi.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QUPService$$InjectAdapter extends Binding<QUPService> implements Provider<QUPService>, MembersInjector<QUPService> {
    private Binding<Bus> mBus;
    private Binding<QUpNotificationManager> mNotificationManager;

    public QUPService$$InjectAdapter() {
        // The binding is keyed both for providing the class and for injecting its members, and the
        // false flag means it is not a singleton binding.
        super("com.mivitra.taxi.client.core.service.QUPService", "members/com.mivitra.taxi.client.core.service.QUPService", false, QUPService.class);
    }

    @Override
    public void attach(Linker linker) {
        mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", QUPService.class, getClass().getClassLoader());
        mNotificationManager = (Binding<QUpNotificationManager>) linker.requestBinding("com.mivitra.taxi.client.feature.notification.QUpNotificationManager", QUPService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mBus);
        injectMembersBindings.add(mNotificationManager);
    }

    @Override
    public QUPService get() {
        QUPService result = new QUPService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(QUPService object) {
        object.bus = mBus.get();
        object.notificationManager = mNotificationManager.get();
    }
}

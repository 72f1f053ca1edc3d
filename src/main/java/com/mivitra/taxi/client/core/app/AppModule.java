/*
 * Supplies app-wide singletons: the application as a @ForApp Context, the system
 * NotificationManager, an event Bus, Picasso, a QUpRestAdapter, a LifecycleTracker, and a
 * QUpNotificationManager built from three of these.
 */
package com.mivitra.taxi.client.core.app;

import android.app.NotificationManager;
import android.content.Context;

import com.mivitra.taxi.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxi.library.anotation.ForApp;
import com.mivitra.taxi.library.network.QUpRestAdapter;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * The {@code AppModule} allows the injection of objects for which the lifetime follows the lifetime
 * of an {@link PsgApplication}
 */
@Module(library = true,
        injects = {PsgApplication.class})
public class AppModule {
    private final PsgApplication application;

    public AppModule(PsgApplication application) {
        this.application = application;
    }

    @Provides
    @Singleton
    @ForApp
    Context provideApplicationContext() {
        return application;
    }

    @Provides
    @Singleton
    NotificationManager providerNotificationManager() {
        return (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides
    @Singleton
    Bus provideBus() {
        // The plain Bus is wrapped in BusProvider, so injectors get that wrapper; the return type
        // means BusProvider must extend Bus.
        return new BusProvider(new Bus());
    }

    @Provides
    @Singleton
    Picasso providePicasso() {
        // Calls provideApplicationContext directly instead of taking an injected Context; both
        // give the same application object.
        return Picasso.with(provideApplicationContext());
    }

    @Provides
    @Singleton
    QUpRestAdapter provideLocationRestAdapter() {
        return new QUpRestAdapter();
    }

    @Provides
    @Singleton
    QUpNotificationManager provideQUpNotificationManager(@ForApp Context context, NotificationManager notificationManager, Bus eventBus) {
        return new QUpNotificationManager(context, notificationManager, eventBus);
    }

    @Provides
    @Singleton
    LifecycleTracker provideLifecycleTracker() {
        return new LifecycleTracker();
    }
}

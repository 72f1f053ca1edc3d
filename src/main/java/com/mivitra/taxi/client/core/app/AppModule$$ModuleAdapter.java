/*
 * Registers AppModule's seven provider methods with the Dagger 1 object graph, each under a
 * type-name key with an optional qualifier prefix. Most adapters just hold the module and call its
 * provider from get. The QUpNotificationManager adapter also depends on three other bindings,
 * which the linker hands it in attach before get can run. Because those bindings are singletons,
 * the notification manager receives the same Context, NotificationManager and Bus that other
 * injection sites get.
 */
package com.mivitra.taxi.client.core.app;

import android.app.NotificationManager;
import android.content.Context;

import com.mivitra.taxi.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxi.library.network.QUpRestAdapter;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * This module lists only PsgApplication for members injection.
   */
  private static final String[] INJECTS = { "members/com.mivitra.taxi.client.core.app.PsgApplication", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AppModule$$ModuleAdapter() {
    // Flags as in the module: not overriding, complete, and library.
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, AppModule module) {
    // Keys are exact strings, and the @ForApp prefix here is what separates this Context from
    // ActivityModule's @ForActivity one.
    map.contributeProvidesBinding("@com.mivitra.taxi.library.anotation.ForApp()/android.content.Context", new ProvideApplicationContextProvidesAdapter(module));

    map.contributeProvidesBinding("android.app.NotificationManager", new ProviderNotificationManagerProvidesAdapter(module));

    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));

    // The module builds Picasso from the application Context, so this binding does not depend on
    // any activity.
    map.contributeProvidesBinding("com.squareup.picasso.Picasso", new ProvidePicassoProvidesAdapter(module));

    // Registered under the QUpRestAdapter type alone, so any injection of that type receives this
    // one instance.
    map.contributeProvidesBinding("com.mivitra.taxi.library.network.QUpRestAdapter", new ProvideLocationRestAdapterProvidesAdapter(module));

    map.contributeProvidesBinding("com.mivitra.taxi.client.feature.notification.QUpNotificationManager", new ProvideQUpNotificationManagerProvidesAdapter(module));

    map.contributeProvidesBinding("com.mivitra.taxi.client.core.app.LifecycleTracker", new ProvideLifecycleTrackerProvidesAdapter(module));
  }

  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final AppModule module;

    public ProvideApplicationContextProvidesAdapter(AppModule module) {
      super("@com.mivitra.taxi.library.anotation.ForApp()/android.content.Context", true, "com.mivitra.taxi.client.core.app.AppModule", "provideApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideApplicationContext();
    }
  }

  public static final class ProviderNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager>
      implements Provider<NotificationManager> {
    private final AppModule module;

    public ProviderNotificationManagerProvidesAdapter(AppModule module) {
      super("android.app.NotificationManager", true, "com.mivitra.taxi.client.core.app.AppModule", "providerNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public NotificationManager get() {
      // Delegates to the module method spelled providerNotificationManager, matching the name
      // recorded in the constructor.
      return module.providerNotificationManager();
    }
  }

  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus>
      implements Provider<Bus> {
    private final AppModule module;

    public ProvideBusProvidesAdapter(AppModule module) {
      super("com.squareup.otto.Bus", true, "com.mivitra.taxi.client.core.app.AppModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public Bus get() {
      return module.provideBus();
    }
  }

  public static final class ProvidePicassoProvidesAdapter extends ProvidesBinding<Picasso>
      implements Provider<Picasso> {
    private final AppModule module;

    public ProvidePicassoProvidesAdapter(AppModule module) {
      super("com.squareup.picasso.Picasso", true, "com.mivitra.taxi.client.core.app.AppModule", "providePicasso");
      this.module = module;
      setLibrary(true);
    }

    @Override public Picasso get() {
      return module.providePicasso();
    }
  }

  public static final class ProvideLocationRestAdapterProvidesAdapter extends ProvidesBinding<QUpRestAdapter>
      implements Provider<QUpRestAdapter> {
    private final AppModule module;

    public ProvideLocationRestAdapterProvidesAdapter(AppModule module) {
      super("com.mivitra.taxi.library.network.QUpRestAdapter", true, "com.mivitra.taxi.client.core.app.AppModule", "provideLocationRestAdapter");
      this.module = module;
      setLibrary(true);
    }

    @Override public QUpRestAdapter get() {
      return module.provideLocationRestAdapter();
    }
  }

  public static final class ProvideQUpNotificationManagerProvidesAdapter extends ProvidesBinding<QUpNotificationManager>
      implements Provider<QUpNotificationManager> {
    private final AppModule module;
    /**
     * Filled in attach; they stay null until the linker links this binding, so get must not run
     * earlier.
     */
    private Binding<Context> contextBinding;
    private Binding<NotificationManager> notificationManagerBinding;
    private Binding<Bus> busBinding;

    public ProvideQUpNotificationManagerProvidesAdapter(AppModule module) {
      super("com.mivitra.taxi.client.feature.notification.QUpNotificationManager", true, "com.mivitra.taxi.client.core.app.AppModule", "provideQUpNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Each request names AppModule.class as the requiring type and uses this class's loader; the
      // @ForApp key selects the application Context, not the activity one.
      contextBinding = (Binding<Context>) linker.requestBinding("@com.mivitra.taxi.library.anotation.ForApp()/android.content.Context", AppModule.class, getClass().getClassLoader());
      notificationManagerBinding = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", AppModule.class, getClass().getClassLoader());
      busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", AppModule.class, getClass().getClassLoader());
    }

    /**
     * Reporting the three bindings as get-time dependencies lets the graph's validation see what
     * this provider needs.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(contextBinding);
      getBindings.add(notificationManagerBinding);
      getBindings.add(busBinding);
    }

    /**
     * Each call resolves the three dependencies through their bindings; since all three are
     * singletons, repeated calls would pass the same Context, NotificationManager and Bus.
     */
    @Override public QUpNotificationManager get() {
      return module.provideQUpNotificationManager(contextBinding.get(), notificationManagerBinding.get(), busBinding.get());
    }
  }

  public static final class ProvideLifecycleTrackerProvidesAdapter extends ProvidesBinding<LifecycleTracker>
      implements Provider<LifecycleTracker> {
    private final AppModule module;

    public ProvideLifecycleTrackerProvidesAdapter(AppModule module) {
      super("com.mivitra.taxi.client.core.app.LifecycleTracker", true, "com.mivitra.taxi.client.core.app.AppModule", "provideLifecycleTracker");
      this.module = module;
      setLibrary(true);
    }

    /**
     * This provider has no dependencies, so like the simpler adapters it skips attach and
     * getDependencies.
     */
    @Override public LifecycleTracker get() {
      return module.provideLifecycleTracker();
    }
  }
}

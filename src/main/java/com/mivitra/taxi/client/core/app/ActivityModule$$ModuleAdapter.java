/*
 * Registers ActivityModule's two provider methods with the Dagger 1 object graph under string
 * keys, so the listed activities and fragments can receive the activity Context and ActionBar.
 * getBindings adds one adapter per key, and each adapter holds the module instance and calls its
 * provider method from get. Neither provider takes arguments, so the adapters request no other
 * bindings and override neither attach nor getDependencies.
 */
package com.mivitra.taxi.client.core.app;

import android.content.Context;
import android.support.v7.app.ActionBar;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class ActivityModule$$ModuleAdapter extends ModuleAdapter<ActivityModule> {
  /**
   * These mirror the classes named in the module's injects list, in the same order.
   */
  private static final String[] INJECTS = { "members/com.mivitra.taxi.client.feature.signin.SignInActivity", "members/com.mivitra.taxi.client.feature.intro.IntroActivity", "members/com.mivitra.taxi.client.core.app.QUpMainActivity", "members/com.mivitra.taxi.client.feature.profile.ProfileEditActivity", "members/com.mivitra.taxi.client.feature.payment.CardEditActivity", "members/com.mivitra.taxi.client.feature.mybook.MyBookActivity", "members/com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity", "members/com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity", "members/com.mivitra.taxi.client.feature.inbox.InboxFragment", "members/com.mivitra.taxi.client.feature.about.TermOfUseActivity", "members/com.mivitra.taxi.client.feature.about.AboutFragment", "members/com.mivitra.taxi.client.feature.location.SearchLocationActivity", "members/com.mivitra.taxi.client.feature.location.SearchLocationActivity", "members/com.mivitra.taxi.client.feature.launch.SplashActivity", "members/com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity", "members/com.mivitra.taxi.client.feature.mybook.MessagesActivity", "members/com.mivitra.taxi.client.feature.update.UpdateActivity", "members/com.mivitra.taxi.client.feature.signin.FleetCodeActivity", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ActivityModule$$ModuleAdapter() {
    // The false flag is overrides and the two trues are complete and library, mirroring the
    // @Module settings; no includes or static injections are declared.
    super(ActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * The Context key carries the module's @ForActivity qualifier; the ActionBar key has none.
   */
  @Override public void getBindings(BindingsGroup map, ActivityModule module) {
    // The key string must equal the one requested at injection points exactly, qualifier prefix
    // included, or the Context lookup fails.
    map.contributeProvidesBinding("@com.mivitra.taxi.library.anotation.ForActivity()/android.content.Context", new ProvideActivityContextProvidesAdapter(module));

    map.contributeProvidesBinding("android.support.v7.app.ActionBar", new ProvideActionBarProvidesAdapter(module));
  }

  public static final class ProvideActivityContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final ActivityModule module;

    public ProvideActivityContextProvidesAdapter(ActivityModule module) {
      // Arguments are the key, the singleton flag (true, from @Singleton), and the module class
      // and method name that describe where the binding comes from.
      super("@com.mivitra.taxi.library.anotation.ForActivity()/android.content.Context", true, "com.mivitra.taxi.client.core.app.ActivityModule", "provideActivityContext");
      this.module = module;
      // Library mode keeps the graph from flagging this binding when nothing injects it.
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideActivityContext();
    }
  }

  public static final class ProvideActionBarProvidesAdapter extends ProvidesBinding<ActionBar>
      implements Provider<ActionBar> {
    private final ActivityModule module;

    public ProvideActionBarProvidesAdapter(ActivityModule module) {
      super("android.support.v7.app.ActionBar", true, "com.mivitra.taxi.client.core.app.ActivityModule", "provideActionBar");
      this.module = module;
      setLibrary(true);
    }

    @Override public ActionBar get() {
      return module.provideActionBar();
    }
  }
}

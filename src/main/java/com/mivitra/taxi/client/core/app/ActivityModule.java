/*
 * Supplies objects tied to one PsgActivity to a graph that extends the AppModule graph: the
 * activity itself as a @ForActivity Context and its support ActionBar. Both providers read the
 * activity captured in the constructor, so each activity needs its own module instance. @Singleton
 * then caches each value for the life of that graph.
 */
package com.mivitra.taxi.client.core.app;

import android.content.Context;
import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.feature.about.AboutFragment;
import com.mivitra.taxi.client.feature.about.TermOfUseActivity;
import com.mivitra.taxi.client.feature.inbox.InboxFragment;
import com.mivitra.taxi.client.feature.intro.IntroActivity;
import com.mivitra.taxi.client.feature.launch.SplashActivity;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.mivitra.taxi.client.feature.mybook.MessagesActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity;
import com.mivitra.taxi.client.feature.payment.CardEditActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;
import com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxi.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.mivitra.taxi.client.feature.update.UpdateActivity;
import com.mivitra.taxi.library.anotation.ForActivity;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * The {@code ActivityModule} allows the injection of objects for which the lifetime follows the
 * lifetime of an {@link PsgActivity}
 */
@Module(
        addsTo = AppModule.class,
        library = true,
        injects = {SignInActivity.class,
                IntroActivity.class,
                QUpMainActivity.class,
                ProfileEditActivity.class,
                CardEditActivity.class,
                MyBookActivity.class,
                MyBookDetailActivity.class,
                ReceiptDetailActivity.class,
                InboxFragment.class,
                TermOfUseActivity.class,
                AboutFragment.class,
                SearchLocationActivity.class,
                SearchLocationActivity.class,
                SplashActivity.class,
                PaymentCompletedActivity.class,
                MessagesActivity.class,
                UpdateActivity.class,
                FleetCodeActivity.class})
public class ActivityModule {
    // Source of every value this module provides; held for as long as the module and its graph
    // live.
    private final PsgActivity activity;

    public ActivityModule(PsgActivity activity) {
        this.activity = activity;
    }

    @Provides
    @Singleton
    @ForActivity
    Context provideActivityContext() {
        // This is separate from AppModule's @ForApp Context, and the qualifier is what lets both
        // Context bindings exist in one graph.
        return activity;
    }

    @Provides
    @Singleton
    ActionBar provideActionBar() {
        // Because of @Singleton the first result is cached for the graph's life, and later
        // injections get the same object even if the activity's action bar changes.
        return activity.getSupportActionBar();
    }
}

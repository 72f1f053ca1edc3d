package com.mivitra.taxi.client.core.app;

import com.mivitra.taxi.client.feature.about.AboutFragment;
import com.mivitra.taxi.client.feature.intro.IntroFragment;
import com.mivitra.taxi.client.feature.location.SearchLocationFragment;
import com.mivitra.taxi.client.feature.mybook.MyBookFragment;
import com.mivitra.taxi.client.feature.payment.CardFragment;
import com.mivitra.taxi.client.feature.payment.CardManagerFragment;
import com.mivitra.taxi.client.feature.profile.ProfileFragment;
import com.mivitra.taxi.client.feature.receipt.ReceiptFragment;
import com.mivitra.taxi.client.feature.refer.ReferFragment;
import com.mivitra.taxi.client.feature.trip.NewBookFragment;
import com.mivitra.taxi.client.feature.trip.request.VehicleHorizontalScrollView;

import dagger.Module;

/**
 * The {@code FragmentModule} allows the injection of the fragments and views hosted by a
 * {@link PsgActivity}. It is added onto the activity graph by PsgActivity.inject.
 */
@Module(
        addsTo = ActivityModule.class,
        library = true,
        injects = {IntroFragment.class,
                MyBookFragment.class,
                SearchLocationFragment.class,
                NewBookFragment.class,
                AboutFragment.class,
                ReferFragment.class,
                ProfileFragment.class,
                ReceiptFragment.class,
                CardFragment.class,
                CardManagerFragment.class,
                VehicleHorizontalScrollView.class})
public class FragmentModule {
}

/*
 * Lists the classes that Dagger 1 may members-inject through FragmentModule; this adapter
 * registers no provider bindings.
 */
package com.mivitra.taxi.client.core.app;

import dagger.internal.ModuleAdapter;

public final class FragmentModule$$ModuleAdapter extends ModuleAdapter<FragmentModule> {
 private static final String[] INJECTS = { "members/com.mivitra.taxi.client.feature.intro.IntroFragment", "members/com.mivitra.taxi.client.feature.mybook.MyBookFragment", "members/com.mivitra.taxi.client.feature.location.SearchLocationFragment", "members/com.mivitra.taxi.client.feature.trip.NewBookFragment", "members/com.mivitra.taxi.client.feature.about.AboutFragment", "members/com.mivitra.taxi.client.feature.refer.ReferFragment", "members/com.mivitra.taxi.client.feature.profile.ProfileFragment", "members/com.mivitra.taxi.client.feature.receipt.ReceiptFragment", "members/com.mivitra.taxi.client.feature.payment.CardFragment", "members/com.mivitra.taxi.client.feature.payment.CardManagerFragment", "members/com.mivitra.taxi.client.feature.trip.request.VehicleHorizontalScrollView", };
 private static final Class<?>[] STATIC_INJECTIONS = { };
 private static final Class<?>[] INCLUDES = { };
 
 public FragmentModule$$ModuleAdapter() {
   // Same flags as the other modules: not overriding, complete, library.
   super(FragmentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
 }
 
 /**
  * Lets the graph create the module itself with its no-argument constructor, unlike ActivityModule
  * and AppModule, whose constructors need an instance passed in.
  */
 @Override public FragmentModule newModule() {
   return new FragmentModule();
 }
}

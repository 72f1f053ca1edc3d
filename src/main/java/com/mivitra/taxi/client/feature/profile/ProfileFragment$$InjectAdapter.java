package com.mivitra.taxi.client.feature.profile;

import com.mivitra.taxi.client.core.app.PsgFragment;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for ProfileFragment. It sets the Picasso field and then injects the PsgFragment
 * members.
 */
public final class ProfileFragment$$InjectAdapter extends Binding<ProfileFragment>
         implements MembersInjector<ProfileFragment>, Provider<ProfileFragment> {
   private Binding<Picasso> picasso;
   private Binding<PsgFragment> supertype;

   public ProfileFragment$$InjectAdapter() {
      super("com.mivitra.taxi.client.feature.profile.ProfileFragment", "members/com.mivitra.taxi.client.feature.profile.ProfileFragment", NOT_SINGLETON, ProfileFragment.class);
   }
   
   /** 
    * Used internally to link bindings/providers together at run time
    * according to their dependency graph.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void attach(Linker linker) {
      picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", ProfileFragment.class, getClass().getClassLoader());
      // The "members/" key asks only for member injection of the supertype, not for a way to
      // construct PsgFragment.
      supertype = (Binding<PsgFragment>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgFragment", ProfileFragment.class, getClass().getClassLoader(), false, true);
   }
   
   /** 
    * Used internally obtain dependency information, such as for cyclical
    * graph detection.
    */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(picasso);
      injectMembersBindings.add(supertype);
   }

   /** 
    * Returns the fully provisioned instance satisfying the contract for
    * {@code Provider<ProfileFragment>}.
    */
   @Override
   public ProfileFragment get() {
      ProfileFragment result = new ProfileFragment();
      injectMembers(result);
      return result;
   }
   
   /** 
    * Injects any {@code @Inject} annotated fields in the given instance,
    * satisfying the contract for {@code Provider<ProfileFragment>}.
    */
   @Override
   public void injectMembers(ProfileFragment object) {
      // Picasso is assigned first, and then the supertype injects its own fields into the same
      // instance.
      object.picasso = picasso.get();
      supertype.injectMembers(object);
   }

}

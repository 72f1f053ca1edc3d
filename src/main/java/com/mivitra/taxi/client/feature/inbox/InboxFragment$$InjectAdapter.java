package com.mivitra.taxi.client.feature.inbox;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgFragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation representing {@link javax.inject.Inject} injections for the {@link InboxFragment}.
 * It also acts as both a {@link Provider} and {@link MembersInjector} for the {@link InboxFragment}.
 */
public final class InboxFragment$$InjectAdapter extends Binding<InboxFragment>
    implements Provider<InboxFragment>, MembersInjector<InboxFragment>
{
  private Binding<ActionBar> actionBar;
  private Binding<PsgFragment> supertype;

  public InboxFragment$$InjectAdapter()
  {
    // Registers under the provider key and the members-injection key; false marks the binding as
    // not a singleton.
    super( "com.mivitra.taxi.client.feature.inbox.InboxFragment",
        "members/com.mivitra.taxi.client.feature.inbox.InboxFragment",
        false, InboxFragment.class );
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings( "unchecked" )
  @Override
  public void attach( Linker linker )
  {
    actionBar = (Binding<ActionBar>) linker.requestBinding( "android.support.v7.app.ActionBar",
        InboxFragment.class, getClass().getClassLoader() );
    // Requests PsgFragment's member binding so the superclass's injected fields are filled as
    // well.
    supertype = (Binding<PsgFragment>) linker.requestBinding( "members/com.mivitra.taxi.client.core.app.PsgFragment",
        InboxFragment.class, getClass().getClassLoader(), false, true );
  }

  @Override
  public void getDependencies( Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings )
  {
    injectMembersBindings.add( actionBar );
    injectMembersBindings.add( supertype );
  }

  @Override
  public InboxFragment get()
  {
    // Each call builds a new fragment and injects it before returning.
    InboxFragment result = new InboxFragment();
    injectMembers( result );
    return result;
  }

  @Override
  public void injectMembers( InboxFragment object )
  {
    // Sets this class's own field first, then hands over to the superclass binding for inherited
    // fields.
    object.actionBar = actionBar.get();
    supertype.injectMembers( object );
  }

}

/*
 * Dagger binding that injects the members of PsgFragment and cannot provide one. attach resolves
 * the Bus binding, getDependencies reports it as a members dependency, and injectMembers copies
 * its value into the fragment's bus field. attach must run before injectMembers, because
 * busBinding stays null until then.
 */
package com.mivitra.taxi.client.core.app;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter injecting the members of PsgFragment.
 */
public final class PsgFragment$$InjectAdapter extends Binding<PsgFragment>
        implements MembersInjector<PsgFragment>
{
    private Binding<Bus> busBinding;

    public PsgFragment$$InjectAdapter()
    {
        // The null provide key leaves only the members key, so this binding can inject an existing
        // fragment but never create one; false marks it non-singleton.
        super(null, "members/com.mivitra.taxi.client.core.app.PsgFragment", false, PsgFragment.class);
    }

    @Override
    public void attach(Linker linker)
    {
        busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PsgFragment.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(busBinding);
    }

    @Override
    public void injectMembers(PsgFragment object)
    {
        object.bus = busBinding.get();
    }
}

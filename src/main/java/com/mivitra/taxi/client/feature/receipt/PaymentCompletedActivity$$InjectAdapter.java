/*
 * Wires the receipt activity's injected members for Dagger. attach resolves two bindings through
 * the linker, and getDependencies reports both of them as members-injection dependencies.
 * injectMembers sets the action bar field and then hands the object to the base activity's members
 * binding. get builds a new activity and runs the same injection, so both paths leave an instance
 * in the same state.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.support.v7.app.ActionBar;

import com.mivitra.taxi.client.core.app.PsgActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PaymentCompletedActivity$$InjectAdapter extends Binding<PaymentCompletedActivity>
        implements Provider<PaymentCompletedActivity>, MembersInjector<PaymentCompletedActivity> {
    /**
     * Both bindings are set only in attach and stay null until then, so injectMembers needs attach
     * to have run first.
     */
    private Binding<ActionBar> actionBar;
    private Binding<PsgActivity> supertype;

    public PaymentCompletedActivity$$InjectAdapter() {
        super("com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity", "members/com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity", false, PaymentCompletedActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", PaymentCompletedActivity.class, getClass().getClassLoader());
        // The "members/" prefix asks for field injection of the base class, not a way to construct
        // a base instance.
        supertype = (Binding<PsgActivity>) linker.requestBinding("members/com.mivitra.taxi.client.core.app.PsgActivity", PaymentCompletedActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(actionBar);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PaymentCompletedActivity get() {
        PaymentCompletedActivity result = new PaymentCompletedActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PaymentCompletedActivity object) {
        // Fills this class's own field first, then lets the supertype binding fill the fields that
        // the base class declares.
        object.actionBar = actionBar.get();
        supertype.injectMembers(object);
    }

}

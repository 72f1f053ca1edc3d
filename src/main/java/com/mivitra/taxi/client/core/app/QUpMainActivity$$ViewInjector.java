/*
 * ButterKnife injector that finds the activity's drawer layout, menu list and left drawer panel in
 * source, casts and assigns them, and wires item clicks on the menu list to the activity's
 * onItemClick. Each lookup is required, so a missing view fails during injection instead of
 * leaving a null field. reset clears the three fields again.
 */
package com.mivitra.taxi.client.core.app;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

public class QUpMainActivity$$ViewInjector<T extends QUpMainActivity> implements ButterKnife.Injector<T>
{
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source)
    {
        target.mDrawerLayout = finder.castView(finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'"),
                R.id.drawer_layout, "field 'mDrawerLayout'");

        // The list is looked up once and used both for the field and for the click listener.
        View view = finder.findRequiredView(source, R.id.left_drawer, "field 'mDrawerList' and method 'onItemClick'");
        target.mDrawerList = finder.castView(view, R.id.left_drawer, "field 'mDrawerList'");
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
            {
                // Only the position is forwarded. onItemClick applies its same-entry check and
                // closes the drawer.
                target.onItemClick(position);
            }
        });

        target.mDrawerLeft = finder.castView(finder.findRequiredView(source, R.id.drawer_left, "field 'mDrawerLeft'"),
                R.id.drawer_left, "field 'mDrawerLeft'");
    }

    @Override
    public void reset(T target)
    {
        // Nulling the fields drops the references to the views after reset.
        target.mDrawerLayout = null;
        target.mDrawerList = null;
        target.mDrawerLeft = null;
    }
}

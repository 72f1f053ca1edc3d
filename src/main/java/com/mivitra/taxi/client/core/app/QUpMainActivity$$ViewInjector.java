package com.mivitra.taxi.client.core.app;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.mivitra.taxi.R;

/**
 * Binds the drawer views by id. A missing required view throws, naming the field in the message.
 */
public class QUpMainActivity$$ViewInjector<T extends QUpMainActivity> implements ButterKnife.Injector<T>
{
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source)
    {
        target.mDrawerLayout = (DrawerLayout) finder.castView((View) finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'"),
                R.id.drawer_layout, "field 'mDrawerLayout'");

        // One lookup serves both the field and the click listener, so the description names both
        // for the error message.
        View view = (View) finder.findRequiredView(source, R.id.left_drawer, "field 'mDrawerList' and method 'OnItemClick'");
        target.mDrawerList = (ListView) finder.castView(view, R.id.left_drawer, "field 'mDrawerList'");
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
            {
                // Only the position is forwarded. OnItemClick applies its same-entry check and
                // closes the drawer.
                target.OnItemClick(position);
            }
        });

        target.mDrawerLeft = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.drawer_left, "field 'mDrawerLeft'"),
                R.id.drawer_left, "field 'mDrawerLeft'");
    }

    @Override
    public void reset(T target)
    {
        // Clears the field references only. The click listener set in inject stays on the list
        // view.
        target.mDrawerLayout = null;
        target.mDrawerList = null;
        target.mDrawerLeft = null;
    }
}

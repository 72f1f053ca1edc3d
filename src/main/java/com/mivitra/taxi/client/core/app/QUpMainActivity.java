/*
 * Main passenger activity that hosts a navigation drawer and swaps the content_frame fragment as
 * menu entries are picked. setupDrawer fills the menu with items whose ids, not list positions,
 * pick the fragment in onItemClick. Bus events call updateFragment and updateActionBar, which
 * reuse the same selection and swap path. selectedPosition records the current entry, survives
 * recreation through the saved state, and stops swaps to the page already shown. The drawer toggle
 * switches between the drawer icon and a back arrow, and the back key returns to the booking page
 * before leaving the activity.
 */
package com.mivitra.taxi.client.core.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.event.Action0;
import com.mivitra.taxi.client.core.app.event.FragmentEvent;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.menu.MenuAdapter;
import com.mivitra.taxi.client.core.menu.MenuItem;
import com.mivitra.taxi.client.core.model.Inbox;
import com.mivitra.taxi.client.core.service.QUPService;
import com.mivitra.taxi.client.feature.about.AboutFragment;
import com.mivitra.taxi.client.feature.inbox.InboxFragment;
import com.mivitra.taxi.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxi.client.feature.mybook.MyBookActivity;
import com.mivitra.taxi.client.feature.payment.CardManagerFragment;
import com.mivitra.taxi.client.feature.profile.ProfileFragment;
import com.mivitra.taxi.client.feature.receipt.ReceiptFragment;
import com.mivitra.taxi.client.feature.refer.ReferFragment;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.mivitra.taxi.client.feature.trip.NewBookFragment;
import com.mivitra.taxi.client.feature.trip.event.ToolBarNavigationEvent;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class QUpMainActivity extends PsgActivity
{
    static final String MENU_STATE_KEY = "currentMenu";

    /**
     * -1 means nothing is selected yet, so the first onItemClick always passes the same-page
     * check.
     */
    private int selectedPosition = -1;

    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @InjectView(R.id.left_drawer)
    ListView mDrawerList;
    @InjectView(R.id.drawer_left)
    RelativeLayout mDrawerLeft;
    private ActionBarDrawerToggle drawerToggle;

    @Inject
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        startServiceIfNeeded();
        super.onCreate(savedInstanceState);
        // setupDrawer uses the bound drawer views and the toolbar, so it runs after
        // super.onCreate.
        setupDrawer();

        if (savedInstanceState == null)
        {
            // Handle Pending Events
            FragmentEvent event = (FragmentEvent) getIntent().getSerializableExtra("event");
            // On a fresh start an "event" extra picks the first page; otherwise the booking entry
            // opens. With the order in setupDrawer, id 2 sits at position 0.
            if (event != null)
            {
                updateFragment(event);
            }
            else
            {
                try
                {
                MenuAdapter menuAdapter = (MenuAdapter) mDrawerList.getAdapter();
                int bookPosition = menuAdapter.getPositionById(2);
                onItemClick(bookPosition);
                }catch(Exception e){

                }
            }
        }
        else
        {
            // Only the position is restored; the fragment manager restores the fragment itself, so
            // no swap happens here.
            selectedPosition = savedInstanceState.getInt(MENU_STATE_KEY, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Persisting the position keeps the same-page check and onBackPressed correct after
        // recreation.
        outState.putInt(MENU_STATE_KEY, selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.book_activity;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A later intent delivered to this activity can switch pages the same way as the "event"
        // extra in onCreate.
        FragmentEvent event = (FragmentEvent) intent.getSerializableExtra("event");
        if (event != null)
        {
            updateFragment(event);
        }
    }

    @OnItemClick(R.id.left_drawer)
    void onItemClick(final int position)
    {
        // The drawer is closed even when the entry is already shown.
        postAction(new Action0()
        {
            @Override
            public void call()
            {
                mDrawerLayout.closeDrawers();
            }
        });

        // Prevent extra swapping if selected page is the same
        if (position != selectedPosition)
        {
            // The switch goes on the item's id, so reordering the menu does not change which
            // fragment an entry opens.
            MenuItem selectedItem = (MenuItem) mDrawerList.getAdapter().getItem(position);

            final Fragment targetFragment;
            switch (selectedItem.getId())
            {
                case 0:
                    targetFragment = new ProfileFragment();
                    break;
                case 1:
                    targetFragment = new CardManagerFragment();
                    break;
                case 2:
                    targetFragment = new NewBookFragment();
                    break;
                case 3:
                    targetFragment = new MyBookActivity();
                    Bundle bundle = new Bundle();
                    // The menu always opens this page with type 0; updateFragment can pass 1.
                    bundle.putInt("type",0);
                    targetFragment.setArguments(bundle);
                    break;
                case 4:
                    targetFragment = new ReceiptFragment();
                    break;
                case 5:
                    targetFragment = new ReferFragment();
                    break;
                case 6:
                    targetFragment = new InboxFragment();
                    Bundle inboxBundle = new Bundle();
                    targetFragment.setArguments(inboxBundle);
                    break;
                case 7:
                    targetFragment = new AboutFragment();
                    break;
                case 8:
                    // The exit entry sends a log-out request and falls through to default.
                    // targetFragment stays null, so the selection is unchanged, and leaving
                    // happens in onSocketResponse.
                    RequestEvent requestEvent = new RequestEvent(QUPService.ACTION_LOG_OUT,QUpMainActivity.this);
                    requestEvent.setMode(6);
                    callSocket(requestEvent);
                    // Logging out shows no fragment
                default:
                    targetFragment = null;
            }

            if (targetFragment != null)
            {
                // The position is committed before the swap, so a second tap on this entry is
                // ignored even if the posted replace has not run yet.
                selectedPosition = position;

                mDrawerList.setSelection(selectedPosition);
                mDrawerList.setItemChecked(selectedPosition, true);
                drawerToggle.setDrawerIndicatorEnabled(true);

                // The replace is posted so that it runs after the click handling and the
                // drawer-close message queued above.
                postAction(new Action0()
                {
                    @Override
                    public void call()
                    {
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, targetFragment).commit();
                    }
                });
            }
        }
    }

    @Override
    public void onSocketResponse(String event, Object data)
    {
        super.onSocketResponse(event,data);

        switch(event)
        {
            // After a log-out response the sign-in screen opens with the stack cleared, and this
            // activity finishes.
            case QUPService.ACTION_LOG_OUT:
                startActivityClearTop(SignInActivity.class);
                finish();
                break;
        }

    }

    @Override
    public void onRequestNetworkError()
    {
        super.onRequestNetworkError();

        // Posted to the UI thread to reset the list check and the drawer icon to the current page,
        // for example after a failed log-out request.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mDrawerList.setSelection(selectedPosition);
                mDrawerList.setItemChecked(selectedPosition, true);
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Requires drawerToggle from setupDrawer. Syncs the icon with the restored drawer state.
        drawerToggle.syncState();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Lets the toggle adjust its icon to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // With the indicator off, the toggle is skipped. A back-arrow tap then goes to the toolbar
        // navigation listener set in setupDrawer.
        if (drawerToggle.isDrawerIndicatorEnabled())
        {
            // The toggle consumes the home-button tap to open or close the drawer; other items
            // fall through to the superclass.
            return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupDrawer()
    {
        MenuAdapter adapter = new MenuAdapter(QUpMainActivity.this);
        String homeHeading = FleetInfoDB.getInstance(QUpMainActivity.this).getHomeHeading();
        if(TextUtils.isEmpty(homeHeading))
            adapter.add(new MenuItem(2, R.string.menu_book, R.drawable.menu_newbook));
        else
            adapter.add(new MenuItem(2, homeHeading, R.drawable.menu_newbook));
        // Ids here must match the cases in onItemClick. Adding or reordering entries changes
        // positions but not ids.
        adapter.add(new MenuItem(0, R.string.menu_profile, R.drawable.menu_profile));
        adapter.add(new MenuItem(1, R.string.menu_card_manager, R.drawable.menu_payment));
        adapter.add(new MenuItem(3, R.string.menu_my_book, R.drawable.menu_mybooking));
        adapter.add(new MenuItem(4, R.string.menu_receipt, R.drawable.menu_receipt));
        adapter.add(new MenuItem(5, R.string.menu_refer_friends, R.drawable.menu_refer));
        adapter.add(new MenuItem(6, R.string.menu_inbox, R.drawable.menu_inbox));
        adapter.add(new MenuItem(7, R.string.menu_about, R.drawable.menu_about));
        adapter.add(new MenuItem(8, R.string.exit, R.drawable.menu_exit));

        mDrawerList.setAdapter(adapter);

        // The toolbar comes from PsgActivity; the two strings describe the open and closed drawer
        // states.
        drawerToggle = new ActionBarDrawerToggle(QUpMainActivity.this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens, so it does not cover the menu.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }
        };
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the back arrow posts action 1, which updateActionBar turns into a return
                // to the drawer icon.
                bus.post(new ToolBarNavigationEvent(1));
            }
        });
        mDrawerLayout.addDrawerListener(drawerToggle);

        // The injected ActionBar may be null; the home button is enabled only when one exists.
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Subscribe
    public void updateFragment(FragmentEvent event)
    {
        // Closes the drawer for every event, even one whose action maps to no page.
        postAction(new Action0()
        {
            @Override
            public void call()
            {
                mDrawerLayout.closeDrawers();
            }
        });

        // Actions 3, 2 and 6 map to the menu entries with the same ids; any other action leaves
        // targetFragment null, so only the drawer closes.
        int index = -1;
        Fragment targetFragment = null;
        switch(event.getAction())
        {
            case 3:
                index = ((MenuAdapter) mDrawerList.getAdapter()).getPositionById(3);
                // The cast unboxes the model, so a null model or one that is not a Boolean throws
                // here; true opens the page with type 1.
                boolean value = (boolean) event.getModel();
                targetFragment = new MyBookActivity();
                Bundle bundle = new Bundle();
                bundle.putInt("type", value ? 1 : 0);
                targetFragment.setArguments(bundle);
                break;

            case 2:
                index = ((MenuAdapter) mDrawerList.getAdapter()).getPositionById(2);
                targetFragment = new NewBookFragment();
                break;

            case 6:
                index = ((MenuAdapter) mDrawerList.getAdapter()).getPositionById(6);
                Inbox inbox = (Inbox) event.getModel();
                targetFragment = new InboxFragment();
                Bundle inboxBundle = new Bundle();
                inboxBundle.putSerializable("NewInbox", inbox);
                targetFragment.setArguments(inboxBundle);
                break;
        }

        // An event for the page already shown does not swap; for example, an inbox event while the
        // inbox is at its position keeps the current InboxFragment and ignores the new Inbox.
        if (targetFragment != null && index != selectedPosition)
        {
            selectedPosition = index;
            mDrawerList.setSelection(selectedPosition);
            mDrawerList.setItemChecked(selectedPosition, true);
            drawerToggle.setDrawerIndicatorEnabled(true);

            // A final copy is needed so the anonymous Action0 can capture it.
            final Fragment finalTargetFragment = targetFragment;
            postAction(new Action0()
            {
                @Override
                public void call()
                {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, finalTargetFragment).commit();
                }
            });

        }
    }

    @Subscribe
    public void updateActionBar(ToolBarNavigationEvent event)
    {
        switch(event.getAction())
        {
            // Action 0 shows the back arrow in place of the drawer icon; action 1 restores the
            // drawer icon.
            case 0:
                drawerToggle.setDrawerIndicatorEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                break;

            case 1:
                drawerToggle.setDrawerIndicatorEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                break;
        }

        // Redraws the navigation icon so the change shows at once.
        drawerToggle.syncState();
    }

    @Subscribe
    public void updateInboxNumber(InboxEvent event)
    {
        MenuAdapter menuAdapter = ((MenuAdapter)mDrawerList.getAdapter());

        if(menuAdapter != null){
            // Refreshes the drawer rows after an inbox event, skipping it when no adapter is set.
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        // With the drawer open, back only closes it and restores the drawer icon.
        if (mDrawerLayout.isDrawerOpen(mDrawerLeft))
        {
            mDrawerLayout.closeDrawers();
            bus.post(new ToolBarNavigationEvent(1));
        }
        else
        {
            // On any page other than booking, back goes to the booking entry; only from booking
            // does it leave the activity.
            MenuItem selectedItem = (MenuItem) mDrawerList.getAdapter().getItem(selectedPosition);
            if (selectedItem.getId() != 2)
            {
                onItemClick(((MenuAdapter) mDrawerList.getAdapter()).getPositionById(2));
            }
            else
            {
                super.onBackPressed();
            }
        }
    }
}

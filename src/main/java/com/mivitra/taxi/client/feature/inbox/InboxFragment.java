/*
 * Shows the user's inbox as a paged, searchable list, and shows one message's HTML in a web view
 * when a row is tapped or a message is passed under NewInbox. Pages are requested through
 * sendRequest, and the getListInbox reply comes back through onSocketResponse; it replaces the
 * adapter, or is appended to it while onScroll's loadingMore is set. Opening an unread message
 * flags it read in the list and sends readInbox. Rows checked in the list's multi-choice action
 * mode are deleted in one request. The rows and the offset survive recreation as JSON in the saved
 * state.
 */
package com.mivitra.taxi.client.feature.inbox;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.RVSSettingDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.Inbox;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxi.client.feature.trip.event.ToolBarNavigationEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public class InboxFragment extends PsgFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener {
	/**
	 * Saved-state key for the rows as a JSON array of Inbox; whether it holds a value on restore
	 * decides between rebuilding the list and requesting it.
	 */
	public static final String INBOX_DATA = "data";
	public static final String INBOX_START = "start";
	/**
	 * Argument key for an Inbox to open straight into detail view; while one is open, the list is
	 * not requested until the user goes back.
	 */
	public static final String NEW_INBOX = "NewInbox";
	@Inject ActionBar actionBar;
	@InjectView(R.id.lvInbox) ListView mListViewInbox;
	@InjectView(R.id.tvContent) WebView mWebView;
	/**
	 * Offset of the last page requested; it advances by pageSize each time another page is
	 * fetched, and goes back if that page fails.
	 */
	private int startIndex = 0;
	/**
	 * onScroll asks for the next page only when the adapter holds exactly startIndex + pageSize
	 * rows, that is, when the last page came back full.
	 */
	private int pageSize = 20;
	private String inboxJson;
	Menu optionsMenu;
	private InboxAdapter adapter;
    private MenuItem searchItem;
	private SearchView searchView;
    private Inbox selectedInbox;
	/**
	 * Set while a following page is in flight; the reply is then appended instead of replacing the
	 * adapter, and a failure takes back startIndex.
	 */
	private boolean loadingMore;
	/**
	 * Rows checked in the action mode, keyed by list position; null when no mode is active and
	 * after a delete.
	 */
	private SparseArray<Inbox> checkedInboxes;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        setActionBarTitle(R.string.menu_inbox);
		mListViewInbox.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListViewInbox.setMultiChoiceModeListener(this);
		mListViewInbox.setOnScrollListener(this);
		// getArguments() must be set, as it is read outside the try block.
		selectedInbox = (Inbox) getArguments().getSerializable(NEW_INBOX);

		try {
            if (selectedInbox != null) {
                setActionBarTitle(R.string.inbox_details);
                mListViewInbox.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.getSettings().setDefaultTextEncodingName("utf-8");
                mWebView.loadData(selectedInbox.getContent(), "text/html; charset=utf-8", null);
                // Posts action 0; this fragment's own handler acts only on action 1.
                bus.post(new ToolBarNavigationEvent(0));
                markAsRead(selectedInbox);
            } else {
    			// Restoring from the saved JSON rebuilds the list without another server request;
    			// with no rows saved (the first page had not come) the list is requested again.
    			if(savedInstanceState != null && savedInstanceState.getString(INBOX_DATA) != null) {
    				inboxJson = savedInstanceState.getString(INBOX_DATA);
	    			startIndex = savedInstanceState.getInt(INBOX_START);
					// The TypeToken keeps the List<Inbox> element type, which List.class alone
					// would lose.
					List<Inbox> inboxes = new Gson().fromJson(inboxJson, new TypeToken<List<Inbox>>(){}.getType());
					adapter = new InboxAdapter(getActivity(), R.layout.inbox_item, inboxes);
	    			mListViewInbox.setAdapter(adapter);
	    			adapter.notifyDataSetChanged();
    			} else {
					loadInboxes(startIndex, pageSize);
    			}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the offset together with the rows the list holds (every page loaded so far, less
		// the deleted rows, and read as opened), so a restore brings back what was shown.
		if (adapter != null) {
			inboxJson = new Gson().toJson(adapter.getAllItems());
		}
		outState.putInt(INBOX_START, startIndex);
		outState.putString(INBOX_DATA, inboxJson);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.inbox_activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Relies on onCreateOptionsMenu having run, since searchView is only set there.
		searchView.clearFocus();
	}

	/**
	 * Builds a getListInbox request for pageSize rows from offset startIndex, for the user and
	 * fleet stored locally; the parameters hide the fields of the same names.
	 */
	private void loadInboxes(int startIndex, int pageSize) {
		//get UserInfo from local database
		HashMap<String, String> userObject = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
		String userId = userObject.get("userId");
		String fleetId = userObject.get("fleetId");
		JSONObject data = ServiceUtils.getJSONGetListInbox(pageSize, fleetId, startIndex, userId);
		RequestEvent event = new RequestEvent(data, "getListInbox", this);
		sendRequest(event);
	}

	/**
	 * Going back to the list is handled by onToolBarNavigationEvent or onOptionsItemSelected.
	 */
	@OnItemClick(R.id.lvInbox) void onItemClick(int position) {
        searchView.clearFocus();
        searchItem.setVisible(false);
		mListViewInbox.setVisibility(View.GONE);
        Inbox inbox = adapter.getItem(position);
        mWebView.setVisibility(View.VISIBLE);
		setActionBarTitle(R.string.inbox_details);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        assert inbox != null;
        mWebView.loadUrl("about:blank");
        mWebView.loadData(inbox.getContent(), "text/html; charset=utf-8", null);
        bus.post(new ToolBarNavigationEvent(0));
        markAsRead(inbox);
	}

	/**
	 * A message that is already read sends no second readInbox; the row is flagged in the list
	 * before the request goes out.
	 */
	private void markAsRead(Inbox inbox) {
        if(!inbox.isRead()) {
            markReadLocally(inbox);
			String userId = UserInfoDB.getInstance(getActivity()).getUserId();
			JSONObject object = ServiceUtils.getJSONReadInbox(inbox.get_id(),userId);
			RequestEvent event = new RequestEvent(object,"readInbox", this);
			event.setMode(2);
			sendRequest(event);
        }
	}

	/**
	 * Each checked row is removed from the adapter by value, not by position, so earlier removals
	 * do not shift later ones. Each unread row updates the stored count and posts an InboxEvent,
	 * and then all ids go out in one deleteListInbox request. Example: three checked rows, one of
	 * them unread, give three removals, one count update and one request with three ids.
	 */
	private void deleteCheckedInboxes() {
		if (checkedInboxes != null) {
			int size = checkedInboxes.size();
			if (size == 0)
				return;
			ArrayList<String> ids = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				Inbox item = checkedInboxes.valueAt(i);
				adapter.remove(item);
				adapter.notifyDataSetChanged();
				if(!item.isRead()) {
					RVSSettingDB.getInstance(getActivity()).updateInboxNumber(false);
					bus.post(new InboxEvent());
				}
				ids.add(item.get_id());
			}
			checkedInboxes = null;
			JSONObject object = ServiceUtils.getJSONDeleteInbox(ids);
			RequestEvent event = new RequestEvent(object,"deleteListInbox", this);
			sendRequest(event);
		}
	}

    /**
     * Changes nothing when there is no adapter or the Inbox is not found in it (position -1).
     */
    private void markReadLocally(Inbox inbox) {
		if(adapter != null) {
			int position = adapter.getPosition(inbox);
			if (position > -1) {
				adapter.getItem(position).setRead(true);
				adapter.notifyDataSetChanged();
			}
		}
    }

	/**
	 * Action 1 returns from detail view to the list, and does nothing while the list is already
	 * shown.
	 */
	@Subscribe public void onToolBarNavigationEvent(ToolBarNavigationEvent ev) {
		switch (ev.getAction()) {
			case 1:
				if (mWebView.isShown()) {
					mListViewInbox.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					mWebView.clearCache(true);
					setActionBarTitle(R.string.menu_inbox);
					searchItem.setVisible(true);
                    // A message opened from the NewInbox argument had no list loaded behind it, so
                    // the list is requested here once.
                    if (selectedInbox != null) {
                        loadInboxes(startIndex, pageSize);
                        selectedInbox = null;
                    }
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While detail view is shown, any options item goes back to the list, by the same steps as
		// action 1 in onToolBarNavigationEvent.
		if (mWebView.isShown()) {
			mListViewInbox.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			mWebView.clearCache(true);
			setActionBarTitle(R.string.menu_inbox);
			searchItem.setVisible(true);
            if (selectedInbox != null) {
                loadInboxes(startIndex, pageSize);
                selectedInbox = null;
            }
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSocketResponse(String key, Object data) {
		super.onSocketResponse(key, data);
		// The list and delete replies touch views, so they go through postToUi.
		switch (key) {
			case "getListInbox":
				handleInboxResponse(data);
				break;
			case "deleteListInbox":
				postToUi(new Runnable() {
					@Override
					public void run() {
						//clear searchView
						if (optionsMenu != null) {
							SearchView searchView = (SearchView) MenuItemCompat.getActionView(optionsMenu.findItem(R.id.actionSearch));
							// Setting the query also fires onQueryTextChange, which filters the
							// adapter again with empty text.
							searchView.setQuery("", false);
						}
					}
				});
				break;
			case "readInbox":
				RVSSettingDB.getInstance(getActivity()).updateInboxNumber(false);
				bus.post(new InboxEvent());
				break;
		}
	}

	/**
	 * Also called for a list reply whose code is not 200 or that cannot be parsed.
	 */
	@Override
	public void onRequestNetworkError() {
		super.onRequestNetworkError();
		// Cleared on failure, with the offset of the page that failed taken back, so scrolling can
		// request that page again.
		if (loadingMore) {
			startIndex -= pageSize;
		}
		loadingMore = false;
	}

	/**
	 * Reads the rows from the response array of a returnCode 200 reply. Without loadingMore they
	 * replace the adapter, as for the first page or a reload; with it they are appended.
	 */
	private void handleInboxResponse(final Object data) {
		postToUi(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonResponse = (JSONObject) data;
					int returnCode = jsonResponse.getInt("returnCode");

					if (returnCode == 200) {
						String inbox = jsonResponse.getJSONArray("response").toString();
						List<Inbox> inboxes = new Gson().fromJson(inbox, new TypeToken<List<Inbox>>(){}.getType());
						if (!loadingMore) {
							adapter = new InboxAdapter(getActivity(), R.layout.inbox_item, inboxes);
							mListViewInbox.setAdapter(adapter);
						} else {
							adapter.addAll(inboxes);
						}
						adapter.notifyDataSetChanged();
						loadingMore = false;
					} else {
						onRequestNetworkError();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					onRequestNetworkError();
				}
			}
		});

	}

	/**
	 * The search item starts hidden while a NewInbox message is open, to match the detail view.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_search, menu);
		searchItem = menu.findItem(R.id.actionSearch);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setIconified(true);
		optionsMenu = menu;
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
        if (selectedInbox == null) {
            searchItem.setVisible(true);
        } else
            searchItem.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if(adapter != null)
			adapter.getFilter().filter(newText);
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.action_delete, menu);
		actionBar.hide();
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	/**
	 * The delete runs before finish, because ending the mode goes through onDestroyActionMode,
	 * which drops the selection.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.actionDelete:
				deleteCheckedInboxes();
				mode.finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionBar.show();
		// The list clears its checks when the mode ends, so the selection kept here goes too.
		checkedInboxes = null;
	}

	/**
	 * Keeps the Inbox itself, not only the position, because deleteCheckedInboxes removes rows by
	 * value.
	 */
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		if (checkedInboxes == null) {
			checkedInboxes = new SparseArray<>();
		}
		if (checked) {
			checkedInboxes.put(position, adapter.getItem(position));
		} else {
			checkedInboxes.remove(position);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Example: with 20 rows, startIndex 0 and the last row visible, startIndex becomes 20 and rows
	 * 20 to 39 are requested. If only 15 come back, the count is 35, not 40, so no more pages are
	 * requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (adapter != null) {
			if ((adapter.getCount() == startIndex + pageSize) && ((firstVisibleItem + visibleItemCount) == totalItemCount) && !loadingMore) {
				startIndex += pageSize;
				loadingMore = true;
				loadInboxes(startIndex, pageSize);
			}
		}
	}
}

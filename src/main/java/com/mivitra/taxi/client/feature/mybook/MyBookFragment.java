/*
 * Shows one tab of bookings in pages of 20. loadBookings asks BookDB for a page at the current
 * offset, and when BookDB returns null it requests that page from the server; the "gListBooking"
 * response is parsed, stored in BookDB and shown. Pages are appended on the UI thread under lock.
 * onScroll requests the next page once the end is reached and the last page was full. The parent
 * page reaches this fragment through reloadForTab on tab selection and refreshBook on booking
 * updates.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.library.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A tab of the my book page listing current or reserved bookings.
 */
public class MyBookFragment extends PsgFragment implements AbsListView.OnScrollListener{
	public static final String FROM = "from";
	public static final String BOOK = "book";

	@InjectView(R.id.lvMyBook)
	ListView mListViewBook;

	@InjectView(R.id.tvEmpty)
	View tvEmpty;

	private final int pageSize = 20;
	/**
	 * Blocks further page requests while one is pending; cleared in appendBooks and
	 * onRequestNetworkError.
	 */
	private boolean loading;
	private MyBookAdapter adapter;
	private final Object lock = new Object();
	/**
	 * Holds every appended booking; its size tells onScroll whether the last page came back full.
	 */
	private List<Book> books = new ArrayList<>();
	/**
	 * Start index of the page to load next, increased by pageSize for each further page.
	 */
	private int offset = 0;
	private int tabPosition;


	@Override protected int getLayoutId() {
		return R.layout.mybook_fragment;
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupListView();

		tabPosition = getArguments().getInt(MyBookFragment.class.getSimpleName());
		int selectedPosition = getArguments().getInt("mSelectedPosition");
		// Only the tab that was selected when the pager created this fragment loads at once; the
		// other waits for reloadForTab.
		if (tabPosition == selectedPosition) {
			loadBookings(tabPosition);
		}

	}

	@Override
	public void onSocketResponse(String pEvent, Object object) {
		// Socket events other than "gListBooking" are ignored here.
		if(pEvent.equals("gListBooking")){
			parseBooks(object);
		}
	}

	@Override public void onRequestNetworkError() {
		super.onRequestNetworkError();
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Do nothing
	}

	@Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
			// End has been reached
			if ((books.size() == offset + pageSize)) {
				offset += pageSize;
				loading = true;
				loadBookings(tabPosition);
			}
		}
	}

	private void setupListView() {
		adapter = new MyBookAdapter(getActivity());
		mListViewBook.setOnScrollListener(this);
		mListViewBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				openBookDetail(position);
			}
		});
		mListViewBook.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private synchronized void showBooks(final List<Book> books) {
		// Adapter changes run on the UI thread, and the lock keeps an append and a refresh from
		// overlapping.
		postToUi(new Runnable() {
			@Override public void run() {
				synchronized (lock) {
					appendBooks(books);
				}
			}
		});
	}

	synchronized void refreshBook(final Book book) {
		postToUi(new Runnable() {
			@Override public void run() {
				synchronized (lock) {
					adapter.updateBook(book);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	void reloadForTab(int position) {
		// Reloads only when nothing has been loaded, so returning to a filled tab keeps its list.
		if (books.isEmpty()) {
			adapter.clear();
			adapter.notifyDataSetChanged();
			loadBookings(position);
		}
	}

	private void appendBooks(List<Book> books) {
		// The first page replaces the list with a copy and sets the adapter again; later pages are
		// added to both the list and the adapter.
		if (this.books.isEmpty()) {
			this.books = new ArrayList<>(books);
			adapter.addAll(this.books);
			mListViewBook.setAdapter(adapter);
		} else {
			this.books.addAll(books);
			adapter.addAll(books);
		}
		adapter.notifyDataSetChanged();
		// The empty view shows only while no bookings have been loaded.
		tvEmpty.setVisibility(this.books.isEmpty() ? View.VISIBLE : View.GONE);
		loading = false;
	}

	private void openBookDetail(int position) {
		Book book = adapter.getItem(position);
		if (book != null) {
			Intent intent = new Intent(getActivity(), MyBookDetailActivity.class);
			intent.putExtra(BOOK, book.getBookId());
			// Started from the activity, so the activity rather than this fragment receives the
			// result.
			getActivity().startActivityForResult(intent, 102);
		}
	}

	private void loadBookings(int position) {
		List<Book> myBookings = BookDB.getInstance(getActivity()).getListBooking(
				offset, pageSize, isReservationTab(position));
		// A null result from BookDB sends a server request instead; an empty list is shown as it
		// is.
		if (myBookings != null) {
			showBooks(myBookings);
		} else {
			// The page size is passed first and the offset second.
			requestBooks(pageSize, offset, isReservationTab(position));
		}
	}

	/**
	 * @param position tab position that is shown
	 * @return true if shown tab is future booking tab
	 */
	private boolean isReservationTab(int position) {
		return position == 1;
	}

	/**
	 * Requests a page of bookings from the server.
	 */
	private void requestBooks(int limit, int offset, boolean reservation) {
		try {
			JSONObject jsonGetListBooking = ServiceUtils.getJSONGetListBook(limit, offset, reservation);
			RequestEvent event = new RequestEvent(jsonGetListBooking, "gListBooking", this);
			sendRequest(event);
		} catch (NullPointerException ex) {
			Log.e("getListBook", "NullPointerException : "
					+ ex.getMessage());
		}
	}

	private void parseBooks(Object result) {
		try {
			Gson gson = new GsonBuilder().registerTypeAdapter(Book.class,
					new Book.BookingTypeAdapter()).create();
			Type bookListType = new TypeToken<List<Book>>() {
			}.getType();
			// The JSON is read as a list of Book using Book's own type adapter, then stored in
			// BookDB before it is shown.
			List<Book> books = gson.fromJson(result.toString(), bookListType);
			BookDB.getInstance(getActivity()).addListBooking(books);
			showBooks(books);
		} catch (NullPointerException e) {
			Log.e("getListBook", "NullPointerException : " + e.getMessage());
		}
	}
}

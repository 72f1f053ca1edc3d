/*
 * Lists Book items, reusing row views through a ViewHolder kept in each row's tag.
 * updateBook(Book) keeps the list current by removing the matching entry and re-inserting it
 * depending on its update status. The list version applies that single update to each shown book
 * whose status changed.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.util.DateUtils;

import java.util.List;

/**
 * My booking tab adapter
 */
public class MyBookAdapter extends ArrayAdapter<Book> {
	/**
	 * Must be an Activity, since getView casts it to get a layout inflater.
	 */
	private Context context;

	public MyBookAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}
	
	private class ViewHolder {
		private TextView timeView;
		private TextView pickUpView;
		private TextView bookIdView;
		private TextView statusView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its four text views cached; a recycled row reuses the holder
		// from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.mybook_item, parent, false);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tvTimeBook);
			holder.pickUpView = (TextView) convertView
					.findViewById(R.id.tvPickUp);
			holder.bookIdView = (TextView) convertView
					.findViewById(R.id.bookId);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.tvStatusBook);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Book book = getItem(position);

		holder.bookIdView.setText(book.getBookId());
		holder.timeView.setText(DateUtils.formatDate(book.getPickUpTime(),
				book.getPickup().getTimezone(), context));
		holder.pickUpView.setText(book.getPickup().getAddress());
		holder.statusView.setText(book.getStatusString());

		return convertView;
	}

	/**
	 * Removes, re-inserts or adds a booking to the front according to its update status.
	 */
	public void updateBook(Book book) {
		// should find position in case of update for changing status trip
		int position = getPosition(book);
		// The position is read before removal because remove drops it; both getPosition and remove
		// match by Book equality, so an updated copy replaces the listed one.
		remove(book);
		if (book.getUpdateStatus() == Book.REMOVE) {
			// removed: not inserted again
			return;
		} else if (book.getUpdateStatus() == Book.REMOVE_ADD) {
			// new booking: added at the front
			if (position == -1) {
				// A new booking (position -1) goes to the front, e.g. D is inserted at index 0
				// ahead of A, B, C.
				insert(book, 0);
			}
		} else {
			// Any other status re-inserts only a book already listed at its old place, e.g. B at
			// index 1 returns to index 1; an unlisted book is not added.
			if(position > -1){
				insert(book, position);
			}
		}
	}
	
	/**
	 * Updates the listed bookings whose status changed.
	 */
	public void updateBook(List<Book> books) {
		for (Book book : books) {
			for (int i = 0; i < getCount(); i++) {
				Book item = getItem(i);
				// A book is passed to updateBook only when it equals a listed item and its status
				// differs.
				if (book.equals(item) && book.getStatus() != item.getStatus()) {
					updateBook(book);
				}
			}
		}
	}

}

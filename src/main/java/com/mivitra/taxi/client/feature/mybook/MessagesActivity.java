/*
 * Shows the chat for one booking. onCreate reads the booking id from saved state or from the
 * launching intent, loads that booking and its stored messages from BookDB into a MessageAdapter,
 * titles the action bar with the driver's first name and cancels that booking's notification.
 * onSendClick adds a new outgoing message to the list and the database, then sends it over the
 * socket. updateMessage, an Otto subscriber, updates the status of outgoing messages already
 * listed and appends incoming ones for this booking. The injected fields and views must be set
 * before onCreate's body uses them.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.model.book.Message;
import com.mivitra.taxi.client.core.util.DateUtils;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.library.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Displays and sends chat messages for a booking.
 */
public class MessagesActivity extends PsgActivity {
	@InjectView(R.id.lvMessage)
	ListView mListViewMessage;

	@InjectView(R.id.edtContentMessage)
	EditText edtContentMessage;
	
	@InjectView(R.id.btnSendMessage)
	ImageButton btnSendMessage;
	
	@Inject
	NotificationManager notificationManager;
	
	@Inject
	ActionBar actionBar;
	
	private Book book;
	private MessageAdapter messageAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.messages_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		startServiceIfNeeded();
		super.onCreate(savedInstanceState);

		String bookId;
		// After recreation the saved id takes priority, so the same booking reopens;
		// onSaveInstanceState writes it under the same "book" key.
		if (savedInstanceState != null) {
			Log.d(tag, "savedInstanceState != null");
			bookId = savedInstanceState.getString("book");
		} else {
			bookId = this.getIntent().getStringExtra("book");
		}
		Log.d(tag, "bookId : " + bookId);
		// The rest of onCreate uses book without a null check, so the id must match a stored
		// booking.
		book = BookDB.getInstance(this).getBooking(bookId);

		loadMessages();
		actionBar.setTitle(book.getDriverFirstName());
		// The notification is cancelled by the tag "direct_tag" and the booking id parsed as an
		// int, so booking "1234" clears notification 1234 under that tag; an id that is not
		// numeric throws NumberFormatException.
		notificationManager.cancel("direct_tag", Integer.parseInt(book.getBookId()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onSocketResponse(String pEvent, Object object) {
		super.onSocketResponse(pEvent,object);
	}
	
	/**
	 * Each call builds a new adapter; a null list from BookDB leaves the chat empty, and any
	 * exception is only printed.
	 */
	private void loadMessages() {
		try {
			messageAdapter = new MessageAdapter(this);
			ArrayList<Message> messages = BookDB.getInstance(MessagesActivity.this).getMessages(book.getBookId());
			if (messages != null) {
				messageAdapter.addAll(messages);
			}
			mListViewMessage.setAdapter(messageAdapter);
			messageAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is written before super so it lands in the saved bundle.
		outState.putString("book", book.getBookId());
		super.onSaveInstanceState(outState);
	}

	@Subscribe
	public void updateMessage(Message message) {
		Log.d(tag, "updateMessage: " + message.getId() + "  - size:" + messageAdapter.getCount());

		// An outgoing message only updates the status of a listed copy, found through getPosition
		// (Message equality); an incoming message is added only when its booking id matches this
		// chat's booking.
		if (message.isSender()) {
			if (messageAdapter.getPosition(message) != -1) {
				messageAdapter.getItem(messageAdapter.getPosition(message)).setStatus(message.getStatus());
			}
		} else {
			if (message.getBookId().equals(book.getBookId())) {
				messageAdapter.add(message);
			}
		}
		messageAdapter.notifyDataSetChanged();
	}

	@OnTextChanged(R.id.edtContentMessage)
	void onTextChanged(CharSequence text) {
		// Empty text shows the un-send icon; any character switches to the send icon.
		btnSendMessage.setImageResource(TextUtils.isEmpty(text) ? R.drawable.ic_action_un_send : R.drawable.ic_action_send);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Only when the activity was not started for a result is the main screen started with
			// its stack cleared; in either case this screen then finishes.
			if (getCallingActivity() == null) {
				startActivityClearTop(QUpMainActivity.class);
			}
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onBackPressed() {
		if (getCallingActivity() == null) {
			startActivityClearTop(QUpMainActivity.class);
		}
		finish();
	}

	@OnClick(R.id.btnSendMessage)
	synchronized void onSendClick() {
		String textMessage = edtContentMessage.getText().toString();
		// TextUtils.isEmpty only checks for zero length, so text made of spaces is still sent.
		if (!TextUtils.isEmpty(textMessage)) {
			String sendDate = DateUtils.formatDate(DateUtils.formatDatePickUpTime(new Date()), this);
			// The id joins the booking id and the current millisecond count, e.g. booking 42 at
			// 1000 ms gives "chat-42-1000"; the same id travels in the socket payload.
			String messageId = "chat-" + book.getBookId() + "-"
					+ System.currentTimeMillis();
			Message message = new Message(messageId, true, textMessage, sendDate, 2);
			// The message is shown and stored locally before the socket request is made.
			messageAdapter.add(message);
			messageAdapter.notifyDataSetChanged();
			Log.d(tag, "onSendClick: " + message.getId());
			BookDB.getInstance(this).addMessageSend(message, book.getBookId());

			JSONObject jsonSendMessage = ServiceUtils
					.getJSONSendMessage(book.getDriverUserId(), book.getFleetId(), book.getBookId(), book.getDriverPhone(), textMessage, messageId);
			RequestEvent event = new RequestEvent(jsonSendMessage, "chat", this);
			event.setMode(1);
			callSocket(event);

			// Clearing the box fires onTextChanged with empty text, which switches the button back
			// to the un-send icon.
			edtContentMessage.getText().clear();
		}
	}

	/**
	 * Resends the stored text under the message's original id, so a later status update can match
	 * the message already in the list; nothing is added to the adapter or the database.
	 */
	public void reSendMessage(Message message) {
		try {
			JSONObject jsonSendMessage = ServiceUtils
					.getJSONSendMessage(book.getDriverUserId(), book.getFleetId(), book.getBookId(), book.getDriverPhone()
							 , message.getMessage()
							, message.getId());
			RequestEvent event = new RequestEvent(jsonSendMessage, "chat", this);
			event.setMode(1);
			callSocket(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

/*
 * Exercises the chat of an accepted booking: openChat books, has the server accept and taps the
 * message button, and the helpers then send text and read rows back out of the message list. Rows
 * are read by asking the adapter for a fresh view, so the checks see exactly what the adapter
 * would draw. The waits poll those rows until the server's acknowledgement or reply arrives. The
 * last test restarts the process and reads a private flag of QUPService to prove the message went
 * out before the socket had registered.
 */
package com.mivitra.taxi.client.feature.mybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.StandInTest;
import com.mivitra.taxi.client.Ui;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.model.book.Message;
import com.mivitra.taxi.client.core.service.QUPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest extends StandInTest {
	private MessagesActivity openChat() {
		MyBookDetailActivity detail = Trips.bookAndAccept(phone, server);
		Ui.click(phone, detail.getWindow().getDecorView(), R.id.btnMessage);
		return phone.waitFor(MessagesActivity.class, 5000);
	}

	/**
	 * Reads the service's private registered flag by reflection; a missing field becomes an
	 * AssertionError, so the test fails at once instead of declaring checked exceptions.
	 */
	private static boolean registered(QUPService service) {
		try {
			java.lang.reflect.Field field = QUPService.class.getDeclaredField("registered");
			field.setAccessible(true);
			return field.getBoolean(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types and sends a message; returns its status before any reply could be handled. */
	private int send(MessagesActivity chat, String text) {
		Ui.type(chat.getWindow().getDecorView(), R.id.edtContentMessage, text);
		chat.findViewById(R.id.btnSendMessage).performClick();
		ListView list = chat.findViewById(R.id.lvMessage);
		// The sent message is taken as the adapter's last item, which holds only while no reply
		// has been appended after it.
		return ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getStatus();
	}

	private static String row(MessagesActivity chat, int position, int id) {
		ListView list = chat.findViewById(R.id.lvMessage);
		// Returning null for a row that does not exist yet lets polling callers treat a missing
		// reply as not arrived, rather than failing on an index.
		if (position >= list.getAdapter().getCount()) {
			return null;
		}
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private void waitForStatus(MessagesActivity chat, int position, int status, long millis) {
		String text = chat.getString(status);
		// Compares the resolved text, not the resource id, because the row shows the string; it
		// polls for up to millis.
		phone.waitUntil(() -> text.equals(row(chat, position, R.id.tvChatStatus)), millis);
	}

	/** G1: a sent message is marked delivered by the server's "ack"; the driver's answer follows. */
	@Test
	public void sendsAMessageSeesItDeliveredAndGetsTheAnswer() {
		MessagesActivity chat = openChat();
		// Right after the click the returned status is 2, and row 0 reads as sending.
		assertEquals(2, send(chat, "I am at the gate"));
		assertEquals(chat.getString(R.string.chat_status_sending), row(chat, 0, R.id.tvChatStatus));
		waitForStatus(chat, 0, R.string.chat_status_sent, 10000);
		// Row 1 is the answer, and it carries the text just sent, so the store then holds two
		// messages for the booking.
		phone.waitUntil(() -> row(chat, 1, R.id.tvChatMessage) != null, 10000);
		assertTrue(row(chat, 1, R.id.tvChatMessage).contains("I am at the gate"));
		assertEquals(2, BookDB.getInstance(phone.app()).getMessages(chat.getIntent().getStringExtra("book")).size());
		// The chat was opened for a result, so back returns to the booking's detail.
		phone.back();
		assertTrue(phone.front() instanceof MyBookDetailActivity);
	}

	/** No "ack" within its time: the message shows failed, and a tap sends it again. */
	@Test
	public void marksAMessageFailedWithoutAnAckAndResendsOnTap() {
		MessagesActivity chat = openChat();
		String bookId = chat.getIntent().getStringExtra("book");
		// Completing the trip first leaves the message without an acknowledgement, so within 15
		// seconds row 0 turns to failed.
		server.completeTrip(bookId);
		send(chat, "Where are you?");
		waitForStatus(chat, 0, R.string.chat_status_failed, 15000);
		ListView list = chat.findViewById(R.id.lvMessage);
		// The click goes to a freshly built row view, so the resend handler has to be attached in
		// the adapter's getView.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(chat.getString(R.string.chat_status_sending), row(chat, 0, R.id.tvChatStatus));
	}

	/**
	 * G2: a message sent before the restarted app has registered is queued and replayed as a chat;
	 * the "chat" and "ack" pushes still reach the app afterwards.
	 */
	@Test
	public void messageQueuedBeforeRegisteringIsDeliveredAndPushesStillArrive() {
		String bookId = openChat().getIntent().getStringExtra("book");
		// The restart replaces phone, so every later call works on the new process.
		phone = phone.restart();
		MessagesActivity chat = phone.launch(MessagesActivity.class, new Intent().putExtra("book", bookId));
		// Sent at once, before the new process's socket has registered: the request is queued.
		assertFalse(registered(phone.service()));
		send(chat, "Running late");
		waitForStatus(chat, 0, R.string.chat_status_sent, 10000);
		phone.waitUntil(() -> row(chat, 1, R.id.tvChatMessage) != null, 10000);
		send(chat, "Two minutes");
		// Rows alternate between message and answer: rows 0 and 2 are the two messages, rows 1 and
		// 3 the answers. The second exchange therefore proves pushes still arrive after the
		// replay.
		waitForStatus(chat, 2, R.string.chat_status_sent, 10000);
		phone.waitUntil(() -> row(chat, 3, R.id.tvChatMessage) != null, 10000);
	}
}

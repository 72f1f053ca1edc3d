/*
 * Every push method first posts its bus events for the screens open now, then builds an Intent and
 * passes it to notify. notify wraps the Intent in a PendingIntent and shows it on the "booking"
 * channel. The context, notification manager and bus come in at construction and are shared by all
 * methods. A booking's id, parsed as an int, is both the notification id and the PendingIntent
 * request code, so a new push for the same booking replaces the earlier notification and its
 * intent.
 */
package com.mivitra.taxi.client.feature.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.FragmentEvent;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.ReceiptDB;
import com.mivitra.taxi.client.core.model.Inbox;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxi.client.feature.mybook.MessagesActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity;
import com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxi.client.feature.trip.event.FinishEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateBookEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateReceiptEvent;
import com.squareup.otto.Bus;

import org.json.JSONObject;

/**
 * Turns the server's pushes into notifications and into the bus events of the open screens. A
 * booking's notification has the tag "direct_tag" and the numeric booking id as its id, which the
 * screens it opens cancel.
 */
public class QUpNotificationManager {

    private static final String TAG = "direct_tag";
    private static final String CHANNEL_ID = "booking";

    private final Context context;
    private final NotificationManager notificationManager;
    private final Bus bus;

    public QUpNotificationManager(Context context, NotificationManager notificationManager, Bus bus) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.bus = bus;
        // Channels exist only from API 26 on; creating the channel again with the same id keeps
        // the existing channel's user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * A change of a booking: the open screens get the booking, the notification opens its detail.
     */
    public void pushNotificationBook(Book book, String message) {
        // The event goes out before the notification, so an open screen is updated even if the
        // user never taps the notification.
        bus.post(new UpdateBookEvent(book));
        Intent intent = new Intent(context, MyBookDetailActivity.class);
        // The "book" extra holds the id string, not the Book object.
        intent.putExtra("book", book.getBookId());
        intent.putExtra("is_from_notification", true);
        // Integer.parseInt needs a numeric booking id and throws NumberFormatException otherwise.
        notify(Integer.parseInt(book.getBookId()), message, intent);
    }

    /**
     * A booking ended without payment (cancelled, no show): it leaves the lists, its detail screen
     * gets the receipt, and the notification opens the receipt.
     */
    public void pushNotificationReceipt(Receipt receipt, String message) {
        // Only the id and the REMOVE status are set, so subscribers have to find the booking by
        // its id.
        Book removed = new Book(receipt.getBookId());
        removed.setUpdateStatus(Book.REMOVE);
        bus.post(new UpdateBookEvent(removed));
        bus.post(new UpdateReceiptEvent(receipt, message));
        Intent intent = new Intent(context, ReceiptDetailActivity.class);
        // The whole Receipt goes into the extra, which the Intent API accepts only for a
        // Parcelable or Serializable type.
        intent.putExtra("receipt", receipt);
        intent.putExtra("is_from_notification", true);
        notify(Integer.parseInt(receipt.getBookId()), message, intent);
    }

    /**
     * A trip completed: its ticket is kept as the receipt that the payment completed screen shows,
     * and the notification opens that screen. isReceiptComplete is not used: every completion is
     * notified the same way.
     */
    public void pushNotificationReceiptComplete(String message, boolean isReceiptComplete, JSONObject ticket) {
        // Gson maps the ticket's JSON keys onto Receipt's fields by name.
        Receipt receipt = new Gson().fromJson(ticket.toString(), Receipt.class);
        // The receipt is stored before the booking is deleted and before any screen is told; the
        // notification's intent carries only the booking id.
        ReceiptDB.getInstance(context).addReceipt(receipt);
        // The trip is over: it leaves the stored bookings and the lists, and its detail screen closes.
        BookDB.getInstance(context).deleteBooking(receipt.getBookId());
        Book removed = new Book(receipt.getBookId());
        removed.setUpdateStatus(Book.REMOVE);
        bus.post(new UpdateBookEvent(removed));
        bus.post(new FinishEvent(receipt.getBookId()));
        Intent intent = new Intent(context, PaymentCompletedActivity.class);
        intent.putExtra(PaymentCompletedActivity.RECEIPT_BOOK_ID, receipt.getBookId());
        intent.putExtra("is_from_notification", true);
        notify(Integer.parseInt(receipt.getBookId()), message, intent);
    }

    /**
     * A new inbox message: the drawer's unread count is refreshed, the notification opens the inbox
     * on that message.
     */
    public void pushNotificationNewInbox(Inbox inbox, String message) {
        bus.post(new InboxEvent());
        Intent intent = new Intent(context, QUpMainActivity.class);
        intent.putExtra("event", new FragmentEvent(6, inbox));
        // Inbox ids are strings, so their hashCode serves as the notification id; the same inbox
        // id always maps to the same notification.
        notify(inbox.get_id().hashCode(), message, intent);
    }

    /**
     * A booking was closed by the operator: it leaves the lists, its detail screen closes, and the
     * notification opens the booking screen.
     */
    public void pushNotificationToHome(Book book, String message) {
        // The caller's own Book is switched to REMOVE before it is posted.
        book.setUpdateStatus(Book.REMOVE);
        bus.post(new UpdateBookEvent(book));
        bus.post(new FinishEvent(book.getBookId()));
        Intent intent = new Intent(context, QUpMainActivity.class);
        intent.putExtra("event", new FragmentEvent(2));
        notify(Integer.parseInt(book.getBookId()), message, intent);
    }

    /**
     * A chat message of the driver; the notification opens the booking's chat.
     */
    public void pushNotificationMessage(String bookId, String message) {
        // No bus event is posted here; this method only builds the notification that opens the
        // chat.
        Intent intent = new Intent(context, MessagesActivity.class);
        intent.putExtra("book", bookId);
        notify(Integer.parseInt(bookId), message, intent);
    }

    private void notify(int id, String message, Intent intent) {
        // NEW_TASK is required to start an activity from a context that is not an activity;
        // CLEAR_TOP brings an open instance of the target forward and closes the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the id as the request code keeps one PendingIntent per booking. UPDATE_CURRENT
        // puts the newest extras into it, and IMMUTABLE is required on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle lets a long message expand past one line, and autoCancel removes the
        // notification when it is tapped.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        // The tag and the id together identify the notification, so cancelling it needs both
        // "direct_tag" and the same id.
        notificationManager.notify(TAG, id, notification);
    }
}

/*
 * Shows one stored booking on a map with its details and status-dependent buttons, and keeps both
 * in step with socket replies and bus events. onCreate and onNewIntent load the booking from
 * BookDB by id and pass it to showBook, which picks the button set, binds details and requests
 * fleet info. Once the map has loaded, updateMarkers places the pins and subscribes to the
 * driver's position. Driver fixes arrive as UpdateLocationEvent, move the driver marker and redraw
 * the route through drawRoute. Replies to callSocket requests come back through onSocketResponse
 * by event name, while activityState (-1 new, 1 paused, 2 resumed) decides whether location
 * updates are used and whether the driver is re-subscribed.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.mivitra.mapprovider.MapProvider;
import com.mivitra.mapprovider.api.MapProviderCallBack;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.MapProviderResponse;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.FragmentEvent;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.control.RoundedImageView;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.map.SearchDetailResponse;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.model.vehicle.VehicleMarker;
import com.mivitra.taxi.client.core.network.QUpWebServiceApi;
import com.mivitra.taxi.client.core.service.event.SocketEvent;
import com.mivitra.taxi.client.core.util.AnimationUtils;
import com.mivitra.taxi.client.core.util.DateUtils;
import com.mivitra.taxi.client.core.util.DirectionUtils;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.mivitra.taxi.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxi.client.feature.trip.event.CancelResponseEvent;
import com.mivitra.taxi.client.feature.trip.event.FinishEvent;
import com.mivitra.taxi.client.feature.trip.event.ResetRequestEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateBookEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateLocationEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateReceiptEvent;
import com.mivitra.taxi.library.app.RequirementsCallback;
import com.mivitra.taxi.library.app.SystemRequirements;
import com.mivitra.taxi.library.map.QUpMap;
import com.mivitra.taxi.library.map.QUpMarker;
import com.mivitra.taxi.library.network.QUpRestAdapter;
import com.mivitra.taxi.library.util.Log;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import io.socket.client.Socket;

/**
 * Implements the permission-result callback so that SystemRequirements can report the location
 * permission back through onResult.
 */
public class MyBookDetailActivity extends PsgActivity implements RequirementsCallback.onRequestPermissionsResult
{
    private static final int fromMainFlag = 1;
    /**
     * Request code for the destination search; onActivityResult acts only on successful results
     * that carry this code.
     */
    private static final int fromSearchFlag = 2;

    /**
     * Request code for the CALL_PHONE permission; onRequestPermissionsResult matches it before
     * retrying onCallClick.
     */
    private static final int permissionRequestCode = 102;

    @InjectView(R.id.containerButton)
    LinearLayout mContentButton;
    @InjectView(R.id.llScroll)
    LinearLayout mScrollView;
    @InjectView(R.id.containerDriver)
    LinearLayout mContentInfo;
    @InjectView(R.id.btnMessage)
    Button mBtnMessage;
    @InjectView(R.id.btnCall)
    Button mBtnCall;
    @InjectView(R.id.btnCancelBook)
    Button mBtnCancel;
    @InjectView(R.id.btnLinkTrack)
    Button btnLinkTrack;
    @InjectView(R.id.tvDestination)
    TextView tvDestination;
    @InjectView(R.id.tvEditToBook)
    ImageButton tvEditToBook;

    @Inject
    Picasso picasso;
    /**
     * Built lazily by getMapProvider and set back to null after an auth error, so the next route
     * request builds a new one.
     */
    MapProvider mapProvider;
    private QUpMap map;
    /**
     * Picasso keeps only weak references to a Target, so each driver-icon target is held here from
     * onPrepareLoad until it loads or fails.
     */
    final private Set<Target> pendingTargets = new HashSet<>();
    /**
     * Destination picked in the search screen, kept until the updateDestinationPsg reply confirms
     * it and handleDestinationUpdated applies it.
     */
    private BookingLocation newDestination;
    private Book book;
    /**
     * pickupMarker also serves as the destination pin while the passenger is in the car, and after
     * drop-off when a destination exists.
     */
    private QUpMarker<Object> pickupMarker, driverMarker;
    private ArrayList<Object> polylines;

    /**
     * Multiplier from fleet info ('ft') applied to the route duration for the ETA title. It stays
     * -1 until that reply arrives, and the ETA is skipped while it does. It is static, so the
     * value outlives a single activity instance.
     */
    private static float timeFactor;
    private String iconUrl, pendingNote, destinationAddress, routeOrigin;

    /**
     * The last driver fix and the metres added up since the last route draw; together they limit
     * route requests to about one per 30 m of movement.
     */
    private Location lastLocation = null;
    private double distanceTravelled = 0;
    /**
     * Booking status at the moment a route was requested; a direction reply that arrives after the
     * status has changed is dropped.
     */
    private int directionStatus;
    private boolean showBounds;
    /**
     * Set in onMapLoaded. Until then showBook skips updateMarkers, because no markers can be added
     * yet.
     */
    private boolean mapLoaded;

    private VehicleMarker vehicleMarker;

    static {
        timeFactor = -1;
    }

    //activity state
    private int activityState = -1;

    public Book getBook() {
        return book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        startServiceIfNeeded();

        super.onCreate(savedInstanceState);

        String bookId;

        // On recreation the id and activityState come from the saved bundle, so the notification
        // handling below runs only on a fresh launch.
        if ( savedInstanceState != null ) {
            Log.d(tag, "savedInstanceState != null");

            bookId = savedInstanceState.getString("book");
            // The saved state is normally 1 because onSaveInstanceState runs after onPause, so the
            // onResume that follows re-subscribes to the driver.
            activityState = savedInstanceState.getInt("state");
        } else {
            bookId = getIntent().getStringExtra("book");

            if (getIntent().getBooleanExtra("is_from_notification", false)) {
                // A launch from a notification posts a ResetRequestEvent for this booking to the
                // bus before anything is shown.
                bus.post(new ResetRequestEvent(bookId));
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification tagged direct_tag whose id is the book id parsed as an int,
            // so bookId must be a decimal integer here; for example "1042" cancels id 1042.
            notificationManager.cancel("direct_tag", Integer.parseInt(bookId));
        }


        Log.d(tag, "bookId : " + bookId);

        Book storedBook = BookDB.getInstance(this).getBooking(bookId);

        if (storedBook == null) {
            showMyBookings();
            finish();
        } else {

            // Map setup completes asynchronously; when it reports loaded, onMapLoaded draws
            // markers for the booking that showBook has set by then.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initMap();
                }
            });

            showBook(storedBook);
        }
    }

    private void showMyBookings() {
        FragmentEvent event = new FragmentEvent(3, false);
        Intent intent = new Intent(this, QUpMainActivity.class);
        intent.putExtra("event", event);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.my_book_detail_activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; after recreation onCreate reloads the booking from BookDB.
        outState.putString("book", book.getBookId());
        outState.putInt("state", activityState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent is not called, so getIntent() still returns the launching intent.
        super.onNewIntent(intent);

        Log.d(tag, "onNewIntent");
        String bookId = intent.getStringExtra("book");
        Book newBook = BookDB.getInstance(this).getBooking(bookId);
        // A booking no longer stored is handed over to the main screen, as in onCreate.
        if (newBook == null) {
            showMyBookings();
            finish();
        } else {
            showBook(newBook);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // re-subscribe driver event if necessary
        if (activityState == 1) {
            // Only statuses with a live driver request the current fix and subscribe again. On the
            // first resume (state -1) nothing is sent here, because updateMarkers does it once the
            // map loads.
            switch (book.getStatus()) {
                case Book.CONFIRM:
                case Book.IN_CAR:
                case Book.ARRIVED:
                    if (!TextUtils.isEmpty(book.getDriverUserId())) {
                        emitDriverEvent("getTrackingDrv", book.getDriverUserId());
                        emitDriverEvent("subscribe", book.getDriverUserId());
                    }
                    break;
            }
        }

        // update activity state
        activityState = 2;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // update activity state
        activityState = 1;

        // un-subscribe driver event if necessary
        if (book != null && !TextUtils.isEmpty(book.getDriverUserId())) {
            // The subscription is dropped on every pause whatever the status; onResume,
            // updateMarkers or a reconnect restores it.
            emitDriverEvent("unSubscribe", book.getDriverUserId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_scroll, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.actionScroll:
                toggleInfoPanel();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void exitActivity() {
        // When not started for a result, it returns to the main screen with clear-top. When
        // started for a result, the bookings list opens only if the intent's boolean 'from' extra
        // is true. finish runs in both cases.
        if (getCallingActivity() == null) {
            startActivityClearTop(QUpMainActivity.class);
        } else {
            if (getIntent() != null) {
                if (getIntent().getBooleanExtra("from", false))
                    showMyBookings();
            }
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @OnClick(R.id.btnCall)
    void onCallClick() {
        // Any exception is caught and printed, so a failed call attempt leaves the screen
        // unchanged.
        try {
            String phone   = book.getDriverPhone();

            if (TextUtils.isEmpty(phone)) {
                Messages.showToast(MyBookDetailActivity.this, R.string.none_phone, false);
            } else {
                // Without CALL_PHONE this only asks for it; after a grant
                // onRequestPermissionsResult calls this method again, which then places the call.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, permissionRequestCode);
                } else {
                    // The driver's number goes into a tel: URI and is dialled directly with
                    // ACTION_CALL, with no dialer screen first.
                    String tel = "tel: " + phone;
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btnLinkTrack)
    void onLinkTrackClick() {
        // The request goes to the stored server with the fleet id, and the reply arrives as an
        // untyped Gson map rather than a model class.
        String fleetId = DeviceDB.getInstance(MyBookDetailActivity.this).getFleetId();
        QUpRestAdapter restAdapter = new QUpRestAdapter();
        restAdapter.setEndpoint(DeviceDB.getInstance(MyBookDetailActivity.this).getServer());
        QUpWebServiceApi webApi = restAdapter.build().create(QUpWebServiceApi.class);
        webApi.getLinkTrack(fleetId, new retrofit.Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                if (o instanceof LinkedTreeMap) {

                    // Gson stores JSON numbers in an untyped map as Double, hence the double cast
                    // and the comparison with 200. The shared link is the 'response' string with
                    // the booking token appended; for example base X and token T give XT.
                    double code = (double) ((LinkedTreeMap)o).get("returnCode");
                    String link = ((LinkedTreeMap)o).get("response") + book.getToken();
                    if (code == 200) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)));
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Messages.showToast(MyBookDetailActivity.this, getString(R.string.no_connection_try_again), true);
            }
        });
    }

    @OnClick(R.id.btnWrongPsg)
    void onWrongPsgClick() {
        // The booking is reported as belonging to someone else only after the user confirms the
        // dialog.
        Messages.showMessageConfirm(this, R.string.confirm_wrong_psg, R.string.no_thank, R.string.yes_wrong_psg, new Messages.Listener() {
            @Override
            public void onClick() {
                notifyWrongPassenger();
            }
        });
    }

    private void notifyWrongPassenger() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bookId", book.getBookId());

            Messages.showProgress(MyBookDetailActivity.this);
            // The progress shown here stays up until the notMe reply, which onSocketResponse
            // closes before calling handleWrongPsgResponse.
            callSocket(new RequestEvent(jsonObject, "notMe", this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Retries the call once permission is granted; a denial leaves things as they are.
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCallClick();
            }
        }
    }

    private void toggleInfoPanel() {
        // The info panel slides up when it is hidden and slides down when it is shown.
        if (!mScrollView.isShown()) {
            AnimationUtils.slideUp(this, mScrollView, mScrollView);
        } else {
            AnimationUtils.slideDown(this, mScrollView, mScrollView);
        }
    }

    @OnClick(R.id.btnCancelBook)
    void onCancelClick() {
        // First step of cancelling: it asks the server what cancelling would cost. The
        // getCancelAmount reply goes through onSocketResponse to confirmCancel, and only
        // confirming that dialog calls cancelBooking.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookId" , book.getBookId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Messages.showProgress(this);
        callSocket(new RequestEvent(jsonObject, "getCancelAmount", this));
    }

    private void cancelBooking() {
        Messages.showProgress(MyBookDetailActivity.this);
        // Sent only after the user accepts the dialog in confirmCancel; onCancelResponse closes
        // the shown message when a CancelResponseEvent arrives.
        JSONObject jsonObject = ServiceUtils.getJSONCancelJob(book.getFleetId(), book.getBookId());
        RequestEvent event = new RequestEvent(jsonObject, "cancel", this);
        event.setMode(1);
        callSocket(event);
    }

    @OnClick(R.id.btnMessage)
    void onMessageClick() {
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("book", book.getBookId());
        startActivityForResult(intent, 1001);
    }

    @OnClick(R.id.tvEditNote)
    void onEditNoteClick() {
        final EditText input = new EditText(this);
        // The note is limited to 100 characters, and the cursor starts at the end of the current
        // text.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        input.setText(book.getNote());
        input.setSelection(input.length());

        Messages.showMessageConfirm(this, input, new Messages.Listener() {
            @Override
            public void onClick() {
                String note = input.getText().toString();
                // An empty note, or one equal to the current note, sends no request.
                if (!TextUtils.isEmpty(note) && !note.equals(book.getNote())) {
                    editNote(note);
                }
            }
        });
    }

    private void editNote(String note) {
        JSONObject jsonObject = new JSONObject();
        // The note is kept until the editNoteBooking reply arrives. handleNoteEdited applies it
        // only on code 1, so a failed edit leaves the booking and the screen unchanged.
        this.pendingNote = note;
        try {
            jsonObject.put("note", note);
            jsonObject.put("bookId" , book.getBookId());
            callSocket(new RequestEvent(jsonObject, "editNoteBooking", this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void animateVehicle(final LatLng newPosition) {
        // Wraps the driver marker's map object once, on first use, and later fixes animate that
        // same wrapper. It is called only after driverMarker exists.
        if (vehicleMarker == null)
            vehicleMarker = new VehicleMarker(driverMarker.getObject());

        vehicleMarker.animate(newPosition);
    }

    @Subscribe
    public void onCancelResponse(CancelResponseEvent event) {
        // Any shown message is closed first, even when the event is for another booking.
        Messages.closeMessage();

        JSONObject jsonObject = (JSONObject) event.getObject();
        try {

            // Events for other bookings are ignored. With charge true, the 'total' string is
            // parsed and shown through NumberUtils.roundNumber with its currencyISO, and the main
            // screen opens only after the user taps. Without a charge it opens at once.
            if (book.getBookId().equals(jsonObject.getString("bookId"))) {

                if (jsonObject.getBoolean("charge")) {
                    double amount = Double.parseDouble(jsonObject.getString("total"));
                    Messages.showMessage(MyBookDetailActivity.this, getString(R.string.inform_cancel_charged, NumberUtils.roundNumber(jsonObject.getString("currencyISO"), amount)), new Messages.Listener() {
                        @Override
                        public void onClick() {
                            goToMainAndFinish();
                        }
                    });
                } else {
                    goToMainAndFinish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void goToMainAndFinish() {
        // Clear-top returns to an existing main screen in the task instead of stacking a new one
        // above this activity.
        FragmentEvent fragmentEvent = new FragmentEvent(2);
        Intent intent = new Intent(MyBookDetailActivity.this, QUpMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("event", fragmentEvent);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void onUpdateLocation(UpdateLocationEvent event) {
        String origin;
        String destination;

        // accept location if needed
        if (event.getUserId().equals(book.getDriverUserId()) && activityState == 2) {
            // Fixes are used only for this booking's driver, and only while resumed (state 2). An
            // existing marker is animated, and the map re-centres only when its target is within
            // 0.002 degrees of the fix in both latitude and longitude. For example, target 10.0000
            // and fix 10.0015 re-centres, but 10.0030 does not.
            if (driverMarker != null) {
                if (Math.abs(map.target().latitude - event.getLat()) < 0.002 && Math.abs(map.target().longitude - event.getLon()) < 0.002) {
                    map.newLatLngZoom(new LatLng(event.getLat(), event.getLon()));
                }
                animateVehicle(new LatLng(event.getLat(), event.getLon()));

            } else {
                // The first fix creates the driver marker anchored at its centre (0.5, 0.5),
                // applies the fleet icon if iconUrl is already known, and zooms to it.
                driverMarker = new QUpMarker.Builder<>()
                        .resId(R.drawable.ic_driver)
                        .lat(event.getLat())
                        .lon(event.getLon())
                        .v(0.5f)
                        .u(0.5f)
                        .build();
                Object object = map.addMarker(driverMarker);
                driverMarker.setObject(object);
                loadDriverIcon(iconUrl);

                zoomToLocation(new LatLng(event.getLat(), event.getLon()));
            }

            Location location = new Location("");
            location.setLatitude(event.getLat());
            location.setLongitude(event.getLon());

            if (lastLocation != null) {
                // distanceTo returns metres, so distanceTravelled adds up the path length since
                // the last route draw.
                distanceTravelled += lastLocation.distanceTo(location);
            }

            // A route is requested on the first fix, after more than 30 m in total, or when the
            // event asks for focus. For example, fixes 12 m apart trigger a redraw on the third
            // (36 m), and the total goes back to 0.
            if (lastLocation == null || distanceTravelled > 30 || event.isFocusDirection()) {
                try {
                    distanceTravelled = 0;
                    // Before pickup the route runs from the driver to the pickup, and in the car
                    // from the driver to the destination if one is set. Any other case leaves both
                    // ends null, so drawRoute returns without a request.
                    if (book.getStatus() == Book.CONFIRM || book.getStatus() == Book.ARRIVED) {
                        origin = event.getLat() + "," + event.getLon();
                        destination = book.getPickup().getLatLngString();
                    } else if (book.getStatus() == Book.IN_CAR && book.getDestination() != null) {
                        origin = event.getLat() + "," + event.getLon();
                        destination = book.getDestination().getLatLngString();
                    } else {
                        origin = null;
                        destination = null;
                    }

                    drawRoute(origin, destination, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Updated even when no route is drawn, so each step adds only the distance from the
            // previous fix.
            lastLocation = location;
        }
    }

    @Subscribe
    public void onUpdateBook(UpdateBookEvent event) {
        // Updates for other bookings, or updates marked REMOVE, are ignored.
        if (event.getBook().getBookId().equals(book.getBookId()) && event.getBook().getUpdateStatus() != Book.REMOVE) {
            showBook(event.getBook());
        }
    }

    @Subscribe
    public void onFinishBookDetailActivity(FinishEvent event) {
        Log.e(tag, "onFinishBookDetailActivity :" + event.getBookId());
        // Finishes only when the event names the booking on screen.
        if (event.getBookId().equals(book.getBookId())) {
            finish();
        }
    }

    @Subscribe
    public void onReconnected(SocketEvent event) {

        // receive socket status
        switch (event.status) {

            // re-subscribe driver event after reconnecting
            case Socket.EVENT_RECONNECT:
                // After a socket reconnect only subscribe is sent again; the current position is
                // not requested.
                if (!TextUtils.isEmpty(book.getDriverUserId())) {
                    emitDriverEvent("subscribe", book.getDriverUserId());
                }
                break;
        }
    }

    @Subscribe
    public void onUpdateReceipt(final UpdateReceiptEvent event) {
        Log.e(tag, "onUpdateReceipt :" + event.getReceipt().getBookId());
        // Receipts for other bookings are ignored. After the user acknowledges the message, the
        // receipt screen opens and this activity finishes.
        if (event.getReceipt().getBookId().equals(book.getBookId())) {
            Messages.showMessage(MyBookDetailActivity.this, event.getMessage(), new Messages.Listener() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(PsgActivity.getInstance(), ReceiptDetailActivity.class).putExtra("receipt", event.getReceipt());
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * Replaces the current booking and rebuilds buttons, details, fleet info and (once the map is
     * loaded) markers. Status maps to layout: 1/6 active, 2 tracking, 3 finished, 5 reserved,
     * anything else the default layout.
     */
    private void showBook(Book book)
    {
        this.book = book;

        // The title is the status text with the first letter of each word capitalised.
        setTitle(WordUtils.capitalize(getString(book.getStatusString())));
        // The note-edit link is hidden here, and showPendingButtons is the only branch that shows
        // it again.
        findById(R.id.tvEditNote).setVisibility(View.GONE);

        switch (book.getStatus()) {
            case Book.CONFIRM:
            case Book.ARRIVED:
                showActiveButtons(book);
                break;
            case Book.IN_CAR:
                showTrackingButtons(book);
                break;
            case Book.DROP_OFF:
                showFinishedButtons(book);
                // A dropped-off booking also hides destination editing; handleDriverInfo skips
                // this status, so it stays hidden.
                tvEditToBook.setVisibility(View.GONE);
                break;
            case Book.CONFIRM_PRE:
                showReservedButtons(book);
                break;
            default:
                showPendingButtons(book);
        }

        // get fleet info
        String vehicleType = book.getVehicleTypeRequest();
        // With pricing type 1 the vehicle type field holds a JSON array, and its first entry is
        // sent. If it does not parse, the raw string is used. For example ["Sedan","SUV"] gives
        // Sedan, and plain Sedan stays Sedan.
        if (book.getPricingType() == 1) {
            try {
                vehicleType = (String) new JSONArray(book.getVehicleType()).get(0);
            } catch (Exception e) {
                vehicleType = book.getVehicleType();
            }
        }
        requestFleetInfo(book.getFleetId(), vehicleType, book.getPricingType());

        // Before the map has loaded, markers are skipped; onMapLoaded later calls updateMarkers
        // for the booking set here.
        if (mapLoaded) {
            updateMarkers();
        }
    }

    private void initMap() {
        map = ButterKnife.findById(this, R.id.map);
        map.initialize(getSupportFragmentManager(), new QUpMap.Listener() {
            @Override
            public void onMapLoaded() {
                // Once loaded, the map hides its own-location layer and rotation, and only then
                // draws markers for the current booking.
                map.setMyLocationEnabled(false);
                map.setRotateGesturesEnabled(false);
                map.setOnMarkerClickListener();
                mapLoaded = true;
                updateMarkers();
            }

            @Override
            public void requestPermission() {
                // Location permission checks go through SystemRequirements, which reports back
                // through onResult.
                SystemRequirements.checkWithDefaultDialogs(MyBookDetailActivity.this, MyBookDetailActivity.this);
            }

            @Override
            public void onRequest() {
            }

            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onEnableClick(boolean pickupSelect) {
            }
        });
    }

    private void emitDriverEvent(String eventName, String userId) {
        // Sends subscribe, unSubscribe or getTrackingDrv for the driver's user id in mode 2; a
        // getTrackingDrv reply is handled in handleTrackingDriver.
        JSONObject jsonObject = ServiceUtils.getSubscribe(userId);
        RequestEvent event = new RequestEvent(jsonObject, eventName, this);
        event.setMode(2);
        callSocket(event);
    }

    @OnClick(R.id.tvEditToBook)
    public void onEditDestinationClick() {
        Intent intent = new Intent(this, SearchLocationActivity.class);
        intent.putExtra(SearchLocationActivity.SEARCH_TYPE, SearchLocationActivity.SearchType.to);
        startActivityForResult(intent, fromSearchFlag);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results of the destination search are handled; results for other request
        // codes are ignored.
        if (resultCode == RESULT_OK && requestCode == fromSearchFlag) {
            SearchLocationActivity.SearchType searchType = (SearchLocationActivity.SearchType) data.getSerializableExtra(SearchLocationActivity.SEARCH_TYPE);
            if (searchType == SearchLocationActivity.SearchType.to) {
                SearchDetailResponse searchResult = (SearchDetailResponse) data.getSerializableExtra(SearchLocationActivity.SEARCH_RESULT);
                newDestination = new BookingLocation();
                newDestination.setAddress(searchResult.getSearchDetail().getAddress());
                newDestination.setZipCode(searchResult.getSearchDetail().getZipCode());
                // The two coordinates are copied in the order the search result gives them;
                // elsewhere geo arrays are read as [longitude, latitude].
                newDestination.setGeo(new double[]{
                        searchResult.getSearchDetail().getGeo()[0],
                        searchResult.getSearchDetail().getGeo()[1]
                });
                newDestination.setCity(searchResult.getSearchDetail().getCity());

                try {
                    // The new location is serialised with Gson, and the booking and fleet ids are
                    // added. newDestination is applied to the booking only once
                    // handleDestinationUpdated sees code 1.
                    JSONObject destination = new JSONObject(new Gson().toJson(newDestination));
                    destination.put("bookId", book.getBookId());
                    destination.put("fleetId", book.getFleetId());

                    callSocket(new RequestEvent(destination, "updateDestinationPsg", this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(tag, "onActivityResult");
            }
        }
    }

    @Override
    public void onSocketResponse(String eventName, Object response) {
        // Dispatches socket replies by request name. getCancelAmount and notMe first close the
        // progress their request opened, and names not listed here are ignored.
        switch (eventName) {
            case "editNoteBooking":
                handleNoteEdited((JSONObject) response);
                break;
            case "getFleetInfo":
                handleDriverInfo(response);
                break;
            case "drvInfo":
                updateDriverInfo(response);
                break;
            case "updateDestinationPsg":
                handleDestinationUpdated(response);
                break;
            case "getTrackingDrv":
                handleTrackingDriver((JSONObject) response);
                break;
            case "getCancelAmount":
                Messages.closeMessage();
                confirmCancel((JSONObject) response);
                break;
            case "notMe":
                Messages.closeMessage();
                handleWrongPsgResponse((JSONObject) response);
                break;
            default:
                break;
        }
    }

    private void handleWrongPsgResponse(JSONObject response) {
        try {
            int code = response.getInt("code");
            // Code 1 carries the updated booking in bookInfo, parsed with the booking type
            // adapter, and the stored copy under the reply's bookId is replaced. Any other code
            // shows a connection error.
            if (code == 1) {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();

                final Book updated = gson.fromJson(response.getString("bookInfo"), Book.class);
                BookDB.getInstance(this).deleteBooking(response.getString("bookId"));
                BookDB.getInstance(this).addBook(updated);

                Messages.showMessage(this, R.string.request_success, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        // clear current polylines
                        clearPolylines();

                        // The booking is reloaded from BookDB after the user acknowledges; if it
                        // is no longer stored, the bookings list opens and this screen closes.
                        Book reloadedBook = BookDB.getInstance(MyBookDetailActivity.this).getBooking(updated.getBookId());
                        if (reloadedBook == null) {
                            showMyBookings();
                            finish();
                        } else {
                            showBook(reloadedBook);
                        }
                    }
                });
            } else {
                Messages.showMessage(this, R.string.error_connection);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleTrackingDriver(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 1) {
                // 'cur' is read as [latitude, longitude], unlike geo arrays. The fix goes to
                // onUpdateLocation on the UI thread with focus set, which forces a route draw
                // without 30 m of movement, but it is still dropped unless the activity is
                // resumed.
                JSONArray driver = response.getJSONArray("cur");
                final UpdateLocationEvent event = new UpdateLocationEvent();
                event.setUserId(book.getDriverUserId());
                event.setLat(driver.getDouble(0));
                event.setLon(driver.getDouble(1));
                event.setFocusDirection(true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateLocation(event);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void confirmCancel(JSONObject response) {
        String message = this.getString(R.string.confirm_cancel_book);
        try {
            // A missing or false 'charge' keeps the plain confirmation. With a charge, the 'value'
            // string is parsed and shown rounded with its currencyISO.
            boolean charge = response.has("charge") && response.getBoolean("charge");
            if (charge) {
                message = this.getString(R.string.confirm_cancel_book_charge, NumberUtils.roundNumber(response.getString("currencyISO"), Double.parseDouble(response.getString("value"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Messages.showMessageConfirm(this, message, new Messages.Listener() {
            @Override
            public void onClick() {
                cancelBooking();
            }
        });
    }

    private void handleNoteEdited(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 1) {
                // Only on code 1 are the memory copy, BookDB and the note text updated with the
                // pending note.
                book.setNote(pendingNote);
                BookDB.getInstance(this).updateNote(book.getBookId(), pendingNote);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findById(R.id.tvNote)).setText(pendingNote);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateDriverPhone(JSONArray phones) {
        try {
            // With a non-empty first masked number the booking's phone is set, using the fleet
            // phone for reserved bookings; tvPhone is not touched in this branch. With none,
            // active and finished statuses show the phone already on the booking, and other
            // statuses hide the field.
            if (phones.length() > 0 && !TextUtils.isEmpty(phones.getString(0))) {
                if (book.getStatus() == Book.CONFIRM_PRE) {
                    book.setDriverPhone(FleetInfoDB.getInstance(this).getPhone());
                } else {
                    book.setDriverPhone(phones.getString(0));
                }
            } else {
                switch (book.getStatus()) {
                    case Book.CONFIRM:
                    case Book.IN_CAR:
                    case Book.DROP_OFF:
                    case Book.CONFIRM_PRE:
                    case Book.ARRIVED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findById(R.id.tvPhone)).setText(book.getDriverPhone());
                                findById(R.id.tvPhone).setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findById(R.id.tvPhone).setVisibility(View.GONE);
                            }
                        });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the shown booking from BookDB. It merges only the fields present in the reply, saves
     * the booking, and makes it the current one.
     */
    private void updateDriverInfo(Object response) {
        JSONObject object = (JSONObject) response;
        try {
            String bookId = this.book.getBookId();
            // This local shadows the field; it is read fresh from BookDB, so the merged fields
            // start from the stored booking, not from the one on screen.
            final Book book = BookDB.getInstance(this).getBooking(bookId);
            if (object.has("plateNumber")) {
                book.setPlateNumber(object.getString("plateNumber"));
            }
            if (object.has("liked")) {
                book.setLiked(object.getString("liked"));
            }
            if (object.has("firstName")) {
                book.setDriverFirstName(object.getString("firstName"));
            }
            if (object.has("lastName")) {
                book.setDriverLastName(object.getString("lastName"));
            }
            if (object.has("avatar")) {
                book.setDriverAvatar(object.getString("avatar"));
            }
            if (object.has("phone")) {
                book.setDriverPhone(object.getString("phone"));
            }
            if (object.has("vhcId")) {
                book.setVhcId(object.getString("vhcId"));
            }

            // The merged booking is saved before it replaces the field, and binding runs on the UI
            // thread afterwards.
            BookDB.getInstance(this).updateBook(book);
            this.book = book;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindDriverInfo(book);
                }
            });




        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleDriverInfo(Object response) {
        try {
            final JSONObject infoObject = (JSONObject) response;
            // 'ft' sets the static time factor that enables ETA titles in drawRoute. A missing key
            // throws and skips everything after it, including the icon and the phone.
            timeFactor = (float) infoObject.getDouble("ft");
            iconUrl = infoObject.getString("iconOnMap");

            loadDriverIcon(iconUrl);

            JSONArray phones = infoObject.getJSONArray("maskedPhoneNumber");
            updateDriverPhone(phones);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Destination editing is shown only when the reply has editDestination
                        // true, and is left hidden for dropped-off bookings.
                        if (book.getStatus() != Book.DROP_OFF) {
                            findById(R.id.tvEditToBook).setVisibility(infoObject.has("editDestination") && infoObject.getBoolean("editDestination") ? View.VISIBLE : View.GONE);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadDriverIcon(String iconOnMap) {
        if (!TextUtils.isEmpty(iconOnMap)) {
            // The icon path is appended to the stored image base URL.
            final String url = DeviceDB.getInstance(this).getImageUrl() + iconOnMap;

            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if(!pendingTargets.isEmpty()) {
                        pendingTargets.remove(this);
                    }

                    // The bitmap is applied only if the driver marker exists; otherwise
                    // onUpdateLocation loads the icon again when it creates the marker. Errors
                    // while setting the icon are swallowed.
                    if (driverMarker != null) {
                        try {
                            driverMarker.setIcon(bitmap);
                            driverMarker.showInfoWindow();
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    if(!pendingTargets.isEmpty()) {
                        pendingTargets.remove(this);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                    pendingTargets.add(this);
                }
            };

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Picasso requires into(Target) to run on the main thread, so the load is
                    // started through runOnUiThread.
                    picasso.load(url).noFade().into(target);
                }
            });
        }
    }

    private void handleDestinationUpdated(Object response) {
        final JSONObject jsonObject = (JSONObject) response;
        try {
            // Only code 1 is handled; any other code leaves the old destination in place.
            int code = jsonObject.getInt("code");
            switch (code) {
                case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvDestination.setText(newDestination.getAddress());

                                book.setDestination(newDestination);
                                BookDB.getInstance(MyBookDetailActivity.this).updateDestination(book.getBookId(), newDestination);
                                if (book.getStatus() == Book.IN_CAR) {
                                    // Before the driver's first position there is no route yet; his first fix draws it.
                                    String origin = driverMarker == null ? null : driverMarker.getLat() + "," + driverMarker.getLon();
                                    String destination = book.getDestination().getLatLngString();

                                    // The destination pin uses geo as [longitude, latitude]:
                                    // geo[1] is the latitude and geo[0] the longitude.
                                    double[] geo = book.getDestination().getGeo();
                                    if (pickupMarker != null) {
                                        pickupMarker.setPosition(geo[1], geo[0]);
                                    } else {
                                        pickupMarker = new QUpMarker.Builder<>()
                                                .lat(geo[1])
                                                .resId(R.drawable.ic_des)
                                                .lon(geo[0])
                                                .build();
                                        Object object = map.addMarker(pickupMarker);
                                        pickupMarker.setObject(object);
                                    }

                                    drawRoute(origin, destination, true);
                                }
                            }
                        });
                    break;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void showPendingButtons(Book book)
    {
        // Pending bookings show only cancel and note editing, and the driver panel is hidden.
        mContentButton.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.VISIBLE);
        findById(R.id.tvEditNote).setVisibility(View.VISIBLE);

        hideInfoContent();
        bindBookDetails(book);
    }

    private void updateMarkers() {
        // Each status sets geo to the point to zoom to; if geo stays null there is no zoom. Geo
        // arrays are [longitude, latitude], so {106.7, 10.8} places a pin at latitude 10.8,
        // longitude 106.7.
        double[] geo = null;

        try {
            switch (book.getStatus()) {
                case Book.CONFIRM:
                case Book.ARRIVED:

                    // get latest info
                    if (!TextUtils.isEmpty(book.getDriverUserId())) {
                        // Fetches the driver's current fix and subscribes to further ones; the
                        // first fix then creates the driver marker.
                        emitDriverEvent("getTrackingDrv", book.getDriverUserId());
                        emitDriverEvent("subscribe", book.getDriverUserId());
                    }

                    geo = book.getPickup().getGeo();
                    if (pickupMarker != null) {
                        pickupMarker.setPosition(geo[1], geo[0]);
                    } else {
                        pickupMarker = new QUpMarker.Builder<>()
                                .resId(R.drawable.ic_psg)
                                .lat(geo[1])
                                .lon(geo[0])
                                .build();
                        Object object = map.addMarker(pickupMarker);
                        pickupMarker.setObject(object);
                    }
                    break;
                case Book.IN_CAR:
                    // get latest info
                    if (!TextUtils.isEmpty(book.getDriverUserId())) {
                        emitDriverEvent("getTrackingDrv", book.getDriverUserId());
                        emitDriverEvent("subscribe", book.getDriverUserId());
                    }

                    // A destination with an address replaces the pickup pin with a destination
                    // pin. Without one, the route and the pin are removed and the driver's ETA
                    // title is blanked.
                    if (book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())) {
                        geo = book.getDestination().getGeo();

                        if (pickupMarker != null) {
                            pickupMarker.remove();
                        }
                        pickupMarker = new QUpMarker.Builder<>()
                                .resId(R.drawable.ic_des)
                                .lat(geo[1])
                                .lon(geo[0])
                                .build();
                        Object object = map.addMarker(pickupMarker);
                        pickupMarker.setObject(object);
                    } else {
                        clearPolylines();

                        if (pickupMarker != null) {
                            pickupMarker.remove();
                            pickupMarker = null;
                        }

                        if (driverMarker != null) {
                            driverMarker.setTitle("");
                        }
                    }
                    break;
                case Book.DROP_OFF:
                    // After drop-off, tracking stops: the driver is unsubscribed, and the route
                    // and driver marker are removed. One pin remains, at the destination if it has
                    // an address, otherwise at the pickup.
                    if (!TextUtils.isEmpty(book.getDriverUserId()))
                        emitDriverEvent("unSubscribe", book.getDriverUserId());
                    clearPolylines();
                    if (driverMarker != null) {
                        driverMarker.remove();
                        driverMarker = null;
                    }
                    int resId = R.drawable.ic_psg;
                    if (book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())) {
                        geo       = book.getDestination().getGeo();
                        resId     = R.drawable.ic_des;
                    } else {
                        geo = book.getPickup().getGeo();
                    }

                    if (pickupMarker != null) {
                        pickupMarker.setPosition(geo[1], geo[0]);
                        pickupMarker.setIcon(resId);
                    } else {
                        pickupMarker = new QUpMarker.Builder<>()
                                .resId(resId)
                                .lat(geo[1])
                                .lon(geo[0])
                                .build();

                        Object object = map.addMarker(pickupMarker);
                        pickupMarker.setObject(object);
                    }
                    break;
                // Pending, reserved and other statuses show only the pickup pin, and any driver
                // marker is removed.
                default:
                    geo = book.getPickup().getGeo();

                    if (pickupMarker != null) {
                        pickupMarker.setPosition(geo[1], geo[0]);
                    } else {
                        pickupMarker = new QUpMarker.Builder<>()
                                .resId(R.drawable.ic_psg)
                                .lat(geo[1])
                                .lon(geo[0])
                                .build();
                        Object object = map.addMarker(pickupMarker);
                        pickupMarker.setObject(object);
                    }

                    if (driverMarker != null) {
                        driverMarker.remove();
                        driverMarker = null;
                    }
                    break;
            }

            if (geo != null) {
                zoomToLocation(new LatLng(geo[1], geo[0]));
            }
        } catch (Exception e) {
            // Any failure, such as a booking without geo, is printed, and markers stay as they
            // were at that point.
            e.printStackTrace();
        }
    }

    /**
     * Asks for fleet info for the fleet, vehicle type and pricing type; the getFleetInfo reply is
     * handled in handleDriverInfo.
     */
    private synchronized void requestFleetInfo(String fleetId, String vehicleType, int pricingType) {
        JSONObject jsonObject = ServiceUtils.getJSONGetIconOnMap(fleetId, vehicleType, pricingType);
        RequestEvent event = new RequestEvent(jsonObject, "getFleetInfo", this);
        event.setMode(2);
        callSocket(event);
    }

    /**
     * The provider is built once and reused until onAuthError clears it.
     */
    private MapProvider getMapProvider() {
        if (mapProvider == null) {
            if ( "samplecab".equals("sampletrip") ) {
                mapProvider = new MapProvider(getString(R.string.cryptographicSecret), DeviceDB.getInstance(this).isInChina(), DeviceDB.getInstance(this).getServerLocation(), DeviceDB.getInstance(this).getFleetId(), DeviceDB.getInstance(this).getTokenMap(), "android_v3_samplecab", null);
            } else {
                mapProvider = new MapProvider(DeviceDB.getInstance(this).isInChina(), DeviceDB.getInstance(this).getServerLocation(), DeviceDB.getInstance(this).getFleetId(), DeviceDB.getInstance(this).getTokenMap(), "android_v3_samplecab", null);
            }
        }
        return mapProvider;
    }

    private void drawRoute(final String origin, final String destination, final boolean showBounds) {
        // Nothing is requested unless both ends are known.
        if (origin == null || destination == null) {
            return;
        }

        // Status, origin and destination are stored before the asynchronous request. The status
        // check in onResponse drops a route for a booking that has moved on, for example one
        // requested at CONFIRM but answered after IN_CAR.
        directionStatus = book.getStatus();
        this.showBounds = showBounds;
        this.routeOrigin = origin;
        this.destinationAddress = destination;

        // request api for route
        getMapProvider().direction(routeOrigin, destinationAddress, false, new MapProviderCallBack() {

            @Override
            public void onResponse(MapProviderResponse response) {

                try
                {
                    if (directionStatus == book.getStatus())
                    {
                        DirectionResponse directionResponse = (DirectionResponse) response;

                        long duration = directionResponse.getDuration();
                        Log.e("TAG", "directions22 " + directionResponse.getDistance() + " - " + duration);

                        // clear polylines
                        clearPolylines();

                        List<LatLng> decodedPath = new ArrayList<>();
                        decodedPath.addAll(DirectionUtils.decodePolyLineDirection(directionResponse.getOverview_polyline()));

                        // The ETA title needs fleet info, so while timeFactor is still -1 only the
                        // route is drawn. For example, duration 600 with ft 1.5 gives 900, which
                        // DateUtils.getMin formats.
                        if (timeFactor >= 0) {
                            // show ETA on the driver marker
                            if (book.getStatus() == Book.CONFIRM || book.getStatus() == Book.ARRIVED) {
                                Log.d(tag, "onPostExecute CONFIRM");
                                driverMarker.setTitle(DateUtils.getMin((long) (duration * timeFactor), 0L, MyBookDetailActivity.this));
                                driverMarker.showInfoWindow();
                            } else if (book.getStatus() == Book.IN_CAR) {
                                Log.d(tag, "onPostExecute IN_CAR");
                                driverMarker.setTitle(DateUtils.getMin((long) (duration * timeFactor), 0L, MyBookDetailActivity.this));
                                driverMarker.showInfoWindow();
                            }
                        }

                        // draw line route
                        if (polylines == null) {
                            // The list is created with the first route; every later route clears
                            // the previous lines first, so one line is on the map.
                            polylines = new ArrayList<>();
                        } else {
                            clearPolylines();
                        }
                        PolylineOptions rectLine = new PolylineOptions().addAll(decodedPath);
                        Object polyline = map.addPolyline(rectLine);
                        polylines.add(polyline);

                        LatLng southwest = directionResponse.getBounds().southwest;
                        LatLng northeast = directionResponse.getBounds().northeast;
                        // Adjust bounds if necessary
                        if (showBounds && northeast.latitude != southwest.latitude && northeast.longitude != southwest.longitude) {
                            // Bounds are applied only when the route spans a non-zero latitude and
                            // longitude, and the IllegalStateException for zero-size bounds is
                            // caught.
                            try {
                                map.newLatLngBounds(directionResponse.getBounds());
                            } catch (IllegalStateException ex) {
                                // can't get bounds with 0 dimension
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorCode) {
                // ZERO_RESULTS gets its own message; any other code is shown in the toast text.
                if(errorCode.equals("ZERO_RESULTS")) {
                    Messages.showToast(MyBookDetailActivity.this, R.string.caculate_distance_error, false);
                } else {
                    Messages.showToast(MyBookDetailActivity.this, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
                }
            }

            @Override
            public void onAuthError() {
                Messages.showToast(MyBookDetailActivity.this, getString(R.string.server_unavailable), false);
                // A new map token is requested and the provider is dropped, so the next route
                // request builds a new provider.
                getMapToken();
                // rebuild the provider on next use
                mapProvider = null;
            }

            @Override
            public void onNetworkError() {
                Messages.showToast(MyBookDetailActivity.this, R.string.error_connection, false);
            }
        });
    }

    /**
     * Removes each stored line from the map, whichever of the two map libraries' Polyline types it
     * is.
     */
    private void clearPolylines() {
        if (polylines != null) {
            for (Object line: polylines) {
                if (line instanceof Polyline) {
                    ((Polyline)line).remove();
                } else if (line instanceof com.tencent.mapsdk.raster.model.Polyline) {
                    ((com.tencent.mapsdk.raster.model.Polyline)line).remove();
                }
            }
        }
    }

    private void showActiveButtons(Book book) {
        mContentButton.setVisibility(View.VISIBLE);
        mBtnMessage.setVisibility(View.VISIBLE);
        mBtnCall.setVisibility(View.VISIBLE);
        mBtnCancel.setVisibility(View.VISIBLE);
        // Active bookings show message, call and cancel, and the tracking link depends on the
        // fleet setting.
        findById(R.id.btnWrongPsg).setVisibility(View.GONE);

        if (FleetInfoDB.getInstance(MyBookDetailActivity.this).isShowButtonTrack()) {
            btnLinkTrack.setVisibility(View.VISIBLE);
        } else {
            btnLinkTrack.setVisibility(View.GONE);
        }

        showInfoContent();

        updateCallButton();

        bindBookDetails(book);
    }

    private void updateCallButton() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a ready SIM, the call button stays visible but is dimmed to 35% and does not
        // respond.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            mBtnCall.setClickable(false);
            mBtnCall.setAlpha(0.35f);
        } else {
            mBtnCall.setClickable(true);
            mBtnCall.setAlpha(1f);
        }
    }

    private void showReservedButtons(Book book) {
        mContentButton.setVisibility(View.VISIBLE);
        mBtnCall.setVisibility(View.VISIBLE);
        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnMessage.setVisibility(View.GONE);
        btnLinkTrack.setVisibility(View.GONE);
        findById(R.id.btnWrongPsg).setVisibility(View.GONE);

        updateCallButton();

        showInfoContent();
        bindBookDetails(book);
    }

    private void showTrackingButtons(Book book) {
        mContentButton.setVisibility(View.VISIBLE);
        // Index 0 controls the tracking link and index 1 the wrong-passenger button. Call, cancel
        // and message are hidden once the passenger is in the car.
        boolean[] showTrackAndWrongPsg = FleetInfoDB.getInstance(MyBookDetailActivity.this).isShowTrackAndWrongPsg();

        btnLinkTrack.setVisibility(showTrackAndWrongPsg[0] ? View.VISIBLE : View.GONE);
        findById(R.id.btnWrongPsg).setVisibility(showTrackAndWrongPsg[1] ? View.VISIBLE : View.GONE);
        mBtnCall.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.GONE);
        mBtnMessage.setVisibility(View.GONE);
        showInfoContent();

        bindBookDetails(book);
    }

    private void showFinishedButtons(Book book) {
        mContentButton.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.GONE);
        btnLinkTrack.setVisibility(View.GONE);
        findById(R.id.btnWrongPsg).setVisibility(View.GONE);
        showInfoContent();

        bindBookDetails(book);
    }

    private void bindBookDetails(Book book)
    {
        TextView tvPickupLocation = (TextView) findById(R.id.tvPickupLocation);
        tvPickupLocation.setText(book.getPickup().getAddress());
        // The destination text is set only when an address exists; otherwise the earlier text
        // stays.
        if (book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())) {
            ((TextView) findById(R.id.tvDestination)).setText(book.getDestination().getAddress());
        }

        String bookTime = DateUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), this);
        ((TextView) findById(R.id.bookTime)).setText(bookTime);

        ((TextView) findById(R.id.tvNote)).setText(book.getNote());
        // The flight line shows airline and number as 'AB - 123', or whichever one is set. With
        // neither, the row and its divider are hidden.
        if (!TextUtils.isEmpty(book.getAirline())) {
            if (!TextUtils.isEmpty(book.getFlightNumber())) {
                ((TextView) findById(R.id.tvFlight2)).setText(String.format("%s - %s", book.getAirline(), book.getFlightNumber()));
            } else {
                ((TextView) findById(R.id.tvFlight2)).setText(book.getAirline());
            }
        } else {
            if (!TextUtils.isEmpty(book.getFlightNumber())) {
                ((TextView) findById(R.id.tvFlight2)).setText(book.getFlightNumber());
            } else {
                findById(R.id.tvFlight2).setVisibility(View.GONE);
                findById(R.id.viewF2).setVisibility(View.GONE);
            }
        }

        // A plate number means the driver details are already stored. Otherwise, if a driver is
        // assigned, drvInfo is requested, and updateDriverInfo binds the reply.
        if (!TextUtils.isEmpty(book.getPlateNumber())) {
            bindDriverInfo(book);
        } else if (!TextUtils.isEmpty(book.getDriverUserId())) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", book.getDriverUserId());
                callSocket(new RequestEvent(jsonObject, "drvInfo", this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void bindDriverInfo(Book book) {
        ((TextView)findById(R.id.tvDriverNameCA)).setText(book.getDriverFirstName());
        ((TextView) findById(R.id.tvNumLikeCA)).setText(book.getLiked());
        ((TextView) findById(R.id.vehicleType)).setText(book.getPlateNumber());
        ((TextView) findById(R.id.vehicleModel)).setText(book.getVehicleModeAndMake());

        if ( !TextUtils.isEmpty( book.getDriverAvatar())) {
            // The avatar spinner is hidden on both success and error.
            com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {
                    findById(R.id.pbAvatarDriver).setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    findById(R.id.pbAvatarDriver).setVisibility(View.GONE);
                }
            };
            String imageUrl = DeviceDB.getInstance(this).getImageUrl() + book.getDriverAvatar();
            picasso.load(imageUrl).noFade().into( (RoundedImageView) ButterKnife.findById( this, R.id.avatarDriver), callback);
        } else {
            ButterKnife.findById( this, R.id.pbAvatarDriver).setVisibility(View.GONE);
        }

        // Without a vehicle photo, the default image is shown and the spinner hidden.
        if ( !TextUtils.isEmpty( book.getVehicleAvatar() )) {
            com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {
                    findById(R.id.progressVehicle).setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    findById(R.id.progressVehicle).setVisibility(View.GONE);
                }
            };
            String imageUrl = DeviceDB.getInstance(this).getImageUrl() + book.getVehicleAvatar();
            picasso.load(imageUrl).noFade().into( (RoundedImageView) findById(R.id.imVehicle), callback);
        } else {
            ((RoundedImageView)findById(R.id.imVehicle)).setImageResource(R.drawable.image_default);
            findById(R.id.progressVehicle).setVisibility(View.GONE);
        }
    }

    private void zoomToLocation(LatLng latLng) {
        // Zooming is skipped until initMap has set map.
        if (this.map != null) {
            map.newLatLngZoom(latLng);
        }
    }

    private void showInfoContent() {
        mContentInfo.setVisibility(View.VISIBLE);
    }

    private void hideInfoContent() {
        mContentInfo.setVisibility(View.GONE);
    }

    @Override
    public void onResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // After a location grant, the map is told to use location.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            map.locationAccept();
        }
    }
}

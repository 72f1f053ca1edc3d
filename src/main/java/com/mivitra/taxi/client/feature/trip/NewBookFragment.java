/*
 * Runs the passenger's booking screen around one Book under construction. The map, the search
 * screens, the card dialog and the trip option controls all fill that Book, and the screen then
 * sends it over the socket. Requests go out through sendRequest as RequestEvents, and replies come
 * back in onSocketResponse, where each handler parses the data and posts its view changes with
 * postToUi. Setting the pick-up drives everything else: it sends a vehicle request, and the reply
 * decides the vehicle type, the zone, the card list and the airport mode. A fare request follows
 * whenever pick-up, destination and type are all known. Once a booking is stored and its detail
 * screen opened, resetRequest starts a fresh Book that keeps the pick-up and the vehicle choice,
 * and bus events for that booking id reset the screen again.
 */
package com.mivitra.taxi.client.feature.trip;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mivitra.mapprovider.MapProvider;
import com.mivitra.mapprovider.api.MapProviderCallBack;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.mapprovider.model.MapProviderResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.RecentLocationDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.map.SearchDetailResponse;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.model.book.BookETA;
import com.mivitra.taxi.client.core.model.fleet.PaymentMethod;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.mivitra.taxi.client.core.model.vehicle.VehicleDriverNear;
import com.mivitra.taxi.client.core.model.vehicle.VehicleMarker;
import com.mivitra.taxi.client.core.model.vehicle.VehicleNear;
import com.mivitra.taxi.client.core.service.QUPService;
import com.mivitra.taxi.client.core.service.event.SocketEvent;
import com.mivitra.taxi.client.core.util.DateUtils;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.feature.location.SearchLocationActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookFragment;
import com.mivitra.taxi.client.feature.trip.event.CancelResponseEvent;
import com.mivitra.taxi.client.feature.trip.event.FinishEvent;
import com.mivitra.taxi.client.feature.trip.event.ResetRequestEvent;
import com.mivitra.taxi.client.feature.trip.event.ToolBarNavigationEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateBookEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateLocationEvent;
import com.mivitra.taxi.client.feature.trip.request.AddNewCardDialog;
import com.mivitra.taxi.client.feature.trip.request.RequestView;
import com.mivitra.taxi.library.app.RequirementsCallback;
import com.mivitra.taxi.library.app.SystemRequirements;
import com.mivitra.taxi.library.map.QUpMap;
import com.mivitra.taxi.library.map.QUpMarker;
import com.mivitra.taxi.library.util.Log;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import io.socket.client.Socket;

/**
 * The booking screen. The pick-up is the place under the map's focus pin, found by reverse
 * geocoding when the camera stops; nearby vehicles and their types come from "re". A request goes
 * through two stages of the RequestView: the vehicle choice, then the confirmation with card,
 * promo, fare estimate and the trip options, from which "rq" sends the Book.
 */
public class NewBookFragment extends PsgFragment implements RequestView.Listener, QUpMap.Listener, RequirementsCallback.onRequestPermissionsResult {
	@Inject
	ActionBar actionBar;
	@Inject
	Picasso picasso;

	@InjectView(R.id.tvNoSupArea)
	TextView tvNoSupArea;
	@InjectView(R.id.requestView)
	RequestView mRequestView;
	@InjectView(R.id.headerConfirm)
	View mHeaderConfirm;
	@InjectView(R.id.tvAddFromPickUp)
	TextView mTextViewPickUpLocation;
	@InjectView(R.id.tvAddToPickUp)
	TextView mTextViewDestination;
	@InjectView(R.id.tvPromoCode)
	TextView mTextViewPromo;
	@InjectView(R.id.tvTimePickup)
	TextView mTextViewTimePickup;
	@InjectView(R.id.edtNote)
	EditText edtNote;
	@InjectView(R.id.llTime)
	LinearLayout mContainTimePickup;
	@InjectView(R.id.llHour)
	LinearLayout mContainHourly;
	@InjectView(R.id.llRoundTrip)
	LinearLayout mContainRoundTrip;
	@InjectView(R.id.edtAirline)
	EditText edtAirline;
	@InjectView(R.id.edtFlight)
	EditText edtFlight;
	@InjectView(R.id.edtAirlineToAirport)
	EditText edtAirlineToAirport;
	@InjectView(R.id.edtFlightToAirport)
	EditText edtFlightToAirport;
	@InjectView(R.id.btnPreBook)
	Button btnPreBook;
	@InjectView(R.id.llFlightInfo)
	LinearLayout mContainFlight;
	@InjectView(R.id.llFlightInfoToAirport)
	LinearLayout mContainFlightToAirport;
	@InjectView(R.id.containMeetGreet)
	View containMeetGreet;
	@InjectView(R.id.btnRequestCab)
	Button mButtonRequestCab;
	@InjectView(R.id.imClearDestination)
	ImageButton mIMCLearDestination;
	@InjectView(R.id.pinView)
	ImageView mPinView;
	@InjectView(R.id.tvETAFare)
	TextView mETAView;
	@InjectView(R.id.progressETA)
	View mETAProgressView;
	@InjectView(R.id.spnMeetGreet)
	Spinner mSpinnerMeetGreet;
	@InjectView(R.id.spnHourly)
	Spinner mSpinnerHourly;
	@InjectView(R.id.cbHourly)
	CheckBox mCbHourly;
	@InjectView(R.id.cbRoundTrip)
	CheckBox mCbRoundTrip;
	@InjectView(R.id.containHourly)
	View mViewHourly;

	private QUpMap map;
	/**
	 * Guards every map call. Location fixes that arrive before onMapLoaded are ignored, and a
	 * searched pick-up waits until then.
	 */
	private boolean mapLoaded;
	private MapProvider mapProvider;
	/**
	 * The provider is cached together with the China flag it was built with. getMapProvider builds
	 * a new one when the device's flag no longer matches.
	 */
	private boolean mapProviderInChina;
	/**
	 * The booking being composed; it is sent as the "rq" payload through Book's own adapter.
	 */
	private Book book;
	/**
	 * The last vehicle reply. It is null until the first one arrives, so every lookup against it
	 * checks for null or catches the exception.
	 */
	private VehicleDriverNear vehicleDriverNear;
	/**
	 * The type chosen in RequestView, or else the first type listed. It survives resetRequest and
	 * is sent in every vehicle request.
	 */
	private String selectedVehicleType;
	private CreditCard selectedCard;
	/**
	 * Zone of the last "re" reply. It picks which card list the card dialog shows.
	 */
	private boolean crossZone;
	/**
	 * Stripe publishable key from the "getListCard" reply, handed on to the card screen.
	 */
	private String publicKey;
	/**
	 * Set while RequestView is being refilled, because it reports a vehicle choice from inside
	 * setVehicleNears; such a report must not send another "re".
	 */
	private boolean updatingVehicles;
	/**
	 * The types RequestView shows. It is refilled only when they change, because refilling hides
	 * the row of a parent type's own types.
	 */
	private String shownVehicles;
	/**
	 * True once the user moved the map or searched a pick-up, so later location fixes no longer
	 * move the camera.
	 */
	private boolean pickupByUser;
	/**
	 * The pick-up flag comes from the vehicle reply and the destination flag from the fare reply.
	 * getMode consults both only after the hourly and round-trip boxes.
	 */
	private boolean pickupAirport, destinationAirport;
	private boolean preBook;
	/**
	 * Set only by an accepted pick-up time, and cleared whenever the request stage shows again.
	 */
	private Date pickUpDate;
	/**
	 * The code waiting for the server's answer. Only a reply with code 1 copies it into the Book.
	 */
	private String pendingPromo;
	/**
	 * The hourly package rates, in the same order as the hourly spinner's rows. It is null while
	 * hourly is off or before the rates arrive.
	 */
	private JSONArray packages;
	/**
	 * Id of the booking sent from this screen, matched against the reset, cancel and finish
	 * events.
	 */
	private String bookId;
	/**
	 * Nearby vehicles by driver userId: the VehicleMarker animates, the QUpMarker can be removed.
	 */
	private final Map<String, VehicleMarker> vehicleMarkers = new HashMap<>();
	/**
	 * Holds the same keys as vehicleMarkers. updateMarkers always adds and removes entries in both
	 * maps together.
	 */
	private final Map<String, QUpMarker<Object>> markers = new HashMap<>();

	@Override
	protected int getLayoutId() {
		return R.layout.newbook_fragment;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The drawer labels this entry with the fleet's home heading when it has one.
		String homeHeading = FleetInfoDB.getInstance(getActivity()).getHomeHeading();
		if (!TextUtils.isEmpty(homeHeading) && actionBar != null) {
			actionBar.setTitle(homeHeading);
		} else {
			setActionBarTitle(R.string.menu_book);
		}
		// An empty entry keeps the layout's own label. When the array is present, entries 0 and 1
		// are both read.
		String[] buttons = FleetInfoDB.getInstance(getActivity()).getTextButtonBook();
		if (buttons != null) {
			if (!TextUtils.isEmpty(buttons[0])) {
				mButtonRequestCab.setText(buttons[0]);
			}
			if (!TextUtils.isEmpty(buttons[1])) {
				btnPreBook.setText(buttons[1]);
			}
		}
		mRequestView.setListener(this);
		setupOptions();
		// The Book must exist before showRequestStage and loadDefaultCard, because both write into
		// it. The map starts last, so its callbacks always find a Book.
		book = newBook(null);
		showRequestStage();
		loadDefaultCard();
		loadCards();
		initMap(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// map stays null only if onViewCreated has not run yet.
		if (map != null) {
			map.onResume();
		}
	}

	private void initMap(View view) {
		map = ButterKnife.findById(view, R.id.map);
		// The map fragment goes into the QUpMap's own id, inside this fragment's view.
		map.initialize(getChildFragmentManager(), this);
	}

	/**
	 * A new Book for now, with the fleet and the pick-up kept from the previous request.
	 */
	private Book newBook(BookingLocation pickup) {
		Book newBook = new Book();
		newBook.setFleetId(UserInfoDB.getInstance(getActivity()).getFleetId());
		// A null pick-up time means a ride now. Only setPickUpTime turns the Book into a
		// reservation.
		newBook.setPickUpTime(null);
		newBook.setPickup(pickup);
		return newBook;
	}

	private void setupOptions() {
		mSpinnerHourly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// A package copies its id, name and duration into the Book and asks for a new
				// estimate. A position with no package does nothing.
				selectPackage(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mCbHourly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Hourly and round trip exclude each other.
				if (isChecked) {
					// Unticking the other box runs its own listener, which also calls updateMode
					// and requestETA.
					mCbRoundTrip.setChecked(false);
				}
				mViewHourly.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				// The hourly box switches between the hourly and normal vehicle lists, so the list
				// and the chosen type are refreshed before the mode is.
				showVehicles();
				updateMode();
				if (isChecked) {
					requestPackages();
				} else {
					// With hourly off, the Book drops its package, so the next estimate and
					// booking carry no package and zero hours.
					packages = null;
					book.setPackageRateId(null);
					book.setPackageRateName(null);
					book.setHourly(0);
				}
			}
		});
		mCbRoundTrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The same exclusion as above, from the round-trip side.
					mCbHourly.setChecked(false);
				}
				updateMode();
				requestETA();
			}
		});
	}

	//region stages

	/**
	 * The vehicle choice. The trip options belong to the confirmation stage.
	 */
	private void showRequestStage() {
		mRequestView.showRequestView();
		mHeaderConfirm.setVisibility(View.GONE);
		btnPreBook.setVisibility(View.VISIBLE);
		mContainTimePickup.setVisibility(View.GONE);
		preBook = false;
		pickUpDate = null;
		// Leaving the confirmation stage also drops any chosen time, so going back turns a
		// reservation into a ride now.
		book.setPickUpTime(null);
	}

	private void showConfirmationStage() {
		mRequestView.showConfirmationView(false);
		mHeaderConfirm.setVisibility(View.VISIBLE);
		btnPreBook.setVisibility(View.GONE);
		// The time row shows only for a reservation, and the round-trip row only once a
		// destination is set.
		mContainTimePickup.setVisibility(preBook ? View.VISIBLE : View.GONE);
		mContainRoundTrip.setVisibility(book.getDestination() != null ? View.VISIBLE : View.GONE);
		updateMode();
		// The toolbar shows the back arrow; its tap comes back as ToolBarNavigationEvent(1).
		bus.post(new ToolBarNavigationEvent(0));
		requestETA();
	}

	@Override
	public void backToHome() {
		// Called from RequestView. It posts action 1 after the request stage is already shown.
		showRequestStage();
		bus.post(new ToolBarNavigationEvent(1));
	}

	/**
	 * Back to a new request: the pick-up and the vehicle choice stay, everything else is cleared.
	 */
	private void resetRequest() {
		BookingLocation pickup = book.getPickup();
		// The old Book is replaced, not cleared, so nothing typed for the sent booking carries
		// over.
		book = newBook(pickup);
		edtNote.setText("");
		edtAirline.setText("");
		edtFlight.setText("");
		edtAirlineToAirport.setText("");
		edtFlightToAirport.setText("");
		mTextViewPromo.setText("");
		// Unticking the boxes runs their listeners against the new Book, which clears its package
		// and hours.
		mCbHourly.setChecked(false);
		mCbRoundTrip.setChecked(false);
		clearDestination();
		// The new Book has no vehicle or payment fields, so they are copied back from the choices
		// that were kept.
		if (selectedVehicleType != null) {
			applyVehicle(selectedVehicleType);
		}
		if (selectedCard != null) {
			setSelectedCard(selectedCard);
		}
		// This is checked before showRequestStage, while isConfirmationView still tells whether
		// the back arrow was showing.
		if (mRequestView.isConfirmationView()) {
			bus.post(new ToolBarNavigationEvent(1));
		}
		showRequestStage();
		// A fresh vehicle request refreshes the drivers and the zone for the pick-up that was
		// kept.
		sendVehicleRequest();
	}
	//endregion

	//region click handlers

	@OnClick(R.id.tvAddFromPickUp)
	void onSearchFromClick() {
		Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
		intent.putExtra(SearchLocationActivity.SEARCH_TYPE, SearchLocationActivity.SearchType.from);
		// Started from the fragment so the result comes back to onActivityResult here.
		startActivityForResult(intent, SearchLocationActivity.SEARCH_LOCATION_FOR_BOOK);
	}

	@OnClick(R.id.tvAddToPickUp)
	void onSearchToClick() {
		Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
		intent.putExtra(SearchLocationActivity.SEARCH_TYPE, SearchLocationActivity.SearchType.to);
		startActivityForResult(intent, SearchLocationActivity.SEARCH_LOCATION_FOR_DESTINATION);
	}

	@OnClick(R.id.imClearDestination)
	void onClearDestinationClick() {
		clearDestination();
	}

	@OnClick(R.id.tvTimePickup)
	void onTimePickupClick() {
		showTimePicker();
	}

	@OnClick(R.id.btnPreBook)
	void onPreBookClick() {
		if (canRequest()) {
			// A reservation is a request with a pick-up time; the time is chosen first.
			showTimePicker();
		}
	}

	@OnClick(R.id.btnRequestCab)
	void onRequestCabClick() {
		// The same button opens the confirmation stage on the first tap and sends the Book on the
		// second.
		if (canRequest()) {
			if (mRequestView.isConfirmationView()) {
				sendBooking();
			} else {
				showConfirmationStage();
			}
		}
	}

	@OnClick(R.id.tvETAFare)
	void onETAFareClick() {
		requestETA();
	}

	@OnClick(R.id.containPromo)
	void onPromoCodeClick() {
		final EditText input = new EditText(getActivity());
		// Codes are cut off at 20 characters. The dialog opens on the current promo, with the
		// cursor at its end.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		input.setHint(R.string.newbook_promo_hint);
		input.setText(book.getPromo());
		input.setSelection(input.length());
		Messages.showMessageConfirm(getActivity(), input, new Messages.Listener() {
			@Override
			public void onClick() {
				String code = input.getText().toString().trim();
				// An empty code removes the promo without asking the server.
				if (TextUtils.isEmpty(code)) {
					book.setPromo(null);
					mTextViewPromo.setText("");
				} else {
					// The promo reaches the Book only if the server accepts it, in
					// handlePromoCode.
					checkPromoCode(code);
				}
			}
		});
	}

	@OnClick(R.id.btnIntroPk)
	void onPackageInfoClick() {
		// A position of -1 (nothing selected), or no package list, yields null, and then no
		// message is shown.
		JSONObject rate = getPackage(mSpinnerHourly.getSelectedItemPosition());
		if (rate != null) {
			Messages.showMessage(getActivity(), getString(R.string.newbook_package_info, rate.optString("name"), rate.optInt("duration")));
		}
	}

	@OnClick(R.id.tvCreditCard)
	void onCreditCardClick() {
		// The zone decides which card list the dialog offers. publicKey is still null until
		// getListCard has answered with a stripe key.
		new AddNewCardDialog(this, crossZone, publicKey).show();
	}
	//endregion

	/**
	 * A request needs a pick-up and a place the fleet serves ("re" listed vehicles there).
	 */
	private boolean canRequest() {
		boolean result = false;
		// The pick-up is checked first, so with neither pick-up nor vehicle the passenger hears
		// only about the pick-up. The vehicle type is empty when the last vehicle reply listed
		// none.
		if (book.getPickup() == null) {
			Messages.showMessage(getActivity(), R.string.newbook_no_pickup);
		} else if (TextUtils.isEmpty(book.getVehicleTypeRequest())) {
			Messages.showMessage(getActivity(), R.string.newbook_no_service);
		} else {
			result = true;
		}
		return result;
	}

	//region card

	/**
	 * Called by AddNewCardDialog with the chosen card. CreditCard and Book number the payment
	 * types differently, so the type is translated here.
	 */
	public void setSelectedCard(CreditCard card) {
		selectedCard = card;
		// For example, CreditCard.CASH becomes Book.CASH, while a type the switch does not name
		// counts as Book.PERSONAL.
		book.setPaymentType(getPaymentType(card.getType()));
		book.setLocalToken(card.getLocalToken());
		book.setCrossToken(card.getCrossToken());
		book.setGateway(card.getGateway());
		book.setCardMask(card.getCardMask());
		book.setClientId(card.getClientId());
		book.setChargeCode(card.getChargeCode());
		// Pseudo-cards show a fixed label, and real cards show their mask.
		switch (card.getType()) {
			case CreditCard.CASH:
				mRequestView.setSelectedCard(R.string.cash);
				break;
			case CreditCard.DIRECT_BILLING:
				mRequestView.setSelectedCard(R.string.direct_billing);
				break;
			case CreditCard.FLEET_CARD:
				mRequestView.setSelectedCard(R.string.fleet_card);
				break;
			case CreditCard.PRE_PAID:
				mRequestView.setSelectedCard(R.string.corp_pre_paid);
				break;
			default:
				mRequestView.setSelectedCard(card.getCardMask());
				break;
		}
	}

	/**
	 * Static and stateless. Every card type it does not name maps to Book.PERSONAL.
	 */
	static int getPaymentType(int cardType) {
		int paymentType;
		switch (cardType) {
			case CreditCard.CORPORATE:
				paymentType = Book.CORPORATE;
				break;
			case CreditCard.CASH:
				paymentType = Book.CASH;
				break;
			case CreditCard.DIRECT_BILLING:
				paymentType = Book.DIRECT_BILLING;
				break;
			case CreditCard.FLEET_CARD:
				paymentType = Book.FLEET_CARD;
				break;
			case CreditCard.PRE_PAID:
				paymentType = Book.PRE_PAID;
				break;
			default:
				paymentType = Book.PERSONAL;
				break;
		}
		return paymentType;
	}

	/**
	 * The pseudo-cards (cash, prepaid, direct billing) have no id, so nothing is sent for them.
	 */
	public void callSocketSetDefaultCard(String cardId) {
		if (!TextUtils.isEmpty(cardId)) {
			JSONObject object = new JSONObject();
			try {
				object.put("cardId", cardId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestEvent event = new RequestEvent(object, "setCardDefault", this);
			// Sent in mode 2, the same mode loadCards uses.
			event.setMode(2);
			sendRequest(event);
		}
	}

	/**
	 * The zone's default card, else its first card. With none, the label asks to add a card.
	 */
	private void loadDefaultCard() {
		UserInfoDB userInfoDB = UserInfoDB.getInstance(getActivity());
		// Cards are kept per zone, so crossZone must already hold the zone of the last vehicle
		// reply.
		CreditCard card = userInfoDB.getCreditCardDefault(crossZone);
		if (card == null) {
			List<CreditCard> cards = userInfoDB.getCreditCards(crossZone);
			if (cards != null && !cards.isEmpty()) {
				card = cards.get(0);
			}
		}
		if (card != null) {
			setSelectedCard(card);
		} else {
			selectedCard = null;
			// With no card the payment type is 0, and the label asks the passenger to add a card.
			book.setPaymentType(0);
			mRequestView.setSelectedCard(R.string.add_credit);
		}
	}

	/**
	 * Refreshes the stored cards and gets the Stripe key the card screen needs.
	 */
	private void loadCards() {
		RequestEvent event = new RequestEvent("getListCard", this);
		event.setMode(2);
		sendRequest(event);
	}

	/**
	 * Parsing and storing happen where the reply arrives. Only loadDefaultCard is posted to the UI
	 * thread, after the store, so it reads the new list.
	 */
	private void handleCardList(JSONObject obj) {
		try {
			// Here the code is compared as a string, while the other handlers read it as an int.
			if (obj.getString("code").equals("1")) {
				Gson gson = new Gson();
				List<CreditCard> listCards = gson.fromJson(obj.getString("data"),
					new TypeToken<List<CreditCard>>() {
					}.getType());
				List<PaymentMethod> listPayments = gson.fromJson(obj.getString("paymentClearanceHouses"),
					new TypeToken<List<PaymentMethod>>() {
					}.getType());
				if (obj.has("stripe")) {
					JSONObject stripe = obj.getJSONObject("stripe");
					// A stripe object without publicKey clears the key, while a reply without
					// stripe keeps the old one.
					publicKey = stripe.has("publicKey") ? stripe.getString("publicKey") : null;
				}
				String cardDefault = UserInfoDB.getInstance(getActivity()).addCreditCards(listCards, listPayments);
				// A non-empty id from addCreditCards is sent on to the server as the default card.
				if (!TextUtils.isEmpty(cardDefault)) {
					callSocketSetDefaultCard(cardDefault);
				}
				postToUi(new Runnable() {
					@Override
					public void run() {
						loadDefaultCard();
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A card added from the card dialog comes back only as this bus post from the card screen.
	 */
	@Subscribe
	public void onCreditCardChanged(CreditCard card) {
		// Only a card for the current zone that was added or made default replaces the choice.
		// Other actions, and cards of the other zone, are ignored.
		if (crossZone == card.isCrossZone() && (card.getAction() == CreditCard.ACTION_ADD || card.getAction() == CreditCard.ACTION_DEFAULT)) {
			setSelectedCard(card);
		}
	}
	//endregion

	//region map

	@Override
	public void onMapLoaded() {
		map.setMyLocationEnabled(true);
		map.setRotateGesturesEnabled(false);
		map.setOnMarkerClickListener();
		mapLoaded = true;
		// The focus is set once the layout exists, so onRequest reads the pin's tip.
		map.setFocus(getFocusPoint());
		Location last = DeviceDB.getInstance(getActivity()).getLastKnowLocation();
		if (pickupByUser && book.getPickup() != null) {
			// A pick-up searched before the map was ready.
			double[] geo = book.getPickup().getGeo();
			// Geo is stored longitude first, so index 1 is the latitude.
			moveCamera(new LatLng(geo[1], geo[0]));
		} else if (last != null) {
			// A fix that came before the map was loaded was not followed, so the camera goes to the
			// last known position; without one the first fix sets it.
			LatLng latLng = new LatLng(last.getLatitude(), last.getLongitude());
			moveCamera(latLng);
			requestAddress(latLng);
		}
	}

	/**
	 * The camera has settled on a new place under the pin.
	 */
	@Override
	public void onRequest() {
		if (mapLoaded) {
			// Camera events before the map is loaded are dropped, because getFocusPoint and
			// fromScreenLocation need the laid-out map.
			requestAddress(map.fromScreenLocation(getFocusPoint()));
		}
	}

	@Override
	public void onEnableClick(boolean isOn) {
		// While the map is dragged the pick-up is not settled, so nothing can be sent.
		if (!isOn) {
			// Any drag hands the pick-up to the user, so later location fixes stop moving the
			// camera.
			pickupByUser = true;
		}
		mButtonRequestCab.setEnabled(isOn);
		btnPreBook.setEnabled(isOn);
		mTextViewPickUpLocation.setEnabled(isOn);
	}

	@Override
	public void requestPermission() {
		SystemRequirements.checkWithDefaultDialogs(getActivity(), this);
	}

	@Override
	public void onResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first permission's result is checked. A denial leaves the map without location.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && map != null) {
			map.locationAccept();
		}
	}

	/**
	 * The device's position becomes the pick-up until the user picks one himself.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Every fix before the user's own choice moves the camera and replaces the pick-up, which
		// in turn sends new vehicle and fare requests.
		if (mapLoaded && !pickupByUser) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			moveCamera(latLng);
			requestAddress(latLng);
		}
	}

	private void moveCamera(LatLng latLng) {
		map.newLatLngZoom(latLng);
		// Resets the map's last focus position, so the programmatic move does not come back as
		// onRequest.
		map.setFocus(getFocusPoint());
	}

	/**
	 * The tip of the pin, in the map's own coordinates.
	 */
	private Point getFocusPoint() {
		// Both views are measured in window coordinates, and the map's origin is subtracted.
		// Example: a pin at (500, 700) sized 60 by 80, on a map at (0, 100), gives (530, 680), the
		// middle of the pin's bottom edge.
		int[] pin = new int[2];
		int[] origin = new int[2];
		mPinView.getLocationInWindow(pin);
		map.getLocationInWindow(origin);
		return new Point(pin[0] - origin[0] + mPinView.getWidth() / 2, pin[1] - origin[1] + mPinView.getHeight());
	}

	private MapProvider getMapProvider() {
		DeviceDB deviceDB = DeviceDB.getInstance(getActivity());
		// QUpMap records whether the device is in China on its first fix, which may come after the
		// provider was first made.
		if (mapProvider == null || mapProviderInChina != deviceDB.isInChina()) {
			mapProviderInChina = deviceDB.isInChina();
			mapProvider = new MapProvider(deviceDB.isInChina(), deviceDB.getServerLocation(), deviceDB.getFleetId(), deviceDB.getTokenMap(), "android_v3_samplecab", null);
		}
		return mapProvider;
	}

	/**
	 * The place is the pick-up at once; its address follows from the geocoding reply.
	 */
	private void requestAddress(final LatLng latLng) {
		// The bare coordinates become the pick-up before the address is known, so the vehicle and
		// fare requests go out at once. The geocoding reply only adds the address.
		BookingLocation pickup = new BookingLocation();
		pickup.setGeo(new double[]{latLng.longitude, latLng.latitude});
		book.setPickup(pickup);
		// This stays false until the vehicle reply for the new place says it is an airport.
		pickupAirport = false;
		sendVehicleRequest();
		requestETA();
		// The query is written as "lat,lon", although the Book stores longitude first.
		getMapProvider().geocoding(latLng.latitude + "," + latLng.longitude, new MapProviderCallBack() {
			@Override
			public void onResponse(MapProviderResponse response) {
				final BookingLocation location = ((PlaceDetailResponse) response).getSearchDetail();
				postToUi(new Runnable() {
					@Override
					public void run() {
						// A reply for a place the pin has left since is dropped.
						if (location != null && book.getPickup() != null && book.getPickup().getGeo() != null
								&& book.getPickup().getGeo()[0] == latLng.longitude && book.getPickup().getGeo()[1] == latLng.latitude) {
							// The geocoder's coordinates are replaced by the pin's, so the Book
							// keeps exactly the place that was asked about.
							location.setGeo(new double[]{latLng.longitude, latLng.latitude});
							book.setPickup(location);
							mTextViewPickUpLocation.setText(location.getAddress());
						}
					}
				});
			}

			@Override
			public void onFailure(String errorCode) {
				Messages.showToast(getActivity(), R.string.google_location_error, false);
			}

			@Override
			public void onAuthError() {
				Messages.showToast(getActivity(), R.string.server_unavailable, false);
				// rebuild the provider on next use
				mapProvider = null;
			}

			@Override
			public void onNetworkError() {
				Messages.showToast(getActivity(), R.string.error_connection, false);
			}
		});
	}
	//endregion

	//region vehicles

	/**
	 * Asks for the vehicles near the pick-up: the types the fleet serves there and the drivers of
	 * the chosen type.
	 */
	private void sendVehicleRequest() {
		if (book.getPickup() == null) {
			// Nothing is sent before a pick-up exists, for example before the first fix or search.
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("fleetId", book.getFleetId());
			// geo is sent as [longitude, latitude], the Book's own order.
			object.put("geo", new JSONArray().put(book.getPickup().getGeo()[0]).put(book.getPickup().getGeo()[1]));
			// An empty type asks for the area's types without naming one.
			object.put("vehicleType", selectedVehicleType == null ? "" : selectedVehicleType);
			sendRequest(new RequestEvent(object, QUPService.ACTION_GET_VEHICLE_DRIVER, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleVehicles(Object response) {
		// Parsed where the reply arrives. Every field and view change happens in the posted
		// runnable, so vehicleDriverNear is replaced only on the UI thread.
		final VehicleDriverNear reply = new Gson().fromJson(response.toString(), VehicleDriverNear.class);
		postToUi(new Runnable() {
			@Override
			public void run() {
				vehicleDriverNear = reply;
				// A change of zone switches card lists, so the new zone's default card is loaded.
				if (reply.isCrossZone() != crossZone) {
					crossZone = reply.isCrossZone();
					loadDefaultCard();
				}
				FleetInfoDB.getInstance(getActivity()).updateAdditionService(reply.getAdditionalService());
				JsonElement info = reply.getInfo();
				// If info is missing, is not an object or has no airport key, the place counts as
				// no airport.
				boolean airport = info != null && info.isJsonObject() && info.getAsJsonObject().has("airport")
						&& info.getAsJsonObject().get("airport").getAsBoolean();
				// Services are fetched only when the pick-up becomes an airport, not on every
				// reply.
				if (airport != pickupAirport) {
					pickupAirport = airport;
					updateMode();
					if (airport) {
						requestAdditionalService();
					}
				}
				// The hourly box shows only where hourly types exist.
				mContainHourly.setVisibility(getVehicleNears(true).isEmpty() ? View.GONE : View.VISIBLE);
				showVehicles();
				// showVehicles settles the chosen type before updateMarkers, which falls back to
				// that type for drivers without one.
				updateMarkers();
			}
		});
	}

	/**
	 * getVehicleType sorts and groups the reply's list, and throws when the reply has none.
	 */
	private List<VehicleNear> getVehicleNears(boolean hourly) {
		List<VehicleNear> vehicleNears;
		try {
			vehicleNears = hourly ? vehicleDriverNear.getVehicleTypeHourly() : vehicleDriverNear.getVehicleType();
		} catch (NullPointerException e) {
			vehicleNears = new ArrayList<>();
		}
		return vehicleNears;
	}

	private void showVehicles() {
		if (vehicleDriverNear == null) {
			return;
		}
		// The hourly box decides which list is shown and searched.
		List<VehicleNear> vehicleNears = getVehicleNears(mCbHourly.isChecked());
		if (vehicleNears.isEmpty()) {
			// Outside the fleet's area: nothing to choose and nothing to request.
			tvNoSupArea.setVisibility(View.VISIBLE);
			mRequestView.removeAllView();
			shownVehicles = null;
			selectedVehicleType = null;
			book.setVehicleTypeRequest(null);
			book.setVehicleType(null);
		} else {
			tvNoSupArea.setVisibility(View.GONE);
			String vehicles = new Gson().toJson(vehicleNears);
			// Example: a reply with the same types as before serialises to the same JSON, so
			// RequestView keeps its rows and any row of a parent type's own types that is open.
			if (!vehicles.equals(shownVehicles)) {
				shownVehicles = vehicles;
				updatingVehicles = true;
				mRequestView.setVehicleNears(vehicleNears, false);
				updatingVehicles = false;
			}
			// If no type is chosen yet, or the chosen one is no longer listed, the first listed
			// type is taken.
			if (selectedVehicleType == null || findVehicle(selectedVehicleType) == null) {
				selectedVehicleType = vehicleNears.get(0).getVehicleType();
			}
			// Applied on every reply, so the Book follows the current list even when the type's
			// name stays the same.
			applyVehicle(selectedVehicleType);
		}
	}

	private VehicleNear findVehicle(String type) {
		VehicleNear vehicleNear;
		try {
			vehicleNear = mCbHourly.isChecked() ? vehicleDriverNear.getVehicleNearByTypeHourly(type) : vehicleDriverNear.getVehicleNearByType(type);
		} catch (NullPointerException e) {
			// As in getVehicleNears: the lookup throws on a reply without vehicles.
			vehicleNear = null;
		}
		return vehicleNear;
	}

	/**
	 * A parent type stands for its first child, which is the type the request carries.
	 */
	private void applyVehicle(String type) {
		VehicleNear vehicleNear = vehicleDriverNear == null ? null : findVehicle(type);
		// An unknown type leaves the Book's vehicle fields as they were.
		if (vehicleNear != null) {
			book.setVehicleTypeRequest(vehicleNear.getVehicleType());
			// vehicleType is sent as JSON array text with one entry, for example ["X"] for type X.
			book.setVehicleType(new JSONArray().put(vehicleNear.getVehicleType()).toString());
		}
	}

	@Override
	public void onVehicleChanged(String vehicleType, boolean isManual) {
		boolean changed = !vehicleType.equals(selectedVehicleType);
		selectedVehicleType = vehicleType;
		applyVehicle(vehicleType);
		// A choice reported while the list is refilled, or the same type again, asks for nothing,
		// or every "re" reply would send another "re".
		if (!updatingVehicles && changed) {
			sendVehicleRequest();
			requestETA();
			// Packages depend on the vehicle type, so they are fetched again only while hourly is
			// on.
			if (mCbHourly.isChecked()) {
				requestPackages();
			}
		}
	}

	/**
	 * Drivers come as {userId, vehicleType, lat, lon}, the position keys of the "f3" push. Known
	 * drivers move, new ones get a marker, and drivers no longer listed lose theirs.
	 */
	private void updateMarkers() {
		if (!mapLoaded || vehicleDriverNear == null) {
			return;
		}
		// Ids seen in this reply. Any marker whose id is missing from it is removed after the
		// loop.
		Set<String> listed = new HashSet<>();
		JsonElement drivers = vehicleDriverNear.getDrivers();
		if (drivers != null && drivers.isJsonArray()) {
			for (JsonElement element : drivers.getAsJsonArray()) {
				JsonObject driver = element.getAsJsonObject();
				String userId = driver.get("userId").getAsString();
				LatLng position = new LatLng(driver.get("lat").getAsDouble(), driver.get("lon").getAsDouble());
				listed.add(userId);
				VehicleMarker vehicleMarker = vehicleMarkers.get(userId);
				// A known driver is moved, not rebuilt, so its marker and icon stay.
				if (vehicleMarker != null) {
					vehicleMarker.animate(position);
				} else {
					QUpMarker<Object> marker = new QUpMarker.Builder<>()
							.resId(R.drawable.ic_driver)
							.lat(position.latitude)
							.lon(position.longitude)
							.v(0.5f)
							.u(0.5f)
							.build();
					// The object the map returns is stored on the QUpMarker and wrapped in the
					// VehicleMarker. Both are kept under the driver's id.
					Object object = map.addMarker(marker);
					marker.setObject(object);
					vehicleMarker = new VehicleMarker(userId, object);
					vehicleMarkers.put(userId, vehicleMarker);
					markers.put(userId, marker);
				}
				// A driver without its own type shows the icon of the chosen type.
				String type = driver.has("vehicleType") ? driver.get("vehicleType").getAsString() : selectedVehicleType;
				// getUrl throws for a type the reply does not list.
				if (type != null && vehicleDriverNear.getVehicleNearByType(type) != null) {
					String icon = vehicleDriverNear.getUrl(type);
					if (!TextUtils.isEmpty(icon)) {
						// Icon paths are relative to the device's image base address.
						vehicleMarker.setUrl(DeviceDB.getInstance(getActivity()).getImageUrl() + icon, picasso);
					}
				}
			}
		}
		// Loops over a copy of the keys, because entries are removed inside the loop.
		for (String userId : new ArrayList<>(markers.keySet())) {
			if (!listed.contains(userId)) {
				markers.remove(userId).remove();
				vehicleMarkers.remove(userId);
			}
		}
	}
	//endregion

	//region trip options

	private Book.Mode getMode() {
		// The order of the checks sets priority: hourly, then round trip, then airport pick-up,
		// then airport destination. Example: a round trip from an airport is ROUND_TRIP, so no
		// flight fields show.
		Book.Mode mode;
		if (mCbHourly.isChecked()) {
			mode = Book.Mode.HOURLY;
		} else if (mCbRoundTrip.isChecked()) {
			mode = Book.Mode.ROUND_TRIP;
		} else if (pickupAirport) {
			mode = Book.Mode.FROM_AIRPORT;
		} else if (destinationAirport) {
			mode = Book.Mode.TO_AIRPORT;
		} else {
			mode = Book.Mode.ONE_WAY;
		}
		return mode;
	}

	/**
	 * The flight fields and meet-and-greet belong to airport trips only.
	 */
	private void updateMode() {
		Book.Mode mode = getMode();
		// The mode is written into the Book as well as the views, so the Book always matches what
		// the screen shows.
		book.setMode(mode);
		mContainFlight.setVisibility(mode == Book.Mode.FROM_AIRPORT ? View.VISIBLE : View.GONE);
		containMeetGreet.setVisibility(mode == Book.Mode.FROM_AIRPORT ? View.VISIBLE : View.GONE);
		mContainFlightToAirport.setVisibility(mode == Book.Mode.TO_AIRPORT ? View.VISIBLE : View.GONE);
	}

	private void showTimePicker() {
		final Calendar calendar = Calendar.getInstance();
		// Opens on the chosen time if there is one, otherwise on now. The date dialog opens the
		// time dialog, and its result goes to setPickUpTime to be checked.
		if (pickUpDate != null) {
			calendar.setTime(pickUpDate);
		}
		DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						// Seconds and milliseconds are cleared, so the chosen minute is exact.
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						setPickUpTime(calendar.getTime());
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), FleetInfoDB.getInstance(getActivity()).is24h()).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		long now = System.currentTimeMillis();
		// Set one second back so that today stays selectable.
		datePicker.getDatePicker().setMinDate(now - 1000);
		long maximum = getMaximumBookAhead();
		if (maximum > 0) {
			// Minutes are converted to milliseconds. Example: a limit of 43200 minutes allows
			// dates up to 30 days ahead, and a limit of 0 means no upper date.
			datePicker.getDatePicker().setMaxDate(now + maximum * 60000);
		}
		datePicker.show();
	}

	/**
	 * Minutes ahead a reservation may be made: the affiliate's limit from "re" when it has one,
	 * else the fleet's.
	 */
	private long getMaximumBookAhead() {
		long maximum = 0;
		if (vehicleDriverNear != null) {
			maximum = vehicleDriverNear.getMaximumBookAhead();
		}
		// If both sources give zero or less, there is no upper limit.
		if (maximum <= 0) {
			maximum = FleetInfoDB.getInstance(getActivity()).getMaximumBookAhead();
		}
		return maximum;
	}

	/**
	 * A time in the past or beyond the book-ahead limit is refused. An accepted time makes the
	 * request a reservation and opens the confirmation stage.
	 */
	private void setPickUpTime(Date date) {
		long now = System.currentTimeMillis();
		long maximum = getMaximumBookAhead();
		// Example: with a 60-minute limit at 10:00, 10:30 is accepted and 11:01 is refused, and
		// 10:00 itself is refused because it is not after now.
		if (date.getTime() <= now || (maximum > 0 && date.getTime() > now + maximum * 60000)) {
			Messages.showMessage(getActivity(), R.string.newbook_time_out_of_range);
		} else {
			pickUpDate = date;
			preBook = true;
			// The Book gets the time in the server's format, and the label gets a display format.
			book.setPickUpTime(DateUtils.formatDatePickUpTime(date));
			mTextViewTimePickup.setText(DateUtils.formatDateN(DateUtils.formatDatePickUpTimeN(date), getActivity()));
			// In the confirmation stage only the time row and the estimate change. Otherwise the
			// accepted time opens that stage, which asks for the estimate itself.
			if (mRequestView.isConfirmationView()) {
				mContainTimePickup.setVisibility(View.VISIBLE);
				requestETA();
			} else {
				showConfirmationStage();
			}
		}
	}

	private void clearDestination() {
		// Without a destination there is no fare and no round trip, and the fare's airport flag no
		// longer applies.
		book.setDestination(null);
		book.setBookETA(null);
		destinationAirport = false;
		mTextViewDestination.setText("");
		mIMCLearDestination.setVisibility(View.GONE);
		mETAView.setText("");
		mETAProgressView.setVisibility(View.GONE);
		// Unticking round trip runs its listener, whose requestETA returns early because there is
		// no destination.
		mCbRoundTrip.setChecked(false);
		mContainRoundTrip.setVisibility(View.GONE);
		updateMode();
	}

	private void requestPackages() {
		// Packages depend on the vehicle type, so nothing is asked for until one is set.
		if (TextUtils.isEmpty(book.getVehicleTypeRequest())) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("fleetId", book.getFleetId());
			object.put("vehicleTypeRequest", book.getVehicleTypeRequest());
			sendRequest(new RequestEvent(object, QUPService.ACTION_GET_PACKAGE_RATE, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handlePackages(JSONObject response) {
		try {
			if (response.getInt("code") == 1) {
				final JSONArray rates = response.getJSONArray("response");
				postToUi(new Runnable() {
					@Override
					public void run() {
						packages = rates;
						List<String> names = new ArrayList<>();
						for (int i = 0; i < rates.length(); i++) {
							names.add(rates.optJSONObject(i).optString("name"));
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerHourly.setAdapter(adapter);
						// The first package is applied at once, so the Book holds a package as
						// soon as the list exists.
						selectPackage(0);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject getPackage(int position) {
		// optJSONObject returns null past the end, so any position out of range gives null.
		return packages == null || position < 0 ? null : packages.optJSONObject(position);
	}

	private void selectPackage(int position) {
		JSONObject rate = getPackage(position);
		if (rate != null) {
			book.setPackageRateId(rate.optString("_id"));
			book.setPackageRateName(rate.optString("name"));
			book.setHourly(rate.optInt("duration"));
			requestETA();
		}
	}

	/**
	 * Meet-and-greet at an airport pick-up is one of the fleet's additional services.
	 */
	private void requestAdditionalService() {
		try {
			JSONObject object = new JSONObject();
			object.put("fleetId", book.getFleetId());
			sendRequest(new RequestEvent(object, QUPService.ACTION_GET_ADDITIONAL_SERVICE, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first entry is the plain curbside pick-up; the fleet's services follow it.
	 */
	private void handleAdditionalService(JSONObject response) {
		try {
			if (response.getInt("code") == 1) {
				final JSONArray services = response.getJSONArray("response");
				postToUi(new Runnable() {
					@Override
					public void run() {
						List<String> names = new ArrayList<>();
						names.add(getString(R.string.newbook_curbside));
						for (int i = 0; i < services.length(); i++) {
							names.add(services.optJSONObject(i).optString("serviceName"));
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mSpinnerMeetGreet.setAdapter(adapter);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Meet-and-greet is asked for at an airport pick-up only.
	 */
	private boolean isMeetDriver() {
		return getMode() == Book.Mode.FROM_AIRPORT && mSpinnerMeetGreet.getSelectedItemPosition() > 0;
	}

	private void checkPromoCode(String code) {
		// The progress dialog stays open until handlePromoCode or a network error closes it.
		pendingPromo = code;
		try {
			JSONObject object = new JSONObject();
			object.put("fleetId", book.getFleetId());
			object.put("promoCode", code);
			Messages.showProgress(getActivity());
			sendRequest(new RequestEvent(object, QUPService.ACTION_CHECK_PROMOTION_CODE, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handlePromoCode(JSONObject response) {
		// A reply without a readable code counts as refused, because code stays 0.
		int code = 0;
		try {
			code = response.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final boolean accepted = code == 1;
		postToUi(new Runnable() {
			@Override
			public void run() {
				Messages.closeMessage();
				if (accepted) {
					book.setPromo(pendingPromo);
					mTextViewPromo.setText(pendingPromo);
					requestETA();
				} else {
					book.setPromo(null);
					mTextViewPromo.setText("");
					Messages.showMessage(getActivity(), R.string.newbook_promo_invalid);
				}
			}
		});
	}
	//endregion

	//region fare estimate

	/**
	 * Only a trip with both ends and a vehicle type has a fare to estimate.
	 */
	private void requestETA() {
		// Every input that changes the fare calls this, and it returns silently until pick-up,
		// destination and type are all set.
		if (book.getPickup() == null || book.getDestination() == null || TextUtils.isEmpty(book.getVehicleTypeRequest())) {
			return;
		}
		try {
			Gson gson = new Gson();
			JSONObject object = new JSONObject();
			object.put("fleetId", book.getFleetId());
			object.put("vehicleTypeRequest", book.getVehicleTypeRequest());
			object.put("pickup", new JSONObject(gson.toJson(book.getPickup())));
			object.put("destination", new JSONObject(gson.toJson(book.getDestination())));
			object.put("pickUpTime", book.getPickUpTime());
			// The mode is sent as its ordinal, so the order of Book.Mode's constants is part of
			// what is sent.
			object.put("type", getMode().ordinal());
			object.put("hourly", book.getHourly());
			object.put("promo", book.getPromo() == null ? "" : book.getPromo());
			object.put("meetDriver", isMeetDriver());
			// The spinner stays until handleETA or a network error hides it.
			mETAProgressView.setVisibility(View.VISIBLE);
			sendRequest(new RequestEvent(object, QUPService.ACTION_ESTIMATE_FARE, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The estimate travels back with the request: distance and time as text and value, and the
	 * fare object as the Book's BookETA.
	 */
	private void handleETA(final JSONObject response) {
		postToUi(new Runnable() {
			@Override
			public void run() {
				// A refused estimate only hides the spinner and keeps the previous fare and label.
				mETAProgressView.setVisibility(View.GONE);
				try {
					if (response.getInt("code") == 1) {
						BookETA bookETA = new Gson().fromJson(response.getJSONObject("fare").toString(), BookETA.class);
						book.setBookETA(bookETA);
						book.setDistance(response.optString("distance"));
						book.setDistanceValue(response.optDouble("distanceValue", 0));
						book.setTime(response.optString("time"));
						book.setEstimateValue(response.optLong("estimateValue"));
						mETAView.setText(NumberUtils.roundNumber(bookETA.getCurrencyISO(), bookETA.getEtaFare()));
						// The fare reply is what detects an airport destination, and that switches
						// on the flight fields for trips to an airport.
						boolean airport = response.optBoolean("toAirport");
						if (airport != destinationAirport) {
							destinationAirport = airport;
							updateMode();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	//endregion

	//region request

	private void sendBooking() {
		// What the passenger typed is copied in only now, and the mode is worked out again so it
		// matches the visible options.
		book.setNote(edtNote.getText().toString());
		book.setTip(UserInfoDB.getInstance(getActivity()).getTip());
		book.setMode(getMode());
		switch (book.getMode()) {
			case FROM_AIRPORT:
				book.setAirline(edtAirline.getText().toString());
				book.setFlightNumber(edtFlight.getText().toString());
				// The flight type carries the pick-up service: 0 curbside, 1 meet-and-greet.
				book.setType(isMeetDriver() ? 1 : 0);
				break;
			case TO_AIRPORT:
				book.setAirline(edtAirlineToAirport.getText().toString());
				book.setFlightNumber(edtFlightToAirport.getText().toString());
				break;
			default:
				book.setAirline("");
				book.setFlightNumber("");
				// Trips that involve no airport send empty flight fields and type -1.
				book.setType(-1);
				break;
		}
		try {
			Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();
			JSONObject object = new JSONObject(gson.toJson(book, Book.class));
			Messages.showProgress(getActivity());
			sendRequest(new RequestEvent(object, QUPService.ACTION_REQUEST_BOOKING, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Code 1 carries the new booking. It is stored before the detail screen opens, because that
	 * screen closes at once for a booking BookDB does not hold.
	 */
	private void handleBooking(JSONObject response) {
		try {
			if (response.getInt("code") == 1) {
				Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();
				// The reply is read with the same adapter that wrote the request.
				final Book booked = gson.fromJson(response.toString(), Book.class);
				// A reply without the request part keeps what was sent.
				if (booked.getPickup() == null) {
					booked.setPickup(book.getPickup());
				}
				if (booked.getDestination() == null) {
					booked.setDestination(book.getDestination());
				}
				if (TextUtils.isEmpty(booked.getVehicleTypeRequest())) {
					booked.setVehicleTypeRequest(book.getVehicleTypeRequest());
				}
				if (TextUtils.isEmpty(booked.getNote())) {
					booked.setNote(book.getNote());
				}
				BookDB.getInstance(getActivity()).addBook(booked);
				RecentLocationDB recentLocationDB = RecentLocationDB.getInstance(getActivity());
				// Recent places come from the sent Book, not from the reply.
				recentLocationDB.addRecentLocation(book.getPickup());
				if (book.getDestination() != null) {
					recentLocationDB.addRecentLocation(book.getDestination());
				}
				// Kept so that cancel, finish and reset events for this booking reset the screen.
				bookId = booked.getBookId();
				postToUi(new Runnable() {
					@Override
					public void run() {
						Messages.closeMessage();
						Intent intent = new Intent(getActivity(), MyBookDetailActivity.class);
						intent.putExtra(MyBookFragment.BOOK, booked.getBookId());
						startActivity(intent);
						// The reset runs after the detail screen is started, and it keeps the
						// pick-up and vehicle for the next request.
						resetRequest();
					}
				});
			} else {
				postToUi(new Runnable() {
					@Override
					public void run() {
						Messages.closeMessage();
						Messages.showMessage(getActivity(), R.string.newbook_request_failed);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search comes back with no data.
		if (resultCode == Activity.RESULT_OK && data != null) {
			SearchDetailResponse searchResult = (SearchDetailResponse) data.getSerializableExtra(SearchLocationActivity.SEARCH_RESULT);
			if (searchResult == null || searchResult.getSearchDetail() == null) {
				return;
			}
			BookingLocation location = searchResult.getSearchDetail();
			switch (requestCode) {
				case SearchLocationActivity.SEARCH_LOCATION_FOR_BOOK:
					// A searched pick-up counts as the passenger's own choice, so location fixes
					// no longer move the camera.
					pickupByUser = true;
					pickupAirport = false;
					book.setPickup(location);
					mTextViewPickUpLocation.setText(location.getAddress());
					// Without a loaded map, the searched place still holds, and onMapLoaded moves
					// the camera there later.
					if (mapLoaded) {
						moveCamera(new LatLng(location.getGeo()[1], location.getGeo()[0]));
					}
					updateMode();
					sendVehicleRequest();
					requestETA();
					break;
				case SearchLocationActivity.SEARCH_LOCATION_FOR_DESTINATION:
					book.setDestination(location);
					mTextViewDestination.setText(location.getAddress());
					mIMCLearDestination.setVisibility(View.VISIBLE);
					if (mRequestView.isConfirmationView()) {
						// Outside the confirmation stage, the round-trip row shows when that stage
						// opens.
						mContainRoundTrip.setVisibility(View.VISIBLE);
					}
					requestETA();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onSocketResponse(String event, Object data) {
		super.onSocketResponse(event, data);
		// A reply with no data is passed to the parent but not handled here. Every handler except
		// the vehicle one expects a JSONObject.
		if (data == null) {
			return;
		}
		switch (event) {
			case QUPService.ACTION_GET_VEHICLE_DRIVER:
				handleVehicles(data);
				break;
			case QUPService.ACTION_ESTIMATE_FARE:
				handleETA((JSONObject) data);
				break;
			case QUPService.ACTION_REQUEST_BOOKING:
				handleBooking((JSONObject) data);
				break;
			case QUPService.ACTION_CHECK_PROMOTION_CODE:
				handlePromoCode((JSONObject) data);
				break;
			case QUPService.ACTION_GET_PACKAGE_RATE:
				handlePackages((JSONObject) data);
				break;
			case QUPService.ACTION_GET_ADDITIONAL_SERVICE:
				handleAdditionalService((JSONObject) data);
				break;
			case "getListCard":
				handleCardList((JSONObject) data);
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestNetworkError() {
		super.onRequestNetworkError();
		postToUi(new Runnable() {
			@Override
			public void run() {
				// Any waiting dialog and the fare spinner are closed, whichever request failed.
				Messages.closeMessage();
				mETAProgressView.setVisibility(View.GONE);
			}
		});
	}

	//region bus events

	/**
	 * Posted when the booking is opened from a notification; the screen starts a new request.
	 */
	@Subscribe
	public void onResetRequest(ResetRequestEvent event) {
		// Events for other bookings, or events without an id, are ignored.
		if (event.getBookId() != null && event.getBookId().equals(bookId)) {
			bookId = null;
			resetRequest();
		}
	}

	@Subscribe
	public void onCancelResponse(CancelResponseEvent event) {
		JSONObject jsonObject = (JSONObject) event.getObject();
		try {
			// Cancels for other bookings are ignored. A reply without bookId throws JSONException,
			// which is only printed.
			if (jsonObject.getString("bookId").equals(bookId)) {
				Messages.closeMessage();
				if (jsonObject.has("charge") && jsonObject.getBoolean("charge")) {
					// The total arrives as a string and is parsed to show the charge in the
					// booking's currency.
					double amount = Double.parseDouble(jsonObject.getString("total"));
					Messages.showMessage(getActivity(), getString(R.string.inform_cancel_charged, NumberUtils.roundNumber(jsonObject.getString("currencyISO"), amount)));
				}
				bookId = null;
				resetRequest();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Subscribe
	public void onFinishBook(FinishEvent event) {
		if (event.getBookId() != null && event.getBookId().equals(bookId)) {
			bookId = null;
			resetRequest();
		}
	}

	@Subscribe
	public void onUpdateBook(UpdateBookEvent event) {
		// A booking removed from the list is no longer followed from here.
		if (event.getBook().getBookId().equals(bookId) && event.getBook().getUpdateStatus() == Book.REMOVE) {
			bookId = null;
		}
	}

	/**
	 * Moves the marker of a nearby driver that is shown; other drivers are ignored.
	 */
	@Subscribe
	public void onUpdateLocation(UpdateLocationEvent event) {
		// Drivers without a marker are ignored here. They get one only from the next vehicle
		// reply.
		VehicleMarker vehicleMarker = vehicleMarkers.get(event.getUserId());
		if (vehicleMarker != null) {
			vehicleMarker.animate(new LatLng(event.getLat(), event.getLon()));
		}
	}

	/**
	 * The toolbar's back arrow leaves the confirmation stage.
	 */
	@Subscribe
	public void onToolBarNavigationEvent(ToolBarNavigationEvent event) {
		if (event.getAction() == 1 && mRequestView.isConfirmationView()) {
			showRequestStage();
		}
	}

	/**
	 * Pending "re" replies are lost with the socket, so the vehicles are asked for again.
	 */
	@Subscribe
	public void onReconnected(SocketEvent event) {
		// Only a reconnect counts. Other socket states do nothing.
		if (Socket.EVENT_RECONNECT.equals(event.status)) {
			Log.e(TAG, "onReconnected");
			sendVehicleRequest();
		}
	}
	//endregion
}

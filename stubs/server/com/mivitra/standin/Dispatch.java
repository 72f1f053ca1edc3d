/*
 * Stand-in: the state and the event answers of the plain stand-in for the fleet's dispatch
 * server (see StandInServer). It keeps users, sessions, bookings, drivers, cards, inbox and
 * tickets in memory and answers each socket event from them.
 */
package com.mivitra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * One lock guards all state. Socket events arrive on netty's threads, trip steps on the
 * scheduler's thread or a test's call; every answer is computed from what the app sent and what
 * is kept here.
 */
final class Dispatch {

	/** Sends to one connected socket; the transport side implements it. */
	interface Outbox {
		void send(UUID client, String event, Object payload);
	}

	static final String DEFAULT_FLEET = "rider";
	/** Test card numbers whose issuer asks for 3-D Secure (as gateways' test cards do). */
	private static final Set<String> THREE_D_SECURE_CARDS = new HashSet<>(
			java.util.Arrays.asList("4000000000003220", "4000002760003184", "4000002500003155"));
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	// Model ======================================================================================

	static final class VehicleType {
		final String name, parent;
		final int no;
		final boolean pk;
		final double startingAsap, startingPreBook, feeFirstDistance, feeAfterFirstDistance, feePerMinute, minFare;

		VehicleType(String name, String parent, int no, boolean pk, double startingAsap, double startingPreBook,
				double feeFirstDistance, double feeAfterFirstDistance, double feePerMinute, double minFare) {
			this.name = name;
			this.parent = parent;
			this.no = no;
			this.pk = pk;
			this.startingAsap = startingAsap;
			this.startingPreBook = startingPreBook;
			this.feeFirstDistance = feeFirstDistance;
			this.feeAfterFirstDistance = feeAfterFirstDistance;
			this.feePerMinute = feePerMinute;
			this.minFare = minFare;
		}

		String iconName() {
			return name.toLowerCase(Locale.ROOT).replace(' ', '_');
		}
	}

	static final class Promo {
		final String code, type;
		final double value;
		final long validUntil;

		Promo(String code, String type, double value, long validUntil) {
			this.code = code;
			this.type = type;
			this.value = value;
			this.validUntil = validUntil;
		}
	}

	static final class Fleet {
		final String fleetId;
		String name, phone;
		String currencyIso = "USD", currencySymbol = "$";
		String gateway = "Braintree";
		String stripePublicKey = "pk_test_standin";
		boolean showZipCode = true;
		/** Whether the passenger's cards also serve affiliated fleets (the app's affiliation tab). */
		boolean crossZone;
		boolean maintenance;
		String currentRev = "4.6.0", minRevSupport = "4.6.0";
		int revision = 1;
		/** Minutes. */
		int maximumBookAhead = 7 * 24 * 60, minimumBookAhead = 30;
		double firstDistanceKm = 5, techFee = 1.0, taxPercent = 5, airportFee = 5, meetDriverFee = 10,
				cancelFee = 5, timeFactor = 1.0;
		final List<VehicleType> vehicleTypes = new ArrayList<>();
		final Map<String, Promo> promos = new LinkedHashMap<>();

		Fleet(String fleetId) {
			this.fleetId = fleetId;
			this.name = fleetId.substring(0, 1).toUpperCase(Locale.ROOT) + fleetId.substring(1) + " Taxi";
			this.phone = "+14155550100";
			vehicleTypes.add(new VehicleType("Sedan", null, 1, true, 3.0, 5.0, 2.0, 1.5, 0.30, 8));
			vehicleTypes.add(new VehicleType("SUV", null, 2, true, 4.0, 6.0, 2.5, 2.0, 0.35, 10));
			vehicleTypes.add(new VehicleType("Premium Sedan", "Premium", 3, false, 6.0, 8.0, 3.2, 2.8, 0.50, 15));
			vehicleTypes.add(new VehicleType("Premium SUV", "Premium", 4, false, 7.0, 9.0, 3.8, 3.2, 0.55, 18));
			long year = 365L * 24 * 3600 * 1000;
			promos.put("WELCOME10", new Promo("WELCOME10", "percent", 10, System.currentTimeMillis() + year));
			promos.put("SAVE5", new Promo("SAVE5", "amount", 5, System.currentTimeMillis() + year));
			promos.put("SPRING2019", new Promo("SPRING2019", "percent", 20, 1561939200000L));
		}

		VehicleType vehicleType(String name) {
			for (VehicleType type : vehicleTypes) {
				if (type.name.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}
	}

	static final class Card {
		String id, localToken, cardMask, cardType, cardHolder, expiredDate, postalCode, gateway;
		/** Set instead of localToken for a card added for affiliated fleets. */
		String crossToken;
	}

	static final class InboxMessage {
		String id, subject, content, createdDate;
		boolean read;
	}

	static final class User {
		String userId, fleetId, country, nationalNumber, fullPhone;
		String firstName = "", lastName = "", email = "", avatar = "";
		int tips;
		boolean editedProfile;
		String deviceToken;
		final Set<String> devices = new HashSet<>();
		JsonObject home, frequent;
		int revision = 1;
		final List<Card> cards = new ArrayList<>();
		String defaultCardId;
		final List<InboxMessage> inbox = new ArrayList<>();
		final List<JsonObject> tickets = new ArrayList<>();
	}

	static final class Driver {
		final String userId, firstName, lastName, phone, plateNumber, vhcId, make, model;
		final VehicleType type;
		int liked;
		double lat = Double.NaN, lng = Double.NaN;
		String bookId;

		Driver(String userId, String firstName, String lastName, String phone, String plateNumber, String vhcId,
				String make, String model, VehicleType type, int liked) {
			this.userId = userId;
			this.firstName = firstName;
			this.lastName = lastName;
			this.phone = phone;
			this.plateNumber = plateNumber;
			this.vhcId = vhcId;
			this.make = make;
			this.model = model;
			this.type = type;
			this.liked = liked;
		}
	}

	static final class Booking {
		String bookId, userId, fleetId, token, bookFrom;
		JsonObject request, pickup, destination;
		/** The pick-up time in GMT milliseconds; creation time for a booking for now. */
		long pickUpTime, createdAt;
		boolean reservation;
		String status;
		VehicleType vehicleType;
		int paymentType, tipPercent;
		String promo, note, localToken, cardMask, airline, flightNumber;
		int tripType;
		boolean meetDriver;
		Driver driver;
		/** Where the drop happens: the destination, or a named place when none was given. */
		JsonObject dropPoint;
		double legStepMeters;
		double tripMeters;
		long tripStartedAt;
	}

	static final class Session {
		final UUID id;
		String userId, ime, mapToken;
		final Set<String> subscriptions = new HashSet<>();

		Session(UUID id) {
			this.id = id;
		}
	}

	// State ======================================================================================

	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private final MapServer map;
	private final Outbox outbox;
	private final Map<String, Fleet> fleets = new HashMap<>();
	private final Map<String, User> usersByPhone = new HashMap<>();
	private final Map<String, User> usersById = new HashMap<>();
	private final Map<String, String> pendingCodes = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Booking> bookings = new LinkedHashMap<>();
	private final List<Driver> drivers = new ArrayList<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final List<String> sentMails = new ArrayList<>();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "stand-in-dispatch");
		thread.setDaemon(true);
		return thread;
	});
	private ScheduledFuture<?> autoAdvance;
	private int nextBookId = 1001, nextUserId = 1, nextPushId = 1, nextId = 1;
	String baseHttpUrl = "http://127.0.0.1:0/";

	Dispatch(MapServer map, Outbox outbox) {
		this.map = map;
		this.outbox = outbox;
		Fleet fleet = fleet(DEFAULT_FLEET);
		String[][] roster = {
				{"Minh", "Tran", "Toyota", "Camry"}, {"Lucy", "Chen", "Honda", "Accord"},
				{"Omar", "Haddad", "Toyota", "Highlander"}, {"Sara", "Lopez", "Ford", "Explorer"},
				{"Daniel", "Kim", "Mercedes-Benz", "E-Class"}, {"Ana", "Silva", "BMW", "5 Series"},
				{"Peter", "Novak", "Mercedes-Benz", "GLE"}, {"Grace", "Okafor", "Audi", "Q7"}};
		for (int i = 0; i < roster.length; i++) {
			VehicleType type = fleet.vehicleTypes.get(i / 2);
			drivers.add(new Driver("drv-" + (i + 1), roster[i][0], roster[i][1],
					String.format(Locale.US, "+1415555%04d", 201 + i), String.format(Locale.US, "SI-%03d", 100 + i * 7),
					"vhc-" + (i + 1), roster[i][2], roster[i][3], type, 20 + i * 3));
		}
	}

	void shutdown() {
		scheduler.shutdownNow();
	}

	Fleet fleet(String fleetId) {
		String id = fleetId == null || fleetId.isEmpty() ? DEFAULT_FLEET : fleetId;
		synchronized (lock) {
			return fleets.computeIfAbsent(id, Fleet::new);
		}
	}

	// Transport hooks ============================================================================

	void connected(UUID client) {
		sessions.put(client, new Session(client));
	}

	void disconnected(UUID client) {
		sessions.remove(client);
	}

	/** Answers one socket event; null means no reply is emitted. */
	Object handle(UUID client, String event, JsonElement payload) {
		Session session = sessions.computeIfAbsent(client, Session::new);
		synchronized (lock) {
			if (event.equals("register")) {
				return register(session, Json.obj(payload));
			}
			if (event.equals("ack")) {
				// The app acks each push by its id; nothing is sent back.
				return null;
			}
			User user = session.userId == null ? null : usersById.get(session.userId);
			if (user == null) {
				log("'" + event + "' from a socket with no registered user: not answered");
				return null;
			}
			JsonObject p = Json.obj(payload);
			switch (event) {
				case "logout": return logout(session, user);
				case "getUserInfo": return userInfo(user);
				case "getFleetInfo": return fleetInfoForBooking(user, p);
				case "updateDeviceToken": return updateDeviceToken(user, p);
				case "getTokenMapProvider": return mapToken(session);
				case "isShowZipCode": return fleet(user.fleetId).showZipCode;
				case "re": return vehiclesNear(user, p);
				case "eta": return estimate(user, p);
				case "checkPromotionCode": return checkPromotion(user, p);
				case "getPackageRate": return packageRates(user, p);
				case "getAdditionalService": return additionalServices(user);
				case "rq": return request(session, user, p);
				case "editProfileAddressPax": return editAddress(user, p);
				case "getLB": return listAllBookings(user);
				case "gListBooking": return listBookings(user, p);
				case "drvInfo": return driverInfo(p);
				case "getTrackingDrv": return tracking(p);
				case "subscribe": return subscribe(session, p, true);
				case "unSubscribe": return subscribe(session, p, false);
				case "chat": chat(user, p); return null;
				case "getCancelAmount": return cancelAmount(user, p);
				case "cancel": cancel(user, p); return null;
				case "editNoteBooking": return editNote(user, p);
				case "updateDestinationPsg": return updateDestination(user, p);
				case "notMe": return notMe(user, p);
				case "getListCard": return listCards(user);
				case "createCreditToken": return saveCard(user, p, false);
				case "updateCreditToken": return saveCard(user, p, true);
				case "deleteListCreditToken": return deleteCards(user, p);
				case "setCardDefault": return setDefaultCard(user, p);
				case "getListInbox": return listInbox(user, p);
				case "readInbox": return readInbox(user, p);
				case "deleteListInbox": return deleteInbox(user, p);
				case "listTicketsByUserAndStatus": return listTickets(user, p);
				case "rating": return rate(user, p);
				case "sendMailApp": return sendMail(user, p);
				case "editProfile": return editProfile(user, p);
				default:
					log("'" + event + "' is not answered by the stand-in");
					return null;
			}
		}
	}

	// Sign-in ====================================================================================

	private JsonObject register(Session session, JsonObject p) {
		Fleet fleet = fleet(Json.str(p, "fleetId"));
		if (fleet.maintenance) {
			return Json.of("returnCode", 6);
		}
		String rv = Json.str(p, "rv");
		if (rv != null && isOlderVersion(rv, fleet.minRevSupport)) {
			return Json.of("returnCode", 7);
		}
		JsonObject phone = Json.obj(p.get("phone"));
		String country = Json.str(phone, "country");
		String number = Json.str(phone, "number");
		Phonenumber.PhoneNumber parsed = parsePhone(number, country);
		if (parsed == null) {
			return Json.of("returnCode", 5);
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		String full = util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		String device = Json.str(p, "ime", "deviceToken");
		String verifyCode = Json.str(p, "verifyCode");
		User user = usersByPhone.get(full);
		if (verifyCode == null || verifyCode.isEmpty()) {
			String code = String.format(Locale.US, "%04d", random.nextInt(10000));
			pendingCodes.put(full, code);
			lastCodes.put(full, code);
			log("SMS to " + full + ": your verification code is " + code);
			return Json.of("returnCode", 2);
		}
		if (verifyCode.equals("1")) {
			if (user == null || device == null || !user.devices.contains(device)) {
				return Json.of("returnCode", 3);
			}
		} else {
			String expected = pendingCodes.get(full);
			if (expected == null || !expected.equals(verifyCode)) {
				return Json.of("returnCode", 3);
			}
			pendingCodes.remove(full);
			if (user == null) {
				user = new User();
				user.userId = "psg-" + nextUserId++;
				user.fleetId = fleet.fleetId;
				user.fullPhone = full;
				usersByPhone.put(full, user);
				usersById.put(user.userId, user);
			}
			user.country = util.getRegionCodeForNumber(parsed);
			user.nationalNumber = String.valueOf(parsed.getNationalNumber());
			if (device != null) {
				user.devices.add(device);
			}
		}
		user.fleetId = fleet.fleetId;
		String deviceToken = Json.str(p, "deviceToken");
		if (deviceToken != null) {
			user.deviceToken = deviceToken;
		}
		// One session per account: another device's session is told and ended, an older socket of
		// this device is just let go.
		for (Session other : sessions.values()) {
			if (other != session && user.userId.equals(other.userId)) {
				if (device != null && !device.equals(other.ime)) {
					outbox.send(other.id, "duplicatedAccount", Json.toJava(Json.of("userId", user.userId)));
				}
				other.userId = null;
				other.subscriptions.clear();
			}
		}
		session.userId = user.userId;
		session.ime = device;
		session.mapToken = newMapToken();
		JsonObject reply = Json.of(
				"returnCode", 1,
				"currentRev", fleet.currentRev,
				"imagesUrl", baseHttpUrl + "images/",
				"trackUrl", baseHttpUrl + "track/",
				"tokenMapProvider", session.mapToken,
				"info", userInfo(user),
				"rvsSetting", rvsSetting(user));
		return reply;
	}

	private static Phonenumber.PhoneNumber parsePhone(String number, String country) {
		if (number == null || number.trim().isEmpty()) {
			return null;
		}
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber parsed = util.parse(number, country == null ? "ZZ" : country.toUpperCase(Locale.ROOT));
			return util.isValidNumber(parsed) ? parsed : null;
		} catch (NumberParseException e) {
			return null;
		}
	}

	/** True when version b is newer than version a ("4.6.0" style). */
	static boolean isOlderVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int xi = i < x.length ? parseIntSafe(x[i]) : 0;
			int yi = i < y.length ? parseIntSafe(y[i]) : 0;
			if (xi != yi) {
				return xi < yi;
			}
		}
		return false;
	}

	private static int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private JsonObject rvsSetting(User user) {
		Fleet fleet = fleet(user.fleetId);
		JsonArray fleetInfo = new JsonArray();
		fleetInfo.add(Json.of("fleetId", fleet.fleetId, "fleetInfo", fleet.revision, "fareFlat", fleet.revision,
				"fareLocation", fleet.revision, "fareNormal", fleet.revision, "fleetFare", fleet.revision,
				"vehicleType", fleet.revision));
		return Json.of("version", fleet.currentRev, "userInfo", user.revision, "operation", 0,
				"inbox", unread(user), "maskedPhoneNumber", 0, "fleetInfo", fleetInfo);
	}

	private int unread(User user) {
		int count = 0;
		for (InboxMessage message : user.inbox) {
			if (!message.read) {
				count++;
			}
		}
		return count;
	}

	private String newMapToken() {
		return "mt-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private JsonObject logout(Session session, User user) {
		user.devices.remove(session.ime);
		session.userId = null;
		session.subscriptions.clear();
		log("session of " + user.fullPhone + " ended by logout");
		return Json.of("returnCode", 200);
	}

	// Profile and fleet ==========================================================================

	JsonObject userInfo(User user) {
		Fleet fleet = fleet(user.fleetId);
		JsonArray credits = new JsonArray();
		for (Card card : user.cards) {
			credits.add(cardJson(user, card));
		}
		JsonObject info = Json.of(
				"userId", user.userId,
				"fleetId", user.fleetId,
				"phoneFormat", Json.of("country", user.country, "number", user.nationalNumber, "full", user.fullPhone),
				"firstName", user.firstName,
				"lastName", user.lastName,
				"email", user.email,
				"avatar", user.avatar,
				"tips", user.tips,
				"editedProfile", user.editedProfile,
				"credits", credits,
				"fleetInfo", fleetInfoJson(fleet));
		if (user.home != null) {
			info.add("homeAddressModel", user.home.deepCopy());
		}
		if (user.frequent != null) {
			info.add("frequentAddress", user.frequent.deepCopy());
		}
		return info;
	}

	private JsonObject fleetInfoJson(Fleet fleet) {
		return Json.of(
				"currency", Json.of("symbol", fleet.currencySymbol, "iso", fleet.currencyIso),
				"name", fleet.name,
				"phone", fleet.phone,
				"maximumBookAhead", fleet.maximumBookAhead,
				"tipActive", true,
				"homeHeading", fleet.name,
				"googleAddress", 0,
				"format24Hour", false,
				"showTrackLink", true,
				"wrongPax", true,
				"bookNowLabel", "Book now",
				"bookLaterLabel", "Book later",
				"generalSetting", Json.of("switchMapProvider", false),
				"paymentClearanceHouses", paymentMethods(fleet));
	}

	private JsonArray paymentMethods(Fleet fleet) {
		JsonArray methods = new JsonArray();
		methods.add(Json.of("type", "credit", "gateway", fleet.gateway, "corporateName", "", "balance", 0,
				"isActive", true));
		methods.add(Json.of("type", "cash", "gateway", "", "corporateName", "", "balance", 0, "isActive", true));
		return methods;
	}

	private JsonObject fleetInfoForBooking(User user, JsonObject p) {
		Fleet fleet = fleet(user.fleetId);
		String type = Json.str(p, "vehicleType");
		VehicleType vehicleType = fleet.vehicleType(type);
		String icon = "vehicle/" + (vehicleType == null ? "sedan" : vehicleType.iconName()) + "_map.png";
		return Json.of("ft", fleet.timeFactor, "iconOnMap", icon, "maskedPhoneNumber", new JsonArray(),
				"editDestination", true);
	}

	private JsonObject updateDeviceToken(User user, JsonObject p) {
		String token = Json.str(p, "deviceToken", "token");
		if (token == null || token.isEmpty()) {
			return Json.of("returnCode", 406);
		}
		user.deviceToken = token;
		return Json.of("returnCode", 200);
	}

	private JsonObject mapToken(Session session) {
		session.mapToken = newMapToken();
		return Json.of("code", 1, "tokenMapProvider", session.mapToken);
	}

	private JsonObject editProfile(User user, JsonObject p) {
		String firstName = trim(Json.str(p, "firstName"));
		String lastName = trim(Json.str(p, "lastName"));
		String email = trim(Json.str(p, "email"));
		int tips = (int) Json.num(p, user.tips, "tips", "tip");
		if (firstName.isEmpty() || lastName.isEmpty() || !EMAIL.matcher(email).matches() || tips < 0 || tips > 100) {
			return Json.of("returnCode", 406, "response", new JsonObject());
		}
		String avatarBase64 = Json.str(p, "avatar", "avatarBase64", "image");
		if (avatarBase64 != null && !avatarBase64.isEmpty()) {
			try {
				String data = avatarBase64.contains(",") && avatarBase64.startsWith("data:")
						? avatarBase64.substring(avatarBase64.indexOf(',') + 1) : avatarBase64;
				byte[] bytes = Base64.getMimeDecoder().decode(data);
				boolean png = bytes.length > 4 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
				String path = "avatar/" + user.userId + "-" + (user.revision + 1) + (png ? ".png" : ".jpg");
				images.put(path, bytes);
				user.avatar = path;
			} catch (IllegalArgumentException e) {
				return Json.of("returnCode", 406, "response", new JsonObject());
			}
		}
		user.firstName = firstName;
		user.lastName = lastName;
		user.email = email;
		user.tips = tips;
		user.editedProfile = true;
		user.revision++;
		return Json.of("returnCode", 200, "response", Json.of("firstName", user.firstName, "lastName",
				user.lastName, "email", user.email, "avatar", user.avatar, "tips", user.tips));
	}

	private JsonObject editAddress(User user, JsonObject p) {
		int type = (int) Json.num(p, 0, "type");
		boolean remove = Json.bool(p, false, "isRemove", "remove", "isDelete");
		if (remove) {
			if (type == 0) {
				user.home = null;
			} else {
				user.frequent = null;
			}
			user.revision++;
			return Json.of("code", 1);
		}
		String address = Json.str(p, "address");
		double[] geo = geoOf(p);
		if (address == null || address.isEmpty() || geo == null) {
			return Json.of("code", 0);
		}
		JsonArray geoArray = new JsonArray();
		geoArray.add(geo[1]);
		geoArray.add(geo[0]);
		JsonObject location = Json.of("address", address, "zipCode", nonNull(Json.str(p, "zipCode", "zip")),
				"city", nonNull(Json.str(p, "city")), "geo", geoArray);
		if (type == 0) {
			user.home = location;
		} else {
			user.frequent = location;
		}
		user.revision++;
		return Json.of("code", 1);
	}

	// Vehicles, fares and requests ===============================================================

	/** A point as {lat, lng} from a BookingLocation-like object: geo [lng, lat], or named lat/lng. */
	static double[] geoOf(JsonObject p) {
		if (p == null) {
			return null;
		}
		JsonElement geo = p.get("geo");
		if (geo != null && geo.isJsonArray() && geo.getAsJsonArray().size() >= 2) {
			return new double[]{geo.getAsJsonArray().get(1).getAsDouble(), geo.getAsJsonArray().get(0).getAsDouble()};
		}
		double lat = Json.num(p, Double.NaN, "lat", "latitude");
		double lng = Json.num(p, Double.NaN, "lng", "lon", "longitude");
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			return new double[]{lat, lng};
		}
		return null;
	}

	/** The pick-up point of a payload: pickup{geo}, request.pickup{geo}, or the payload's own geo. */
	private static double[] pickupOf(JsonObject p) {
		double[] point = geoOf(Json.obj(Json.any(p, "pickup", "pickUp")));
		if (point == null) {
			point = geoOf(Json.obj(Json.obj(p.get("request")).get("pickup")));
		}
		return point != null ? point : geoOf(p);
	}

	private static double[] destinationOf(JsonObject p) {
		JsonElement destination = Json.any(p, "destination");
		if (destination == null) {
			destination = Json.any(Json.obj(p.get("request")), "destination");
		}
		return destination == null ? null : geoOf(Json.obj(destination));
	}

	private JsonObject vehiclesNear(User user, JsonObject p) {
		Fleet fleet = fleet(user.fleetId);
		double[] point = pickupOf(p);
		JsonArray types = new JsonArray();
		JsonArray near = new JsonArray();
		boolean inZone = point != null && map.zoneAt(point[0], point[1]) != null;
		if (inZone) {
			for (VehicleType type : fleet.vehicleTypes) {
				JsonObject json = Json.of("vehicleType", type.name, "displayName", type.name,
						"icon", "vehicle/" + type.iconName() + ".png", "icMap", "vehicle/" + type.iconName() + "_map.png",
						"is", "true", "no", type.no, "pk", type.pk);
				if (type.parent != null) {
					json.addProperty("parentVehicleType", type.parent);
				}
				types.add(json);
			}
			int index = 0;
			for (Driver driver : drivers) {
				if (driver.bookId == null && (Double.isNaN(driver.lat)
						|| MapServer.distanceMeters(driver.lat, driver.lng, point[0], point[1]) > 5000)) {
					// Free drivers far away are placed around the pick-up, each on its own bearing.
					double[] at = MapServer.offset(point[0], point[1], 400 + 250 * (index % 4), 45 * index + 20);
					driver.lat = at[0];
					driver.lng = at[1];
				}
				index++;
				if (driver.bookId == null) {
					double d = MapServer.distanceMeters(driver.lat, driver.lng, point[0], point[1]);
					near.add(Json.of("userId", driver.userId, "vehicleType", driver.type.name, "lat", driver.lat,
							"lon", driver.lng, "distance", Math.round(d), "eta", MapServer.seconds(d)));
				}
			}
		}
		return Json.of("code", inZone ? 1 : 0, "vehicleType", types, "drivers", near,
				"info", Json.of("fleetId", fleet.fleetId, "inService", inZone, "airport", inZone && isAirport(point)),
				"affiliationSetting", Json.of("maximumBookAhead", fleet.maximumBookAhead),
				"crossZone", false);
	}

	/** The fare of a trip, by the fleet's fare settings for the vehicle type. */
	private JsonObject fare(Fleet fleet, VehicleType type, double meters, long seconds, boolean reservation,
			String promoCode, int tipPercent, boolean airport, boolean meetDriver) {
		double km = meters / 1000;
		double firstKm = Math.min(km, fleet.firstDistanceKm);
		double basic = (reservation ? type.startingPreBook : type.startingAsap) + firstKm * type.feeFirstDistance
				+ (km - firstKm) * type.feeAfterFirstDistance + seconds / 60.0 * type.feePerMinute;
		boolean isMinimum = basic < type.minFare;
		basic = round(Math.max(basic, type.minFare));
		double airportFee = airport ? fleet.airportFee : 0;
		double meetFee = meetDriver ? fleet.meetDriverFee : 0;
		double subTotal = round(basic + airportFee + meetFee);
		double promoAmount = 0;
		Promo promo = promoCode == null ? null : fleet.promos.get(promoCode.toUpperCase(Locale.ROOT));
		if (promo != null && promo.validUntil > System.currentTimeMillis()) {
			promoAmount = round(Math.min(subTotal, promo.type.equals("percent") ? subTotal * promo.value / 100 : promo.value));
		}
		double taxable = subTotal - promoAmount;
		double tax = round(taxable * fleet.taxPercent / 100);
		double tip = round(taxable * tipPercent / 100.0);
		double total = round(taxable + fleet.techFee + tax + tip);
		return Json.of("basicFare", basic, "fare", basic, "etaFare", total, "total", total, "subTotal", subTotal,
				"techFee", fleet.techFee, "tax", tax, "tip", tip, "promoAmount", promoAmount,
				"airportSurcharge", airportFee, "meetDriverFee", meetFee, "bookingFee", 0,
				"isMinimum", isMinimum ? 1 : 0, "currencyISO", fleet.currencyIso, "currencySymbol", fleet.currencySymbol);
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private VehicleType typeOf(Fleet fleet, JsonObject p) {
		JsonObject request = Json.obj(p.get("request"));
		String name = Json.str(p, "vehicleTypeRequest", "vehicleType");
		if (name == null || name.startsWith("[")) {
			name = Json.str(request, "vehicleTypeRequest");
		}
		if (name != null && name.startsWith("[")) {
			name = null;
		}
		if (name == null) {
			JsonArray list = p.has("vehicleType") && p.get("vehicleType").isJsonArray()
					? p.getAsJsonArray("vehicleType") : Json.array(request, "vehicleType");
			if (list.size() > 0) {
				name = list.get(0).getAsString();
			}
		}
		VehicleType type = fleet.vehicleType(name);
		return type != null ? type : fleet.vehicleTypes.get(0);
	}

	private boolean isAirport(double[]... points) {
		for (double[] point : points) {
			if (point == null) {
				continue;
			}
			MapServer.Place place = map.nearest(point[0], point[1], null);
			if (place != null && "airport".equals(place.kind)
					&& MapServer.distanceMeters(point[0], point[1], place.lat, place.lng) < 2000) {
				return true;
			}
		}
		return false;
	}

	private JsonObject estimate(User user, JsonObject p) {
		Fleet fleet = fleet(user.fleetId);
		double[] from = pickupOf(p);
		double[] to = destinationOf(p);
		if (from == null || to == null) {
			return Json.of("code", 0, "returnCode", 400, "message", "pick-up and destination are needed");
		}
		JsonObject request = Json.obj(p.get("request"));
		VehicleType type = typeOf(fleet, p);
		double meters = MapServer.distanceMeters(from[0], from[1], to[0], to[1]);
		long seconds = MapServer.seconds(meters);
		long pickUpTime = parseTime(Json.str(p, "pickUpTime") != null ? Json.str(p, "pickUpTime")
				: Json.str(request, "pickUpTime"));
		boolean reservation = pickUpTime > System.currentTimeMillis() + fleet.minimumBookAhead * 60_000L / 2;
		String promo = Json.str(p, "promo", "promoCode") != null ? Json.str(p, "promo", "promoCode") : Json.str(request, "promo");
		int tip = (int) Json.num(p, Json.num(request, user.tips, "tip"), "tip");
		boolean meet = Json.bool(p, false, "meetDriver");
		JsonObject fare = fare(fleet, type, meters, seconds, reservation, promo, tip, isAirport(from, to), meet);
		return Json.of("code", 1, "returnCode", 200, "vehicleType", type.name, "toAirport", isAirport(to),
				"distance", MapServer.distanceText(meters), "distanceValue", Math.round(meters),
				"time", MapServer.durationText(seconds), "estimateValue", seconds,
				"currencyISO", fleet.currencyIso, "currencySymbol", fleet.currencySymbol, "fare", fare);
	}

	private JsonObject checkPromotion(User user, JsonObject p) {
		Fleet fleet = fleet(user.fleetId);
		String code = trim(Json.str(p, "promoCode", "promo", "code", "promotionCode"));
		Promo promo = fleet.promos.get(code.toUpperCase(Locale.ROOT));
		if (promo == null) {
			return Json.of("code", 0, "returnCode", 406, "promo", code, "message", "unknown promo code");
		}
		if (promo.validUntil <= System.currentTimeMillis()) {
			return Json.of("code", 0, "returnCode", 407, "promo", code, "message", "promo code expired");
		}
		return Json.of("code", 1, "returnCode", 200, "promo", promo.code, "type", promo.type, "value", promo.value,
				"currencyISO", fleet.currencyIso);
	}

	private JsonObject packageRates(User user, JsonObject p) {
		Fleet fleet = fleet(user.fleetId);
		VehicleType type = typeOf(fleet, p);
		JsonArray packages = new JsonArray();
		if (type.pk) {
			int[][] offers = {{2, 40}, {4, 80}, {8, 150}};
			for (int[] offer : offers) {
				double price = round(type.startingAsap + offer[0] * 60 * type.feePerMinute
						+ offer[1] * type.feeAfterFirstDistance * 0.5);
				packages.add(Json.of("_id", "pk-" + type.iconName() + "-" + offer[0], "name", offer[0] + " hours",
						"duration", offer[0], "durationUnit", "hour", "coveredDistance", offer[1],
						"basePrice", price, "extraDistanceFee", type.feeAfterFirstDistance,
						"extraDurationFee", round(type.feePerMinute * 60), "currencyISO", fleet.currencyIso));
			}
		}
		return Json.of("code", 1, "returnCode", 200, "vehicleType", type.name, "response", packages);
	}

	private JsonObject additionalServices(User user) {
		Fleet fleet = fleet(user.fleetId);
		JsonArray services = new JsonArray();
		services.add(Json.of("_id", "meetDriver", "serviceName", "Meet & Greet", "type", "fromAirport",
				"fee", fleet.meetDriverFee, "currencyISO", fleet.currencyIso));
		return Json.of("code", 1, "returnCode", 200, "response", services);
	}

	static long parseTime(String text) {
		if (text == null || text.isEmpty() || text.equalsIgnoreCase("Now")) {
			return 0;
		}
		String[] gmtFormats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
		for (String format : gmtFormats) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
				parser.setTimeZone(TimeZone.getTimeZone("GMT"));
				return parser.parse(text).getTime();
			} catch (ParseException e) {
				// next format
			}
		}
		String[] localFormats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
		for (String format : localFormats) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
			} catch (ParseException e) {
				// next format
			}
		}
		return 0;
	}

	static String isoTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private JsonObject request(Session session, User user, JsonObject p) {
		Fleet fleet = fleet(user.fleetId);
		JsonObject request = p.has("request") ? Json.obj(p.get("request")) : p;
		JsonObject pickup = Json.obj(request.get("pickup"));
		double[] from = geoOf(pickup);
		if (from == null) {
			return Json.of("code", 0, "returnCode", 400, "message", "a pick-up is needed");
		}
		if (map.zoneAt(from[0], from[1]) == null) {
			return Json.of("code", 0, "returnCode", 404, "message", "no service at the pick-up");
		}
		long now = System.currentTimeMillis();
		long time = parseTime(Json.str(request, "pickUpTime"));
		boolean reservation = time > now;
		if (reservation && (time < now + fleet.minimumBookAhead * 60_000L / 2
				|| time > now + fleet.maximumBookAhead * 60_000L)) {
			return Json.of("code", 0, "returnCode", 405, "message", "pick-up time outside the fleet's limits",
					"minimumBookAhead", fleet.minimumBookAhead, "maximumBookAhead", fleet.maximumBookAhead);
		}
		String promo = Json.str(request, "promo");
		if (promo != null && !promo.isEmpty()) {
			Promo known = fleet.promos.get(promo.toUpperCase(Locale.ROOT));
			if (known == null || known.validUntil <= now) {
				return Json.of("code", 0, "returnCode", 406, "message", "promo code refused");
			}
		}
		Booking booking = new Booking();
		booking.bookId = String.valueOf(nextBookId++);
		booking.userId = user.userId;
		booking.fleetId = fleet.fleetId;
		booking.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		booking.bookFrom = nonNull(Json.str(p, "bookFrom"));
		if (booking.bookFrom.isEmpty()) {
			booking.bookFrom = "Android";
		}
		booking.request = request.deepCopy();
		booking.pickup = pickup.deepCopy();
		if (!booking.pickup.has("timezone")) {
			// Times of a booking are shown in its pick-up's time zone.
			booking.pickup.addProperty("timezone", map.zoneAt(from[0], from[1]).timezone);
		}
		JsonElement destination = request.get("destination");
		booking.destination = destination != null && destination.isJsonObject() && geoOf(destination.getAsJsonObject()) != null
				? destination.getAsJsonObject().deepCopy() : null;
		booking.createdAt = now;
		booking.pickUpTime = reservation ? time : now;
		booking.reservation = reservation;
		booking.status = reservation ? "pre" : "action";
		booking.vehicleType = typeOf(fleet, request);
		booking.paymentType = (int) Json.num(request, 1, "paymentType");
		booking.tipPercent = (int) Json.num(request, user.tips, "tip");
		booking.promo = promo;
		booking.note = nonNull(Json.str(request, "note"));
		booking.tripType = (int) Json.num(request, 0, "type");
		JsonObject flight = Json.obj(Json.obj(request.get("moreInfo")).get("flightInfo"));
		booking.airline = Json.str(flight, "airline");
		booking.flightNumber = Json.str(flight, "flightNumber");
		// Meet-and-greet is a pick-up from the airport (type 1) whose flight type says 1.
		booking.meetDriver = booking.tripType == 1 && "1".equals(Json.str(flight, "type"));
		JsonObject credit = Json.obj(Json.obj(Json.any(p, "psgInfo", "corporateInfo")).get("creditInfo"));
		booking.localToken = Json.str(credit, "localToken");
		booking.cardMask = Json.str(credit, "cardMask");
		bookings.put(booking.bookId, booking);
		log("booking " + booking.bookId + " requested by " + user.fullPhone + (reservation ? " for " + isoTime(time) : ""));
		JsonObject reply = bookJson(booking);
		reply.addProperty("code", 1);
		reply.addProperty("returnCode", 200);
		reply.add("pickup", booking.pickup.deepCopy());
		reply.addProperty("pickUpTime", isoTime(booking.pickUpTime));
		reply.addProperty("minimumBookAhead", fleet.minimumBookAhead);
		reply.addProperty("maximumBookAhead", fleet.maximumBookAhead);
		push(user.userId, "nb", Json.of("id", pushId(), "info", bookJson(booking)));
		return reply;
	}

	/** A booking in the shape the app's Book type adapter reads. */
	private JsonObject bookJson(Booking booking) {
		Fleet fleet = fleet(booking.fleetId);
		User user = usersById.get(booking.userId);
		JsonArray vehicleTypes = new JsonArray();
		vehicleTypes.add(booking.vehicleType.name);
		JsonObject request = Json.of("pickup", booking.pickup.deepCopy(),
				"vehicleTypeRequest", booking.vehicleType.name, "vehicleType", vehicleTypes,
				"note", booking.note, "paymentType", booking.paymentType, "tip", booking.tipPercent,
				"moreInfo", Json.of("flightInfo", Json.of("airline", nonNull(booking.airline),
						"flightNumber", nonNull(booking.flightNumber))));
		if (booking.destination != null) {
			request.add("destination", booking.destination.deepCopy());
		}
		JsonObject json = Json.of("bookId", booking.bookId, "status", booking.status,
				"reservation", booking.reservation, "request", request,
				"time", Json.of("pickUpTime", isoTime(booking.pickUpTime)), "token", booking.token,
				"bookFrom", booking.bookFrom, "currencySymbol", fleet.currencySymbol,
				"currencyISO", fleet.currencyIso, "fleetId", booking.fleetId, "pricingType", 0,
				"psgInfo", Json.of("userId", booking.userId, "phone", user == null ? "" : user.fullPhone));
		if (booking.promo != null && !booking.promo.isEmpty()) {
			json.addProperty("promo", booking.promo);
		}
		if (booking.driver != null) {
			json.add("drvInfo", driverJson(booking.driver));
		}
		return json;
	}

	private JsonObject driverJson(Driver driver) {
		return Json.of("userId", driver.userId, "fleetId", DEFAULT_FLEET, "vhcId", driver.vhcId,
				"plateNumber", driver.plateNumber, "liked", String.valueOf(driver.liked),
				"firstName", driver.firstName, "lastName", driver.lastName,
				"avatar", "driver/" + driver.userId + ".png", "phone", driver.phone,
				"vehicleAvatar", "vehicle/" + driver.type.iconName() + ".png",
				"vehicleMakeName", driver.make, "vehicleModelName", driver.model);
	}

	// Bookings ===================================================================================

	private List<Booking> activeBookings(User user) {
		List<Booking> list = new ArrayList<>();
		for (Booking booking : bookings.values()) {
			if (booking.userId.equals(user.userId)) {
				list.add(booking);
			}
		}
		Collections.reverse(list);
		return list;
	}

	private static boolean isReservation(Booking booking) {
		return booking.status.equals("pre") || booking.status.equals("confirmed");
	}

	private JsonObject listAllBookings(User user) {
		JsonArray now = new JsonArray();
		JsonArray later = new JsonArray();
		for (Booking booking : activeBookings(user)) {
			(isReservation(booking) ? later : now).add(bookJson(booking));
		}
		return Json.of("booking", now, "reservation", later);
	}

	private JsonArray listBookings(User user, JsonObject p) {
		boolean reservation = Json.bool(p, false, "reservation", "isReservation");
		int limit = (int) Json.num(p, 20, "limit", "pageSize", "size");
		int offset = (int) Json.num(p, 0, "offset", "start", "startIndex", "skip");
		List<Booking> list = new ArrayList<>();
		for (Booking booking : activeBookings(user)) {
			if (isReservation(booking) == reservation) {
				list.add(booking);
			}
		}
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
			page.add(bookJson(list.get(i)));
		}
		return page;
	}

	private Driver driver(JsonObject p) {
		String userId = Json.str(p, "userId", "driverId", "driverUserId", "drvId");
		for (Driver driver : drivers) {
			if (driver.userId.equals(userId)) {
				return driver;
			}
		}
		return null;
	}

	private JsonObject driverInfo(JsonObject p) {
		Driver driver = driver(p);
		return driver == null ? Json.of("code", 0) : driverJson(driver);
	}

	private JsonObject tracking(JsonObject p) {
		Driver driver = driver(p);
		if (driver == null || Double.isNaN(driver.lat)) {
			return Json.of("code", 0);
		}
		JsonArray cur = new JsonArray();
		cur.add(driver.lat);
		cur.add(driver.lng);
		return Json.of("code", 1, "userId", driver.userId, "cur", cur);
	}

	private JsonObject subscribe(Session session, JsonObject p, boolean on) {
		Driver driver = driver(p);
		if (driver == null) {
			return Json.of("code", 0);
		}
		if (on) {
			session.subscriptions.add(driver.userId);
		} else {
			session.subscriptions.remove(driver.userId);
		}
		return Json.of("code", 1, "userId", driver.userId);
	}

	private Booking ownBooking(User user, JsonObject p) {
		Booking booking = bookings.get(Json.str(p, "bookId"));
		return booking != null && booking.userId.equals(user.userId) ? booking : null;
	}

	private void chat(User user, JsonObject p) {
		Booking booking = ownBooking(user, p);
		String messageId = Json.str(p, "messageId", "id", "msgId");
		String text = Json.str(p, "body", "message", "text", "content");
		if (booking == null || booking.driver == null || messageId == null || text == null) {
			log("chat message not delivered: no driver on that booking");
			return;
		}
		// The driver's device has it: the delivery ack, then the driver's answer a moment later.
		push(user.userId, "ack", Json.of("id", messageId));
		final String bookId = booking.bookId;
		final String userId = user.userId;
		final String answer = booking.driver.firstName + ": got it - \"" + text + "\"";
		scheduler.schedule(() -> {
			synchronized (lock) {
				if (bookings.containsKey(bookId)) {
					push(userId, "chat", Json.of("id", "drv-" + bookId + "-" + System.currentTimeMillis(),
							"bookId", bookId, "body", answer));
				}
			}
		}, 1500, TimeUnit.MILLISECONDS);
	}

	private JsonObject cancelAmount(User user, JsonObject p) {
		Booking booking = ownBooking(user, p);
		Fleet fleet = fleet(user.fleetId);
		if (booking == null) {
			return Json.of("code", 0, "charge", false, "value", 0, "currencyISO", fleet.currencyIso);
		}
		// The fleet charges only once its driver waits at the pick-up.
		boolean charge = booking.status.equals("arrived");
		return Json.of("code", 1, "bookId", booking.bookId, "charge", charge, "value", charge ? fleet.cancelFee : 0,
				"currencyISO", fleet.currencyIso);
	}

	private void cancel(User user, JsonObject p) {
		Booking booking = ownBooking(user, p);
		Fleet fleet = fleet(user.fleetId);
		if (booking == null || booking.status.equals("engaged") || booking.status.equals("droppedOff")) {
			push(user.userId, "cancelResult", Json.of("code", 0, "bookId", nonNull(Json.str(p, "bookId"))));
			return;
		}
		boolean charge = booking.status.equals("arrived");
		end(booking, "canceled by the passenger" + (charge ? ", fee charged" : ""));
		push(user.userId, "cancelResult", Json.of("code", 1, "bookId", booking.bookId, "charge", charge,
				"total", charge ? fleet.cancelFee : 0, "currencyISO", fleet.currencyIso));
	}

	private JsonObject editNote(User user, JsonObject p) {
		Booking booking = ownBooking(user, p);
		if (booking == null || booking.status.equals("droppedOff")) {
			return Json.of("code", 0);
		}
		booking.note = nonNull(Json.str(p, "note"));
		return Json.of("code", 1, "bookId", booking.bookId, "note", booking.note);
	}

	private JsonObject updateDestination(User user, JsonObject p) {
		Booking booking = ownBooking(user, p);
		double[] point = geoOf(p);
		if (booking == null || point == null || booking.status.equals("droppedOff")) {
			return Json.of("code", 0);
		}
		JsonArray geo = new JsonArray();
		geo.add(point[1]);
		geo.add(point[0]);
		setDestination(booking, Json.of("address", nonNull(Json.str(p, "address")), "zipCode",
				nonNull(Json.str(p, "zipCode")), "city", nonNull(Json.str(p, "city")), "geo", geo));
		return Json.of("code", 1, "bookId", booking.bookId);
	}

	private JsonObject notMe(User user, JsonObject p) {
		Booking booking = ownBooking(user, p);
		if (booking == null || booking.driver == null) {
			return Json.of("code", 0);
		}
		// The driver took someone else: the booking is dispatched again under a new id.
		String oldId = booking.bookId;
		release(booking);
		bookings.remove(oldId);
		booking.bookId = String.valueOf(nextBookId++);
		booking.status = "action";
		booking.reservation = false;
		booking.legStepMeters = 0;
		booking.dropPoint = null;
		bookings.put(booking.bookId, booking);
		log("booking " + oldId + " reported 'not me', dispatched again as " + booking.bookId);
		return Json.of("code", 1, "bookId", oldId, "bookInfo", bookJson(booking));
	}

	/** A new destination: the drop happens there, on a leg of its own. */
	private static void setDestination(Booking booking, JsonObject destination) {
		booking.destination = destination;
		booking.dropPoint = null;
		booking.legStepMeters = 0;
	}

	private void release(Booking booking) {
		if (booking.driver != null) {
			booking.driver.bookId = null;
			booking.driver = null;
		}
	}

	// Trips ======================================================================================

	/** Moves one booking on by one step; returns the push it sent, or null for no such booking. */
	String advance(String bookId) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			return booking == null ? null : step(booking);
		}
	}

	List<String> activeBookingIds() {
		synchronized (lock) {
			return new ArrayList<>(bookings.keySet());
		}
	}

	/** The request part of a booking's "rq", as the app sent it, or null. */
	String bookingRequest(String bookId) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			return booking == null ? null : booking.request.toString();
		}
	}

	void setAutoAdvance(long periodMillis) {
		synchronized (lock) {
			if (autoAdvance != null) {
				autoAdvance.cancel(false);
				autoAdvance = null;
			}
			if (periodMillis > 0) {
				autoAdvance = scheduler.scheduleAtFixedRate(this::advanceDue, periodMillis, periodMillis,
						TimeUnit.MILLISECONDS);
			}
		}
	}

	private void advanceDue() {
		synchronized (lock) {
			try {
				for (Booking booking : new ArrayList<>(bookings.values())) {
					// A confirmed reservation waits until half an hour before its pick-up time.
					if (booking.status.equals("confirmed")
							&& booking.pickUpTime - 30 * 60_000L > System.currentTimeMillis()) {
						continue;
					}
					step(booking);
				}
			} catch (RuntimeException e) {
				log("trip step failed: " + e);
			}
		}
	}

	private String step(Booking booking) {
		Fleet fleet = fleet(booking.fleetId);
		switch (booking.status) {
			case "action":
			case "pre": {
				Driver driver = freeDriver(booking);
				if (driver == null) {
					push(booking.userId, "noDriver", Json.of("id", pushId(), "bookId", booking.bookId));
					return "noDriver";
				}
				driver.bookId = booking.bookId;
				booking.driver = driver;
				if (booking.status.equals("pre")) {
					booking.status = "confirmed";
					push(booking.userId, "confirmed", Json.of("id", pushId(), "paxAppAlert", 0.5,
							"info", acceptInfo(booking, fleet)));
					return "confirmed";
				}
				booking.status = "booked";
				push(booking.userId, "accept", Json.of("id", pushId(), "info", acceptInfo(booking, fleet)));
				return "accept";
			}
			case "confirmed":
				booking.status = "booked";
				booking.reservation = false;
				push(booking.userId, "startedTrip", Json.of("id", pushId(), "bookId", booking.bookId));
				return "startedTrip";
			case "booked": {
				double[] to = geoOf(booking.pickup);
				if (moveDriver(booking, to)) {
					return "f3";
				}
				booking.status = "arrived";
				booking.legStepMeters = 0;
				push(booking.userId, "arrive", Json.of("id", pushId(), "bookId", booking.bookId));
				return "arrive";
			}
			case "arrived":
				booking.status = "engaged";
				booking.tripStartedAt = System.currentTimeMillis();
				booking.tripMeters = 0;
				push(booking.userId, "pickup", booking.bookId);
				return "pickup";
			case "engaged": {
				double[] to = geoOf(dropPoint(booking));
				double[] before = {booking.driver.lat, booking.driver.lng};
				if (moveDriver(booking, to)) {
					booking.tripMeters += MapServer.distanceMeters(before[0], before[1], booking.driver.lat, booking.driver.lng);
					return "f3";
				}
				booking.status = "droppedOff";
				push(booking.userId, "drop", Json.of("bookId", booking.bookId, "destination", dropPoint(booking).deepCopy()));
				return "drop";
			}
			case "droppedOff":
				complete(booking, fleet);
				return "complete";
			default:
				return null;
		}
	}

	private JsonObject acceptInfo(Booking booking, Fleet fleet) {
		return Json.of("bookId", booking.bookId, "status", booking.status, "drvInfo", driverJson(booking.driver),
				"currencySymbol", fleet.currencySymbol, "currencyISO", fleet.currencyIso, "token", booking.token);
	}

	private Driver freeDriver(Booking booking) {
		double[] at = geoOf(booking.pickup);
		Driver best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int pass = 0; pass < 2 && best == null; pass++) {
			for (Driver driver : drivers) {
				if (driver.bookId != null || (pass == 0 && driver.type != booking.vehicleType)) {
					continue;
				}
				double d = Double.isNaN(driver.lat) ? 1e9 : MapServer.distanceMeters(driver.lat, driver.lng, at[0], at[1]);
				if (d < bestDistance) {
					bestDistance = d;
					best = driver;
				}
			}
		}
		if (best != null && (Double.isNaN(best.lat) || bestDistance > 5000)) {
			double[] start = MapServer.offset(at[0], at[1], 1500, 135);
			best.lat = start[0];
			best.lng = start[1];
		}
		return best;
	}

	/** One move toward the target; false once the driver is there. Streams f3 to subscribers. */
	private boolean moveDriver(Booking booking, double[] to) {
		Driver driver = booking.driver;
		double remaining = MapServer.distanceMeters(driver.lat, driver.lng, to[0], to[1]);
		if (remaining < 30) {
			return false;
		}
		if (booking.legStepMeters <= 0) {
			booking.legStepMeters = Math.max(400, remaining / 4);
		}
		if (remaining <= booking.legStepMeters) {
			driver.lat = to[0];
			driver.lng = to[1];
		} else {
			double[] next = MapServer.along(driver.lat, driver.lng, to[0], to[1], booking.legStepMeters / remaining);
			driver.lat = next[0];
			driver.lng = next[1];
		}
		JsonObject position = Json.of("userId", driver.userId, "lat", driver.lat, "lon", driver.lng);
		for (Session session : sessions.values()) {
			if (session.subscriptions.contains(driver.userId)) {
				outbox.send(session.id, "f3", Json.toJava(position));
			}
		}
		return true;
	}

	/** The destination, or the nearest other named place when the booking has none. */
	private JsonObject dropPoint(Booking booking) {
		if (booking.destination != null) {
			return booking.destination;
		}
		if (booking.dropPoint == null) {
			double[] from = geoOf(booking.pickup);
			MapServer.Place place = map.nearest(from[0], from[1], null);
			if (place != null && MapServer.distanceMeters(from[0], from[1], place.lat, place.lng) < 500) {
				place = map.nearest(from[0], from[1], place);
			}
			booking.dropPoint = place == null ? booking.pickup : map.bookingLocation(place);
		}
		return booking.dropPoint;
	}

	private static String paidBy(int paymentType) {
		switch (paymentType) {
			case 2: return "Personal card";
			case 4: return "Corporate card";
			case 5: return "Direct billing";
			case 6: return "Fleet card";
			case 7: return "Prepaid";
			default: return "Cash";
		}
	}

	private void complete(Booking booking, Fleet fleet) {
		User user = usersById.get(booking.userId);
		double[] from = geoOf(booking.pickup);
		double[] to = geoOf(dropPoint(booking));
		double meters = Math.max(booking.tripMeters, MapServer.distanceMeters(from[0], from[1], to[0], to[1]));
		long seconds = MapServer.seconds(meters);
		JsonObject fare = fare(fleet, booking.vehicleType, meters, seconds, booking.reservation, booking.promo,
				booking.tipPercent, isAirport(from, to), booking.meetDriver);
		Driver driver = booking.driver;
		boolean card = booking.paymentType == 2 || booking.paymentType == 4 || booking.paymentType == 6;
		JsonObject ticket = Json.of(
				"bookId", booking.bookId, "bookFrom", booking.bookFrom, "paidBy", paidBy(booking.paymentType),
				"pickup", nonNull(Json.str(booking.pickup, "address")),
				"destination", nonNull(Json.str(dropPoint(booking), "address")),
				"driverName", driver == null ? "" : driver.firstName + " " + driver.lastName,
				"plateNumber", driver == null ? "" : driver.plateNumber,
				"vehicleType", booking.vehicleType.name, "cardMask", nonNull(booking.cardMask),
				"distance", round(meters / 1000), "duration", seconds,
				"pickupTime", isoTime(booking.pickUpTime), "completedTime", isoTime(System.currentTimeMillis()),
				"rating", false, "isMinimum", fare.get("isMinimum").getAsInt(),
				"currencyISO", fleet.currencyIso, "currencyISOCharged", fleet.currencyIso,
				"total", fare.get("total").getAsDouble(), "totalCharged", fare.get("total").getAsDouble(),
				"subTotal", fare.get("subTotal").getAsDouble(), "fare", fare.get("basicFare").getAsDouble(),
				"tip", fare.get("tip").getAsDouble(), "tax", fare.get("tax").getAsDouble(),
				"techFee", fare.get("techFee").getAsDouble(), "promoAmount", fare.get("promoAmount").getAsDouble(),
				"partnerCommission", 0, "airportSurcharge", fare.get("airportSurcharge").getAsDouble(),
				"heavyTraffic", 0, "otherFees", 0, "rushHour", 0,
				"meetDriverFee", fare.get("meetDriverFee").getAsDouble(), "tollFee", 0,
				"taxActive", fleet.taxPercent > 0, "tipActive", true, "techFeeActive", fleet.techFee > 0,
				"bookingFeeActive", false, "airportActive", fare.get("airportSurcharge").getAsDouble() > 0,
				"heavyTrafficActive", false, "otherFeeActive", false, "rushHourActive", false,
				"meetDriverActive", booking.meetDriver, "tollFeeActive", false);
		release(booking);
		bookings.remove(booking.bookId);
		if (user == null) {
			return;
		}
		user.tickets.add(ticket);
		log("booking " + booking.bookId + " completed: " + fleet.currencyIso + " " + ticket.get("total").getAsDouble());
		push(user.userId, "complete", Json.of("id", pushId(), "info",
				Json.of("paymentBy", card ? 0 : booking.paymentType, "ticket", ticket.deepCopy())));
		addInbox(user, "Your receipt for booking #" + booking.bookId,
				"<p>Thank you for riding with " + fleet.name + ".</p><p>From " + ticket.get("pickup").getAsString()
						+ " to " + ticket.get("destination").getAsString() + ": " + fleet.currencySymbol
						+ String.format(Locale.US, "%.2f", ticket.get("total").getAsDouble()) + " ("
						+ ticket.get("paidBy").getAsString() + ").</p>");
	}

	// What the driver and the fleet's dispatcher do ===============================================

	/** The map server's first place whose name starts with that text, as a booking location. */
	private JsonObject place(String name) {
		for (MapServer.Place place : map.places) {
			if (place.name.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
				return map.bookingLocation(place);
			}
		}
		throw new IllegalArgumentException("no place named " + name);
	}

	/** The ticket of a booking ended without a trip: the fleet's fee and tech fee when charged. */
	private JsonObject feeTicket(Booking booking, boolean charge) {
		Fleet fleet = fleet(booking.fleetId);
		double fee = charge ? fleet.cancelFee : 0, techFee = charge ? fleet.techFee : 0;
		Driver driver = booking.driver;
		return Json.of("bookId", booking.bookId, "bookFrom", booking.bookFrom,
				"pickup", nonNull(Json.str(booking.pickup, "address")),
				"destination", booking.destination == null ? "" : nonNull(Json.str(booking.destination, "address")),
				"driverName", driver == null ? "" : driver.firstName + " " + driver.lastName,
				"plateNumber", driver == null ? "" : driver.plateNumber,
				"currencyISO", fleet.currencyIso, "currencyISOCharged", fleet.currencyIso,
				"fare", fee, "subTotal", fee, "techFee", techFee, "techFeeActive", techFee > 0,
				"total", fee + techFee, "totalCharged", fee + techFee);
	}

	/** The booking is over: it leaves the active ones and its driver is free. */
	private void end(Booking booking, String why) {
		release(booking);
		bookings.remove(booking.bookId);
		log("booking " + booking.bookId + " " + why);
	}

	/** The driver marks the passenger a no-show; the fee applies once he has waited at the pick-up. */
	boolean noShow(String bookId) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			if (booking == null) {
				return false;
			}
			boolean charge = booking.status.equals("arrived");
			JsonObject ticket = feeTicket(booking, charge);
			end(booking, "ended: passenger no-show" + (charge ? ", fee charged" : ""));
			push(booking.userId, "noShow", Json.of("id", pushId(), "bookId", bookId, "charge", charge,
					"ticketDetail", ticket.toString()));
			return true;
		}
	}

	/** The dispatcher ("CC") or the driver cancels; a driver who has waited at the pick-up charges the fee. */
	boolean cancelByFleet(String bookId, boolean byDispatcher) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			if (booking == null) {
				return false;
			}
			boolean charge = !byDispatcher && booking.status.equals("arrived");
			JsonObject ticket = feeTicket(booking, charge);
			end(booking, "canceled by the " + (byDispatcher ? "dispatcher" : "driver") + (charge ? ", fee charged" : ""));
			push(booking.userId, "cancel", Json.of("id", pushId(), "info", Json.of("bookId", bookId,
					"canceller", byDispatcher ? "CC" : "driver", "charge", charge, "techFee", ticket.get("techFee"),
					"ticketDetail", ticket.toString())));
			return true;
		}
	}

	/** The dispatcher closes the booking as an incident. */
	boolean incident(String bookId) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			if (booking == null) {
				return false;
			}
			end(booking, "closed by the dispatcher: incident");
			push(booking.userId, "incident", Json.of("id", pushId(), "info", Json.of("bookId", bookId)));
			return true;
		}
	}

	/**
	 * The dispatcher edits the booking (each part that is not null: places by name); the app hears
	 * it as "editBooking", or as "updateBooking" for a reservation.
	 */
	boolean editBooking(String bookId, String pickup, String destination, String vehicleType, String note,
			Long pickUpTime) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			if (booking == null) {
				return false;
			}
			JsonObject request = new JsonObject();
			if (pickup != null) {
				JsonObject location = place(pickup);
				location.add("timezone", booking.pickup.get("timezone"));
				booking.pickup = location;
				request.add("pickup", location.deepCopy());
			}
			if (destination != null) {
				setDestination(booking, place(destination));
				request.add("destination", booking.destination.deepCopy());
			}
			if (vehicleType != null) {
				booking.vehicleType = fleet(booking.fleetId).vehicleType(vehicleType);
				request.addProperty("vehicleTypeRequest", booking.vehicleType.name);
			}
			if (note != null) {
				booking.note = note;
				request.addProperty("note", note);
			}
			JsonObject dt = Json.of("request", request);
			if (pickUpTime != null) {
				booking.pickUpTime = pickUpTime;
				dt.add("time", Json.of("pickUpTime", isoTime(pickUpTime)));
			}
			log("booking " + bookId + " edited by the dispatcher");
			push(booking.userId, isReservation(booking) ? "updateBooking" : "editBooking",
					Json.of("id", pushId(), "info", Json.of("bookId", bookId, "dt", dt)));
			return true;
		}
	}

	/** The driver or the dispatcher changes the destination to the named place. */
	boolean changeDestination(String bookId, String place, boolean byDriver) {
		synchronized (lock) {
			Booking booking = bookings.get(bookId);
			if (booking == null) {
				return false;
			}
			setDestination(booking, place(place));
			log("booking " + bookId + ": destination changed by the " + (byDriver ? "driver" : "dispatcher"));
			push(booking.userId, byDriver ? "updateBDestination" : "updateDestinationMD",
					Json.of("bookId", bookId, "destination", booking.destination.deepCopy()));
			return true;
		}
	}

	// Cards ======================================================================================

	private JsonObject cardJson(User user, Card card) {
		return Json.of("_id", card.id, "localToken", card.localToken, "crossToken", card.crossToken,
				"cardMask", card.cardMask,
				"cardType", card.cardType, "cardHolder", card.cardHolder, "expiredDate", card.expiredDate,
				"postalCode", nonNull(card.postalCode), "gateway", card.gateway,
				"isDefaultCard", card.id.equals(user.defaultCardId), "isCrossZone", card.crossToken != null);
	}

	private JsonObject listCards(User user) {
		Fleet fleet = fleet(user.fleetId);
		JsonArray data = new JsonArray();
		for (Card card : user.cards) {
			data.add(cardJson(user, card));
		}
		JsonObject reply = Json.of("code", 1, "data", data, "paymentClearanceHouses", paymentMethods(fleet),
				"isCrossZone", fleet.crossZone);
		if (fleet.gateway.equalsIgnoreCase("Stripe")) {
			reply.add("stripe", Json.of("publicKey", fleet.stripePublicKey));
		}
		return reply;
	}

	static String brand(String digits) {
		if (digits.matches("^4.*")) {
			return "Visa";
		}
		if (digits.matches("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*")) {
			return "MasterCard";
		}
		if (digits.matches("^3[47].*")) {
			return "American Express";
		}
		if (digits.matches("^(6011|65|64[4-9]|622).*")) {
			return "Discover";
		}
		if (digits.matches("^35.*")) {
			return "JCB";
		}
		return null;
	}

	static boolean luhn(String digits) {
		int sum = 0;
		boolean twice = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (twice) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			twice = !twice;
		}
		return sum % 10 == 0;
	}

	private JsonObject saveCard(User user, JsonObject p, boolean update) {
		Fleet fleet = fleet(user.fleetId);
		Card card = null;
		if (update) {
			String localToken = Json.str(p, "localToken");
			for (Card each : user.cards) {
				if (each.localToken != null && each.localToken.equals(localToken)) {
					card = each;
				}
			}
			if (card == null) {
				return Json.of("returnCode", 404, "response", new JsonObject());
			}
		}
		String number = nonNull(Json.str(p, "cardNumber", "number", "creditCard", "cardNo")).replaceAll("[\\s-]", "");
		// An edit may send the stored mask (or only its last digits) back: the number is kept.
		boolean masked = update && (number.isEmpty() || !number.matches("[0-9]+")
				|| (number.length() < 12 && card.cardMask.endsWith(number)));
		String brand = masked ? card.cardType : brand(number);
		if (!masked) {
			int length = number.length();
			boolean lengthOk = "American Express".equals(brand) ? length == 15
					: "Discover".equals(brand) ? length >= 16 && length <= 19 : length == 16;
			if (brand == null || !lengthOk || !luhn(number)) {
				return Json.of("returnCode", 421, "response", new JsonObject());
			}
		}
		String expiry = trim(Json.str(p, "expiredDate", "expDate", "expiry", "expirationDate"));
		if (!expiry.matches("(0[1-9]|1[0-2])/[0-9]{2}") || expired(expiry)) {
			return Json.of("returnCode", 422, "response", new JsonObject());
		}
		String cvv = nonNull(Json.str(p, "cvv", "cvc", "securityCode"));
		if (!masked && !cvv.matches("American Express".equals(brand) ? "[0-9]{4}" : "[0-9]{3}")) {
			return Json.of("returnCode", 432, "response", new JsonObject());
		}
		String zip = trim(Json.str(p, "postalCode", "zipCode", "zip"));
		if (fleet.showZipCode && zip.isEmpty() && !Json.bool(p, false, "isCrossZone")) {
			return Json.of("returnCode", 429, "response", new JsonObject());
		}
		String holder = trim(Json.str(p, "cardHolder", "holder", "name", "cardName"));
		if (holder.isEmpty()) {
			return Json.of("returnCode", 406, "response", new JsonObject());
		}
		// A Stripe fleet's card comes tokenised on the phone first.
		if (!masked && fleet.gateway.equalsIgnoreCase("Stripe") && Json.str(p, "token") == null) {
			return Json.of("returnCode", 415, "response", new JsonObject());
		}
		// Cards whose issuer asks for 3-D Secure are sent to its page first; the resubmit carries data3ds.
		String data3ds = Json.str(p, "data3ds");
		if (!masked && THREE_D_SECURE_CARDS.contains(number) && (data3ds == null || data3ds.isEmpty())) {
			return Json.of("returnCode", 200, "response",
					Json.of("3ds_url", baseHttpUrl + "3ds/" + number.substring(number.length() - 4)));
		}
		if (card == null) {
			card = new Card();
			card.id = "card-" + nextId++;
			String token = "tok-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			if (Json.bool(p, false, "isCrossZone")) {
				card.crossToken = token;
			} else {
				card.localToken = token;
			}
			// The default stays as the app sets it ("setCardDefault").
			user.cards.add(card);
		}
		if (!masked) {
			String last4 = number.substring(number.length() - 4);
			card.cardMask = "XXXX XXXX XXXX " + last4;
			card.cardType = brand;
		}
		card.cardHolder = holder;
		card.expiredDate = expiry;
		card.postalCode = zip;
		card.gateway = fleet.gateway;
		user.revision++;
		return Json.of("returnCode", 200, "response", cardJson(user, card));
	}

	private static boolean expired(String expiry) {
		int month = Integer.parseInt(expiry.substring(0, 2));
		int year = 2000 + Integer.parseInt(expiry.substring(3));
		java.util.Calendar now = java.util.Calendar.getInstance();
		int thisYear = now.get(java.util.Calendar.YEAR);
		int thisMonth = now.get(java.util.Calendar.MONTH) + 1;
		return year < thisYear || (year == thisYear && month < thisMonth);
	}

	/** A card the passenger added earlier, stored as "createCreditToken" stores it; returns its id. */
	String addCard(String phone, String number, String holder, String expiry, boolean crossZone) {
		synchronized (lock) {
			JsonObject p = Json.of("cardNumber", number, "cardHolder", holder, "expiredDate", expiry,
					"cvv", "American Express".equals(brand(number)) ? "1234" : "123", "postalCode", "94103",
					"isCrossZone", crossZone, "token", "tok_earlier");
			return Json.str(Json.obj(saveCard(userByPhone(phone), p, false).get("response")), "_id");
		}
	}

	private JsonObject deleteCards(User user, JsonObject p) {
		JsonArray list = Json.array(p, "cards", "listCard", "list", "data");
		int removed = 0;
		for (JsonElement item : list) {
			String token = item.isJsonObject() ? Json.str(item.getAsJsonObject(), "localToken", "crossToken")
					: item.getAsString();
			for (Iterator<Card> it = user.cards.iterator(); it.hasNext(); ) {
				Card card = it.next();
				if (card.id.equals(token) || token != null && (token.equals(card.localToken) || token.equals(card.crossToken))) {
					it.remove();
					removed++;
					if (card.id.equals(user.defaultCardId)) {
						user.defaultCardId = user.cards.isEmpty() ? null : user.cards.get(0).id;
					}
				}
			}
		}
		if (removed == 0) {
			return Json.of("returnCode", 404);
		}
		user.revision++;
		return Json.of("returnCode", 200, "removed", removed);
	}

	private JsonObject setDefaultCard(User user, JsonObject p) {
		String cardId = Json.str(p, "cardId", "localToken");
		for (Card card : user.cards) {
			if (card.id.equals(cardId) || cardId != null && cardId.equals(card.localToken)) {
				user.defaultCardId = card.id;
				return Json.of("code", 1, "cardId", card.id);
			}
		}
		return Json.of("code", 0);
	}

	// Inbox, tickets, mail =======================================================================

	void addInbox(User user, String subject, String content) {
		InboxMessage message = new InboxMessage();
		message.id = "inbox-" + nextId++;
		message.subject = subject;
		message.content = content;
		message.createdDate = isoTime(System.currentTimeMillis());
		user.inbox.add(0, message);
		JsonObject push = inboxJson(message);
		push.addProperty("id", pushId());
		push(user.userId, "newInbox", push);
	}

	private static JsonObject inboxJson(InboxMessage message) {
		return Json.of("_id", message.id, "subject", message.subject, "content", message.content,
				"createdDate", message.createdDate, "read", message.read, "isRead", message.read);
	}

	private JsonObject listInbox(User user, JsonObject p) {
		int size = (int) Json.num(p, 20, "pageSize", "limit", "size");
		int start = (int) Json.num(p, 0, "startIndex", "start", "offset", "skip");
		JsonArray page = new JsonArray();
		for (int i = start; i < Math.min(user.inbox.size(), start + size); i++) {
			page.add(inboxJson(user.inbox.get(i)));
		}
		return Json.of("returnCode", 200, "response", page);
	}

	private JsonObject readInbox(User user, JsonObject p) {
		String id = Json.str(p, "inboxId", "_id", "id", "messageId");
		for (InboxMessage message : user.inbox) {
			if (message.id.equals(id)) {
				message.read = true;
				return Json.of("returnCode", 200, "_id", id);
			}
		}
		return Json.of("returnCode", 404);
	}

	private JsonObject deleteInbox(User user, JsonObject p) {
		Set<String> ids = new HashSet<>();
		for (JsonElement item : Json.array(p, "ids", "listId", "inboxIds", "list")) {
			ids.add(item.isJsonPrimitive() ? item.getAsString() : Json.str(item.getAsJsonObject(), "_id", "id"));
		}
		int before = user.inbox.size();
		user.inbox.removeIf(message -> ids.contains(message.id));
		return Json.of("returnCode", before == user.inbox.size() ? 404 : 200);
	}

	private JsonObject listTickets(User user, JsonObject p) {
		int limit = (int) Json.num(p, 20, "limit", "pageSize", "size");
		int offset = (int) Json.num(p, 0, "offset", "start", "startIndex", "skip");
		List<JsonObject> newest = new ArrayList<>(user.tickets);
		Collections.reverse(newest);
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(newest.size(), offset + limit); i++) {
			page.add(newest.get(i).deepCopy());
		}
		return Json.of("returnCode", 200, "response", page);
	}

	private JsonObject ticket(User user, String bookId) {
		for (JsonObject ticket : user.tickets) {
			if (ticket.get("bookId").getAsString().equals(bookId)) {
				return ticket;
			}
		}
		return null;
	}

	private JsonObject rate(User user, JsonObject p) {
		JsonObject ticket = ticket(user, Json.str(p, "bookId"));
		if (ticket == null) {
			return Json.of("returnCode", 404);
		}
		ticket.addProperty("rating", true);
		ticket.addProperty("like", Json.bool(p, true, "like", "isLike", "liked"));
		ticket.addProperty("comment", nonNull(Json.str(p, "comment")));
		return Json.of("returnCode", 200);
	}

	private JsonObject sendMail(User user, JsonObject p) {
		String email = trim(Json.str(p, "email", "emailTo", "to"));
		if (!EMAIL.matcher(email).matches()) {
			return Json.of("returnCode", 406);
		}
		String bookId = Json.str(p, "bookId");
		if (bookId != null && ticket(user, bookId) == null) {
			return Json.of("returnCode", 404);
		}
		String what = bookId != null ? "receipt of booking " + bookId : "invitation from " + user.fullPhone;
		sentMails.add(email + ": " + what);
		log("mail to " + email + ": " + what);
		return Json.of("returnCode", 200);
	}

	// Pushes and test hooks ======================================================================

	private String pushId() {
		return "push-" + nextPushId++;
	}

	private void push(String userId, String event, Object payload) {
		Object value = payload instanceof JsonElement ? Json.toJava((JsonElement) payload) : payload;
		boolean sent = false;
		for (Session session : sessions.values()) {
			if (userId.equals(session.userId)) {
				outbox.send(session.id, event, value);
				sent = true;
			}
		}
		if (!sent) {
			log("'" + event + "' for " + userId + " kept back: not connected");
		}
	}

	User userByPhone(String phone) {
		synchronized (lock) {
			String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
			for (User user : usersByPhone.values()) {
				String full = user.fullPhone.replaceAll("[^0-9]", "");
				if (!digits.isEmpty() && (full.equals(digits) || full.endsWith(digits) && digits.length() >= 6)) {
					return user;
				}
			}
			return null;
		}
	}

	String lastCode(String phone) {
		synchronized (lock) {
			String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
			for (Map.Entry<String, String> entry : lastCodes.entrySet()) {
				String full = entry.getKey().replaceAll("[^0-9]", "");
				if (!digits.isEmpty() && (full.equals(digits) || full.endsWith(digits) && digits.length() >= 6)) {
					return entry.getValue();
				}
			}
			return null;
		}
	}

	void kickOut(String phone) {
		synchronized (lock) {
			User user = userByPhone(phone);
			if (user != null) {
				user.devices.clear();
				for (Session session : sessions.values()) {
					if (user.userId.equals(session.userId)) {
						outbox.send(session.id, "doAnything", Json.toJava(Json.of("action", "kickOut")));
						session.userId = null;
					}
				}
			}
		}
	}

	void forceUpdate(String minRevSupport) {
		synchronized (lock) {
			for (Fleet fleet : fleets.values()) {
				fleet.minRevSupport = minRevSupport;
			}
			for (Session session : sessions.values()) {
				outbox.send(session.id, "forceUpdate", Json.toJava(Json.of("minRevSupport", minRevSupport)));
			}
		}
	}

	void addInbox(String phone, String subject, String content) {
		synchronized (lock) {
			User user = userByPhone(phone);
			if (user != null) {
				addInbox(user, subject, content);
			}
		}
	}

	byte[] image(String path) {
		return images.get(path);
	}

	/** The booking's tracking page text, by its token. */
	String trackText(String token) {
		synchronized (lock) {
			for (Booking booking : bookings.values()) {
				if (booking.token.equals(token)) {
					String where = booking.driver == null || Double.isNaN(booking.driver.lat) ? "waiting for a driver"
							: String.format(Locale.US, "driver %s %s (%s) at %.5f, %.5f", booking.driver.firstName,
							booking.driver.lastName, booking.driver.plateNumber, booking.driver.lat, booking.driver.lng);
					return "Booking #" + booking.bookId + ": " + booking.status + ", " + where;
				}
			}
			return null;
		}
	}

	List<String> sentMails() {
		synchronized (lock) {
			return new ArrayList<>(sentMails);
		}
	}

	/** The passenger's rating of a completed trip: "like: comment" or "dislike: comment", or null. */
	String rating(String bookId) {
		synchronized (lock) {
			for (User user : usersById.values()) {
				JsonObject ticket = ticket(user, bookId);
				if (ticket != null && ticket.get("rating").getAsBoolean()) {
					return (ticket.get("like").getAsBoolean() ? "like" : "dislike") + ": "
							+ ticket.get("comment").getAsString();
				}
			}
			return null;
		}
	}

	private static String trim(String text) {
		return text == null ? "" : text.trim();
	}

	private static String nonNull(String text) {
		return text == null ? "" : text;
	}

	static void log(String text) {
		System.out.println("[stand-in server] " + text);
	}
}

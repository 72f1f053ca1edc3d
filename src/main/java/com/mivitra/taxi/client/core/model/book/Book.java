/*
 * Models a taxi booking that the client sends to and reads from a server as JSON, and holds the
 * booking's state for the rest of the app. The nested adapter's serialize builds the outgoing
 * request: top-level fields, a payment block chosen by payment type, and a request section with
 * locations, vehicle, flight info and an optional fare estimate. Its deserialize reads a server
 * booking record back. It maps status words onto the int constants, then merges driver, zone,
 * pre-authorization and booking-window data into a fresh Book. Gson applies the adapter only when
 * it is registered for the Book type.
 */
package com.mivitra.taxi.client.core.model.book;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Equality and hashing depend only on bookId, so two instances with the same id are equal whatever
 * their other fields. Being Serializable, every field type must also be serializable for Java
 * serialization to succeed.
 */
public class Book implements Serializable {
	/**
	 * Status codes held in status. setStatus(String) produces the values 0 to 6, and
	 * getStatusString turns them into text resources. REMOVE_ADD and REMOVE are not produced by
	 * that mapping and fall to the pending text.
	 */
	public static final int PENDING = 0;
	public static final int CONFIRM = 1;
	public static final int IN_CAR = 2;
	public static final int DROP_OFF = 3;
	public static final int PRE = 4;
	public static final int CONFIRM_PRE = 5;
	public static final int ARRIVED = 6;
	public static final int REMOVE_ADD = -2;
	public static final int REMOVE = -1;
	public static final int STATUS_NOW = 0;
	public static final int STATUS_PRE = 1;
	//payment type
	public static final int CASH = 1;
	public static final int PERSONAL = 2;
	public static final int CORPORATE = 4;
	public static final int DIRECT_BILLING = 5;
	public static final int FLEET_CARD = 6;
	public static final int PRE_PAID = 7;
	
	/**
	 * Stored in pickUpTime whenever setPickUpTime receives null or empty text.
	 */
	public static final String BOOK_NOW = "Now";

	/**
	 * Has no fields, so one instance can serve both directions and many calls.
	 */
	public static class BookingTypeAdapter implements JsonDeserializer<Book>, JsonSerializer<Book> {
		@Override
		public JsonElement serialize(Book src, Type typeOfSrc, JsonSerializationContext context) {
			// A plain Gson without this adapter turns nested values such as locations, the credit
			// map and the fare estimate into trees by its default reflection.
			Gson gson = new Gson();
			JsonObject bookObject = new JsonObject();
			bookObject.addProperty("platform", "Android");
			bookObject.addProperty("bookFrom", src.bookFrom);
			bookObject.addProperty("pricingType", src.pricingType);

			JsonObject payment= new JsonObject();
			// Chooses the payment block by code. PERSONAL puts card tokens under
			// psgInfo.creditInfo. CORPORATE puts the same creditInfo plus clientCaseMatter and
			// chargeCode under corporateInfo. DIRECT_BILLING and PRE_PAID send only
			// clientCaseMatter and chargeCode under corporateInfo. CASH, FLEET_CARD and any other
			// value add no block. For example, paymentType 4 yields corporateInfo with creditInfo
			// inside it.
			switch (src.paymentType) {
				case CASH:
					break;
				case PERSONAL:
					HashMap<String, String> creditInfo = new HashMap<>();
					creditInfo.put("localToken", src.localToken);
					creditInfo.put("crossToken", src.crossToken);
					creditInfo.put("gateway", src.gateway);
					creditInfo.put("cardMask", src.cardMask);
					payment.add("creditInfo", gson.toJsonTree(creditInfo));
					bookObject.add("psgInfo", payment);
					break;
				case CORPORATE:
					creditInfo = new HashMap<>();
					creditInfo.put("localToken", src.localToken);
					creditInfo.put("crossToken", src.crossToken);
					creditInfo.put("gateway", src.gateway);
					creditInfo.put("cardMask", src.cardMask);
					payment.add("creditInfo", gson.toJsonTree(creditInfo));
					// The clientId field is sent under the key clientCaseMatter.
					payment.addProperty("clientCaseMatter", src.clientId);
					payment.addProperty("chargeCode", src.chargeCode);
					bookObject.add("corporateInfo", payment);
					break;
				case DIRECT_BILLING:
				case PRE_PAID:
					payment.addProperty("clientCaseMatter", src.clientId);
					payment.addProperty("chargeCode", src.chargeCode);
					bookObject.add("corporateInfo", payment);
					break;
			}

			JsonObject requestObject = new JsonObject();
			requestObject.add("pickup", gson.toJsonTree(src.pickup));
			if (src.destination != null) {
				requestObject.add("destination", gson.toJsonTree(src.destination));
			}
			requestObject.addProperty("pickUpTime", src.pickUpTime);
			requestObject.addProperty("paymentType", src.paymentType);
			requestObject.addProperty("promo", src.promo);
			requestObject.addProperty("tip", src.tip);
			requestObject.addProperty("hourly", src.hourly);
			requestObject.addProperty("packageRateId", src.packageRateId);
			requestObject.addProperty("packageRateName", src.packageRateName);
			// The mode is sent by ordinal, ONE_WAY as 0 up to ROUND_TRIP as 4. Reordering or
			// inserting Mode constants therefore changes the number the server receives.
			requestObject.addProperty("type", src.getMode().ordinal());
			// vehicleType holds JSON text, as stored by deserialize from an array, and is parsed
			// back into a tree here. Text that is not valid JSON makes the parser throw.
			if (!TextUtils.isEmpty(src.vehicleType)) {
				requestObject.add("vehicleType", new JsonParser().parse(src.vehicleType));
			}
			// When typeAffiliateId is set it replaces any vehicleType added above, because
			// JsonObject.add overwrites an existing key. It is sent as a one-element array, so
			// "abc" becomes ["abc"].
			if (!TextUtils.isEmpty(src.typeAffiliateId)) {
				JsonArray vehicleTypeArray = new JsonArray();
				vehicleTypeArray.add(src.typeAffiliateId);
				requestObject.add("vehicleType", vehicleTypeArray);
			}
			requestObject.addProperty("vehicleTypeRequest", src.vehicleTypeRequest);
			requestObject.addProperty("fleetId", src.fleetId);
			requestObject.addProperty("note", src.note);

			JsonObject moreInfo = new JsonObject();
			// flightInfo is always sent, even with the default empty airline and flight number.
			// Its type entry is the int type field as text, "-1" if never set.
			HashMap<String, String> flightInfo = new HashMap<>();
			flightInfo.put("airline", src.airline);
			flightInfo.put("flightNumber", src.flightNumber);
			flightInfo.put("type", String.valueOf(src.type));
			moreInfo.add("flightInfo", gson.toJsonTree(flightInfo));
			requestObject.add("moreInfo", moreInfo);
			// The estimate section exists only when bookETA is set. It mixes this Book's own
			// distance, time and value fields with the bookETA tree under fare, so bookETA must
			// serialize to a JSON object for getAsJsonObject to succeed.
			if (src.bookETA != null) {
				JsonObject fareObject = gson.toJsonTree(src.bookETA).getAsJsonObject();
				JsonObject estimateObject = new JsonObject();
				estimateObject.addProperty("distance", src.distance);
				estimateObject.addProperty("distanceValue", src.distanceValue);
				estimateObject.addProperty("time", src.time);
				estimateObject.addProperty("estimateValue", src.estimateValue);
				estimateObject.add("fare", fareObject);
				requestObject.add("estimate", estimateObject);
			}
			bookObject.add("request", requestObject);
			return bookObject;
		}

		@Override
		public Book deserialize(JsonElement json, Type typeOfT,
								JsonDeserializationContext context) {
			// Starts from a new Book, so any key absent from the input leaves the field default
			// (preAuthorized true, airline "", status PENDING). Two shapes are handled: records
			// with a nested request object, and records with top-level pickup and code.
			Book result = new Book();
			JsonObject jsonObj = json.getAsJsonObject();
			if (jsonObj.has("pricingType")) {
				result.setPricingType(jsonObj.get("pricingType").getAsInt());
			}
			if (jsonObj.has("request")) {
				JsonObject request = jsonObj.getAsJsonObject("request");
				Gson gson = new Gson();
				// Inside request the pickup key is read without a presence check, so a request
				// object must carry it.
				result.setPickup(gson.fromJson(request.get("pickup").getAsJsonObject().toString(), BookingLocation.class));
				if (request.has("vehicleTypeRequest")) {
					result.setVehicleTypeRequest(request.get("vehicleTypeRequest").getAsString());
				}
				if (request.has("note")) {
					result.setNote(request.get("note").getAsString());
				}
				if (request.has("destination")) {
					result.setDestination(gson.fromJson(request.get("destination").getAsJsonObject().toString(), BookingLocation.class));
				}
				if (request.has("moreInfo")) {
					JsonObject moreInfo = request.get("moreInfo").getAsJsonObject();
					if (moreInfo.has("flightInfo")) {
						JsonObject flight = moreInfo.get("flightInfo").getAsJsonObject();
						if (flight.has("airline")) {
							result.setAirline(flight.get("airline").getAsString());
						}
						if (flight.has("flightNumber")) {
							result.setFlightNumber(flight.get("flightNumber").getAsString());
						}
					}
				}
				// vehicleType is expected as an array. Any other JSON type makes getAsJsonArray
				// throw; the catch keeps vehicleType null and lets the rest of the record be read.
				try {
					if (request.has("vehicleType") && !request.get("vehicleType").isJsonNull()) {
						result.setVehicleType(request.get("vehicleType").getAsJsonArray().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The top-level pickup is used only when code is also present, and it replaces any
			// pickup taken from request.
			if (jsonObj.has("pickup") && jsonObj.has("code")) {
				result.setPickup(new Gson().fromJson(jsonObj.get("pickup").getAsJsonObject().toString(), BookingLocation.class));
			}
			// Takes pickUpTime from the time object; empty text becomes BOOK_NOW through the
			// setter.
			if (jsonObj.has("time")) {
				result.setPickUpTime(jsonObj.get("time").getAsJsonObject().get("pickUpTime").getAsString());
			}
			// With code present, the top-level pickUpTime string overwrites the value from time.
			// Without code, the same key is instead read as the timePickUp flag. A JSON object
			// means true; any other value is read with getAsBoolean.
			if (jsonObj.has("pickUpTime")) {
				if (jsonObj.has("code")) {
					result.setPickUpTime(jsonObj.get("pickUpTime").getAsString());
				} else {
					if (jsonObj.get("pickUpTime").isJsonObject()) {
						result.setTimePickUp(true);
					} else {
						result.setTimePickUp(jsonObj.get("pickUpTime").getAsBoolean());
					}
				}
			}
			// Unknown words map to PENDING. A pending record with reservation true is promoted to
			// PRE. For example, status "waiting" with reservation true gives 4.
			if (jsonObj.has("status")) {
				result.setStatus(jsonObj.get("status").getAsString());
				if (result.getStatus() == PENDING && jsonObj.has("reservation") && jsonObj.get("reservation").getAsBoolean()) {
					result.setStatus("pre");
				}
			}
			// The only top-level key read without a presence check, so every input record must
			// carry bookId.
			result.setBookId(jsonObj.get("bookId").getAsString());
			if (jsonObj.has("token")) {
				result.setToken(jsonObj.get("token").getAsString());
			}
			if (jsonObj.has("bookFrom")) {
				result.setBookFrom(jsonObj.get("bookFrom").getAsString());
			}
			if (jsonObj.has("currencySymbol")) {
				result.setCurrencySymbol(jsonObj.get("currencySymbol").getAsString());
			}
			if (jsonObj.has("currencyISO")) {
				result.setCurrencyISO(jsonObj.get("currencyISO").getAsString());
			}
			if (jsonObj.has("fleetId")) {
				result.setFleetId(jsonObj.get("fleetId").getAsString());
			}
			// isActive is true only when psgInfo is a JSON object; a null or primitive psgInfo
			// gives false.
			if (jsonObj.has("psgInfo")) {
				result.setActive(jsonObj.get("psgInfo").isJsonObject());
			}
			// Driver and vehicle details are copied key by key; a missing or JSON-null drvInfo
			// leaves them all null.
			if (jsonObj.has("drvInfo") && !jsonObj.get("drvInfo").isJsonNull()) {
				JsonObject drvInfo = jsonObj.getAsJsonObject("drvInfo");

				if (drvInfo.has("plateNumber")) {
					result.setPlateNumber(drvInfo.get("plateNumber").getAsString());
				}
				if (drvInfo.has("liked")) {
					result.setLiked(drvInfo.get("liked").getAsString());
				}
				if (drvInfo.has("firstName")) {
					result.setDriverFirstName(drvInfo.get("firstName").getAsString());
				}
				if (drvInfo.has("lastName")) {
					result.setDriverLastName(drvInfo.get("lastName").getAsString());
				}
				if (drvInfo.has("avatar")) {
					result.setDriverAvatar(drvInfo.get("avatar").getAsString());
				}
				if (drvInfo.has("phone")) {
					result.setDriverPhone(drvInfo.get("phone").getAsString());
				}
				if (drvInfo.has("userId")) {
					result.setDriverUserId(drvInfo.get("userId").getAsString());
				}
				if (drvInfo.has("vhcId")) {
					result.setVhcId(drvInfo.get("vhcId").getAsString());
				}
				if (drvInfo.has("vehicleAvatar")) {
					result.setVehicleAvatar(drvInfo.get("vehicleAvatar").getAsString());
				}
				if (drvInfo.has("vehicleMakeName")) {
					result.setVehicleMakeName(drvInfo.get("vehicleMakeName").getAsString());
				}
				if (drvInfo.has("vehicleModelName")) {
					result.setVehicleModelName(drvInfo.get("vehicleModelName").getAsString());
				}
			}
			// drvCancel takes precedence: drvConfirm is read only when drvCancel is missing or
			// JSON null. Either one replaces the status only while it is still PENDING, so a known
			// status word or the reservation promotion wins. Example: status "xyz" with drvCancel
			// status "booked" ends as CONFIRM.
			if (jsonObj.has("drvCancel") && !jsonObj.get("drvCancel").isJsonNull()) {
				JsonObject drvCancel = jsonObj.getAsJsonObject("drvCancel");
				if (drvCancel.has("status")) {
					if (result.getStatus() == PENDING) {
						result.setStatus(drvCancel.get("status").getAsString());
					}
				}
				if (drvCancel.has("phone")) {
					//keep driver phone if the same with driver cancel
					String drvCancelPhone = drvCancel.get("phone").getAsString();
					// When this phone differs from the one read from drvInfo, the phone is
					// replaced and the plate is cleared. This keeps the plate from drvInfo from
					// being shown beside another driver's phone.
					if (!drvCancelPhone.equals(result.getDriverPhone())) {
						result.setDriverPhone(drvCancelPhone);
						result.setPlateNumber(null);
					}
				}
				if (drvCancel.has("fleetId")) {
					result.setFleetId(drvCancel.get("fleetId").getAsString());
				}
				if (drvCancel.has("userId")) {
					result.setDriverUserId(drvCancel.get("userId").getAsString());
				}
			} else if (jsonObj.has("drvConfirm") && !jsonObj.get("drvConfirm").isJsonNull()) {
				JsonObject drvConfirm = jsonObj.getAsJsonObject("drvConfirm");
				if (drvConfirm.has("status")) {
					if (result.getStatus() == PENDING) {
						result.setStatus(drvConfirm.get("status").getAsString());
					}
				}
				if (drvConfirm.has("phone")) {
					//keep driver phone if the same with driver confirm
					String drvConfirmPhone = drvConfirm.get("phone").getAsString();
					if (!drvConfirmPhone.equals(result.getDriverPhone())) {
						result.setDriverPhone(drvConfirmPhone);
						result.setPlateNumber(null);
					}
				}
				if (drvConfirm.has("fleetId")) {
					result.setFleetId(drvConfirm.get("fleetId").getAsString());
				}
				if (drvConfirm.has("userId")) {
					result.setDriverUserId(drvConfirm.get("userId").getAsString());
				}
			}
			if (jsonObj.has("promo")) {
				result.setPromo(jsonObj.get("promo").getAsString());
			}
			// crossZone is true if the crossZone flag is true or zoneSupport is an object. These
			// flags default to false when their keys are missing.
			boolean crossZone = jsonObj.has("crossZone") && jsonObj.get("crossZone").getAsBoolean();
			if (jsonObj.has("zoneSupport") && jsonObj.get("zoneSupport").isJsonObject()) {
				crossZone = true;
			}
			boolean sameZone = jsonObj.has("sameZone") && jsonObj.get("sameZone").getAsBoolean();
			boolean notBlackList = jsonObj.has("notBlackList") && jsonObj.get("notBlackList").getAsBoolean();
			boolean isCredit = jsonObj.has("credit") && jsonObj.get("credit").getAsBoolean();
			// preAuthorized keeps its default true unless the key is present and not an object.
			// Amount and code are read only when it is false; for example, false with
			// preAuthorizedAmount 25 sets the amount to 25.0.
			if (jsonObj.has("preAuthorized") && !jsonObj.get("preAuthorized").isJsonObject()) {
				boolean preAuth = jsonObj.get("preAuthorized").getAsBoolean();
				result.setPreAuthorized(preAuth);
				if (!preAuth) {
					if (jsonObj.has("preAuthorizedAmount")) {
						result.setPreAuthorizedAmount(jsonObj.get("preAuthorizedAmount").getAsDouble());
					}
					if (jsonObj.has("preAuthorizedCode")) {
						result.setPreAuthorizedCode(jsonObj.get("preAuthorizedCode").getAsInt());
					}
				}
			}
			// A missing booking-window bound is stored as the text "-1".
			String minimumBookAhead = jsonObj.has("minimumBookAhead") ? jsonObj.get("minimumBookAhead").getAsString() : "-1";
			String maximumBookAhead = jsonObj.has("maximumBookAhead") ? jsonObj.get("maximumBookAhead").getAsString() : "-1";
			result.setMinimumBookAhead(minimumBookAhead);
			result.setMaximumBookAhead(maximumBookAhead);
			result.setCrossZone(crossZone);
			result.setSameZone(sameZone);
			result.setIsCredit(isCredit);
			result.setNotBlackList(notBlackList);
			return result;
		}
	}

	/**
	 * The ordinal of each constant is the number sent as request.type.
	 */
	public enum Mode {
		ONE_WAY, FROM_AIRPORT, TO_AIRPORT, HOURLY, ROUND_TRIP
	}

	private Mode mode = Mode.ONE_WAY;
	private String bookId, note;
	private String token;
	private String bookFrom;
	private BookingLocation pickup, destination;
	private String time;
	private String pickUpTime;
	private String airline = "";
	private String flightNumber = "";
	private String displayName;
	private BookETA bookETA;
	/**
	 * vehicleType holds the JSON text of an array; typeAffiliateId, when set, takes its place in
	 * the outgoing request.
	 */
	private String vehicleType, typeAffiliateId;
	private String vhcId, vehicleTypeRequest, plateNumber;
	private String vehicleAvatar, vehicleMakeName, vehicleModelName;
	private String packageRateId, packageRateName;
	private boolean isDestRequired;
	private boolean crossZone, sameZone;
	private boolean notBlackList;
	private int updateStatus;
	/**
	 * status holds one of the int status constants; hourly is sent as-is in the request.
	 */
	private int status, hourly;
	private double preAuthorizedAmount;
	private int preAuthorizedCode;
	/**
	 * Defaults to true; deserialize changes it only when the server sends a non-object
	 * preAuthorized value.
	 */
	private boolean preAuthorized = true;
	/**
	 * Written into flightInfo as text, so the default -1 is sent as "-1".
	 */
	private int type = -1;
	private String fleetId;
	private String currencySymbol;
	private String currencyISO;
	private double driverLat, driverLon;
	private String gateway;
	private String localToken;
	private String crossToken;
	private String chargeCode;
	private String clientId;
	private String cardMask;
	private String maximumBookAhead;
	private String minimumBookAhead;
	/**
	 * One of the payment type codes; it selects the payment block in serialize and is also sent as
	 * request.paymentType.
	 */
	private int paymentType;
	private String fare;
	private String distance;
	private double distanceValue;
	private long estimateValue;
	private String driverFirstName, driverLastName, driverAvatar, driverPhone, driverUserId;
	private String liked, promo;
	private boolean isActive, isCredit;
	private String policies;
	private int tip;
	private int pricingType;

	public Book() {

	}

	public Book(String bookId) {
		this.bookId = bookId;
	}

	public void setBookETA(BookETA bookETA) {
		this.bookETA = bookETA;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}

	public String getVehicleTypeRequest() {
		return vehicleTypeRequest;
	}

	public void setVehicleTypeRequest(String vehicleTypeRequest) {
		this.vehicleTypeRequest = vehicleTypeRequest;
	}

	public String getCardMask() {
		return cardMask;
	}

	public void setCardMask(String cardMask) {
		this.cardMask = cardMask;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setChargeCode(String chargeCode) {
		this.chargeCode = chargeCode;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}

	public int getPricingType() {
		return pricingType;
	}

	public void setPricingType(int pricingType) {
		this.pricingType = pricingType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public String getPromo() {
		return promo;
	}

	public void setPromo(String promo) {
		this.promo = promo;
	}

	public String getLocalToken() {
		return localToken;
	}

	public void setLocalToken(String localToken) {
		this.localToken = localToken;
	}

	public String getCrossToken() {
		return crossToken;
	}

	public void setCrossToken(String crossToken) {
		this.crossToken = crossToken;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Falls back to "$" when no symbol was set or it is empty.
	 */
	public String getCurrencySymbol() {
		return TextUtils.isEmpty(currencySymbol) ? "$" : currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	/**
	 * Falls back to "USD" when no code was set or it is empty.
	 */
	public String getCurrencyISO() {
		return TextUtils.isEmpty(currencyISO) ? "USD" : currencyISO;
	}

	public void setCurrencyISO(String currencyISO) {
		this.currencyISO = currencyISO;
	}

	public double getDriverLat() {
		return driverLat;
	}

	public void setDriverLat(double driverLat) {
		this.driverLat = driverLat;
	}

	public double getDriverLon() {
		return driverLon;
	}

	public void setDriverLon(double driverLon) {
		this.driverLon = driverLon;
	}

	public BookingLocation getPickup() {
		return pickup;
	}

	public void setPickup(BookingLocation pickup) {
		this.pickup = pickup;
	}

	public BookingLocation getDestination() {
		return destination;
	}

	public void setDestination(BookingLocation destination) {
		this.destination = destination;
	}

	public String getPickUpTime() {
		return pickUpTime;
	}

	/**
	 * Null or empty input is stored as BOOK_NOW, so the getter never returns empty text after this
	 * setter runs.
	 */
	public void setPickUpTime(String pickUpTime) {
		if (TextUtils.isEmpty(pickUpTime)) {
			this.pickUpTime = BOOK_NOW;
		} else {
			this.pickUpTime = pickUpTime;
		}
	}

	public String getVhcId() {
		return vhcId;
	}

	public void setVhcId(String vhcId) {
		this.vhcId = vhcId;
	}

	public void setPackageRateId(String packageRateId) {
		this.packageRateId = packageRateId;
	}

	public void setPackageRateName(String packageRateName) {
		this.packageRateName = packageRateName;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	/**
	 * Builds a label from the requested type, vehicle id and plate, skipping empty parts after the
	 * type. With type "Sedan", id "V1" and plate "AB12", it gives "Sedan/ V1 [AB12]". Without the
	 * id it gives "Sedan/ AB12", and with neither it gives "Sedan" alone.
	 */
	public String getVehicleTypeAndPlat() {
		if (!TextUtils.isEmpty(vhcId)) {
			if (!TextUtils.isEmpty(plateNumber)) {
				return String.format("%s/ %s [%s]", vehicleTypeRequest, vhcId, plateNumber);
			}
			return String.format("%s/ %s", vehicleTypeRequest, vhcId);
		}
		if (!TextUtils.isEmpty(plateNumber)) {
			return String.format("%s/ %s", vehicleTypeRequest, plateNumber);
		}
		return vehicleTypeRequest;
	}

	public String getFleetId() {
		return fleetId;
	}

	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getBookFrom() {
		return bookFrom;
	}

	public void setBookFrom(String bookFrom) {
		this.bookFrom = bookFrom;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Maps server status words onto the int codes; any unlisted word gives PENDING. The argument
	 * must not be null, since a String switch calls hashCode on it.
	 */
	public void setStatus(String status) {
		switch (status) {
			case "booked":
				setStatus(CONFIRM);
				break;
			case "engaged":
				setStatus(IN_CAR);
				break;
			case "droppedOff":
				setStatus(DROP_OFF);
				break;
			case "pre":
				setStatus(PRE);
				break;
			case "confirmed":
				setStatus(CONFIRM_PRE);
				break;
			case "arrived":
				setStatus(ARRIVED);
				break;
			default:
				setStatus(PENDING);
				break;
		}
	}

	/**
	 * Returns a string resource id, not text. PRE and CONFIRM_PRE share the reservation text, and
	 * any code not listed, including REMOVE and REMOVE_ADD, shows the pending text.
	 */
	public int getStatusString() {
		int status = getStatus();
		int resourceId;
		switch (status) {
			case Book.PRE:
			case Book.CONFIRM_PRE:
				resourceId = R.string.status_confirm_reservation;
				break;
			case Book.CONFIRM:
				resourceId = R.string.status_confirm;
				break;
			case Book.IN_CAR:
				resourceId = R.string.status_pickup;
				break;
			case Book.DROP_OFF:
				resourceId = R.string.status_drop_off;
				break;
			case Book.ARRIVED:
				resourceId = R.string.arrived_waiting;
				break;
			case Book.PENDING:
			default:
				resourceId = R.string.status_pending;
				break;

		}
		return resourceId;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getDriverFirstName() {
		return driverFirstName;
	}

	public void setDriverFirstName(String driverFirstName) {
		this.driverFirstName = driverFirstName;
	}

	public String getDriverLastName() {
		return driverLastName;
	}

	public void setDriverLastName(String driverLastName) {
		this.driverLastName = driverLastName;
	}

	public boolean isCrossZone() {
		return crossZone;
	}

	public void setCrossZone(boolean crossZone) {
		this.crossZone = crossZone;
	}

	public boolean isSameZone() {
		return sameZone;
	}

	public void setSameZone(boolean sameZone) {
		this.sameZone = sameZone;
	}

	public boolean isTimePickUp() {
		return timePickUp;
	}

	public void setTimePickUp(boolean timePickUp) {
		this.timePickUp = timePickUp;
	}

	/**
	 * Set by deserialize from the top-level pickUpTime key only when the record has no code key.
	 */
	private boolean timePickUp;

	public boolean isPreAuthorized() {
		return preAuthorized;
	}

	public void setPreAuthorized(boolean preAuthorized) {
		this.preAuthorized = preAuthorized;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		isActive = active;
	}

	public String getDriverAvatar() {
		return driverAvatar;
	}

	public void setDriverAvatar(String driverAvatar) {
		this.driverAvatar = driverAvatar;
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	public String getLiked() {
		return liked;
	}

	public void setLiked(String liked) {
		this.liked = liked;
	}

	public String getPolicies() {
		return policies;
	}

	public void setPolicies(String policies) {
		this.policies = policies;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public String getDriverUserId() {
		return driverUserId;
	}

	public void setDriverUserId(String driverUserId) {
		this.driverUserId = driverUserId;
	}

	public void setEstimateValue(long estimateValue) {
		this.estimateValue = estimateValue;
	}

	public boolean isCredit() {
		return isCredit;
	}

	public void setIsCredit(boolean isCredit) {
		this.isCredit = isCredit;
	}

	public String getMinimumBookAhead() {
		return minimumBookAhead;
	}

	public void setMinimumBookAhead(String minimumBookAhead) {
		this.minimumBookAhead = minimumBookAhead;
	}

	public String getMaximumBookAhead() {
		return maximumBookAhead;
	}

	public void setMaximumBookAhead(String maximumBookAhead) {
		this.maximumBookAhead = maximumBookAhead;
	}

	public String getFare() {
		return fare;
	}

	public void setFare(String fare) {
		this.fare = fare;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getHourly() {
		return hourly;
	}

	public void setHourly(int hourly) {
		this.hourly = hourly;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getPreAuthorizedAmount() {
		return preAuthorizedAmount;
	}

	public void setPreAuthorizedAmount(double preAuthorizedAmount) {
		this.preAuthorizedAmount = preAuthorizedAmount;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only booking ids and needs this instance's bookId to be set; any non-Book
		// argument gives false.
		return (obj instanceof Book && bookId.equals(((Book) obj).getBookId()));
	}

	@Override
	public int hashCode() {
		// Uses the same bookId as equals and gives 0 for a missing id, so equal books share a
		// hash.
		return bookId != null ? bookId.hashCode() : 0;
	}

	public void setIsDestRequired(boolean isDestRequired) {
		this.isDestRequired = isDestRequired;
	}

	public boolean isDestRequired() {
		return isDestRequired;
	}

	public void setDistanceValue(double distanceValue) {
		this.distanceValue = distanceValue;
	}

	public String getVehicleAvatar() {
		return vehicleAvatar;
	}

	public void setVehicleAvatar(String vehicleAvatar) {
		this.vehicleAvatar = vehicleAvatar;
	}

	public String getVehicleMakeName() {
		return vehicleMakeName;
	}

	public void setVehicleMakeName(String vehicleMakeName) {
		this.vehicleMakeName = vehicleMakeName;
	}

	public String getVehicleModelName() {
		return vehicleModelName;
	}

	public void setVehicleModelName(String vehicleModelName) {
		this.vehicleModelName = vehicleModelName;
	}

	public String getVehicleModeAndMake() {
		// Joins make and model with a space, so "Toyota" and "Camry" give "Toyota Camry". An empty
		// or null model returns the make alone, which may itself be null.
		return !TextUtils.isEmpty(vehicleModelName) ?
				String.format("%s %s", vehicleMakeName, vehicleModelName) :
				vehicleMakeName;
	}

	public String getToken() {
        return token;
    }

	public void setToken(String token) {
		this.token = token;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getPreAuthorizedCode() {
		return preAuthorizedCode;
	}

	public void setPreAuthorizedCode(int preAuthorizedCode) {
		this.preAuthorizedCode = preAuthorizedCode;
	}

	public String getTypeAffiliateId() {
		return typeAffiliateId;
	}

	public void setTypeAffiliateId(String typeAffiliateId) {
		this.typeAffiliateId = typeAffiliateId;
	}

	public void setNotBlackList(boolean notBlackList) {
		this.notBlackList = notBlackList;
	}

	/**
	 * Filled by deserialize from the notBlackList key; it is false when the key is absent.
	 */
	public boolean notBlackList() {
		return notBlackList;
	}
}

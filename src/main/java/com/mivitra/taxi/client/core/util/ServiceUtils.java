/*
 * Each static method builds a fresh JSONObject for one request and keeps no state, so the caller
 * owns the result and may add keys to it. A JSONException is only printed, and the object is still
 * returned with the keys put before the failure. Callers therefore always get a non-null object.
 */
package com.mivitra.taxi.client.core.util;

import android.content.Context;

import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.library.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds the JSON payloads of the socket requests. The keys are the ones the server reads.
 * JSONObject.put with a null value leaves the key out.
 */
public class ServiceUtils {

	/**
	 * The register payload of a stored user, the same keys as the sign-in screen sends; the
	 * callers add "verifyCode".
	 */
	public static JSONObject getJSONAuthorise(UserInfo userInfo, Context context) {
		JSONObject object = new JSONObject();
		try {
			JSONObject phone = new JSONObject();
			// getPhoneFormat() is called twice and must not return null; the phone goes as a
			// nested object holding country and number.
			phone.put("country", userInfo.getPhoneFormat().getCountry());
			phone.put("number", userInfo.getPhoneFormat().getNumber());
			object.put("phone", phone);
			object.put("fleetId", userInfo.getFleetId());
			object.put("deviceToken", userInfo.getDeviceToken());
			// appType and platform are fixed, so this payload always names a passenger app on
			// Android.
			object.put("appType", "passenger");
			object.put("platform", "android");
			// rv is the build's version name and appName the build's app id, both from
			// BuildConfig; ime is whatever DeviceUtils returns for this device.
			object.put("rv", BuildConfig.VERSION_NAME);
			object.put("appName", BuildConfig.APP_ID);
			object.put("ime", DeviceUtils.getDeviceId(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Holds the paging keys shared by both booking list requests; the three-argument overload
	 * starts from this object.
	 */
	public static JSONObject getJSONGetListBook(int limit, int offset) {
		JSONObject object = new JSONObject();
		try {
			object.put("limit", limit);
			object.put("offset", offset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * One page of the booking list: reservation true asks for the reservations, false for the
	 * current bookings.
	 */
	public static JSONObject getJSONGetListBook(int limit, int offset, boolean reservation) {
		// Building on the two-key object keeps limit and offset identical to the plain request,
		// then adds only reservation.
		JSONObject object = getJSONGetListBook(limit, offset);
		try {
			object.put("reservation", reservation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * A chat message to the driver of a booking; with a null text it is the delivery ack of the
	 * driver's message id.
	 */
	public static JSONObject getJSONSendMessage(String driverUserId, String fleetId, String bookId, String driverPhone, String text, String messageId) {
		JSONObject object = new JSONObject();
		try {
			// A null messageId or a null text each drop their key, so a chat message and an ack
			// differ only in which keys are present.
			object.put("id", messageId);
			object.put("bookId", bookId);
			object.put("fleetId", fleetId);
			object.put("driverUserId", driverUserId);
			object.put("driverPhone", driverPhone);
			object.put("body", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static JSONObject getJSONLike(String bookId, boolean like, String comment) {
		JSONObject object = new JSONObject();
		try {
			object.put("bookId", bookId);
			// like goes as a JSON boolean, and a null comment leaves its key out.
			object.put("like", like);
			object.put("comment", comment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The argument order starts with offset and ends with limit, the reverse of
	 * getJSONGetListBook's (limit, offset), so callers must not carry one call's order over to the
	 * other.
	 */
	public static JSONObject getJSONGetListReceipt(int offset, String userId, String fleetId, int status, int limit) {
		JSONObject object = new JSONObject();
		try {
			object.put("offset", offset);
			object.put("userId", userId);
			object.put("fleetId", fleetId);
			object.put("status", status);
			object.put("limit", limit);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * "sendMailApp" for a receipt: the booking's receipt to the given address.
	 */
	public static JSONObject getJSONSendReceipt(String email, String bookId) {
		// email comes first here but second in getJSONSendEmail; both take two Strings, so swapped
		// arguments compile without error.
		JSONObject object = new JSONObject();
		try {
			object.put("email", email);
			object.put("bookId", bookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * "sendMailApp" for a referral: an invitation from memberId to the given address.
	 */
	public static JSONObject getJSONSendEmail(String memberId, String email) {
		JSONObject object = new JSONObject();
		try {
			object.put("memberId", memberId);
			object.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The profile; avatar is the new picture in Base64, or null to keep the current one.
	 */
	public static JSONObject getJSONUpdatePassengerInfo(String avatar, String email, String firstName, String lastName, int tips) {
		JSONObject object = new JSONObject();
		try {
			object.put("avatar", avatar);
			object.put("email", email);
			object.put("firstName", firstName);
			object.put("lastName", lastName);
			object.put("tips", tips);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Saves (remove false) or removes the home (type 0) or frequent (type 1) address. The place
	 * has the keys of a booking location, geo being [longitude, latitude].
	 */
	public static JSONObject getJSONUpdateHomeAddress(int type, String address, String zipCode, String timezone, String city, boolean remove, double lat, double lng) {
		JSONObject object = new JSONObject();
		try {
			object.put("type", type);
			// remove is sent under the key isRemove, and the address keys are put whether or not
			// the place is being removed.
			object.put("isRemove", remove);
			object.put("address", address);
			object.put("zipCode", zipCode);
			object.put("timezone", timezone);
			object.put("city", city);
			// The array must list lng before lat; swapping the two puts would swap the coordinates
			// the server stores.
			JSONArray geo = new JSONArray();
			geo.put(lng);
			geo.put(lat);
			object.put("geo", geo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * @param listCard the cards, each {gateway, localToken, crossToken}
	 */
	public static JSONObject getJSONDeleteCard(JSONArray listCard) {
		JSONObject object = new JSONObject();
		try {
			// The caller builds each card entry; this method only wraps the array under "cards".
			object.put("cards", listCard);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * A card to tokenise, with the names of the card's own fields; expiredDate is "MM/YY".
	 */
	public static JSONObject getJSONEdtCard(String cardNumber, String expiredDate, String cardHolder, String postalCode, String cvv, String gateway) {
		JSONObject object = new JSONObject();
		try {
			// All six values are strings, and any null one leaves its key out.
			object.put("cardNumber", cardNumber);
			object.put("expiredDate", expiredDate);
			object.put("cardHolder", cardHolder);
			object.put("postalCode", postalCode);
			object.put("cvv", cvv);
			object.put("gateway", gateway);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static JSONObject getJSONGetListInbox(int pageSize, String fleetId, int startIndex, String userId) {
		JSONObject object = new JSONObject();
		try {
			// This request pages with startIndex and pageSize, not with offset and limit as the
			// booking and receipt lists do.
			object.put("pageSize", pageSize);
			object.put("fleetId", fleetId);
			object.put("startIndex", startIndex);
			object.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static JSONObject getJSONReadInbox(String inboxId, String userId) {
		JSONObject object = new JSONObject();
		try {
			object.put("inboxId", inboxId);
			object.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static JSONObject getJSONDeleteInbox(ArrayList<String> ids) {
		JSONObject object = new JSONObject();
		try {
			// new JSONArray(ids) keeps the list's order, and an empty list sends an empty ids
			// array.
			object.put("ids", new JSONArray(ids));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static JSONObject getJSONCancelJob(String fleetId, String bookId) {
		JSONObject object = new JSONObject();
		try {
			object.put("fleetId", fleetId);
			object.put("bookId", bookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * "subscribe", "unSubscribe" and "getTrackingDrv" of the driver userId.
	 */
	public static JSONObject getSubscribe(String userId) {
		JSONObject object = new JSONObject();
		try {
			object.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * "getFleetInfo": the booking's fleet and vehicle type, for its icon on the map.
	 */
	public static JSONObject getJSONGetIconOnMap(String fleetId, String vehicleType, int pricingType) {
		JSONObject object = new JSONObject();
		try {
			object.put("fleetId", fleetId);
			object.put("vehicleType", vehicleType);
			// pricingType goes as a JSON number, next to the two string ids.
			object.put("pricingType", pricingType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}

/*
 * Carries the passenger's profile. Identity and contact fields have setters. The saved addresses
 * and the fleet's FleetInfo have only getters, so they come solely from parsing. The card list is
 * the one member kept non-null, because its getter creates it on demand. Nothing is validated
 * here, and any field may be null when the reply lacks it.
 */
package com.mivitra.taxi.client.core.model.user;

import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.client.core.model.fleet.FleetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The passenger's profile, read by Gson from the register reply's info and from the user info
 * reply, so the field names are the JSON keys.
 */
public class UserInfo {
	private String userId;
	private String fleetId;
	private String firstName, lastName, email, avatar;
	private int tips;
	private boolean editedProfile;
	private String deviceToken;
	private PhoneFormat phoneFormat;
	/**
	 * The initializer runs when the no-argument constructor does. The field has no setter, but
	 * parsing can still set it to null afterwards, which is why getCredits checks again.
	 */
	private List<CreditCard> credits = new ArrayList<>();
	private BookingLocation homeAddressModel;
	private BookingLocation frequentAddress;
	private FleetInfo fleetInfo;

	public UserInfo() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFleetId() {
		return fleetId;
	}

	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getTips() {
		return tips;
	}

	public void setTips(int tips) {
		this.tips = tips;
	}

	public boolean isEditedProfile() {
		return editedProfile;
	}

	public void setEditedProfile(boolean editedProfile) {
		this.editedProfile = editedProfile;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public PhoneFormat getPhoneFormat() {
		return phoneFormat;
	}

	public void setPhoneFormat(PhoneFormat phoneFormat) {
		this.phoneFormat = phoneFormat;
	}

	/**
	 * Never null: UserInfoDB adds the fleet's payment entries to this list.
	 */
	public List<CreditCard> getCredits() {
		// Creates the list lazily and keeps it. Later calls return the same list object, so
		// entries added through it stay on this UserInfo.
		if (credits == null) {
			credits = new ArrayList<>();
		}
		return credits;
	}

	public BookingLocation getHomeAddressModel() {
		return homeAddressModel;
	}

	public BookingLocation getFrequentAddress() {
		return frequentAddress;
	}

	public FleetInfo getFleetInfo() {
		return fleetInfo;
	}
}

/*
 * Holds three forms of one phone number, all set once in the constructor. There are no setters, so
 * changing the number means building a new PhoneFormat and passing it to UserInfo.setPhoneFormat.
 */
package com.mivitra.taxi.client.core.model.user;

/**
 * The passenger's phone: country is the ISO region, number the national number and full the
 * number with "+" and the calling code.
 */
public class PhoneFormat {
	private String country;
	private String number;
	private String full;

	public PhoneFormat(String country, String number, String full) {
		this.country = country;
		this.number = number;
		this.full = full;
	}

	public String getCountry() {
		return country;
	}

	public String getNumber() {
		return number;
	}

	public String getFull() {
		return full;
	}
}

/*
 * Holds the fleet's settings as they come out of a parsed reply. There are no setters, so every
 * value, including the nested Currency, AdditionalService and GeneralSetting objects, is written
 * only by the parser. A key missing from the reply leaves 0, false or null. Nested objects and the
 * payment list can therefore be null, and callers must check them before reading through them.
 */
package com.mivitra.taxi.client.core.model.fleet;

import java.io.Serializable;
import java.util.List;

/**
 * The fleet's settings, the fleetInfo object of the user info reply. Field names are the JSON keys.
 */
public class FleetInfo {
	private Currency currency;
	private String name;
	private String phone;
	private int maximumBookAhead;
	private boolean tipActive;
	private String homeHeading;
	private int googleAddress;
	private boolean format24Hour;
	private boolean showTrackLink;
	private boolean wrongPax;
	private String bookNowLabel;
	private String bookLaterLabel;
	private AdditionalService additionalService;
	private GeneralSetting generalSetting;
	/**
	 * Has no initializer, so it stays null rather than empty when the reply has no such list. Each
	 * entry is a PaymentMethod from the same package.
	 */
	private List<PaymentMethod> paymentClearanceHouses;

	public Currency getCurrency() {
		return currency;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public int getMaximumBookAhead() {
		return maximumBookAhead;
	}

	public boolean isTipActive() {
		return tipActive;
	}

	public String getHomeHeading() {
		return homeHeading;
	}

	public int getGoogleAddress() {
		return googleAddress;
	}

	public boolean isFormat24Hour() {
		return format24Hour;
	}

	public boolean isShowTrackLink() {
		return showTrackLink;
	}

	public boolean isWrongPax() {
		return wrongPax;
	}

	public String getBookNowLabel() {
		return bookNowLabel;
	}

	public String getBookLaterLabel() {
		return bookLaterLabel;
	}

	public AdditionalService getAdditionalService() {
		return additionalService;
	}

	public GeneralSetting getGeneralSetting() {
		return generalSetting;
	}

	public List<PaymentMethod> getPaymentClearanceHouses() {
		return paymentClearanceHouses;
	}

	/**
	 * The fleet's currency: its symbol and ISO code.
	 */
	public static class Currency {
		private String symbol;
		private String iso;

		public String getSymbol() {
			return symbol;
		}

		public String getIso() {
			return iso;
		}
	}

	/**
	 * The fleet's additional services. FleetInfoDB and the nearby-vehicle reply keep it as JSON.
	 */
	public static class AdditionalService implements Serializable {
	}

	/**
	 * Carries a single flag, switchMapProvider, which reads false when its key is absent.
	 */
	public static class GeneralSetting {
		private boolean switchMapProvider;

		public boolean isSwitchMapProvider() {
			return switchMapProvider;
		}
	}
}

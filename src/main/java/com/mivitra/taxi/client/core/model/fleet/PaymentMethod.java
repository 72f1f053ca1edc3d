/*
 * Describes one payment option of the fleet as a mutable bean. Every field has a setter, so an
 * entry can be built in code as well as parsed. Until they are set, the strings are null, balance
 * is 0.0 and the active flag is false.
 */
package com.mivitra.taxi.client.core.model.fleet;

/**
 * A payment method the fleet offers. type is "credit", "cash", "directBilling" or "prepaid";
 * gateway names the card gateway ("Braintree", "Stripe", "Payfort" or "mercury").
 */
public class PaymentMethod {
	private String type;
	private String gateway;
	private String corporateName;
	private double balance;
	private boolean isActive;

	public PaymentMethod() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getCorporateName() {
		return corporateName;
	}

	public void setCorporateName(String corporateName) {
		this.corporateName = corporateName;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		isActive = active;
	}
}

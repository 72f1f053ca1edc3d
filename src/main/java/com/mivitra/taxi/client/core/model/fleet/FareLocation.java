/*
 * Mutable holder for one flat-fare route, filled through the empty constructor and the setters.
 * Nothing here checks the zip codes or looks up a fare by them; matching a trip to a route is left
 * to the caller.
 */
package com.mivitra.taxi.client.core.model.fleet;

/**
 * A flat fare between two zip codes.
 */
public class FareLocation {
	/**
	 * Stored as a float, so an amount such as 0.1 is held only approximately.
	 */
	private float fare;
	private String routes;
	private String fareFlatId;
	private String fromZipCode;
	private String toZipCode;

	public FareLocation() {
	}

	public float getFare() {
		return fare;
	}

	public void setFare(float fare) {
		this.fare = fare;
	}

	public String getRoutes() {
		return routes;
	}

	public void setRoutes(String routes) {
		this.routes = routes;
	}

	public String getFareFlatId() {
		return fareFlatId;
	}

	public void setFareFlatId(String fareFlatId) {
		this.fareFlatId = fareFlatId;
	}

	public String getFromZipCode() {
		return fromZipCode;
	}

	public void setFromZipCode(String fromZipCode) {
		this.fromZipCode = fromZipCode;
	}

	public String getToZipCode() {
		return toZipCode;
	}

	public void setToZipCode(String toZipCode) {
		this.toZipCode = toZipCode;
	}
}

/*
 * Holds a fleet's fare extras as plain ints plus a CancellationPolicy. The values are filled
 * through the setters and read back by the getters. Nothing here computes a fare. An unset number
 * reads 0 and an unset policy reads null, so readers must handle a missing policy.
 */
package com.mivitra.taxi.client.core.model.fleet;

/**
 * The fleet's surcharges and tips, with its cancellation policy.
 */
public class FleetFare {
	/**
	 * rushHour is stored apart from rushHourSurcharge. Each is set and read on its own, and
	 * neither is derived from the other.
	 */
	private int rushHour;
	private int airportSurcharge;
	private int tips;
	private int heavyTrafficSurcharge;
	private int rushHourSurcharge;
	private CancellationPolicy cancellationPolicy;

	public FleetFare() {
	}

	public int getRushHour() {
		return rushHour;
	}

	public void setRushHour(int rushHour) {
		this.rushHour = rushHour;
	}

	public int getAirportSurcharge() {
		return airportSurcharge;
	}

	public void setAirportSurcharge(int airportSurcharge) {
		this.airportSurcharge = airportSurcharge;
	}

	public int getTips() {
		return tips;
	}

	public void setTips(int tips) {
		this.tips = tips;
	}

	public int getHeavyTrafficSurcharge() {
		return heavyTrafficSurcharge;
	}

	public void setHeavyTrafficSurcharge(int heavyTrafficSurcharge) {
		this.heavyTrafficSurcharge = heavyTrafficSurcharge;
	}

	public int getRushHourSurcharge() {
		return rushHourSurcharge;
	}

	public void setRushHourSurcharge(int rushHourSurcharge) {
		this.rushHourSurcharge = rushHourSurcharge;
	}

	public CancellationPolicy getCancellationPolicy() {
		return cancellationPolicy;
	}

	public void setCancellationPolicy(CancellationPolicy cancellationPolicy) {
		this.cancellationPolicy = cancellationPolicy;
	}
}

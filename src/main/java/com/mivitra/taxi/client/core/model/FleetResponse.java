/*
 * Gson fills the single returnCode field from the reply; nothing else is parsed.
 */
package com.mivitra.taxi.client.core.model;

/**
 * Reply of the fleet code check (verifyFleetCode). "200" means the code is valid.
 */
public class FleetResponse {
	private String returnCode;

	public String getReturnCode() {
		return returnCode;
	}
}

/*
 * Carries one value set in the constructor and never changed; it is typed Object, so receivers
 * cast it.
 */
package com.mivitra.taxi.client.feature.trip.event;

/**
 * Posted when the server answers a cancel request: the object is the cancelResult JSONObject.
 */
public class CancelResponseEvent {
	private Object object;

	public CancelResponseEvent(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}

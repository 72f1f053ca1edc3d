/*
 * Holds one int action code fixed at construction; nothing limits it to the two documented values.
 */
package com.mivitra.taxi.client.feature.trip.event;

/**
 * Changes the toolbar's navigation: 0 shows the back arrow, 1 the drawer icon.
 */
public class ToolBarNavigationEvent {
	private int action;

	public ToolBarNavigationEvent(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}
}

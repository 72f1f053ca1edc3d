/*
 * Carries no data: only its type matters to bus subscribers.
 */
package com.mivitra.taxi.client.feature.inbox.event;

/**
 * Posted when the unread inbox count changes, so the drawer refreshes its badge.
 */
public class InboxEvent {
	public InboxEvent() {
	}
}

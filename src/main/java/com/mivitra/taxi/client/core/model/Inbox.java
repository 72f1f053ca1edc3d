/*
 * Serializable data holder filled by Gson. After parsing, only read can change, through setRead.
 * equals and hashCode use _id alone, so a message fetched again or pushed again matches the one
 * already in a list or set even when its read flag differs.
 */
package com.mivitra.taxi.client.core.model;

import java.io.Serializable;

/**
 * One inbox message. Gson reads it from the getListInbox response and from the newInbox push,
 * so the field names are the JSON keys. Two inboxes are equal when their _id is.
 */
public class Inbox implements Serializable {
	private String _id;
	private String subject;
	private String content;
	private String createdDate;
	private boolean read;

	public String get_id() {
		return _id;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Inbox)) return false;
		Inbox inbox = (Inbox) o;
		// Two messages that both lack an _id count as equal.
		return _id != null ? _id.equals(inbox._id) : inbox._id == null;
	}

	@Override
	public int hashCode() {
		return _id != null ? _id.hashCode() : 0;
	}
}

/*
 * Holds one chat line. The constructor fixes id, direction, text and time, while status and bookId
 * can change later, so a listed message moves from sending to delivered or failed in place.
 */
package com.mivitra.taxi.client.core.model.book;

/**
 * One chat message of a booking. status: 2 = sending, 1 = delivered (sent) or received,
 * 0 = failed. createTime is already display text. Two messages are equal when their id is, so an
 * ack or a timeout built from the id alone finds the listed message.
 */
public class Message {
	private String id;
	private String bookId;
	private boolean isSender;
	private String message;
	private String createTime;
	private int status;

	public Message(String id, boolean isSender, String message, String createTime, int status) {
		this.id = id;
		this.isSender = isSender;
		this.message = message;
		this.createTime = createTime;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getBookId() {
		return bookId;
	}

	/**
	 * The constructor does not set this, so it stays null until setBookId is called.
	 */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public boolean isSender() {
		return isSender;
	}

	public String getMessage() {
		return message;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Message)) return false;
		Message other = (Message) o;
		// Two messages that both lack an id count as equal, so several of them would collapse into
		// one entry in a set.
		return id != null ? id.equals(other.id) : other.id == null;
	}

	@Override
	public int hashCode() {
		// Uses the same id as equals, which keeps the two consistent in HashMap and HashSet;
		// status changes never change the hash.
		return id != null ? id.hashCode() : 0;
	}
}

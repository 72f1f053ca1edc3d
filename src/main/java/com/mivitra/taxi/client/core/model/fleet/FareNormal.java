/*
 * Mutable holder for the metered fare settings, created empty and filled through its setters. Fees
 * are floats, while the minimums, starting values and timeOver are ints. The ASAP and PreBook
 * fields keep separate values for the two booking kinds, and nothing here chooses between them.
 */
package com.mivitra.taxi.client.core.model.fleet;

/**
 * The fleet's normal (metered) fare.
 */
public class FareNormal {
	private String _id;
	private String name;
	/**
	 * Float fees carry float rounding into any sum built from them; the class itself does no
	 * arithmetic.
	 */
	private float feeFirstDistance;
	private float feeAfterFirstDistance;
	private float feeTimeOver;
	private float feeWaiting;
	private int minASAP, minPreBook;
	private int startingASAP, startingPreBook;
	private int timeOver;

	/**
	 * Every number starts at 0, and _id and name start at null, until a setter runs.
	 */
	public FareNormal() {
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getFeeFirstDistance() {
		return feeFirstDistance;
	}

	public void setFeeFirstDistance(float feeFirstDistance) {
		this.feeFirstDistance = feeFirstDistance;
	}

	public float getFeeAfterFirstDistance() {
		return feeAfterFirstDistance;
	}

	public void setFeeAfterFirstDistance(float feeAfterFirstDistance) {
		this.feeAfterFirstDistance = feeAfterFirstDistance;
	}

	public float getFeeTimeOver() {
		return feeTimeOver;
	}

	public void setFeeTimeOver(float feeTimeOver) {
		this.feeTimeOver = feeTimeOver;
	}

	public float getFeeWaiting() {
		return feeWaiting;
	}

	public void setFeeWaiting(float feeWaiting) {
		this.feeWaiting = feeWaiting;
	}

	public int getMinASAP() {
		return minASAP;
	}

	public void setMinASAP(int minASAP) {
		this.minASAP = minASAP;
	}

	public int getMinPreBook() {
		return minPreBook;
	}

	public void setMinPreBook(int minPreBook) {
		this.minPreBook = minPreBook;
	}

	public int getStartingASAP() {
		return startingASAP;
	}

	public void setStartingASAP(int startingASAP) {
		this.startingASAP = startingASAP;
	}

	public int getStartingPreBook() {
		return startingPreBook;
	}

	public void setStartingPreBook(int startingPreBook) {
		this.startingPreBook = startingPreBook;
	}

	public int getTimeOver() {
		return timeOver;
	}

	public void setTimeOver(int timeOver) {
		this.timeOver = timeOver;
	}
}

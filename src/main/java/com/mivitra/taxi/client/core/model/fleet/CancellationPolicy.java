/*
 * Immutable: the constructor sets the three ints once, without range checks, and they are only
 * read afterwards.
 */
package com.mivitra.taxi.client.core.model.fleet;

/**
 * The fleet's cancellation policy: value, times and duration, as FleetFareDB keeps them.
 */
public class CancellationPolicy {
	private int value;
	private int times;
	private int duration;

	public CancellationPolicy(int value, int times, int duration) {
		this.value = value;
		this.times = times;
		this.duration = duration;
	}

	public int getValue() {
		return value;
	}

	public int getTimes() {
		return times;
	}

	public int getDuration() {
		return duration;
	}
}

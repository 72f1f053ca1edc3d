/*
 * Checks DirectionUtils.decodePolyLineDirection against a fixed encoded route with three known
 * points, and checks that an empty string gives an empty list rather than null or an exception.
 */
package com.mivitra.taxi.client.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

public class DirectionUtilsTest {

	/** Signed deltas, multi-chunk values and the running sum of the route's encoded polyline. */
	@Test
	public void decodesTheRoutePolyline() {
		List<LatLng> points = DirectionUtils.decodePolyLineDirection("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertEquals(3, points.size());
		double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
		for (int i = 0; i < 3; i++) {
			// A tolerance of 1e-9 means scaling and the running sum must land exactly on these
			// values, with no accumulated drift from point to point.
			assertEquals(expected[i][0], points.get(i).latitude, 1e-9);
			assertEquals(expected[i][1], points.get(i).longitude, 1e-9);
		}
		assertTrue(DirectionUtils.decodePolyLineDirection("").isEmpty());
	}
}

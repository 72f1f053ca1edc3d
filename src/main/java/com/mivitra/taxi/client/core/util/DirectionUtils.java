/*
 * Turns an encoded polyline string into a list of LatLng points. Each point reads one latitude
 * chunk group and one longitude chunk group and adds them to running totals. An empty string gives
 * an empty list.
 */
package com.mivitra.taxi.client.core.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DirectionUtils {

	/**
	 * Decodes a route's encoded polyline (Google's format: each coordinate is the difference from
	 * the previous one, in 1e-5 degrees, zig-zag signed and written in 5-bit chunks as characters
	 * from 63 up, a chunk with 0x20 set being followed by another).
	 */
	public static List<LatLng> decodePolyLineDirection(String encoded) {
		List<LatLng> points = new ArrayList<>();
		int index = 0;
		int length = encoded.length();
		int lat = 0;
		int lng = 0;
		while (index < length) {
			int result = 0;
			int shift = 0;
			int b;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// An odd value is negative, so 3 gives ~1, which is -2. lat is a running sum, so each
			// point is the previous one plus this change.
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			result = 0;
			shift = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			// Dividing by 1E5 gives degrees, so 3850000 becomes 38.5.
			points.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return points;
	}
}

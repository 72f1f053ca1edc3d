/*
 * Computes the horizontal padding of the vehicle seek bar from the screen width.
 */
package com.mivitra.taxi.client.core.util;

import android.content.Context;

public class PaddingUtils {

	/**
	 * The horizontal padding, in pixels, of a vehicle seek bar with count stops: half the width of
	 * one stop's slot, so the first and last stops sit under the middle of their labels.
	 */
	public static int paddingRadio(Context context, int count) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		if (count <= 0)
			return 0;
		// Integer division: a 1080 px screen with 4 stops gives 1080 / 4 / 2 = 135.
		return screenWidth / count / 2;
	}
}

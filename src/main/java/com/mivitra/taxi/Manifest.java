/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.mivitra.taxi;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.mivitra.rider.permission.C2D_MESSAGE";
	}
}

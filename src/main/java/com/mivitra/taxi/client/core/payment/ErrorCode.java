/*
 * Maps an add-card return code to a string resource. 415 has its own message, and every other code
 * gets R.string.error_process.
 */
package com.mivitra.taxi.client.core.payment;

import com.mivitra.taxi.R;

/**
 * Messages for the add-card return codes that the card screen does not handle itself.
 */
public class ErrorCode {

	public static int getErrorAddCard(int returnCode) {
		switch (returnCode) {
			case 415:
				return R.string.error_415;
			default:
				return R.string.error_process;
		}
	}
}

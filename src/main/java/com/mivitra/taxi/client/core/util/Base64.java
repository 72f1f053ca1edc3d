/*
 * Encodes bytes three at a time into four characters and pads the last group with =. It only
 * encodes; there is no decoder here.
 */
package com.mivitra.taxi.client.core.util;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding, no line breaks).
 */
public class Base64 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encodeBytes(byte[] source) {
		// (n + 2) / 3 * 4 is exactly the output length, so the builder never grows.
		StringBuilder out = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			// & 0xff turns the signed byte into 0-255 so that it cannot sign-extend into the
			// higher bits. For example, Ma (0x4D 0x61) becomes TWE=.
			int b0 = source[i] & 0xff;
			int b1 = i + 1 < source.length ? source[i + 1] & 0xff : 0;
			int b2 = i + 2 < source.length ? source[i + 2] & 0xff : 0;
			int triple = (b0 << 16) | (b1 << 8) | b2;
			out.append(ALPHABET[(triple >> 18) & 0x3f]);
			out.append(ALPHABET[(triple >> 12) & 0x3f]);
			out.append(i + 1 < source.length ? ALPHABET[(triple >> 6) & 0x3f] : '=');
			out.append(i + 2 < source.length ? ALPHABET[triple & 0x3f] : '=');
		}
		return out.toString();
	}
}

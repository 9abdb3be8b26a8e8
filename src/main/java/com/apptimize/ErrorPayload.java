/*
 * A HashMap seeded with one entry, the error code under a key decoded once when the class loads.
 * The payload can then be passed on as ordinary key-value data.
 */
package com.apptimize;

import java.util.HashMap;

final class ErrorPayload extends HashMap<String, Object> {

	private final static String errorCodeKey;

	static {
		errorCodeKey = decode("");
	}
	
	final String errorCode;

	ErrorPayload(String errorCode) {
        super();
		this.errorCode = errorCode;
		// The field and the map entry start equal, but the map stays mutable, so a later put can
		// change the entry without changing errorCode.
		this.put(errorCodeKey, this.errorCode);
    }

	// Reverses the XOR masking applied to the string constant.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles every five characters, so positions 0, 5, 10 and so on share one
			// mask.
			switch (i % 5) {
				case 0:
					mask = 15;
					break;
				case 1:
					mask = 49;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}

/*
 * Builds the standard Base64 tables once in a static block. ALPHABET maps 6-bit values to
 * characters. DECODABET maps characters back, with markers for white space, padding and anything
 * else. encode3to4 and decode4to3 each convert one group, and neither skips white space, so a
 * caller must loop and feed them whole groups.
 */
package com.apptimize;

/**
 * Base64 alphabet and the 3-byte / 4-character group conversions.
 */
class Base64Codec {
    static final byte EQUALS_SIGN = (byte) '=';
    static final byte WHITE_SPACE = -5;
    static final byte EQUALS_MARK = -1;
    static final byte INVALID = -9;

    /**
     * 64 entries, where the index is the 6-bit value.
     */
    private static final byte[] ALPHABET = new byte[64];
    /**
     * 128 entries indexed by ASCII code, so only 7-bit characters can be looked up.
     */
    private static final byte[] DECODABET = new byte[128];

    static {
        int n = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[n++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ALPHABET[n++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ALPHABET[n++] = (byte) c;
        }
        ALPHABET[n++] = (byte) '+';
        // n is 63 here; '+' and '/' take the last two of the 64 slots.
        ALPHABET[n] = (byte) '/';
        // Every slot starts as INVALID, so any character not set below is marked invalid.
        java.util.Arrays.fill(DECODABET, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            // Inverts the alphabet: 'T' sits at index 19, so DECODABET['T'] becomes 19.
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET[' '] = WHITE_SPACE;
        DECODABET['\t'] = WHITE_SPACE;
        DECODABET['\n'] = WHITE_SPACE;
        DECODABET['\r'] = WHITE_SPACE;
        DECODABET['\f'] = WHITE_SPACE;
        // Padding gets its own marker, distinct from white space and invalid bytes.
        DECODABET[EQUALS_SIGN] = EQUALS_MARK;
    }

    // The decoding table (character to 6-bit value; -5 white space, -1 padding, -9 invalid).
    static byte[] getDecodabet(int options) {
        return DECODABET;
    }

    /**
     * Encodes the first numSigBytes (1 to 3) bytes of source into b4, padding with '='.
     */
    static byte[] encode3to4(byte[] b4, byte[] source, int numSigBytes, int options) {
        // Packs up to three bytes big-endian into 24 bits: "Man" (77, 97, 110) gives 0x4D616E,
        // which splits into 19, 22, 5 and 46 and encodes to TWFu.
        int bits = (numSigBytes > 0 ? (source[0] & 0xff) << 16 : 0)
                | (numSigBytes > 1 ? (source[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? (source[2] & 0xff) : 0);
        b4[0] = ALPHABET[(bits >>> 18) & 0x3f];
        b4[1] = ALPHABET[(bits >>> 12) & 0x3f];
        // With one byte, "M" gives 0x4D0000, so indexes 19 and 16 produce TQ, followed by two '='.
        b4[2] = numSigBytes > 1 ? ALPHABET[(bits >>> 6) & 0x3f] : EQUALS_SIGN;
        b4[3] = numSigBytes > 2 ? ALPHABET[bits & 0x3f] : EQUALS_SIGN;
        return b4;
    }

    /**
     * Decodes four characters of source into destination.
     *
     * @return the number of bytes written (1 to 3)
     */
    static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        // A '=' in the third place means one byte: for TQ==, (19 << 18 | 16 << 12) >>> 16 is 77.
        if (source[srcOffset + 2] == EQUALS_SIGN) {
            int bits = (DECODABET[source[srcOffset]] & 0xff) << 18
                    | (DECODABET[source[srcOffset + 1]] & 0xff) << 12;
            destination[destOffset] = (byte) (bits >>> 16);
            return 1;
        }
        // Only the fourth place is padded, so two bytes are built from three 6-bit values.
        if (source[srcOffset + 3] == EQUALS_SIGN) {
            int bits = (DECODABET[source[srcOffset]] & 0xff) << 18
                    | (DECODABET[source[srcOffset + 1]] & 0xff) << 12
                    | (DECODABET[source[srcOffset + 2]] & 0xff) << 6;
            destination[destOffset] = (byte) (bits >>> 16);
            destination[destOffset + 1] = (byte) (bits >>> 8);
            return 2;
        }
        // No padding: four 6-bit values make 24 bits that split back into three bytes, so TWFu
        // rebuilds 0x4D616E and thus 77, 97, 110.
        int bits = (DECODABET[source[srcOffset]] & 0xff) << 18
                | (DECODABET[source[srcOffset + 1]] & 0xff) << 12
                | (DECODABET[source[srcOffset + 2]] & 0xff) << 6
                | (DECODABET[source[srcOffset + 3]] & 0xff);
        destination[destOffset] = (byte) (bits >>> 16);
        destination[destOffset + 1] = (byte) (bits >>> 8);
        // The byte casts keep only the low 8 bits of each shift, which drops the higher bits still
        // in place.
        destination[destOffset + 2] = (byte) bits;
        return 3;
    }
}

/*
 * A JSONObject filled at construction with three entries: the variant id as a long, and the events
 * and attributes JSON that the DataSource computes for the ExperimentContext. The keys are decoded
 * once at class load, and any JSONException from put is thrown from the constructor.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariantJson extends JSONObject {

    final Long variantId;
    final DataSource variant;
    final ExperimentContext state;
    final EventTracker eventTracker;

    /**
     * Indexed by position in the constructor, so changing the array order swaps which key holds
     * which value.
     */
    private final static String[] keys;

    static {
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        keys = decoded;
    }

    VariantJson(EventTracker eventTracker, Long variantId, DataSource variant,
            ExperimentContext state) throws JSONException {
        super();
        this.eventTracker = eventTracker;
        this.variantId = variantId;
        this.variant = variant;
        this.state = state;
        // Unboxing a null variantId throws NullPointerException before any entry is added.
        this.put(keys[1], this.variantId.longValue());
        // Events and attributes are computed once here; the object is not rebuilt later from
        // variant or state.
        this.put(keys[0], this.variant.getEventsJson(this.state));
        this.put(keys[2], this.variant.getAttributesJson(this.state));
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask is chosen by the position modulo five.
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 18;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}

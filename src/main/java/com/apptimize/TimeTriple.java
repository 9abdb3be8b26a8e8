/*
 * Serializable holder of three long values, fixed at construction, that can be written out as a
 * JSONObject.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTriple implements Serializable {
    private final long first;

    private final long second;

    private final long third;

    TimeTriple(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds a new JSONObject on each call; a JSONException from put reaches the caller.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", first);
        json.put("", second);
        json.put("", third);
        return json;
    }

    long getSecond() {
        return second;
    }

    long getThird() {
        return third;
    }

    long getFirst() {
        return first;
    }
}

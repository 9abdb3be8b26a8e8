/*
 * A request built from the update URL and user id, whose response body the owning ApiClient parses
 * into a JSONObject.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class UpdateRequest extends Request<JSONObject> {

    UpdateRequest(ApiClient owner, String userId, String updateUrl) {
        super(owner, updateUrl, userId);
    }

    @Override
    JSONObject parse(InputStream in) throws IOException {
        return owner.parseJson(in);
    }
}

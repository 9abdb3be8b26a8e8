/*
 * A request for a configuration URL on behalf of a user; the response body is parsed as JSON by
 * the owning ApiClient.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class ConfigRequest extends Request<JSONObject> {

    ConfigRequest(ApiClient owner, String userId, String configUrl) {
        super(owner, configUrl, userId);
    }

    @Override
    JSONObject parse(InputStream in) throws IOException {
        return owner.parseJson(in);
    }
}

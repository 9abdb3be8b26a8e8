/*
 * A request whose response body is read to the end and dropped; parse returns null.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

class ConnectionRequest extends Request<Void> {

    ConnectionRequest(ApiClient owner, String userId, String url, Object body) {
        super(owner, url, userId);
        this.body = body;
    }

    @Override
    Void parse(InputStream in) throws IOException {
        ByteUtils.readAll(in);
        return null;
    }
}

/*
 * Base for a typed request holding the client, URL, user id and a settable body; subclasses turn a
 * response stream into T.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

abstract class Request<T> {
    final ApiClient owner;
    final String name;
    final String url;
    final String userId;
    Object body;

    Request(ApiClient owner, String url, String userId) {
        this.owner = owner;
        // The runtime subclass's simple name, which is empty for an anonymous subclass.
        this.name = getClass().getSimpleName();
        this.url = url;
        this.userId = userId;
    }

    abstract T parse(InputStream in) throws IOException;
}

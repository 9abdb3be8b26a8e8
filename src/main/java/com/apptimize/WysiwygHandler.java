/*
 * Keeps the Session passed in at construction in a final field.
 */
package com.apptimize;

class WysiwygHandler {
    final Session session;

    WysiwygHandler(Session session) {
        this.session = session;
    }
}

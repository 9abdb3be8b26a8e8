/*
 * Checked exception that carries a Session for the code that catches it.
 */
package com.apptimize;

class LoadException extends Exception {

    final Session session;

    LoadException(Session session) {
        this.session = session;
    }

}

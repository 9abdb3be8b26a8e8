/*
 * Exposes an app's data store and event reporter, plus a start call.
 */
package com.apptimize;

public interface AppComponent {

    DataStore getDataStore();

    EventReporter getEventReporter();

    void start();
}

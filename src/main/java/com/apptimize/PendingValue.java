/*
 * Remembers the last key passed to update and logs a VALUE_UPDATED event through EventTracker2 for
 * each update with a non-null key.
 */
package com.apptimize;

class PendingValue {

    final EventTracker2 eventTracker;
    public String key;

    PendingValue( final EventTracker2 eventTracker )
    {
        this.eventTracker = eventTracker;
        this.key = null;
    }

    public void update( final String key, final String value )
    {
        // A null key returns before the stored key changes or any event is logged.
        if (key == null) {
            return;
        }

        this.key = key;

        final String encoded;
        // "".equals(null) is false, so a null value goes to TextUtil.encode.
        if( "".equals( value ))

            // Empty value is passed on without encoding
            encoded = "";

        else

            encoded = TextUtil.encode(value);

        eventTracker.logEventWithData( ErrorCode.VALUE_UPDATED, new ValueUpdateEvent(this, key, encoded));
    }
}

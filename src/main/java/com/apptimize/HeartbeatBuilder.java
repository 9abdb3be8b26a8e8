/*
 * Request builder fixed to the heartbeat context and made only through create(); it has no fields
 * of its own.
 */
package com.apptimize;

class HeartbeatBuilder extends RequestBuilder<HeartbeatBuilder> {

    private HeartbeatBuilder() {
        super(BuilderContext.HEARTBEAT);
    }

    static HeartbeatBuilder create() {
        return new HeartbeatBuilder();
    }

    @Override
    protected HeartbeatBuilder self() {
        return this;
    }
}

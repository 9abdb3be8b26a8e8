/*
 * A RequestBuilder fixed to the SNAPSHOT context. Instances come only from create, and self
 * returns this so chained calls keep this type.
 */
package com.apptimize;

class SnapshotBuilder extends RequestBuilder<SnapshotBuilder> {

    private SnapshotBuilder() {
        super(BuilderContext.SNAPSHOT);
    }

    static SnapshotBuilder create() {
        return new SnapshotBuilder();
    }

    @Override
    protected SnapshotBuilder self() {
        return this;
    }
}

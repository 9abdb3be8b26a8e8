package com.apptimize;

/**
 * The kind of record a builder makes.
 */
enum BuilderContext {
    /**
     * ConfigBuilder passes CONFIG to its QueryBuilder base.
     */
    TRACK_EVENT,
    ACTION,
    FEEDBACK,
    HEARTBEAT,
    SNAPSHOT,
    ASSIGNMENT,
    CONFIG,
    ITEM_LIST
}

/*
 * Query builder fixed to the CONFIG context. Its named setters forward to the generic ones for
 * ids, entries and timestamp, and each returns the same builder so calls can be chained.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

/**
 * The event builder for the configuration record (EventQueue.sendConfigs).
 */
class ConfigBuilder extends QueryBuilder<ConfigBuilder> {

    private ConfigBuilder() {
        super(BuilderContext.CONFIG);
    }

    static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    @Override
    protected ConfigBuilder self() {
        return this;
    }

    ConfigBuilder attributeIds(Set<Long> ids) {
        return setIds(ids);
    }

    ConfigBuilder assignments(List<TimeTriple> assignments) {
        return setEntries(assignments);
    }

    ConfigBuilder generatedAt(long time) {
        return timestamp(time);
    }
}

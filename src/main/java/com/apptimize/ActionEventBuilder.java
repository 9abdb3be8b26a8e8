/*
 * Builds action event records. A private constructor fixes the ACTION context, and create() is the
 * only way to get an instance. name and attributes both pass their data to the inherited item and
 * items methods.
 */
package com.apptimize;

import java.util.Map;

class ActionEventBuilder extends EventBuilder<ActionEventBuilder> {

    private ActionEventBuilder() {
        super(BuilderContext.ACTION);
    }

    static ActionEventBuilder create() {
        return new ActionEventBuilder();
    }

    @Override
    protected ActionEventBuilder self() {
        return this;
    }

    ActionEventBuilder name(String name) {
        return item("", name);
    }

    ActionEventBuilder attributes(Map<String, Object> attributes) {
        return items(attributes);
    }
}

/*
 * Collects key/value items in insertion order and turns the builder into an ItemList record. item
 * appends one entry; items and components both add through item, so every path fills the same
 * list. Each call returns self(), so calls chain on the concrete subtype.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds an item-list record from named values.
 */
public abstract class EventBuilder<T extends EventBuilder<T>> extends AbstractBuilder<T, EventRecord> {

    /**
     * Entries stay in the order they were added, and a repeated key adds a second entry instead of
     * replacing the first.
     */
    final List<ItemEntry> items = new ArrayList<ItemEntry>();

    public EventBuilder(BuilderContext context) {
        super(context);
    }

    T item(String key, Object value) {
        items.add(new ItemEntry(key, value));
        return self();
    }

    /**
     * A null map adds nothing; otherwise entries are added in the map's own iteration order.
     */
    T items(Map<String, Object> values) {
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                item(entry.getKey(), entry.getValue());
            }
        }
        return self();
    }

    /**
     * Each component adds one item holding its JSON form, in list order.
     */
    public T components(List<Component> components) {
        for (Component component : components) {
            item("", component.toJson());
        }
        return self();
    }

    @Override
    public EventRecord build() {
        return new ItemList(this);
    }
}

/*
 * An event record that keeps its own copy of the builder's item entries and writes them as one
 * JSON value built by ItemEntry.toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ItemList extends EventRecord {


    private final List<ItemEntry>  items;

    public static EventBuilder<?>  newFactory() {
        return new ListEventBuilder(BuilderContext.ITEM_LIST);
    }

    protected ItemList(EventBuilder<?> builder) {
        super(builder);

        // Copying the list means items the builder adds after construction do not change this
        // record.
        items = new ArrayList<ItemEntry>(builder.items);
    }

    @Override
    protected void writeItems(JSONObject json) throws JSONException {
        json.put("", ItemEntry.toJson(items));
    }
}

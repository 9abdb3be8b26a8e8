package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * A view into Tag Set data
 */
public class TagSetView {

    /**
     * Make a new view into a tag set manager
     * @param manager the tag set manager
     */
    public TagSetView(TagSetManager manager) {
        this.manager=manager;
    }

    /**
     * Get the mapping of names to tag sets
     *
     * @return the mapping of names to tag sets
     */
    public Map<String,Set<String>> getTagSets(){

        return manager.getTagSets();
    }

    final TagSetManager manager;
}

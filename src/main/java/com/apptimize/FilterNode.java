package com.apptimize;

import java.util.List;

public interface FilterNode {
    /**
     * Returns true if the Visitor matches the filter.
     * @param visitor to filter against
     * @return true if the Visitor matches
     */
    boolean matches(Visitor visitor);

    /**
     * Return a list of the child filters.
     * @return the child filters
     */
    List<FilterNode> getChildren();
}

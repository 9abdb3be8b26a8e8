/*
 * Supplies two Condition lists, the current items and the pending ones.
 */
package com.apptimize;

import java.util.List;

public interface ItemSource {
    public List<Condition> getItems();
    public List<Condition> getPendingItems();
}

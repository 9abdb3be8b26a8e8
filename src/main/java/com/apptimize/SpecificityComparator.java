/*
 * Orders match rules by ascending score taken from the given map. Every compared rule needs an
 * entry in that map; otherwise the null value makes compareTo throw NullPointerException.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchRule> {

    final Map matchSpecificities;

    SpecificityComparator(MatchRuleList parent, Map matchSpecificities) {
      this.matchSpecificities=matchSpecificities;
        this.list = parent;
        
    }
    @Override
    public int compare(MatchRule lhs, MatchRule rhs) {
        return ((Integer)this.matchSpecificities.get(lhs)).compareTo((Integer)this.matchSpecificities.get(rhs));
    }

    final MatchRuleList list;
}

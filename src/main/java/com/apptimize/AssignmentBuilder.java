/*
 * Builds assignment query results: ids and time-triple entries go through the inherited setters,
 * and build adds the user id to the result made by the parent.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

class AssignmentBuilder extends QueryBuilder<AssignmentBuilder> {

    private int userId;

    private AssignmentBuilder() {
        super(BuilderContext.ASSIGNMENT);
    }

    static AssignmentBuilder create() {
        return new AssignmentBuilder();
    }

    @Override
    protected AssignmentBuilder self() {
        return this;
    }

    AssignmentBuilder userId(int userId) {
        this.userId = userId;
        return this;
    }

    AssignmentBuilder attributeIds(Set<Long> ids) {
        return setIds(ids);
    }

    AssignmentBuilder assignments(List<TimeTriple> assignments) {
        return setEntries(assignments);
    }

    @Override
    public QueryResult build() {
        QueryResult result = super.build();
        // userId is 0 when it was never set.
        result.userId = userId;
        return result;
    }
}

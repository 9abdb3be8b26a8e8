/*
 * Fluent builder base storing a set of long ids and a list of TimeTriple entries and building a
 * QueryResult from itself; static idsOf and entriesOf expose both.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends AbstractBuilder<T, QueryResult> {

    private Set<Long> ids;
    private List<TimeTriple> entries;

    public QueryBuilder(BuilderContext context) {
        super(context);
    }

    /**
     * Keeps the caller's set itself, so later changes to it show through.
     */
    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setEntries(List<TimeTriple> entries) {
        this.entries = entries;
        return self();
    }

    public T withParams(Map<String, Object> params) {
        return self();
    }

    @Override
    public QueryResult build() {
        return new QueryResult(this);
    }

    static Set idsOf(QueryBuilder builder) {
        return builder.ids;
    }

    static List entriesOf(QueryBuilder builder) {
        return builder.entries;
    }

}

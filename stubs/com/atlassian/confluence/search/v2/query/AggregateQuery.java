// Stand-in for Confluence's AggregateQuery: a subject counted within groups of a field's given values.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.aggregator.AggregateField;
import com.atlassian.confluence.search.v2.aggregator.AggregateSubject;
import java.util.Set;

public record AggregateQuery(AggregateSubject subject, AggregateField groupByField, Set<String> groupByValues) {
    public static AggregateQuery builder(AggregateSubject subject, AggregateField groupByField) {
        return new AggregateQuery(subject, groupByField, Set.of());
    }

    public AggregateQuery groupByValues(Set<String> groupByValues) {
        return new AggregateQuery(subject, groupByField, groupByValues);
    }

    public AggregateQuery build() {
        return this;
    }
}

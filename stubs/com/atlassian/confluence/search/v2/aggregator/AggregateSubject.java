// Stand-in for Confluence's AggregateSubject: the field counted in each group, whether its distinct values are
// counted, and how many of its top values to keep.
package com.atlassian.confluence.search.v2.aggregator;

public record AggregateSubject(AggregateField field, boolean distinctCounted, int topValues) {
    public static AggregateSubject of(AggregateField field) {
        return new AggregateSubject(field, false, 0);
    }

    public AggregateSubject countDistinct() {
        return new AggregateSubject(field, true, topValues);
    }

    public AggregateSubject topN(int topN) {
        return new AggregateSubject(field, distinctCounted, topN);
    }

    public AggregateSubject build() {
        return this;
    }
}

// Stand-in for Confluence's indexed fields that an aggregation can group or count by.
package com.atlassian.confluence.search.v2.aggregator;

public enum AggregateField {
    SPACE_KEY, MACRO_NAME
}

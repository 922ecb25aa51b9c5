// Stand-in for Confluence's AggregateResult: a bucket per group, with its page count, the number of distinct
// subject values and the top subject values as sub-buckets.
package com.atlassian.confluence.search.v2.aggregator;

import java.util.List;

public record AggregateResult(List<Bucket> buckets) {
    public record Bucket(String key, long count, long distinctCount, List<Bucket> subBuckets) {
    }
}

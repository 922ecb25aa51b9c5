// Stand-in for Confluence's SearchManager: aggregations over the pages of the stand-in site.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.aggregator.AggregateField;
import com.atlassian.confluence.search.v2.aggregator.AggregateResult;
import com.atlassian.confluence.search.v2.aggregator.AggregateResult.Bucket;
import com.atlassian.confluence.search.v2.aggregator.AggregateSubject;
import com.atlassian.confluence.search.v2.query.AggregateQuery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import standin.Page;

public class SearchManager {
    private final List<Page> pages;

    public SearchManager(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * Counts pages from an in-memory list and never throws InvalidSearchException, while
     * Confluence's SearchManager searches its index and throws that exception for an invalid
     * search.
     */
    public AggregateResult aggregate(AggregateQuery query) throws InvalidSearchException {
        AggregateSubject subject = query.subject();
        List<Bucket> buckets = new ArrayList<>();
        for (String value : query.groupByValues()) {
            List<Page> group = pages.stream().filter(page -> values(page, query.groupByField()).contains(value)).toList();
            Map<String, Long> counts = group.stream().flatMap(page -> values(page, subject.field()).stream())
                    .collect(Collectors.groupingBy(subjectValue -> subjectValue, Collectors.counting()));
            List<Bucket> top = counts.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .limit(subject.topValues())
                    .map(count -> new Bucket(count.getKey(), count.getValue(), 1, List.of())).toList();
            if (!group.isEmpty()) {
                buckets.add(new Bucket(value, group.size(), subject.distinctCounted() ? counts.size() : 0, top));
            }
        }
        return new AggregateResult(buckets);
    }

    private static Collection<String> values(Page page, AggregateField field) {
        return field == AggregateField.SPACE_KEY ? List.of(page.spaceKey()) : page.macros();
    }
}

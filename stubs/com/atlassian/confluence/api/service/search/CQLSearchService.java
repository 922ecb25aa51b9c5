// Stand-in for Confluence's CQL search over the pages of the stand-in site. It evaluates the CQL forms that the
// plugin sends: "macro = 'M'", optionally with " AND lastModified >= now("-Nd")" or " order by lastModified desc".
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.History;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.reference.Reference;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import standin.Page;

public class CQLSearchService {
    /**
     * Only the three forms this pattern matches are accepted, and any other query throws
     * IllegalArgumentException, whereas Confluence's CQL search parses general CQL.
     */
    private static final Pattern CQL = Pattern.compile(
            "macro = '([^']*)'(?: AND lastModified >= now\\(\"-(\\d+)d\"\\))?( order by lastModified desc)?");
    private final List<Page> pages;

    public CQLSearchService(List<Page> pages) {
        this.pages = pages;
    }

    public int countContent(String cql) {
        return (int) search(cql).count();
    }

    public PageResponse<Content> searchContent(String cql, SimplePageRequest pageRequest, Expansion... expansions) {
        Expansion history = Arrays.stream(expansions)
                .filter(expansion -> expansion.propertyName().equals("history")).findFirst().orElse(null);
        boolean lastUpdated = history != null && history.subExpansions().contains("lastUpdated");
        // Results carry only history and version, without the id, title and other fields that
        // Confluence fills in.
        return new PageResponse<>(search(cql).skip(pageRequest.start()).limit(pageRequest.limit())
                .map(page -> new Reference<>(new Version(Date.from(page.lastModified())), lastUpdated))
                .map(version -> new Content(new Reference<>(new History(version), history != null)))
                .toList());
    }

    private Stream<Page> search(String cql) {
        Matcher matcher = CQL.matcher(cql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported CQL: " + cql);
        }
        Instant since = matcher.group(2) == null ? Instant.MIN
                : Instant.now().minus(Duration.ofDays(Long.parseLong(matcher.group(2))));
        Stream<Page> found = pages.stream()
                .filter(page -> page.macros().contains(matcher.group(1)) && !page.lastModified().isBefore(since));
        return matcher.group(3) == null ? found
                : found.sorted(Comparator.comparing(Page::lastModified).reversed());
    }
}

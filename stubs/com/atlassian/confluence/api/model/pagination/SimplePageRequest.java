// Stand-in for Confluence's SimplePageRequest: which slice of the results is asked for.
package com.atlassian.confluence.api.model.pagination;

public record SimplePageRequest(int start, int limit) {
    public static final SimplePageRequest ONE = new SimplePageRequest(0, 1);
}

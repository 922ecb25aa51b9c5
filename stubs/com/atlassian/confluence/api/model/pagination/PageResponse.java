// Stand-in for Confluence's PageResponse: one slice of search results.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public record PageResponse<T>(List<T> results) {
}

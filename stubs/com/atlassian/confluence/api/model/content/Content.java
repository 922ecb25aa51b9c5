// Stand-in for Confluence's Content: a page found by a search, with a reference to its history.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.reference.Reference;

public record Content(Reference<History> historyRef) {
}

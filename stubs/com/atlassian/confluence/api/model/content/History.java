// Stand-in for Confluence's content History: a reference to the latest version.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.reference.Reference;

public record History(Reference<Version> lastUpdatedRef) {
}

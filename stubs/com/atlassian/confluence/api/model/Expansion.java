// Stand-in for Confluence's Expansion: a property to expand, with the expansions of its own properties.
package com.atlassian.confluence.api.model;

public record Expansion(String propertyName, Expansions subExpansions) {
}

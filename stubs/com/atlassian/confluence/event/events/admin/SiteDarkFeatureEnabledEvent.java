// Stand-in for Confluence's event that a site-wide dark feature was enabled.
package com.atlassian.confluence.event.events.admin;

public record SiteDarkFeatureEnabledEvent(String featureKey) {
}

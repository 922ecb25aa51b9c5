// Stand-in for Confluence's event that a site-wide dark feature was disabled.
package com.atlassian.confluence.event.events.admin;

public record SiteDarkFeatureDisabledEvent(String featureKey) {
}

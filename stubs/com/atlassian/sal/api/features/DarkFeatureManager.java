// Stand-in for SAL's DarkFeatureManager in Confluence: site-wide dark features in memory; enabling or disabling
// one publishes Confluence's SiteDarkFeatureEnabledEvent or SiteDarkFeatureDisabledEvent.
package com.atlassian.sal.api.features;

import com.atlassian.confluence.event.events.admin.SiteDarkFeatureDisabledEvent;
import com.atlassian.confluence.event.events.admin.SiteDarkFeatureEnabledEvent;
import com.atlassian.event.api.EventPublisher;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Features live only in memory; each enable or disable call publishes its event, even when the
 * feature was already in that state.
 */
public class DarkFeatureManager {
    private final Set<String> enabledFeatures = ConcurrentHashMap.newKeySet();
    private final EventPublisher eventPublisher;

    public DarkFeatureManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public boolean isEnabledForAllUsers(String featureKey) {
        return enabledFeatures.contains(featureKey);
    }

    public void enableFeatureForAllUsers(String featureKey) {
        enabledFeatures.add(featureKey);
        eventPublisher.publish(new SiteDarkFeatureEnabledEvent(featureKey));
    }

    public void disableFeatureForAllUsers(String featureKey) {
        enabledFeatures.remove(featureKey);
        eventPublisher.publish(new SiteDarkFeatureDisabledEvent(featureKey));
    }
}

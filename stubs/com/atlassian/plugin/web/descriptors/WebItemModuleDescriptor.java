// Stand-in for the Atlassian plugin system's web item (a menu link): where it sits, its label key and link.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

public class WebItemModuleDescriptor extends ModuleDescriptor<Void> {
    private final String section;
    private final String labelKey;
    private final String link;

    public WebItemModuleDescriptor(String key, String pluginKey, String section, String labelKey, String link) {
        super(key, pluginKey, null);
        this.section = section;
        this.labelKey = labelKey;
        this.link = link;
    }

    public String getSection() {
        return section;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public String getLink() {
        return link;
    }
}

// Stand-in for SAL's ApplicationProperties: the stand-in host's base URL.
package com.atlassian.sal.api;

import java.util.function.Supplier;

public class ApplicationProperties {
    private final Supplier<String> baseUrl;

    public ApplicationProperties(Supplier<String> baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl.get();
    }
}

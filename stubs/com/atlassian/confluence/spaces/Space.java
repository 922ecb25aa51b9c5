// Stand-in for a Confluence space of the stand-in site.
package com.atlassian.confluence.spaces;

public record Space(String key, String name) {
    public String getUrlPath() {
        return "/display/" + key;
    }
}

// Stand-in for SAL's I18nResolver over the site file's texts: an unknown key is answered with the key itself.
package com.atlassian.sal.api.message;

import java.util.Map;

public class I18nResolver {
    private final Map<String, String> texts;

    public I18nResolver(Map<String, String> texts) {
        this.texts = texts;
    }

    public String getText(String key) {
        return texts.getOrDefault(key, key);
    }
}

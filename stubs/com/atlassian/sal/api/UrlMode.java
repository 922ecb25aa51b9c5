// Stand-in for SAL's UrlMode: which form of the host's base URL is asked for.
package com.atlassian.sal.api;

public enum UrlMode {
    CANONICAL
}

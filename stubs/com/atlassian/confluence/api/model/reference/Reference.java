// Stand-in for Confluence's Reference: a value that is only there when it was asked to be expanded.
package com.atlassian.confluence.api.model.reference;

public class Reference<T> {
    private final T value;
    private final boolean expanded;

    public Reference(T value, boolean expanded) {
        this.value = value;
        this.expanded = expanded;
    }

    public boolean existsAndExpanded() {
        return expanded && value != null;
    }

    public T get() {
        return value;
    }
}

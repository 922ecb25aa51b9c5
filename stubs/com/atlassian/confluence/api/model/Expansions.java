// Stand-in for Confluence's Expansions: the names of the properties to expand.
package com.atlassian.confluence.api.model;

import java.util.ArrayList;
import java.util.List;

public class Expansions {
    private final List<String> names;

    public Expansions() {
        this(List.of());
    }

    private Expansions(List<String> names) {
        this.names = names;
    }

    public Expansions prepend(String name) {
        List<String> prepended = new ArrayList<>(names);
        prepended.add(0, name);
        return new Expansions(prepended);
    }

    public boolean contains(String name) {
        return names.contains(name);
    }
}

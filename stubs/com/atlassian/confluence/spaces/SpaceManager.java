// Stand-in for Confluence's SpaceManager over the spaces of the stand-in site.
package com.atlassian.confluence.spaces;

import java.util.Map;

public class SpaceManager {
    private final Map<String, Space> spaces;

    public SpaceManager(Map<String, Space> spaces) {
        this.spaces = spaces;
    }

    public Space getSpace(String spaceKey) {
        return spaces.get(spaceKey);
    }
}

// Part of the stand-in host: a page of the stand-in site, its space, the macros it uses and when it last changed.
package standin;

import java.time.Instant;
import java.util.Set;

public record Page(String spaceKey, Set<String> macros, Instant lastModified) {
}

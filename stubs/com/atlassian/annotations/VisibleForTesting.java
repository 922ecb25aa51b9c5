// Stand-in for Atlassian's annotation that marks members made visible for tests.
package com.atlassian.annotations;

public @interface VisibleForTesting {
}

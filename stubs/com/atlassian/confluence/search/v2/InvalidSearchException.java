// Stand-in for Confluence's exception for a search that the index rejects.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
}

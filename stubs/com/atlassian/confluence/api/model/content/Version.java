// Stand-in for Confluence's content Version: when it was made.
package com.atlassian.confluence.api.model.content;

import java.util.Date;

public record Version(Date whenAt) {
}

// Stand-in for Atlassian REST's annotation that limits a resource to system administrators (the sign-in
// stand-in of standin.ConfluenceHost does not enforce it).
package com.atlassian.plugins.rest.api.security.annotation;

public @interface SystemAdminOnly {
}

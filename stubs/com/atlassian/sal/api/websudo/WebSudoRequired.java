// Stand-in for SAL's annotation that asks for a secure administrator session (not enforced by the stand-in host).
package com.atlassian.sal.api.websudo;

public @interface WebSudoRequired {
}

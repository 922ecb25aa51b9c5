// Stand-in for Atlassian's OSGi java-config ExportOptions: the interface a service is exported as.
package com.atlassian.plugins.osgi.javaconfig;

public record ExportOptions(Class<?> serviceInterface) {
    public static ExportOptions as(Class<?> serviceInterface) {
        return new ExportOptions(serviceInterface);
    }
}

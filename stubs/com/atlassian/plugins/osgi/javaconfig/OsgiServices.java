// Stand-in for Atlassian's OSGi java-config OsgiServices: exporting a service records it under its interface in
// the stand-in host's registry when the bean is made; the registration goes when the Spring context closes.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public final class OsgiServices {
    private static final List<Map.Entry<Class<?>, Object>> registry = new CopyOnWriteArrayList<>();

    private OsgiServices() {
    }

    public static FactoryBean<ServiceRegistration<Object>> exportOsgiService(Object service, ExportOptions options) {
        Map.Entry<Class<?>, Object> registration = Map.entry(options.serviceInterface(), service);
        registry.add(registration);
        return new Export(registration);
    }

    /** The services exported as the given interface, for the stand-in host. */
    public static <T> List<T> exportedServices(Class<T> serviceInterface) {
        return registry.stream().filter(registration -> registration.getKey() == serviceInterface)
                .map(registration -> serviceInterface.cast(registration.getValue())).toList();
    }

    private record Export(Map.Entry<Class<?>, Object> registration)
            implements FactoryBean<ServiceRegistration<Object>>, DisposableBean {
        @Override
        public ServiceRegistration<Object> getObject() {
            return null;
        }

        @Override
        public Class<?> getObjectType() {
            return ServiceRegistration.class;
        }

        @Override
        public void destroy() {
            registry.remove(registration);
        }
    }
}

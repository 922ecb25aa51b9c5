// Stand-in for Confluence, the host that runs the plugin: the launcher of the program. It reads a site file
// (plugins with their macros, REST module paths, web items and tables; user macros; spaces; pages; i18n texts),
// connects to the database (H2 in memory unless host.db.url names another, e.g. PostgreSQL), creates the plugin's
// tables from app-usage-schema.sql, builds the plugin's Spring context with the host services as beans, starts
// the services exported as LifecycleAware and serves the plugin on localhost with Jetty: a sign-in stand-in that
// takes the user from HTTP Basic without checking a password, the plugin's REST usage filter on /*, and Jersey
// at /rest/app-usage/latest/* with the plugin's resources.
package standin;

import com.atlassian.activeobjects.config.ActiveObjectsConfiguration;
import com.atlassian.activeobjects.config.ActiveObjectsConfiguration.NameConverters;
import com.atlassian.activeobjects.config.ActiveObjectsConfiguration.PluginKey;
import com.atlassian.app.usage.confluence.config.ConfluenceExportServiceConfig;
import com.atlassian.app.usage.confluence.rest.v1.internal.ConfluenceCommonUsageResource;
import com.atlassian.app.usage.confluence.rest.v1.internal.ConfluenceUserInteractionsResource;
import com.atlassian.app.usage.confluence.rest.v1.internal.MacroUsageResource;
import com.atlassian.app.usage.core.features.common.usage.rest.servlet.RestUsageServletFilter;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.macro.browser.UserMacroMetadataProvider;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.plugin.descriptor.CustomMacroModuleDescriptor;
import com.atlassian.confluence.plugin.descriptor.XhtmlMacroModuleDescriptor;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.rest.module.RestModuleDescriptor;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class ConfluenceHost implements AutoCloseable {
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Server server;

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = new ConfluenceHost(System.getProperty("host.site", "stubs/site.json"),
                Integer.getInteger("host.port", 8090));
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        System.out.println("App usage serves " + host.baseUrl() + "/rest/app-usage/latest");
        host.server.join();
    }

    public ConfluenceHost(String siteFile, int port) throws Exception {
        JsonNode site = new ObjectMapper().readTree(new File(siteFile));
        List<Plugin> plugins = new ArrayList<>();
        for (JsonNode plugin : site.path("plugins")) {
            String key = plugin.path("key").asText();
            List<ModuleDescriptor<?>> modules = new ArrayList<>();
            for (JsonNode macro : plugin.path("macros")) {
                MacroMetadata metadata = new MacroMetadata(macro.path("name").asText());
                String macroKey = macro.path("key").asText();
                modules.add(macro.path("custom").asBoolean() ? new CustomMacroModuleDescriptor(macroKey, key, metadata)
                        : new XhtmlMacroModuleDescriptor(macroKey, key, metadata));
            }
            for (String path : texts(plugin.path("restPaths"))) {
                modules.add(new RestModuleDescriptor("rest-" + path, key, path));
            }
            for (JsonNode item : plugin.path("webItems")) {
                modules.add(new WebItemModuleDescriptor(item.path("key").asText(), key, item.path("section").asText(),
                        item.path("labelKey").asText(null), item.path("link").asText()));
            }
            plugins.add(new Plugin(key, PluginState.valueOf(plugin.path("state").asText("ENABLED")), modules));
            Set<String> tables = new HashSet<>(texts(plugin.path("tables")));
            context.registerBean(key + ":activeObjects", ActiveObjectsConfiguration.class, () ->
                    new ActiveObjectsConfiguration(new PluginKey(key), tables, new NameConverters(
                            table -> table.toLowerCase(Locale.ROOT))));
        }
        List<MacroMetadata> userMacros = texts(site.path("userMacros")).stream().map(MacroMetadata::new).toList();
        plugins.add(new Plugin("confluence.user.macros", PluginState.ENABLED, List.of(new ModuleDescriptor<>(
                "user-macros", "confluence.user.macros", new UserMacroMetadataProvider(userMacros)))));
        Map<String, Space> spaces = new HashMap<>();
        site.path("spaces").fields().forEachRemaining(space ->
                spaces.put(space.getKey(), new Space(space.getKey(), space.getValue().asText())));
        List<Page> pages = new ArrayList<>();
        for (JsonNode page : site.path("pages")) {
            pages.add(new Page(page.path("space").asText(), new HashSet<>(texts(page.path("macros"))),
                    Instant.now().minus(Duration.ofMinutes(Math.round(page.path("daysAgo").asDouble() * 24 * 60)))));
        }
        Map<String, String> i18n = new HashMap<>();
        site.path("i18n").fields().forEachRemaining(text -> i18n.put(text.getKey(), text.getValue().asText()));

        String url = System.getProperty("host.db.url", "jdbc:h2:mem:app-usage;DB_CLOSE_DELAY=-1");
        String user = System.getProperty("host.db.user", "");
        String password = System.getProperty("host.db.password", "");
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement()) {
            String schema = new String(getClass().getResourceAsStream("/app-usage-schema.sql").readAllBytes(),
                    StandardCharsets.UTF_8);
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }

        EventPublisher eventPublisher = new EventPublisher();
        context.registerBean(EventPublisher.class, () -> eventPublisher);
        context.registerBean(DarkFeatureManager.class, () -> new DarkFeatureManager(eventPublisher));
        context.registerBean(PluginAccessor.class, () -> new PluginAccessor(plugins));
        context.registerBean(CQLSearchService.class, () -> new CQLSearchService(pages));
        context.registerBean(SearchManager.class, () -> new SearchManager(pages));
        context.registerBean(SpaceManager.class, () -> new SpaceManager(spaces));
        context.registerBean(I18nResolver.class, () -> new I18nResolver(i18n));
        context.registerBean(ApplicationProperties.class, () -> new ApplicationProperties(this::baseUrl));
        context.registerBean(SchedulerService.class, SchedulerService::new);
        context.registerBean(DatabaseAccessor.class, () -> new DatabaseAccessor(url, user, password));
        context.register(ConfluenceExportServiceConfig.class);
        context.refresh();
        // The exported services are started right after the context refresh, on this thread and in
        // export order, not by Confluence's lifecycle handling once the whole application is up.
        OsgiServices.exportedServices(LifecycleAware.class).forEach(LifecycleAware::onStart);

        AutowireCapableBeanFactory beanFactory = context.getAutowireCapableBeanFactory();
        ResourceConfig resources = new ResourceConfig();
        for (Class<?> resource : List.of(MacroUsageResource.class, ConfluenceCommonUsageResource.class,
                ConfluenceUserInteractionsResource.class)) {
            resources.register(beanFactory.createBean(resource));
        }
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(signIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addFilter(new FilterHolder(beanFactory.createBean(RestUsageServletFilter.class)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        // Only the three resources registered above are served, all under this one servlet path;
        // the REST module descriptors built from restPaths are not served, whereas Confluence
        // serves each plugin's REST modules under its own path.
        handler.addServlet(new ServletHolder(new ServletContainer(resources)), "/rest/app-usage/latest/*");
        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
    }

    public String baseUrl() {
        // The base URL is always the local address and port of the first connector, whatever
        // UrlMode ApplicationProperties is asked for, unlike Confluence, where it follows the
        // configured server base URL.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() {
        OsgiServices.exportedServices(LifecycleAware.class).forEach(LifecycleAware::onStop);
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            context.close();
        }
    }

    private static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        array.forEach(text -> texts.add(text.asText()));
        return texts;
    }

    /** Signs the request in as the user named by its HTTP Basic credentials, without checking the password. */
    private static Filter signIn() {
        return (request, response, chain) -> {
            String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            String user = authorization == null || !authorization.startsWith("Basic ") ? null : new String(
                    Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getRemoteUser() {
                    return user;
                }
            }, response);
        };
    }
}

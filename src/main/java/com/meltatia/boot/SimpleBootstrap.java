/*
 * Builds and holds the shared runtime pieces of an application from one ApplicationProperties: an
 * empty key store, a cloud view whose services come from config keys, a Spring context, metric and
 * health registries, a no-op tracer and Reactor schedulers. The constructor hands the properties
 * to a ConfigCloudConnector and wraps it in a DynamicCloud. run then folds command-line arguments
 * into the config, pulls extra property files from a bound git "cfg" service, registers the
 * properties, config and cloud as beans and refreshes the context. Identity and port getters read
 * the properties at each call rather than caching them. shutdown closes the context and disposes
 * every scheduler made here, and the bean-factory methods only forward to the context.
 */
package com.meltatia.boot;

import ch.qos.logback.classic.Level;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.UPSs;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopTracerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.ConfigCloudConnector;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.SmartCloudConnector;
import org.springframework.cloud.service.UriBasedServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.ResolvableType;

/**
 * Creates the parts of an application from its properties and joins them. The tracer is
 * OpenTracing's no-op one, standing in for a tracing backend.
 */
public class SimpleBootstrap implements Bootstrap {
    private final Logger logger = LoggerFactory.getLogger(SimpleBootstrap.class);
    private final ApplicationProperties props;
    private final KeyStore keyStore;
    private final DynamicCloud cloud;
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final MeterRegistry meterRegistry = new SimpleMeterRegistry();
    private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
    private final Tracer tracer = NoopTracerFactory.create();
    private final ExecutionPlatform globalPlatform;
    /**
     * Named schedulers made on first request by platform(name) and reused afterwards;
     * computeIfAbsent on a ConcurrentHashMap creates at most one per name even when threads race.
     */
    private final Map<String, ExecutionPlatform> platforms = new ConcurrentHashMap<>();

    public SimpleBootstrap(ApplicationProperties props) throws Exception {
        this.props = props;
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty in-memory store; without it any entry operation on
        // the KeyStore throws KeyStoreException.
        keyStore.load(null, null);

        SmartCloudConnector connector = new ConfigCloudConnector();
        // The connector keeps the properties and scans their service keys each time the cloud
        // lists services, so services added to the config later still show.
        connector.load(props, keyStore());
        cloud = new DynamicCloud(connector);
        // The global scheduler is created eagerly, under the thread name "global", with the same
        // pool size and idle time as every named platform.
        globalPlatform = new ExecutionPlatform("global", props);
    }

    /**
     * Arguments of the form --key=value go into the command-line layer; others are ignored.
     */
    @Override
    public ConfigurableApplicationContext run(String... args) {
        // Example: "--tcp.socket.backlog=12" sets key tcp.socket.backlog to "12", while "plain"
        // lacks the prefix and is skipped. The value is everything after the first '=', so
        // "--a=b=c" gives key a and value "b=c".
        for (String arg : args) {
            if (arg.startsWith("--") && arg.contains("=")) {
                cfg().setCmdLineParams(StringUtils.substringBetween(arg, "--", "="), StringUtils.substringAfter(arg, "="));
            }
        }
        try {
            // returns at once when no "cfg" service is bound
            refreshCfg();
        }
        catch (Exception err) {
            // A failed clone or file read stops run before any bean is registered or the context
            // refreshed.
            throw new IllegalStateException("unable to refresh cfg", err);
        }
        // Suppliers bound to this bootstrap make the context hand out the very props, config and
        // cloud objects the bootstrap holds, which the test checks with assertSame.
        context.registerBean(ApplicationProperties.class, this::props);
        context.registerBean(ApplicationConfig.class, this::cfg);
        context.registerBean(DynamicCloud.class, this::cloud);
        // A GenericApplicationContext accepts only one refresh, so calling run a second time
        // throws IllegalStateException.
        context.refresh();
        return context;
    }

    /**
     * Clones the bound "cfg" repository and puts each *.properties file of its folder <appId>/ into
     * the core.GIT_CFG layer, named <appId>/<file>.
     */
    @Override
    public void refreshCfg() throws Exception {
        // The URI of the service found under UPSs.CFG is used directly as the git clone URL.
        Optional<UriBasedServiceInfo> info = UPSs.findServiceInfoByName(this, UPSs.CFG);
        if (info.isEmpty()) {
            logger.info("no '{}' service bound, nothing to refresh", UPSs.CFG);
            return;
        }
        // A fresh temp directory per call keeps clones apart, and the finally block deletes it
        // even when the clone or a file read throws.
        File dir = Files.createTempDirectory("cfg").toFile();
        try {
            Git.cloneRepository().setURI(info.get().getUri()).setDirectory(dir).call().close();
            // Requires the config registered as core.GIT_CFG to be a DefaultCompositeConfig; any
            // other type fails here with ClassCastException.
            DefaultCompositeConfig git = (DefaultCompositeConfig) cfg().getConfig("core.GIT_CFG");
            // listFiles returns null when the repository has no folder named after the app id, and
            // that case is treated as no files.
            File[] files = new File(dir, appId()).listFiles((d, name) -> name.endsWith(".properties"));
            for (File file : files == null ? new File[0] : files) {
                Properties p = new Properties();
                try (InputStream io = Files.newInputStream(file.toPath())) {
                    p.load(io);
                }
                DefaultSettableConfig layer = new DefaultSettableConfig();
                layer.setProperties(p);
                String name = appId() + "/" + file.getName();
                // replaceConfig swaps a layer of the same name, so a second refresh overwrites
                // values from that file instead of stacking another layer. Example: app id
                // demo-app and file application.properties give layer
                // demo-app/application.properties.
                git.replaceConfig(name, layer);
                logger.info("loaded {} from {}", name, info.get().getUri());
            }
        }
        finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    @Override
    public void squashLogging() {
        // An unset property leaves the level alone; Logback's Level.toLevel falls back to DEBUG
        // for a name it does not recognise.
        String level = props.APP_LOGGING_RESET_TO.get();
        if (level != null) {
            // The cast requires Logback to be the SLF4J backend; loggers with no level of their
            // own inherit the root level set here.
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            root.setLevel(Level.toLevel(level));
        }
    }

    @Override
    public void shutdown() {
        // The context closes before the schedulers are disposed, so bean destroy callbacks can
        // still reach them.
        context.close();
        globalPlatform.dispose();
        // Disposed platforms stay in the map, so platform(name) after shutdown returns the
        // disposed instance rather than a new one, as the test checks.
        platforms.values().forEach(ExecutionPlatform::dispose);
    }

    @Override
    public void exit(int status) {
        shutdown();
        // System.exit does not return; shutdown runs first so the context and schedulers are
        // released before the JVM stops.
        System.exit(status);
    }

    @Override
    public DynamicCloud cloud() {
        return cloud;
    }

    @Override
    public String spaceName() {
        return props.CLOUD_APP_SPACE_NAME.get();
    }

    @Override
    public String appId() {
        return props.CLOUD_APP_ID.get();
    }

    /**
     * The part after the last ':' of the group:app:version name.
     */
    @Override
    public String release() {
        // Example: a name of "demo:demo-app:1.2" gives "1.2".
        return StringUtils.substringAfterLast(props.CLOUD_APP_NAME.get(), ":");
    }

    @Override
    public boolean isHealthy() {
        // Runs every registered check synchronously at each call; with no checks registered,
        // allMatch over the empty stream gives true.
        return healthCheckRegistry.runHealthChecks().values().stream().allMatch(HealthCheck.Result::isHealthy);
    }

    @Override
    public boolean isDevMode() {
        return props.APP_DEV_MODE.get();
    }

    @Override
    public GenericApplicationContext context() {
        return context;
    }

    @Override
    public Platform globalPlatform() {
        return globalPlatform;
    }

    @Override
    public ExecutionPlatform platform(String name) {
        // Only the thread name differs between platforms, because every one takes its pool size
        // and idle time from the same props.
        return platforms.computeIfAbsent(name, n -> new ExecutionPlatform(n, props));
    }

    @Override
    public ApplicationProperties props() {
        return props;
    }

    @Override
    public ApplicationConfig cfg() {
        // The config is reached through the properties, so values set on it, such as command-line
        // params in run, show up in the property getters.
        return props.cfg();
    }

    @Override
    public KeyStore keyStore() {
        return keyStore;
    }

    @Override
    public Tracer tracer() {
        return tracer;
    }

    @Override
    public int port() {
        return props.CLOUD_APP_PORT.get();
    }

    @Override
    public int secondaryPort() {
        return props.CLOUD_APP_SECONDARY_PORT.get();
    }

    @Override
    public int tertiaryPort() {
        return props.CLOUD_APP_TERTIARY_PORT.get();
    }

    @Override
    public MetricRegistry metricRegistry() {
        return metricRegistry;
    }

    @Override
    public MeterRegistry meterRegistry() {
        return meterRegistry;
    }

    @Override
    public HealthCheckRegistry healthCheckRegistry() {
        return healthCheckRegistry;
    }

    @Override
    public void registerHealthCheck(String name, HealthCheck check) {
        healthCheckRegistry.register(name, check);
    }

    // -------------------------------------------------
    // bean factory, delegated to context()
    // -------------------------------------------------

    @Override
    public Object getBean(String name) throws BeansException {
        // Beans registered by run exist only after run has been called; before that these lookups
        // see none of them.
        return context.getBean(name);
    }

    @Override
    public <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        return context.getBean(name, requiredType);
    }

    @Override
    public Object getBean(String name, Object... args) throws BeansException {
        return context.getBean(name, args);
    }

    @Override
    public <T> T getBean(Class<T> requiredType) throws BeansException {
        return context.getBean(requiredType);
    }

    @Override
    public <T> T getBean(Class<T> requiredType, Object... args) throws BeansException {
        return context.getBean(requiredType, args);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType) {
        return context.getBeanProvider(requiredType);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType) {
        return context.getBeanProvider(requiredType);
    }

    @Override
    public boolean containsBean(String name) {
        return context.containsBean(name);
    }

    @Override
    public boolean isSingleton(String name) {
        return context.isSingleton(name);
    }

    @Override
    public boolean isPrototype(String name) {
        return context.isPrototype(name);
    }

    @Override
    public boolean isTypeMatch(String name, ResolvableType typeToMatch) {
        return context.isTypeMatch(name, typeToMatch);
    }

    @Override
    public boolean isTypeMatch(String name, Class<?> typeToMatch) {
        return context.isTypeMatch(name, typeToMatch);
    }

    @Override
    public Class<?> getType(String name) {
        return context.getType(name);
    }

    @Override
    public Class<?> getType(String name, boolean allowFactoryBeanInit) {
        return context.getType(name, allowFactoryBeanInit);
    }

    @Override
    public String[] getAliases(String name) {
        return context.getAliases(name);
    }
}

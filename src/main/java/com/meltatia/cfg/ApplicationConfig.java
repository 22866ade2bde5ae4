/*
 * Builds the application's layered configuration on Archaius: one composite made of named child
 * configs for runtime, local, cloud, command-line, environment, system, git, legacy and default
 * values, plus build metadata when present. Lookups go through the children in the order they were
 * added, so an earlier layer shadows a later one. Setters write into a specific settable layer by
 * name. The local-dev loaders fill the local layer from a per-user or template properties file and
 * a HOCON file. The constructor also registers a Pattern converter on Archaius's shared default
 * decoder and creates a property factory bound to this config.
 */
package com.meltatia.cfg;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Primitives;
import com.netflix.archaius.DefaultDecoder;
import com.netflix.archaius.api.TypeConverter;
import com.netflix.archaius.api.config.SettableConfig;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.netflix.archaius.config.EmptyConfig;
import com.netflix.archaius.config.MapConfig;
import com.netflix.archaius.config.SystemConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.ResourceUtils;

public class ApplicationConfig extends DefaultCompositeConfig implements DynamicCompositeConfig, CloudOptions {
    private final Logger logger = LoggerFactory.getLogger(ApplicationConfig.class);
    /**
     * Created once in the constructor after every layer is registered, and returned by factory().
     */
    private final DynamicPropertyFactory propertyFactory;

    public ApplicationConfig(Duration refreshInterval) throws ConfigException {
        List<String> ignorePattern = new LinkedList<String>();
        ignorePattern.add("UPS_");
        ignorePattern.add("SPACE_NAME");
        ignorePattern.add("HOSTNAME");

        // Copies a snapshot of the process environment, so later changes to it are not seen.
        Map<String, String> oldgetenv = new HashMap<String, String>(System.getenv());
        Map<String, String> newgetenv = new HashMap<String, String>();
        for (Entry<String, String> it : oldgetenv.entrySet()) {
            String oldProp = it.getKey();
            // Maps an environment name to a property key, for example APP_HTTP_PORT becomes
            // app.http.port.
            String newProp = oldProp.toLowerCase().replaceAll("_", ".");

            boolean allowed = true;
            for (String s : ignorePattern) {
                // The match is a case-sensitive prefix test, so UPS_ vars, SPACE_NAME and
                // HOSTNAME, and anything else starting with those names, are kept out of the
                // environment layer.
                if (oldProp.startsWith(s) == true) {
                    allowed = false;
                    break;
                }
            }
            if (allowed == true) {
                logger.trace("adding ENV prop {}={}", oldProp, newProp, it.getValue());
                newgetenv.put(newProp, it.getValue());
            }
        }

        // The order of these addConfig calls sets precedence: a key present in several layers
        // resolves to the one added first, so runtime beats local, and everything beats
        // DEFAULT_APP_CFG.
        addConfig("core.RUNTIME_CFG", new DefaultSettableConfig());
        addConfig("core.LOCAL_APPLICATION_CFG", new DefaultSettableConfig());
        addConfig("core.CLOUD_CFG", new DefaultSettableConfig());
        addConfig("core.CMD_LINE_CFG", new DefaultSettableConfig());
        // The environment layer is a fixed MapConfig built from the snapshot above, so it cannot
        // be set at runtime.
        addConfig("core.ENV_PROPS_CFG", new MapConfig(newgetenv));
        addConfig("core.SYSTEM_PROPS_CFG", new SystemConfig());
        addConfig("core.GIT_CFG", new DefaultCompositeConfig());
        addConfig("core.LEGACY_CFG", EmptyConfig.INSTANCE);
        addConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());

        // Build metadata is added last, after the defaults, and only if git.properties exists on
        // the classpath.
        addBuildMetaConfig(new DefaultSettableConfig());
        // The factory is bound to this fully layered composite.
        propertyFactory = DynamicPropertyFactory.from(this);

        try {
            setDecoder(decoder());
        }
        catch (IllegalArgumentException | IllegalAccessException err) {
            // Reflection failures while patching the decoder are rethrown as ConfigException, so
            // construction fails as a whole.
            throw new ConfigException(err.getMessage(), err);
        }
    }

    @Override
    public DynamicPropertyFactory factory() {
        return propertyFactory;
    }

    @Override
    public void clearLocalProperty(String key) {
        // Every setter and clearer for a layer looks up its child by name, so these names must
        // match the ones registered in the constructor.
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
        c.clearProperty(key);
        logger.info("clearing local prop: {}", key);
    }

    @Override
    public void setLocalProperty(String key, Object value) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
        c.setProperty(key, value);
        logger.info("setting local prop: {} -> {}", key, value);
    }

    @Override
    public void setLocalProperties(Properties props) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
        c.setProperties(props);
        logger.info("setting local props: {}", props);
    }

    @Override
    public void clearCmdLineParams(String key) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
        c.clearProperty(key);
        logger.info("clearing command line prop: {}", key);
    }

    @Override
    public void setCmdLineParams(String key, Object value) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
        c.setProperty(key, value);
        logger.info("setting command line prop: {} -> {}", key, value);
    }

    @Override
    public void setCmdLineParams(Properties props) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
        c.setProperties(props);
        logger.info("setting command line props: {}", props);
    }

    @Override
    public void clearDefaultProperty(String key) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");
        c.clearProperty(key);
        logger.info("clearing default prop: {}", key);
    }

    @Override
    public void setDefaultProperty(String key, Object value) {
        SettableConfig c = (SettableConfig) getConfig("core.DEFAULT_APP_CFG");
        c.setProperty(key, value);
        logger.info("setting default prop: {} -> {}", key, value);
    }

    @Override
    public void setDefaultProperties(Properties props) {
        DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");
        c.setProperties(props);
        logger.info("setting default props: {}", props);
    }

    @Override
    public void clearAllDefaultProperties() throws ConfigException {
        // The current keys are logged before the layer is swapped out.
        logger.info("clearing default cfg: {}", ImmutableList.copyOf(getConfig("core.DEFAULT_APP_CFG").getKeys()));
        // Replacing the child with an empty one drops every default in one step, without clearing
        // keys one by one.
        replaceConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
    }

    @Override
    public ApplicationConfig loadLocalDevProperties(String username) throws Exception {
        // Files are looked up per user first, for example local-dev-alice.properties for user
        // alice, and the template is the fallback.
        String userOverrideProps = String.format("classpath:local-dev-%s.properties", username);
        String userOverrideCfg = String.format("classpath:local-dev-%s.conf", username);

        URL propsURL = null;
        URL cfgURL = null;

        try {
            propsURL = ResourceUtils.getURL(userOverrideProps);
        }
        catch (FileNotFoundException err) {
            try {
                userOverrideProps = "classpath:local-dev-template.properties";
                logger.debug("no user specific props file found, will try to lookup = '{}'", userOverrideProps);
                propsURL = ResourceUtils.getURL(userOverrideProps);
            }
            catch (FileNotFoundException e) {
                // ignore me
            }
        }

        try {
            cfgURL = ResourceUtils.getURL(userOverrideCfg);
        }
        catch (FileNotFoundException err) {
            try {
                userOverrideCfg = "classpath:local-dev-template.conf";
                logger.debug("no user specific cfg file found, attempting to lookup = '{}'", userOverrideCfg);
                cfgURL = ResourceUtils.getURL(userOverrideCfg);
            }
            catch (FileNotFoundException e) {
                // ignore me
            }
        }

        // The properties file is loaded before the .conf, and both write to the local layer, so a
        // key in both ends with the .conf value.
        if (propsURL != null) {
            try (InputStream io = propsURL.openStream()) {
                Properties tmp = new Properties();
                tmp.load(io);
                setLocalProperties(tmp);
            }
        }

        if (cfgURL != null) {
            // The file must exist, and substitutions are resolved before the entries are read.
            // Parsed from its URL, so a .conf packaged inside a jar is read too.
            ConfigParseOptions parseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setSyntax(ConfigSyntax.CONF);
            // resolve() fails on a substitution that cannot be resolved, so loading stops at that
            // point.
            Config typesafeConfig = ConfigFactory.parseURL(cfgURL, parseOptions).resolve();

            // Keys are HOCON paths in dotted form, matching the dotted keys used by the other
            // layers.
            for (Entry<String, ConfigValue> entry : typesafeConfig.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue().unwrapped();

                // A null value clears the key from the local layer instead of setting it.
                if (Objects.isNull(value)) {
                    clearLocalProperty(key);
                    continue;
                }

                if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    // Lists are flattened with the config's list delimiter; with ",", the list [a,
                    // b] becomes "a,b".
                    setLocalProperty(key, Joiner.on(getListDelimiter()).join(list));
                }
                else if (value instanceof Set) {
                    Set<?> set = (Set<?>) value;
                    setLocalProperty(key, Joiner.on(getListDelimiter()).join(set));
                }
                else if (value instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) value;
                    StringBuilder builder = new StringBuilder();
                    for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {
                        Entry<?, ?> next = (Entry<?, ?>) it.next();
                        // Map entries are written as key=value joined by the delimiter, for
                        // example "x=1,y=2", and the builder itself is passed as the value.
                        builder.append(next.getKey() + "=" + next.getValue());
                        if (it.hasNext()) {
                            builder.append(getListDelimiter());
                        }
                    }
                    setLocalProperty(key, builder);
                }
                else if (Primitives.allWrapperTypes().contains(value.getClass())) {
                    setLocalProperty(key, value);
                }
                else {
                    setLocalProperty(key, value);
                }
            }
        }
        return this;
    }

    @Override
    public ApplicationConfig loadDefaultPropsFromResource(URL resource) throws IOException {
        try (InputStream io = resource.openStream()) {
            Properties props = new Properties();
            props.load(io);
            setDefaultProperties(props);
        }
        return this;
    }

    @Override
    public ApplicationConfig loadLocalDevProperties() throws Exception {
        // Uses the JVM's user.name property to choose the per-user file.
        final String username = System.getProperty("user.name");
        loadLocalDevProperties(username);
        return this;
    }

    private void addBuildMetaConfig(DefaultSettableConfig cfg) throws ConfigException {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("git.properties")) {
            if (is != null) {
                // The layer is registered before its properties are loaded into the same instance.
                addConfig("core.BUILD_META_CFG", cfg);
                Properties props = new Properties();
                props.load(is);
                cfg.setProperties(props);
            }
        }
        catch (IOException e) {
            // A read failure is only logged, so construction carries on without build metadata.
            logger.error("Can't load git build properties", e);
        }
    }

    // registers a Pattern converter into the shared default decoder's private factory list
    private DefaultDecoder decoder() throws IllegalArgumentException, IllegalAccessException {
        // This is the library-wide singleton, so the converter affects every Archaius user in the
        // JVM, and each new ApplicationConfig appends one more factory to the same list.
        DefaultDecoder decoder = DefaultDecoder.INSTANCE;
        logger.info("attempting to patch default codec: {}", decoder);

        // The field name must match the Archaius version in use; findField returns null if it is
        // absent.
        Field f = ReflectionUtils.findField(DefaultDecoder.class, "factories");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<TypeConverter.Factory> factories = (List<TypeConverter.Factory>) f.get(decoder);

        factories.add(new TypeConverter.Factory() {
            @Override
            public Optional<TypeConverter<?>> get(Type type, TypeConverter.Registry registry) {
                // Only Pattern is handled; every other type returns empty so the existing
                // factories still decide it, and an invalid regex fails when the property is
                // decoded.
                if (type.equals(Pattern.class)) {
                    return Optional.of(Pattern::compile);
                }
                return Optional.empty();
            }
        });
        return decoder;
    }

    // -------------------------------------------------
    // builders
    // -------------------------------------------------

    public static ApplicationConfig create() throws ConfigException {
        // The no-argument builder uses a 15 second refresh interval.
        return create(Duration.ofSeconds(15));
    }

    public static ApplicationConfig create(Duration refreshInterval) throws ConfigException {
        return new ApplicationConfig(refreshInterval);
    }

    public static ApplicationConfig create(String appId, Duration refreshInterval) throws ConfigException {
        ApplicationConfig cfg = create(refreshInterval);
        // The app id goes into the default layer, the lowest-precedence one, so any other layer
        // that sets it takes priority.
        cfg.setDefaultProperty("cloud.application.app-id", appId);
        return cfg;
    }
}

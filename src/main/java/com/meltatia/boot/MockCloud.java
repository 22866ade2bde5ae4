/*
 * An in-memory SmartCloud for local runs and tests. It keeps user-provided services in insertion
 * order and assembles the cloud.application.* properties a deployed app would receive.
 * Builder-style methods register services or override properties. build() then picks a free TCP
 * port and the local IP, applies the overrides, merges in the services, and writes everything into
 * the local layer of an ApplicationConfig created with the mock. The static factories take the app
 * id and name from a classpath properties file or generate random ones.
 */
package com.meltatia.boot;

import com.google.common.net.HostAndPort;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.common.PlatformUtil;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jgit.lib.Repository;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.util.ResourceUtils;

public class MockCloud implements SmartCloud {
    private final Properties cloudPropsOverride = new Properties();
    private final ApplicationConfig cfg;
    /**
     * A LinkedHashSet keeps registration order and drops a service that equals one already
     * registered.
     */
    private final Set<ServiceInfo> services = new LinkedHashSet<>();
    private final String spaceName;
    private final String appId;
    private final String appName;

    private MockCloud(String appId, String appName) throws ConfigException {
        this.appId = Objects.requireNonNull(appId);
        this.appName = Objects.requireNonNull(appName);
        // A random four-letter space name, so separate mocks are unlikely to share a space.
        spaceName = RandomStringUtils.randomAlphabetic(4);
        cfg = ApplicationConfig.create(Duration.ofSeconds(30));
    }

    @Override
    public void addUps(ServiceInfo info) {
        services.add(info);
    }

    @Override
    public boolean removeUps(String id) {
        // Walks the services in registration order and removes only the first one whose id
        // matches.
        Iterator<ServiceInfo> it = services.iterator();
        while (it.hasNext()) {
            ServiceInfo si = it.next();
            if (si.getId().equals(id)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean removeUps(ServiceInfo si) {
        return services.remove(si);
    }

    public MockCloud withCfg(int port, Repository repo) {
        // Binds the config service to localhost on the given port.
        return withCfg(HostAndPort.fromParts("localhost", port), repo);
    }

    public MockCloud withCfg(HostAndPort addr, Repository repo) {
        // The service is registered under the UPSs.CFG name, and the repository identifier is
        // passed as the last argument.
        PlainServiceInfo info = new PlainServiceInfo(UPSs.CFG, "http", addr, null, null, repo.getIdentifier());
        addUserProvidedService(info);
        return this;
    }

    public MockCloud appPort(int port) {
        // Values stored here are applied after the defaults in build(), so they replace the
        // generated port.
        cloudPropsOverride.put("cloud.application.port", port);
        return this;
    }

    public MockCloud addUserProvidedService(ServiceInfo info) {
        services.add(info);
        return this;
    }

    public ApplicationConfig build() throws Exception {
        String slot = "0";
        // A new free port is chosen on every build() call unless appPort() has set one.
        int port = PlatformUtil.findAvailableTcpPort();
        String hostname = PlatformUtil.detectIp();

        Properties props = new Properties();
        props.put("cloud.application.app-id", appId);
        props.put("cloud.application.space_name", spaceName);
        props.put("cloud.application.host", hostname);
        props.put("cloud.application.port", port);
        props.put("cloud.application.instance_index", slot);
        props.put("cloud.application.name", appName);
        // Overrides are copied last, so they win over the generated values.
        props.putAll(cloudPropsOverride);

        // Every registered service is merged into the properties before they replace the config's
        // local layer, and the same ApplicationConfig instance is returned on every call.
        cfg.setLocalProperties(UPSs.addUserProvideServices(props, services));

        return cfg;
    }

    public static MockCloud fromClasspathAppProps() throws Exception {
        URL resource = ResourceUtils.getURL("classpath:application.properties");
        return fromClasspathAppProps(resource);
    }

    public static MockCloud fromClasspathAppProps(URL url) throws Exception {
        try (InputStream io = url.openStream()) {
            Properties props = new Properties();
            props.load(io);

            String appId = props.getProperty("cloud.application.app-id");
            // A missing app-id reaches the constructor as null and fails its requireNonNull, while
            // a missing name falls back to a random one.
            String appName = props.getProperty("cloud.application.name", randomAppName());
            return new MockCloud(appId, appName);
        }
    }

    public static MockCloud newMock() throws ConfigException {
        // The random part takes its length from the class's simple name, "MockCloud", so it is 9
        // characters.
        int length = MockCloud.class.getSimpleName().length();
        String randomAppId = "app-" + RandomStringUtils.randomAlphanumeric(length);
        return new MockCloud(randomAppId, randomAppName());
    }

    private static String randomAppName() {
        int length = MockCloud.class.getSimpleName().length();

        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        String randomGroup = "group-" + RandomStringUtils.randomAlphanumeric(length);
        String randomAppId = "app-" + RandomStringUtils.randomAlphanumeric(length);
        // The version concatenates UTC year, month and day without zero padding, so it is 6 to 8
        // digits long.
        String randomVersion = now.getYear() + "" + now.getMonthValue() + "" + now.getDayOfMonth();
        // The result takes the form group-XXXXXXXXX:app-XXXXXXXXX:version, with 9 random
        // alphanumerics in each of the first two parts.
        return String.format("%s:%s:%s", randomGroup, randomAppId, randomVersion);
    }

}

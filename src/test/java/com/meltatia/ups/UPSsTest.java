/*
 * Tests how UPSs finds services by exact type or by name, through a DynamicCloud or a
 * ConfigCloudConnector. It also tests how UPSs writes services out as service.<name>.uri
 * properties. The constructor loads the connector from cfg, adds a redis service to cfg and a raw
 * kafka service straight to the cloud. Lookups therefore see services from both sources.
 */
package com.meltatia.ups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.ConfigCloudConnector;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.BaseServiceInfo;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;

class UPSsTest {
    private final ApplicationConfig cfg = ApplicationConfig.create();
    private final ConfigCloudConnector connector = new ConfigCloudConnector();
    private final DynamicCloud cloud = new DynamicCloud(connector);
    private final RawServiceInfo raw = new RawServiceInfo(UPSs.KAFKA, "tcp://localhost:9092".getBytes(StandardCharsets.UTF_8));

    UPSsTest() throws Exception {
        connector.load(new ApplicationProperties(cfg), null);
        // redis is added to cfg after the connector was loaded, yet both cloud and connector find
        // it, so the connector reads cfg live.
        UPSs.addUserProvideService(cfg, new PlainServiceInfo(UPSs.REDIS, "redis://localhost:6379"));
        cloud.addUps(raw);
    }

    @Test
    void byTypeMatchesTheExactClassAndOnlyOnce() {
        assertSame(raw, UPSs.findServiceInfoByType(cloud, RawServiceInfo.class).get());
        // Asking for UriBasedServiceInfo or BaseServiceInfo finds nothing, so only the exact class
        // matches.
        assertTrue(UPSs.findServiceInfoByType(cloud, UriBasedServiceInfo.class).isEmpty());
        assertThrows(NoSuchElementException.class, () -> UPSs.findRequiredServiceInfoByType(cloud, BaseServiceInfo.class));
        cloud.addUps(new RawServiceInfo("other", new byte[0]));
        // A second RawServiceInfo makes the type lookup ambiguous, and it throws instead of
        // picking one.
        assertThrows(IllegalArgumentException.class, () -> UPSs.findServiceInfoByType(cloud, RawServiceInfo.class));
    }

    @Test
    void byNameThroughCloudAndConnector() {
        UriBasedServiceInfo redis = UPSs.findRequiredServiceInfoByName(cloud, UPSs.REDIS);
        assertEquals("redis://localhost:6379", redis.getUri());
        assertTrue(UPSs.findServiceInfoByName(connector, UPSs.REDIS).isPresent());
        // kafka went only to the cloud, not to cfg, so the connector alone doesn't see it.
        assertTrue(UPSs.findServiceInfoByName(connector, UPSs.KAFKA).isEmpty());
        assertThrows(NoSuchElementException.class, () -> UPSs.findRequiredServiceInfoByName(cloud, UPSs.SENTRY));
    }

    @Test
    void servicesBecomeUriProperties() {
        List<ServiceInfo> services = List.of(new PlainServiceInfo(UPSs.REDIS, "redis://localhost:6380"), raw);
        // The raw service's bytes come out as its URI string under service.kafka.uri.
        Properties props = UPSs.addUserProvideServices(new Properties(), services);
        assertEquals("tcp://localhost:9092", props.get("service.kafka.uri"));
        // The cfg overload writes the same keys; the redis URI on port 6380 replaces the one added
        // in the constructor.
        UPSs.addUserProvideServices(cfg, services);
        assertEquals("redis://localhost:6380", cfg.getString("service.redis.uri"));
        assertEquals("tcp://localhost:9092", cfg.getString("service.kafka.uri"));
        // A BaseServiceInfo has no URI and is rejected.
        assertThrows(IllegalArgumentException.class, () -> UPSs.addUserProvideService(cfg, new BaseServiceInfo("plain")));
    }
}

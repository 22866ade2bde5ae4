/*
 * Tests that DynamicCloud merges the services its connector reads from config with those added
 * through addUps. It also checks that config changes show up without rebuilding, and that added
 * services can be removed by name or by instance. The cloud's app id comes from the config's
 * cloud.application.app-id.
 */
package org.springframework.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.boot.MockCloud;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.ServiceInfo;

class DynamicCloudTest {

    private static List<String> ids(Cloud cloud) {
        return cloud.getServiceInfos().stream().map(ServiceInfo::getId).collect(Collectors.toList());
    }

    @Test
    void joinsConfigServicesWithAddedOnes() throws Exception {
        ApplicationConfig cfg = MockCloud.newMock().addUserProvidedService(new PlainServiceInfo("redis", "redis://localhost:6379")).build();
        ConfigCloudConnector connector = new ConfigCloudConnector();
        // The connector is not in a matching cloud until it has loaded properties.
        assertFalse(connector.isInMatchingCloud());
        connector.load(new ApplicationProperties(cfg), null);
        DynamicCloud cloud = new DynamicCloud(connector);
        assertTrue(connector.isInMatchingCloud());
        assertEquals(cfg.getString("cloud.application.app-id"), cloud.getApplicationInstanceInfo().getAppId());
        assertEquals("0", cloud.getApplicationInstanceInfo().getInstanceId());
        assertEquals(List.of("redis"), ids(cloud));

        PlainServiceInfo first = new PlainServiceInfo("kafka", "tcp://localhost:9092");
        PlainServiceInfo second = new PlainServiceInfo("kafka", "tcp://localhost:9093");
        cloud.addUps(first);
        // Both services with the id "kafka" are kept.
        cloud.addUps(second);
        // sentry arrives through config after the cloud was built and still shows up in the list.
        cfg.setLocalProperty("service.sentry.uri", "http://localhost:9000");
        assertTrue(ids(cloud).containsAll(List.of("redis", "sentry", "kafka")));

        assertTrue(cloud.removeUps("kafka"));
        // Removing by name drops one kafka entry, the first added, so second is now the third
        // entry after redis and sentry.
        assertEquals(List.of(second), cloud.getServiceInfos().subList(2, 3));
        assertTrue(cloud.removeUps(second));
        // Removing the same instance again finds nothing and returns false.
        assertFalse(cloud.removeUps(second));
        assertFalse(cloud.removeUps("kafka"));
        // Only redis and sentry, both from config, remain.
        assertEquals(2, ids(cloud).size());
    }
}

/*
 * Checks the config MockCloud builds: identity keys with generated values, user-provided services
 * written as service.<id>.uri keys, a fixed port replacing the generated one, a cfg git repository
 * registered as an HTTP URI, identity taken from classpath application properties, and removal of
 * services by id or by info.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.HostAndPort;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.ups.PlainServiceInfo;

import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.junit.jupiter.api.Test;

class MockCloudTest {

    @Test
    void buildWritesIdentityAndServices() throws Exception {
        ApplicationConfig cfg = MockCloud.newMock().addUserProvidedService(new PlainServiceInfo("redis", "redis://localhost:6379")).build();
        assertEquals("redis://localhost:6379", cfg.getString("service.redis.uri"));
        // Only the shape of generated values is checked, since they differ per build.
        assertTrue(cfg.getString("cloud.application.app-id").startsWith("app-"));
        assertEquals(4, cfg.getString("cloud.application.space_name").length());
        assertEquals("0", cfg.getString("cloud.application.instance_index"));
        assertTrue(cfg.getInteger("cloud.application.port") > 0);
        // Example of a matching name: group-ab:app-cd:3, with word characters after each prefix
        // and digits for the version.
        assertTrue(cfg.getString("cloud.application.name").matches("group-\\w+:app-\\w+:\\d+"));
    }

    @Test
    void appPortReplacesTheFreePort() throws Exception {
        assertEquals(4321, MockCloud.newMock().appPort(4321).build().getInteger("cloud.application.port"));
    }

    @Test
    void withCfgRegistersTheRepository() throws Exception {
        InMemoryRepository repo = new InMemoryRepository(new DfsRepositoryDescription("settings"));
        ApplicationConfig cfg = MockCloud.newMock().withCfg(HostAndPort.fromParts("localhost", 8000), repo).build();
        assertEquals("http://localhost:8000/settings", cfg.getString("service.cfg.uri"));
    }

    @Test
    void fromClasspathAppPropsTakesTheIdentity() throws Exception {
        ApplicationConfig cfg = MockCloud.fromClasspathAppProps().build();
        // These values come from an application properties resource on the test classpath.
        assertEquals("demo-app", cfg.getString("cloud.application.app-id"));
        assertEquals("demo:demo-app:1.2", cfg.getString("cloud.application.name"));
    }

    @Test
    void removeUpsByIdAndByInfo() throws Exception {
        PlainServiceInfo kafka = new PlainServiceInfo("kafka", "tcp://localhost:9092");
        MockCloud mock = MockCloud.newMock().addUserProvidedService(new PlainServiceInfo("redis", "redis://localhost:6379")).addUserProvidedService(kafka);
        assertTrue(mock.removeUps("redis"));
        // A second removal by the same id finds nothing and returns false.
        assertFalse(mock.removeUps("redis"));
        assertTrue(mock.removeUps(kafka));
        // Each build runs after the removals, so removed services leave no key in the result.
        assertFalse(mock.build().containsKey("service.kafka.uri"));
        assertFalse(mock.build().containsKey("service.redis.uri"));
    }
}

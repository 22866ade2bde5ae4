/*
 * Exercises SimpleBootstrap against a MockCloud config holding a redis service and short retry
 * settings. The tests cover retry with actions, fluxes and callables, writing a self-signed key
 * store and using it for TLS, argument handling and bean registration in run, service lookup
 * including scoped names, loading config from a git repository served over HTTP by an embedded
 * Jetty server, and the logging reset and health checks. JUnit makes a new instance per test, so
 * each test gets its own config and bootstrap, and shutdown runs after every test.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.net.HostAndPort;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.common.SelfSignedCertificateGenerator;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.DynamicCloud;

import reactor.core.publisher.Flux;

class SimpleBootstrapTest {
    private final ApplicationConfig cfg;
    private final SimpleBootstrap boot;

    SimpleBootstrapTest() throws Exception {
        cfg = MockCloud.newMock().addUserProvidedService(new PlainServiceInfo("redis", "redis://localhost:6379")).build();
        // Two retries, with ISO-8601 delays of 1 ms first and 10 ms at most, keep the retry test
        // fast and allow three calls in total, as asserted below.
        cfg.setLocalProperty("app.backoff-retry.num", "2");
        cfg.setLocalProperty("app.backoff-retry.first", "PT0.001S");
        cfg.setLocalProperty("app.backoff-retry.max", "PT0.01S");
        boot = new SimpleBootstrap(new ApplicationProperties(cfg));
    }

    @AfterEach
    void shutdown() {
        // Also runs after a test that has already shut down, so a second shutdown must not throw
        // for that test to pass.
        boot.shutdown();
    }

    @Test
    void retriesUntilSuccessOrTheLimit() {
        AtomicInteger calls = new AtomicInteger();
        // Fails on the first two calls and succeeds on the third, within the two allowed retries.
        boot.retry("x", v -> {
            if (calls.incrementAndGet() < 3)
                throw new IOException("failure " + calls);
        });
        assertEquals(3, calls.get());

        calls.set(0);
        // Every call fails, so after three calls retry gives up with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> boot.retry("x", v -> {
            calls.incrementAndGet();
            throw new IOException("always");
        }));
        assertEquals(3, calls.get());

        List<List<Integer>> seen = new ArrayList<>();
        // The flux elements are collected into one list per attempt, and both attempts receive the
        // whole [1, 2].
        boot.retry(Flux.just(1, 2), (List<Integer> list) -> {
            seen.add(list);
            if (seen.size() < 2)
                throw new IOException("once");
        });
        assertEquals(List.of(List.of(1, 2), List.of(1, 2)), seen);

        calls.set(0);
        // retryCallable returns the value of the first successful call, here the second.
        assertEquals("done", boot.retryCallable(() -> {
            if (calls.incrementAndGet() < 2)
                throw new IOException("once");
            return "done";
        }));
    }

    @Test
    void selfSignedKeyStoreIsWrittenOnceAndServesSsl(@TempDir Path home) throws Exception {
        File file = home.resolve("keystore").toFile();
        // The file is absent, so a store is written whose only alias is the configured host.
        boot.createSelfSignedKeyStoreIfAbsent(file);
        KeyStore store = KeyStore.getInstance(file, SelfSignedCertificateGenerator.PASSWORD.toCharArray());
        assertEquals(List.of(cfg.getString("cloud.application.host")), Collections.list(store.aliases()));
        // Building an SSLContext from the written file shows it opens with PASSWORD and that both
        // manager factories initialise from it.
        assertTrue(new SSL().loadKeyStore(file, SelfSignedCertificateGenerator.PASSWORD).build().getProtocol().startsWith("TLS"));
        // Overwriting the file and calling again shows an existing file is left as it is.
        Files.writeString(file.toPath(), "kept");
        boot.createSelfSignedKeyStoreIfAbsent(file);
        assertEquals("kept", Files.readString(file.toPath()));

        String userHome = System.getProperty("user.home");
        // user.home is pointed at the temp dir so the generated store lands there, and restored in
        // finally because the property is JVM-wide.
        System.setProperty("user.home", home.toString());
        try {
            // Generation needs both the self-signed flag and dev mode on; with the flag unset, or
            // dev mode later turned off, the result is empty.
            assertTrue(boot.generateSelfSignedCertificate().isEmpty());
            cfg.setLocalProperty("app.use.self-signed-certificate", "true");
            assertTrue(boot.generateSelfSignedCertificate().isPresent());
            assertTrue(home.resolve("self_signed_keystore").toFile().exists());
            cfg.setLocalProperty("app.dev.mode", "false");
            assertTrue(boot.generateSelfSignedCertificate().isEmpty());
        }
        finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void runTakesArgumentsAndRegistersBeans() throws Exception {
        // The --key=value argument sets the backlog to 12 and the bare "plain" is ignored.
        boot.run("--tcp.socket.backlog=12", "plain");
        assertEquals(12, boot.props().TCP_SOCKET_BACKLOG.get());
        assertSame(boot.props(), boot.getBean(ApplicationProperties.class));
        assertSame(boot.cloud(), boot.getBean(DynamicCloud.class));
        assertEquals(cfg.getString("cloud.application.app-id"), boot.appId());
        // replaceAll removes everything up to the last colon, matching how release keeps the part
        // after the last ':'.
        assertEquals(cfg.getString("cloud.application.name").replaceAll(".*:", ""), boot.release());
        assertEquals(cfg.getInteger("cloud.application.port"), boot.port());
        // platform caches by name, so repeated calls give one instance.
        assertSame(boot.platform("io"), boot.platform("io"));
        boot.shutdown();
        assertFalse(boot.context().isActive());
        // After shutdown the cached platform comes back disposed instead of being recreated.
        assertTrue(boot.platform("io").isDisposed());
    }

    @Test
    void servicesAreFoundThroughTheBootstrap() {
        // The redis service added to the mock is found through the bootstrap's cloud.
        assertTrue(UPSs.findServiceInfoByName(boot, "redis").isPresent());
        PlainServiceInfo scoped = new PlainServiceInfo("prod-redis", "redis://localhost:6380");
        boot.addUps(scoped);
        // An id of the form <scope>-<name> is found by scope and name: "prod" and "redis" find
        // "prod-redis".
        assertSame(scoped, UPSs.findScopedServiceInfoByName("prod", boot, "redis").get());
        assertTrue(boot.removeUps("prod-redis"));
        // With the scoped service removed, the required scoped lookup falls back to the plain
        // redis service.
        assertEquals("redis", UPSs.findScopedRequiredServiceInfoByName("prod", boot, "redis").getId());
        // With neither a scoped nor a plain kafka service, the required lookup throws.
        assertThrows(RuntimeException.class, () -> UPSs.findScopedRequiredServiceInfoByName("prod", boot, "kafka"));
    }

    @Test
    void refreshCfgLoadsTheRepositoryOverHttp() throws Exception {
        InMemoryRepository repo = new InMemoryRepository(new DfsRepositoryDescription("settings"));
        GitServlet git = new GitServlet();
        // Every request gets the one in-memory repository whatever name is asked for;
        // incrementOpen matches the close the servlet makes when done, so the repository stays
        // open across requests.
        git.setRepositoryResolver((req, name) -> {
            repo.incrementOpen();
            return repo;
        });
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(git), "/*");
        // Port 0 binds a free port, read back from the connector after start.
        Server server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(handler);
        server.start();
        try {
            int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
            ApplicationProperties props = new ApplicationProperties(MockCloud.newMock().withCfg(HostAndPort.fromParts("localhost", port), repo).build());
            // Commits application.properties under a folder named after the app id, the layout
            // refreshCfg reads; no.such.key matches no known property.
            commit(repo, props.CLOUD_APP_ID.get(), "tcp.socket.backlog=77\nno.such.key=1\n");
            SimpleBootstrap withCfg = new SimpleBootstrap(props);
            withCfg.run();
            // run cloned the repository and loaded its file into the git layer, so the backlog
            // reads 77.
            assertEquals(77, props.TCP_SOCKET_BACKLOG.get());
            // warnInconsistency returns true once the loaded layer holds the unknown key.
            assertTrue(props.warnInconsistency());
            withCfg.shutdown();
        }
        finally {
            server.stop();
        }
    }

    /**
     * Builds a one-commit history by hand: a file blob in a folder tree in a root tree, committed
     * to refs/heads/master, with HEAD linked to that branch so a clone checks it out.
     */
    private static void commit(InMemoryRepository repo, String folder, String content) throws IOException {
        try (ObjectInserter ins = repo.newObjectInserter()) {
            TreeFormatter files = new TreeFormatter();
            files.append("application.properties", FileMode.REGULAR_FILE, ins.insert(Constants.OBJ_BLOB, content.getBytes(StandardCharsets.UTF_8)));
            TreeFormatter root = new TreeFormatter();
            root.append(folder, FileMode.TREE, ins.insert(files));
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(ins.insert(root));
            commit.setAuthor(new PersonIdent("test", "test@localhost"));
            commit.setCommitter(commit.getAuthor());
            commit.setMessage("cfg");
            RefUpdate ref = repo.updateRef("refs/heads/master");
            ref.setNewObjectId(ins.insert(commit));
            // Objects are flushed before the ref update so the branch never points at an object
            // the repository has not stored.
            ins.flush();
            ref.update();
            repo.updateRef(Constants.HEAD).link("refs/heads/master");
        }
    }

    @Test
    void loggingAndHealth() throws Exception {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        Level before = root.getLevel();
        boot.squashLogging();
        // With app.logging.reset-to unset, the root level stays as it was.
        assertEquals(before, root.getLevel());
        cfg.setLocalProperty("app.logging.reset-to", "ERROR");
        boot.squashLogging();
        assertEquals(Level.ERROR, root.getLevel());
        // Restores the level because the root logger is shared by the whole JVM.
        root.setLevel(before);

        boot.registerHealthCheck("ok", check(HealthCheck.Result.healthy()));
        assertTrue(boot.isHealthy());
        boot.registerHealthCheck("down", check(HealthCheck.Result.unhealthy("down")));
        // One unhealthy check makes the overall result false.
        assertFalse(boot.isHealthy());
    }

    private static HealthCheck check(HealthCheck.Result result) {
        // An anonymous check that always returns the given result.
        return new HealthCheck() {
            @Override
            protected Result check() {
                return result;
            }
        };
    }
}

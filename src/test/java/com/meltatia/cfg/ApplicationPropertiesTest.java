/*
 * Tests the typed properties that ApplicationProperties builds over an ApplicationConfig. They
 * cover defaults that give way to live changes and a retry spec driven by backoff keys. They also
 * cover parsing of lists, sets, maps and class names, and checks that report unknown or redundant
 * keys. External IP lookup is tested against a local UDP responder, along with the helpers that
 * fill a map builder. Each value is read after cfg changes, so the tests confirm that reads are
 * never cached.
 */
package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

class ApplicationPropertiesTest {
    private final ApplicationConfig cfg = ApplicationConfig.create();
    private final ApplicationProperties props = new ApplicationProperties(cfg);

    ApplicationPropertiesTest() throws Exception {
    }

    @Test
    void defaultsGiveWayToChangesAtOnce() {
        // With no layer setting the key, the default of 1024 applies.
        assertEquals(1024, props.TCP_SOCKET_BACKLOG.get());
        cfg.setLocalProperty("tcp.socket.backlog", "7");
        assertEquals(7, props.TCP_SOCKET_BACKLOG.get());
        // out of range is only logged, never clamped
        cfg.setLocalProperty("tcp.socket.timeout", "PT5M");
        // "PT5M" is an ISO-8601 duration, parsed here to five minutes.
        assertEquals(Duration.ofMinutes(5), props.TCP_SOCKET_TIMEOUT.get());
    }

    @Test
    void retryGivesUpAfterTheConfiguredNumber() {
        cfg.setLocalProperty("app.backoff-retry.num", "2");
        cfg.setLocalProperty("app.backoff-retry.first", "PT0.001S");
        cfg.setLocalProperty("app.backoff-retry.max", "PT0.01S");
        AtomicInteger calls = new AtomicInteger();
        // Mono.defer builds a new error on each subscription, so every retry bumps the counter.
        Mono<Object> failing = Mono.defer(() -> Mono.error(new IOException("attempt " + calls.incrementAndGet())));
        // The tiny first and max delays keep the test fast. Once the retries are used up the
        // caller gets an IllegalStateException, not the IOException.
        assertThrows(IllegalStateException.class, () -> failing.retryWhen(props.retry(Schedulers.parallel())).block());
        // Three calls come from one original attempt plus the two retries set by
        // app.backoff-retry.num.
        assertEquals(3, calls.get());
    }

    @Test
    void sentryListsAndCollectionsAreParsed() throws Exception {
        assertTrue(props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE.get().isEmpty());
        // Spaces after commas are tolerated. java.lang.String, which is not a Throwable, and the
        // unknown no.Such are dropped, leaving only IOException.
        cfg.setLocalProperty("sentry.alerts.ex.classes.to.ignore", "java.io.IOException, java.lang.String,no.Such");
        assertEquals(List.of(IOException.class), props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE.get());
        // Messages are split on '~' instead of the comma, so "a, b" stays one entry.
        cfg.setLocalProperty("sentry.alerts.ex.msgs.to.ignore", "a, b~c");
        assertEquals(List.of("a, b", "c"), props.SENTRY_ALERTS_EX_MSGS_TO_IGNORE.get());

        cfg.setLocalProperty("test.values", "1,2,1");
        cfg.setLocalProperty("test.map", "a=1,b=2");
        // As a list, "1,2,1" keeps order and the duplicate; as a set of longs it collapses to two
        // values.
        assertEquals(List.of(1, 2, 1), props.listOfInts("test.values").get());
        assertEquals(Set.of(1L, 2L), props.setOfLongs("test.values").get());
        // Map entries are "key=value" pairs separated by commas.
        assertEquals(Map.of("a", 1, "b", 2), props.mapOfStringInts("test.map").get());
    }

    @Test
    void unknownKeysOfAGitFileAreReported() throws Exception {
        // The app id "demo" selects the file "demo/application.properties" inside the core.GIT_CFG
        // composite.
        cfg.setLocalProperty("cloud.application.app-id", "demo");
        DefaultSettableConfig file = new DefaultSettableConfig();
        file.setProperty("tcp.no-delay", "false");
        ((DefaultCompositeConfig) cfg.getConfig("core.GIT_CFG")).addConfig("demo/application.properties", file);

        // The file holds only the known key tcp.no-delay, so nothing is reported.
        assertFalse(props.warnInconsistency());
        // Naming a file that the composite lacks reports nothing.
        assertFalse(props.warnInconsistency("absent.properties"));
        // The file is changed after it was added and the next check sees the change, so the check
        // reads it live.
        file.setProperty("no.such.key", "1");
        assertTrue(props.warnInconsistency());
    }

    @Test
    void analyzeListsUnknownAndRedundantKeys(@TempDir Path dir) throws Exception {
        // backlog=1024 equals its default and so is redundant, no.such is unknown, and
        // tcp.no-delay is reported on neither stream.
        Path file = Files.writeString(dir.resolve("a.properties"), "tcp.socket.backlog=1024\nno.such=1\ntcp.no-delay=false\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // Autoflush makes sure every line is in the buffers before they are read. Both streams are
        // restored in finally.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            props.analyze(file.toUri().toURL());
        }
        finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertEquals("toRemove: tcp.socket.backlog", out.toString().trim());
        assertEquals("unknown: no.such", err.toString().trim());
    }

    @Test
    void externalIpComesFromDnsUnlessConfigured() throws Exception {
        // A fresh config gives no external IP.
        assertNull(props.externalIp());
        ApplicationProperties configured = new ApplicationProperties(ApplicationConfig.create());
        configured.cfg().setLocalProperty("app.external.ip", "127.0.0.8");
        assertEquals("127.0.0.8", configured.externalIp());

        // Port 0 takes any free port, bound to loopback so the query never leaves the host.
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> answerA(dns, new byte[] { 127, 0, 0, 9 }));
            responder.start();
            ApplicationProperties looked = new ApplicationProperties(ApplicationConfig.create());
            looked.cfg().setLocalProperty("app.dns.query", "dns://127.0.0.1:" + dns.getLocalPort() + "/myip.test");
            assertEquals("127.0.0.9", looked.externalIp());
            // The join is bounded so a responder that never got a query can't hang the test.
            responder.join(5000);
        }
    }

    // answers one query with a single A record
    private static void answerA(DatagramSocket dns, byte[] ip) {
        try {
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            dns.receive(query);
            ByteBuffer reply = ByteBuffer.allocate(512);
            reply.put(query.getData(), 0, query.getLength());
            reply.putShort(2, (short) 0x8180).putShort(6, (short) 1).putShort(8, (short) 0).putShort(10, (short) 0);
            reply.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(ip);
            // Only the written bytes, up to position, go back to the sender's address.
            dns.send(new DatagramPacket(reply.array(), reply.position(), query.getSocketAddress()));
        }
        catch (IOException err) {
            // The Runnable can't throw a checked exception, so the IOException is wrapped.
            throw new IllegalStateException(err);
        }
    }

    @Test
    void putValueFallsBackAndPutValueIfPresentSkips() {
        cfg.setLocalProperty("test.present", "p");
        ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
        props.putValueIfPresent("test.present", map);
        props.putValueIfPresent("test.absent", map);
        // test.other is unset, so the fallback is stored under the key; putValueIfPresent instead
        // skipped test.absent.
        props.putValue("test.other", map, "fallback");
        assertEquals(Map.of("test.present", "p", "test.other", "fallback"), map.build());
    }
}

/*
 * Tests how ApplicationConfig layers its properties, how it loads default and local dev files, and
 * how ApplicationProperties decodes a pattern list from it. Under JUnit 5's default per-method
 * lifecycle each test gets new cfg and props fields. So local values set in one test never leak
 * into another; only the system property is global and needs explicit cleanup.
 */
package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationConfigTest {
    /**
     * props reads through this same cfg, so a value set on cfg shows up in props at once, as the
     * pattern test relies on.
     */
    private final ApplicationConfig cfg = ApplicationConfig.create();
    private final ApplicationProperties props = new ApplicationProperties(cfg);

    ApplicationConfigTest() throws Exception {
    }

    @Test
    void localWinsOverCommandLineOverSystemOverDefault() throws Exception {
        String key = "test.layer";
        // the system layer is read when the config is made
        System.setProperty(key, "system");
        try {
            // The field cfg was built before setProperty ran, so a fresh config is needed for the
            // system layer to hold "system".
            ApplicationConfig cfg = ApplicationConfig.create();
            cfg.setDefaultProperty(key, "default");
            // A default is set, yet the system value still wins, because defaults are the lowest
            // layer.
            assertEquals("system", cfg.getString(key));
            cfg.setCmdLineParams(key, "cmd");
            assertEquals("cmd", cfg.getString(key));
            cfg.setLocalProperty(key, "local");
            assertEquals("local", cfg.getString(key));
            // Clearing both upper layers drops the result back to the system value, not to the
            // default.
            cfg.clearLocalProperty(key);
            cfg.clearCmdLineParams(key);
            assertEquals("system", cfg.getString(key));
        }
        finally {
            // Cleared in finally so later configs in the same JVM never see test.layer, even when
            // an assertion fails.
            System.clearProperty(key);
        }
    }

    @Test
    void defaultsLoadFromResourceAndClearAtOnce() throws Exception {
        // The leading slash makes Class.getResource look from the classpath root instead of this
        // class's package.
        cfg.loadDefaultPropsFromResource(getClass().getResource("/local-dev-template.properties"));
        assertEquals("template", cfg.getString("dev.source"));
        cfg.clearAllDefaultProperties();
        // containsKey is false after the clear, so no other layer holds dev.source either.
        assertFalse(cfg.containsKey("dev.source"));
    }

    @Test
    void localDevPropertiesPreferTheUsersFileThenTheTemplate() throws Exception {
        cfg.loadLocalDevProperties("tester");
        assertEquals("user", cfg.getString("dev.source"));
        // no user .conf, so the template's HOCON list is flattened into the local layer
        assertEquals(List.of("x", "y"), props.listOfStrings("dev.list").get());

        ApplicationConfig other = ApplicationConfig.create();
        // For "nobody" the only source is the template, so its value shows through.
        other.loadLocalDevProperties("nobody");
        assertEquals("template", other.getString("dev.source"));
    }

    @Test
    void localDevConfIsReadFromAJar(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("dev.jar");
        // The jar holds a single conf entry named after "jarred", which the lookup below must
        // find.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new ZipEntry("local-dev-jarred.conf"));
            out.write("dev.jarred = yes".getBytes(StandardCharsets.UTF_8));
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The parent is the previous loader, so resources outside the jar still resolve while the
        // jar is searched.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, previous)) {
            thread.setContextClassLoader(loader);
            cfg.loadLocalDevProperties("jarred");
        }
        finally {
            // The previous loader is restored in finally so later tests don't search a closed jar.
            thread.setContextClassLoader(previous);
        }
        // The value is still there after the loader was closed, so the load copied it into cfg.
        assertEquals("yes", cfg.getString("dev.jarred"));
    }

    @Test
    void patternListsAreDecoded() {
        // Entries are split on the comma; "b?c" makes b optional and so matches "c".
        cfg.setLocalProperty("test.patterns", "a+,b?c");
        List<Pattern> patterns = props.listOfPatterns("test.patterns").get();
        assertTrue(patterns.get(0).matcher("aaa").matches());
        assertTrue(patterns.get(1).matcher("c").matches());
    }
}

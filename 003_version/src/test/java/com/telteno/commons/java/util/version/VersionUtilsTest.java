/*
 * Checks how VersionUtils finds a class's Implementation-Version and target folder in three cases:
 * the class comes from a jar whose manifest holds the version; the class comes from target/classes
 * with a module jar beside it; or neither applies, so defaults are used. Each case loads a fresh
 * copy of Probe from a temporary location so the location, not the test classpath, decides the
 * result.
 */
package com.telteno.commons.java.util.version;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    public static class Probe {
    }

    /**
     * Resource path of Probe's class file, for example a/b/C$Probe.class, used both to read its
     * bytes and to name the jar entry.
     */
    private static final String PROBE_PATH = Probe.class.getName().replace('.', '/') + ".class";

    /**
     * Writes a jar whose manifest carries the given Implementation-Version; with withProbe false
     * the jar holds only the manifest.
     */
    private static File jar(File file, String version, boolean withProbe) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
             InputStream probe = Probe.class.getClassLoader().getResourceAsStream(PROBE_PATH)) {
            if (withProbe) {
                out.putNextEntry(new JarEntry(PROBE_PATH));
                probe.transferTo(out);
            }
        }
        return file;
    }

    /**
     * A null parent means Probe can only come from location, giving a separate Class whose code
     * source is that jar or folder.
     */
    private static Class<?> load(File location) throws Exception {
        return new URLClassLoader(new URL[] {location.toURI().toURL()}, null).loadClass(Probe.class.getName());
    }

    @Test
    void readsTheImplementationVersionFromTheJarOfTheClass() throws Exception {
        Class<?> probe = load(jar(Files.createTempFile("probe", ".jar").toFile(), "9.56.1 (release#1f, 0)", true));
        assertEquals("9.56.1 (release#1f, 0)", VersionUtils.getImplementationVersion(probe));
        // versionOf keeps only the leading version, and buildOf drops the zero timestamp when
        // printed.
        assertEquals("9.56.1", FscVersion.versionOf(probe).toString());
        assertEquals("9.56.1 (release#1f)", Build.buildOf(probe).toString());
        // A class loaded from a jar has no target folder.
        assertNull(VersionUtils.getTargetFolder(probe));
    }

    @Test
    void readsTheModuleJarBesideTargetClassesInDevelopment() throws Exception {
        // Builds the development layout <temp>/<module>/target/classes, with a jar named
        // "<module>-1.0.jar" in target holding only the manifest.
        Path target = Files.createTempDirectory("module").resolve("target");
        Path classFile = target.resolve("classes").resolve(PROBE_PATH);
        Files.createDirectories(classFile.getParent());
        try (InputStream probe = Probe.class.getClassLoader().getResourceAsStream(PROBE_PATH)) {
            Files.copy(probe, classFile);
        }
        jar(target.resolve(target.getParent().getFileName() + "-1.0.jar").toFile(), "9.60.2 (dev)", false);
        Class<?> probe = load(target.resolve("classes").toFile());
        // The target folder is the parent of classes, and the version comes from the jar beside
        // it.
        assertEquals(target.toFile(), VersionUtils.getTargetFolder(probe));
        assertEquals(FscVersion.parseFscVersion("9.60.2"), FscVersion.versionOf(probe));
    }

    @Test
    void fallsBackToTheDefaultVersionAndFindsTarget() {
        // A JDK class has no such manifest version, so the default "10.00.1 (master, 0)" is
        // returned.
        assertEquals("10.00.1 (master, 0)", VersionUtils.getImplementationVersion(String.class));
        assertEquals(new Build(FscVersion.parseFscVersion("10.00.1"), "master", 0, null), Build.buildOf(String.class));
        // The test runs with the module folder as working directory, so both main and test classes
        // sit under its target folder.
        File target = new File("target").getAbsoluteFile();
        assertEquals(target, VersionUtils.getTargetFolder(VersionUtils.class));
        assertEquals(target, VersionUtils.getTargetFolder(VersionUtilsTest.class));
        assertNull(VersionUtils.getTargetFolder(String.class));
    }
}

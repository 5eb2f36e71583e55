package com.telteno.commons.java.util.version;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public abstract class VersionUtils {
    public static String getImplementationVersion(final Class<?> klass) {
        String version = klass.getPackage().getImplementationVersion();
        if (version == null) {
            version = getImplementationVersionFromJarInDevelopmentEnvironment(klass);
        }
        if (version == null) {
            // The fallback is a complete build descriptor, so both Build.parseBuild and
            // FscVersion.parseFscVersion accept it; timestamp 0 means none.
            version = "10.00.1 (master, 0)";
        }
        return version;
    }

    private static String getImplementationVersionFromJarInDevelopmentEnvironment(final Class<?> klass) {
        final File targetFolder = getTargetFolder(klass);
        if (targetFolder == null)
            return null; // not in development environment
        final File moduleFolder = targetFolder.getParentFile();
        if (moduleFolder == null)
            return null;
        // Prefers a jar whose name starts with the module folder name and has more after it, e.g.
        // mod-1.0.jar in folder mod. The name is quoted so regex characters in it count literally.
        // Otherwise any jar is taken.
        final File moduleJar = findModuleJar(targetFolder,
                                             "\\Q" + moduleFolder.getName() + "\\E.+\\.jar",
                                             ".+\\.jar");
        if (moduleJar == null)
            return null;
        try (final JarFile jarFile = new JarFile(moduleJar)
        ) {
            final Object implVersion = jarFile.getManifest().getMainAttributes().get(Attributes.Name.IMPLEMENTATION_VERSION);
            if (implVersion instanceof String)
                return (String) implVersion;
        } catch (final IOException e) {
            // ignore
        }

        return null;
    }

    /**
     * <p>Returns directory <code>target</code> of project containing specified class, if it is called from development
     * environment. Returns <code>null</code> in case when the code is not from the <code>target</code> version of that
     * class (i.e. when the class file is a part of jar file).
     *
     * @param klass the class
     *
     * @return directory <code>target</code> containing specified class, if it is called from development
     *         environment. Returns <code>null</code> in case when the code is not from the <code>target</code> version of that
     *         class
     */
    public static File getTargetFolder(final Class<?> klass) {
        // expected layout: <jar module>/target/classes/<package>/<class>.class
        final URL url = klass.getResource(klass.getName().substring(klass.getPackage().getName().length() + 1) + ".class");
        // Classes loaded from a jar have a jar: URL and are treated as not in development.
        if (url == null || !url.getProtocol().equals("file")) {
            return null; // not in development environment
        }
        final File targetFolder = getTargetFolder(klass, url);
        if (targetFolder == null || !targetFolder.getName().equalsIgnoreCase("target")) {
            return null; // not in development environment
        }
        return targetFolder;
    }

    private static File getTargetFolder(final Class<?> klass, final URL url) {
        final String classFilePath = new File(getPath(url)).getAbsolutePath();
        // Cuts the class's own path off below the class-path root; the dotted name has the same
        // length as the slashed path. For /w/mod/target/classes/a/b/C.class and name a.b.C, 11
        // characters go, leaving /w/mod/target/classes/, whose parent is /w/mod/target.
        final String classPathLocation = classFilePath.substring(0, classFilePath.length() - (klass.getName().length() + ".class".length()));
        return new File(classPathLocation).getParentFile();
    }

    private static String getPath(final URL url) {
        try {
            // URI.getPath decodes escapes such as %20, so folders with spaces resolve.
            return url.toURI().getPath();
        } catch (final URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static File findModuleJar(final File targetFolder, final String... regexps) {
        for (final String regexp : regexps) {
            // listFiles returns null when the folder cannot be read, and its order is unspecified,
            // so with several matches the jar picked is not fixed.
            final File[] jars = targetFolder.listFiles((dir, name) -> name.matches(regexp));
            if (jars != null && jars.length >= 1) {
                return jars[0];
            }
        }
        return null;
    }
}

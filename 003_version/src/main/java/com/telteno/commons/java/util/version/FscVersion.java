package com.telteno.commons.java.util.version;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FSC version with {@link #getMajorVersion() major}, {@link #getMinorVersion() minor}, and
 * {@link #getServiceReleaseVersion() service release} version components. Optionally there may exists
 * {@link #buildNumber build} number component. It is perceived not as part of version but as version extension.
 *
 * For full build information see {@link Build}.
 *
 * @see Build
 */
public final class FscVersion implements Comparable<FscVersion>, Serializable {
    private static final long serialVersionUID = -329863973195106769L;
    /**
     * Minor and service release are one digit each. The build number is any run of digits after an
     * optional minus, which is matched but dropped. "9.56.1" gives 9, 5, 6, build 1; "10.00.1"
     * gives 10, 0, 0, build 1; "9.5" gives 9, 5, 0 and no build number.
     */
    private static final Pattern DEFAULT_VERSION_PATTERN =
            Pattern.compile("(\\d+)\\.(\\d)(\\d)?(?:\\.-?(\\d+))?");

    /** FscVersion of the currently running JVM program. It is <code>null</code> only while it is being initialized. */
    private static final FscVersion CURRENT = versionOf(FscVersion.class);

    /**
     * CURRENT is initialized above, before this line runs; its value is already in place then only
     * because this is a compile-time constant.
     */
    private static final int NO_BUILD_NUMBER = 0;

    private final int majorVersion;
    private final int minorVersion;
    private final int serviceReleaseVersion;
    private final int buildNumber; // can be 0, if absent

    /**
     * <p>Creates version of passed class based on its implementation version ({@link VersionUtils#getImplementationVersion(Class)}).</p>
     *
     * @param klass the class
     *
     * @return version of specified class
     */
    public static FscVersion versionOf(final Class klass) {
        return parseFscVersion(VersionUtils.getImplementationVersion(klass));
    }

    /**
     * Null and any malformed string give false; int overflow also arrives here as
     * IllegalArgumentException.
     */
    public static boolean isValidFscVersion(final String versionStr) {
        if (versionStr == null)
            return false;

        try {
            parseFscVersion(versionStr);
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public static FscVersion parseFscVersion(final String versionStr) throws IllegalArgumentException {
        return parseFscVersion(versionStr, DEFAULT_VERSION_PATTERN);
    }

    public static FscVersion parseFscVersion(final String versionStr, final Pattern versionPattern) throws IllegalArgumentException {
        // An exact match with the current version's string returns the shared instance without
        // running the pattern. A null string fails this comparison and then throws
        // NullPointerException below.
        if (CURRENT != null && CURRENT.toString().equals(versionStr))
            return CURRENT; // version with same String is always equal
        Objects.requireNonNull(versionStr);

        final Matcher matcher = versionPattern.matcher(versionStr);
        // lookingAt, not matches: only the start must match, so text after the version, such as a
        // branch in parentheses, is ignored.
        if (!matcher.lookingAt()) {
            throw new IllegalArgumentException("Version '" + versionStr + "' does not match version pattern '" + versionPattern.pattern() + "'");
        }
        try {
            final int majorVersion = Integer.parseInt(matcher.group(1));
            final int minorVersion = parseIntIfNotEmpty(matcher.group(2), 0);
            final int serviceReleaseVersion = parseIntIfNotEmpty(matcher.group(3), 0);
            // An absent build number becomes 0, so "9.56" and "9.56.0" are equal and both print as
            // "9.56".
            final int buildNumber = parseIntIfNotEmpty(matcher.group(4), NO_BUILD_NUMBER);

            return createFscVersion(majorVersion, minorVersion, serviceReleaseVersion, buildNumber);
        } catch (final NumberFormatException ex) {
            // Reached when a group fits the pattern but exceeds int, e.g. a major version of
            // eleven digits.
            throw new IllegalArgumentException("Version has invalid format: " + versionStr, ex);
        }
    }

    private static int parseIntIfNotEmpty(final String s, final int valueForEmptyString) {
        if (s == null || s.isEmpty())
            return valueForEmptyString;
        else
            return Integer.parseInt(s);
    }

    public static FscVersion createFscVersion(final int majorVersion,
                                              final int minorVersion,
                                              final int serviceReleaseVersion,
                                              final int buildNumber) {
        // Any version equal to the current one comes back as that same instance; equals still
        // compares components, so identity is only a shortcut.
        if (CURRENT != null && CURRENT.componentsEqual(majorVersion, minorVersion, serviceReleaseVersion, buildNumber))
            return CURRENT; // version with same String is always equal
        else
            return new FscVersion(majorVersion, minorVersion, serviceReleaseVersion, buildNumber);
    }

    private FscVersion(final int majorVersion,
                       final int minorVersion,
                       final int serviceReleaseVersion,
                       final int buildNumber) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.serviceReleaseVersion = serviceReleaseVersion;
        this.buildNumber = buildNumber;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public String getMajorVersionString() {
        return Integer.toString(majorVersion);
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getMinorVersionString() {
        return Integer.toString(minorVersion);
    }

    public int getServiceReleaseVersion() {
        return serviceReleaseVersion;
    }

    public String getServiceReleaseVersionString() {
        return Integer.toString(serviceReleaseVersion);
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getBuildNumberString() {
        return Integer.toString(buildNumber);
    }

    /**
     * Goes straight to the constructor, so the result is never the shared CURRENT instance, even
     * when equal to it.
     */
    public FscVersion withoutBuildNumber() {
        return new FscVersion(majorVersion, minorVersion, serviceReleaseVersion, NO_BUILD_NUMBER);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + majorVersion;
        result = prime * result + minorVersion;
        result = prime * result + serviceReleaseVersion;
        result = prime * result + buildNumber;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof FscVersion) {
            final FscVersion that = (FscVersion)obj;
            return componentsEqual(that.majorVersion, that.minorVersion, that.serviceReleaseVersion, that.buildNumber);
        }
        return false;
    }

    private boolean componentsEqual(final int majorVersion, final int minorVersion, final int serviceReleaseVersion, final int buildNumber) {
        return majorVersion == this.majorVersion &&
               minorVersion == this.minorVersion &&
               serviceReleaseVersion == this.serviceReleaseVersion &&
               buildNumber == this.buildNumber;
    }

    /**
     * Compares versions by major, minor, service release version and build number, in this order.
     *
     * @param that the version to be compared.
     *
     * @return <ul>
     *         <li>negative integer, if this version is smaller alien version
     *         <li>positive integer, if this version is greater than alien version
     *         <li>zero, if this and alien version are equals
     *         </ul>
     */
    @Override
    public int compareTo(final FscVersion that) {
        if (this.majorVersion > that.majorVersion)
            return 1;
        if (this.majorVersion < that.majorVersion)
            return -1;
        if (this.minorVersion > that.minorVersion)
            return 1;
        if (this.minorVersion < that.minorVersion)
            return -1;
        if (this.serviceReleaseVersion > that.serviceReleaseVersion)
            return 1;
        if (this.serviceReleaseVersion < that.serviceReleaseVersion)
            return -1;
        // No build number (0) sorts before any positive build number of the same release.
        if (this.buildNumber > that.buildNumber)
            return 1;
        if (this.buildNumber < that.buildNumber)
            return -1;

        return 0;
    }

    private transient String versionString;

    @Override
    public String toString() {
        if (versionString == null) {
            // Minor and service release are joined without a separator, mirroring the one-digit
            // groups of the pattern. The string parses back to equal components only when both are
            // 0–9 and the build number is not negative.
            versionString = Integer.toString(majorVersion) + '.' +
                            minorVersion +
                            serviceReleaseVersion + (buildNumber != NO_BUILD_NUMBER ? "." + buildNumber : "");
        }
        return versionString;
    }
}

package com.telteno.commons.java.util.version;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A descriptor of the product build consisting of {@link #getVersion() version} ({@link FscVersion}), {@link #branch branch name},
 * {@link #getTimestamp() timestamp}, and optional {@link #getBuildId() build id}. The build descriptor can be returned as a
 * single {@link String} that consists of all above structure elements with this format:
 * <pre>
 * &lt;version&gt; (&lt;branch&gt;[#&lt;buildId&gt;][, &lt;timestamp in UTC&gt;])
 * </pre>
 *
 * Examples:
 * <pre>
 * 10.00.1 (master)
 * 9.56.1 (integration#8210666)
 * 9.56.1 (branch)
 * </pre>
 *
 * @see FscVersion
 */
public final class Build {
    /**
     * Version takes digits, dots and hyphens; FscVersion does the real check. Branch stops at
     * whitespace, ',' or '#', so a branch name cannot contain them. The timestamp is either epoch
     * millis or anything up to ')' ending in " UTC", as printTimestamp writes it.
     */
    private static final Pattern BUILD_DESCRIPTION_PATTERN =
            Pattern.compile("\\s*" +
                            "([\\d\\.-]+)" +    // version
                            "\\s*" +
                            "\\(" +
                            "\\s*" +
                            "([^\\s,#]+)" +     // branch name
                            "(?:#(\\p{XDigit}+))?" + // build id (optional)
                            "\\s*(?:,\\s*(\\d+|[^)]+ UTC)\\s*)?" + // timestamp (optional), millis or as printed
                            "\\)" +
                            "\\s*");
    /**
     * SHORT style prints hours and minutes only. A printed timestamp therefore parses back
     * truncated to the minute, and the rebuilt Build is not equal to the original. The fixed zone
     * is what lets Instant.from resolve the parsed local date-time.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                                                                                  .withLocale(Locale.ENGLISH)
                                                                                  .withZone(ZoneOffset.UTC);

    private final FscVersion version;
    private final String branch;
    private final long timestamp;
    private final String buildId;

    /**
     * <p>Creates build of specified class based on it's version ({@link VersionUtils#getImplementationVersion(Class)}).</p>
     *
     * @param klass the class
     *
     * @return build of specified class
     */
    public static Build buildOf(final Class klass) {
        // With no version from the manifest or a development jar, the fallback descriptor from
        // VersionUtils is parsed. A manifest value not in descriptor form throws
        // IllegalArgumentException.
        return parseBuild(VersionUtils.getImplementationVersion(klass));
    }

    /**
     * <p>Parses build descriptor.</p>
     *
     * @param buildDescription the build descriptor
     *
     * @return build
     */
    public static Build parseBuild(final String buildDescription) {
        Objects.requireNonNull(buildDescription);
        final Matcher matcher = BUILD_DESCRIPTION_PATTERN.matcher(buildDescription);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Build description '" + buildDescription + "' does not match pattern '" + BUILD_DESCRIPTION_PATTERN.pattern() + "'");
        }
        final String version = matcher.group(1);
        final String branchName = matcher.group(2);
        final String buildId = matcher.group(3);
        final String timestamp = matcher.group(4);
        try {
            return new Build(FscVersion.parseFscVersion(version),
                             branchName,
                             timestamp == null ? 0 : (timestamp.isEmpty() ? 0 : parseTimestamp(timestamp)),
                             buildId);
        } catch (final NumberFormatException | DateTimeParseException e) {
            throw new IllegalArgumentException("Cannot parse build description: timestamp is invalid: " + timestamp, e);
        }
    }

    /**
     * <p>Returns timestamp as string in the short localized date-time format in UTC, followed by
     * <code>UTC</code>. This method uses {@link Locale#ENGLISH} locale.</p>
     *
     * @param timestamp the timestamp, milliseconds since the epoch
     *
     * @return date-time as string
     */
    public static String printTimestamp(final long timestamp) {
        final StringBuilder builder = new StringBuilder();
        printTimestamp(timestamp, builder);
        return builder.toString();
    }

    private static void printTimestamp(final long timestamp, final StringBuilder builder) {
        builder.append(TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(timestamp))).append(' ').append("UTC");
    }

    private static long parseTimestamp(final String timestamp) {
        // The formatter neither writes nor accepts the " UTC" suffix, so those 4 characters are
        // cut before parsing; anything else is read as millis.
        return timestamp.endsWith(" UTC")
               ? Instant.from(TIMESTAMP_FORMATTER.parse(timestamp.substring(0, timestamp.length() - 4))).toEpochMilli()
               : Long.parseLong(timestamp);
    }

    /**
     * <p>Creates build with specified version, branch name, timestamp and build id.</p>
     *
     * @param version   the version of the build
     * @param branch    the branch name of the build
     * @param timestamp the build timestamp, milliseconds since the epoch
     * @param buildId   the build id
     */
    public Build(final FscVersion version,
                 final String branch,
                 final long timestamp,
                 final String buildId) {
        // Build id may be null when there is no '#' part; version and branch may not.
        Objects.requireNonNull(version);
        Objects.requireNonNull(branch);
        this.version = version;
        this.branch = branch;
        this.timestamp = timestamp;
        this.buildId = buildId;
    }

    /**
     * <p>Returns version of this build.</p>
     *
     * @return version of this build ({@link FscVersion})
     */
    public FscVersion getVersion() {
        return version;
    }

    /**
     * <p>Returns branch name of this build.</p>
     *
     * @return branch name of this build
     */
    public String getBranch() {
        return branch;
    }

    /**
     * <p>Returns timestamp of this build, milliseconds since the epoch.</p>
     *
     * @return timestamp of this build
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * <p>Returns build id of this build.</p>
     *
     * @return build id of this build
     */
    public String getBuildId() {
        return buildId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Build that = (Build) o;

        return version.equals(that.version) && branch.equals(that.branch) && timestamp == that.timestamp && Objects.equals(buildId, that.buildId);
    }

    @Override
    public int hashCode() {
        int result = version.hashCode();
        result = 31 * result + branch.hashCode();
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        // A null build id adds nothing, consistent with the null-safe comparison in equals.
        if (buildId != null) {
            result = 31 * result + buildId.hashCode();
        }
        return result;
    }

    private transient String buildString = null;

    /**
     * <p>Returns build descriptor. May look like
     * <pre>
     * 10.00.1 (master#1a2b, &lt;timestamp&gt; UTC)
     * </pre>
     *
     * @return build descriptor
     */
    @Override
    public String toString() {
        // The fields are final, so racing threads build the same string; the cache only saves
        // repeat work.
        if (buildString == null) {
            final StringBuilder builder = new StringBuilder(version.toString()).append(" (").append(branch);
            if (buildId != null) {
                builder.append('#').append(buildId);
            }
            // 0 means no timestamp, so a build stamped exactly at the epoch prints none.
            if (timestamp != 0) {
                builder.append(", ");
                printTimestamp(timestamp, builder);
            }
            builder.append(')');
            buildString = builder.toString();
        }
        return buildString;
    }
}

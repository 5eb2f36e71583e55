/*
 * Checks parsing and printing of build descriptors shaped like "version (branch#id, timestamp)",
 * including the optional id and timestamp and rejection of malformed input.
 */
package com.telteno.commons.java.util.version;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BuildTest {

    @Test
    void parsesAndPrintsBuildDescriptors() {
        // Spaces around every part are accepted; 86,400,000 ms is one day after the epoch, which
        // prints as 1/2/70 in UTC.
        Build build = Build.parseBuild(" 9.56.1 ( integration#82a0F6 , 86400000 ) ");
        assertEquals(new Build(FscVersion.parseFscVersion("9.56.1"), "integration", 86_400_000L, "82a0F6"), build);
        assertEquals("9.56.1 (integration#82a0F6, 1/2/70, 12:00 AM UTC)", build.toString());
        assertEquals("1/1/70, 12:00 AM UTC", Build.printTimestamp(0));
        Build stamped = new Build(FscVersion.parseFscVersion("9.56.1"), "branch", 1_797_003_000_000L, null);
        // toString output parses back to an equal Build even with a null id.
        assertEquals(stamped, Build.parseBuild(stamped.toString()));

        Build plain = Build.parseBuild("10.00.1 (master)");
        assertNull(plain.getBuildId());
        assertEquals(0, plain.getTimestamp());
        // A zero timestamp is left out of the printed form, so "(master, 0)" prints as "(master)".
        assertEquals("10.00.1 (master)", plain.toString());
        assertEquals("10.00.1 (master)", Build.parseBuild("10.00.1 (master, 0)").toString());
    }

    @Test
    void rejectsBadDescriptors() {
        assertThrows(IllegalArgumentException.class, () -> Build.parseBuild("9.56.1"));
        // An id of "xyz" is rejected, while "82a0F6" above is accepted.
        assertThrows(IllegalArgumentException.class, () -> Build.parseBuild("9.56.1 (master#xyz)"));
        assertThrows(IllegalArgumentException.class, () -> Build.parseBuild("-1 (master)"));
        // The timestamp is larger than Long.MAX_VALUE (about 9.22e18), so it cannot be parsed and
        // is rejected.
        assertThrows(IllegalArgumentException.class, () -> Build.parseBuild("9.56.1 (master, 99999999999999999999)"));
    }
}

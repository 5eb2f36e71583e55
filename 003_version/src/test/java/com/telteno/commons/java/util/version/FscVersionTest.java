/*
 * Checks how FscVersion parses, builds, compares, prints and validates versions.
 */
package com.telteno.commons.java.util.version;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FscVersionTest {

    @Test
    void parsesCreatesComparesAndPrintsVersions() {
        FscVersion version = FscVersion.parseFscVersion("9.56.12");
        // "9.56.12" maps to the parts 9, 5, 6 and 12: the two digits after the first dot become
        // two separate parts.
        assertEquals(FscVersion.createFscVersion(9, 5, 6, 12), version);
        assertEquals("9.56.12", version.toString());
        assertEquals("9.56", version.withoutBuildNumber().toString());
        // A one-digit minor part is printed padded to two digits, so "10.0" prints as "10.00".
        assertEquals("10.00", FscVersion.parseFscVersion("10.0").toString());

        assertTrue(version.compareTo(FscVersion.parseFscVersion("9.56.13")) < 0);
        assertTrue(version.compareTo(FscVersion.parseFscVersion("9.60")) < 0);
        assertTrue(version.compareTo(FscVersion.parseFscVersion("10.00")) < 0);
        // A version with a build number sorts after the same version without one.
        assertTrue(version.compareTo(version.withoutBuildNumber()) > 0);
        assertEquals(0, version.compareTo(FscVersion.parseFscVersion("9.56.12")));
    }

    @Test
    void rejectsStringsThatDoNotMatch() {
        assertThrows(IllegalArgumentException.class, () -> FscVersion.parseFscVersion("v9.56"));
        // A build number of 99999999999 is larger than the int maximum 2147483647 and is rejected.
        assertThrows(IllegalArgumentException.class, () -> FscVersion.parseFscVersion("9.56.99999999999"));
        assertFalse(FscVersion.isValidFscVersion("abc"));
        // isValidFscVersion returns false for null rather than throwing.
        assertFalse(FscVersion.isValidFscVersion(null));
        assertTrue(FscVersion.isValidFscVersion("9.56.1"));
    }
}

/*
 * Tests a message source built from this test class and Second: code lookup, locale choice,
 * argument formatting, default messages and the fallback when nothing resolves.
 */
package com.telteno.commons.java.spring.context;

import static java.util.Locale.ENGLISH;
import static java.util.Locale.GERMAN;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.DefaultMessageSourceResolvable;

class ResourceUtilsMessageSourceTest {

    static class Second {
    }

    private final ResourceUtilsMessageSource source = new ResourceUtilsMessageSource(ResourceUtilsMessageSourceTest.class, Second.class);

    private String resolve(String[] codes, Object[] args, String defaultMessage) {
        return source.getMessage(new DefaultMessageSourceResolvable(codes, args, defaultMessage), ENGLISH);
    }

    @Test
    void resolvesMessagesFromTheOwnersBundles() {
        assertEquals("first", source.getMessage("shared", null, ENGLISH));
        assertEquals("from second", source.getMessage("second", null, "default", ENGLISH));
        assertEquals("Hello Ann", source.getMessage("greeting", new Object[] {"Ann"}, ENGLISH));
        assertEquals("Hallo Ann", source.getMessage("greeting", new Object[] {"Ann"}, GERMAN));
        assertEquals("Hi Ann", source.getMessage("missing", new Object[] {"Ann"}, "Hi {0}", ENGLISH));
        // A code that resolves nowhere, with no default, yields the code itself instead of
        // throwing.
        assertEquals("missing", source.getMessage("missing", null, ENGLISH));

        // Among several codes the first that resolves is used, so "greeting" is formatted with Bo.
        // When none resolves, the default message is formatted. With neither, the test expects
        // "code.b" and not the blank first code.
        assertEquals("Hello Bo", resolve(new String[] {"missing", "greeting", "shared"}, new Object[] {"Bo"}, null));
        assertEquals("Default Bo", resolve(new String[] {"missing"}, new Object[] {"Bo"}, "Default {0}"));
        assertEquals("code.b", resolve(new String[] {" ", "code.b"}, null, null));
    }
}

/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.lang;

import java.util.Arrays;
import java.util.Objects;

public abstract class AssertUtils {
    public static void checkParamIsNotEmpty(Object[] param) {
        if (param.length == 0) {
            throw new IllegalArgumentException("Parameter must not be empty");
        }
    }

    public static void checkContainsNoNulls(Object[] param) {
        if (Arrays.stream(param).anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Parameter must not contain nulls");
        }
    }
}

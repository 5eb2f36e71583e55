/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.lang;

public abstract class StringUtils {
    public static boolean isNoneBlank(CharSequence... values) {
        return org.apache.commons.lang3.StringUtils.isNoneBlank(values);
    }
}

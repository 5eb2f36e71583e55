/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.util;

public enum ResourceImportance {
    REQUIRED, OPTIONAL
}

/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.json.util;

import com.fasterxml.jackson.core.JsonFactory;

public abstract class JsonUtils {
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    public static JsonFactory jsonFactory() {
        return JSON_FACTORY;
    }
}

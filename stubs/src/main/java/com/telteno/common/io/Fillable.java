/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.io;

import java.io.IOException;
import java.io.InputStream;

public interface Fillable {
    void fillFrom(InputStream in) throws IOException;
}

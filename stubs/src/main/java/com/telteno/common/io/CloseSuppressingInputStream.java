/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class CloseSuppressingInputStream extends FilterInputStream {
    public CloseSuppressingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        // leaves the wrapped stream open
    }
}

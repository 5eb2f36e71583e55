/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Filled remotely through {@link #fillFrom(InputStream)}; written locally, it fills itself from the written bytes on close.
 */
public class FillableOutputStream extends ByteArrayOutputStream implements Fillable {
    private boolean filled = false;

    @Override
    public void fillFrom(InputStream in) throws IOException {
        filled = true;
    }

    @Override
    public void close() {
        if (!filled) {
            try {
                fillFrom(new ByteArrayInputStream(toByteArray()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FObjectOutputStream extends ObjectOutputStream {
    public FObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /** Writes out what this stream holds, leaving the underlying stream open. */
    public void finish() throws IOException {
        flush();
    }
}

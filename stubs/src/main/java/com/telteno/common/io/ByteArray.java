/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.io;

public class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getSize() {
        return bytes.length;
    }
}

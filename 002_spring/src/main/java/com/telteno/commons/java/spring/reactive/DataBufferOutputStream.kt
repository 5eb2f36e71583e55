/*
 * Adapts OutputStream writes onto a DataBuffer, forwarding each overload to the matching buffer
 * write.
 */
package com.telteno.commons.java.spring.reactive

import java.io.OutputStream
import org.springframework.core.io.buffer.DataBuffer

internal class DataBufferOutputStream(private val dataBuffer: DataBuffer) : OutputStream() {
    override fun write(b: Int) {
        // toByte keeps only the low 8 bits, so 300 is written as 44.
        dataBuffer.write(b.toByte())
    }

    override fun write(b: ByteArray) {
        dataBuffer.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        dataBuffer.write(b, off, len)
    }
}

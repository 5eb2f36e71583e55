/*
 * Wraps a delegate DataBuffer and feeds the bytes passed to the doOnWrite hooks into the given
 * Signature.
 */
package com.telteno.commons.java.spring.reactive

import org.springframework.core.io.buffer.DataBuffer
import java.nio.ByteBuffer
import java.security.Signature

class SignatureDataBuffer(delegate: DataBuffer, private val signature: Signature) : DelegatingPooledDataBuffer(delegate) {
    override fun doOnWrite(b: Byte) {
        signature.update(b)
    }

    override fun doOnWrite(source: ByteArray, offset: Int, length: Int) {
        signature.update(source, offset, length)
    }

    override fun doOnWrite(vararg buffers: ByteBuffer) {
        buffers.forEach {
            // Signature.update moves a ByteBuffer's position to its limit, and updating a
            // duplicate leaves the caller's buffer position unchanged.
            signature.update(it.duplicate())
        }
    }
}

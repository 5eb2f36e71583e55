/*
 * Provides a base PooledDataBuffer bound to a given DataBufferFactory, which factory() hands back.
 * Subclasses override the buffer operations they use. The plain array write funnels into the
 * ranged write. The pooling methods report the buffer as unallocated, leave it unchanged on touch,
 * and report release as freeing nothing.
 */
package com.telteno.commons.java.spring.reactive

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.function.IntPredicate
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferFactory
import org.springframework.core.io.buffer.PooledDataBuffer

abstract class AbstractPooledDataBuffer(protected val dataBufferFactory: DataBufferFactory) :
    PooledDataBuffer {
    override fun factory(): DataBufferFactory {
        return dataBufferFactory
    }

    override fun indexOf(predicate: IntPredicate, fromIndex: Int): Int {
        TODO()
    }

    override fun lastIndexOf(predicate: IntPredicate, fromIndex: Int): Int {
        TODO()
    }

    override fun readableByteCount(): Int {
        TODO()
    }

    override fun writableByteCount(): Int {
        TODO()
    }

    override fun capacity(): Int {
        TODO()
    }

    override fun capacity(capacity: Int): DataBuffer {
        TODO()
    }

    override fun ensureCapacity(capacity: Int): DataBuffer {
        TODO()
    }

    override fun readPosition(): Int {
        TODO()
    }

    override fun readPosition(readPosition: Int): DataBuffer {
        TODO()
    }

    override fun writePosition(): Int {
        TODO()
    }

    override fun writePosition(writePosition: Int): DataBuffer {
        TODO()
    }

    override fun getByte(index: Int): Byte {
        TODO()
    }

    override fun read(): Byte {
        TODO()
    }

    override fun read(destination: ByteArray): DataBuffer {
        TODO()
    }

    override fun read(destination: ByteArray, offset: Int, length: Int): DataBuffer {
        TODO()
    }

    override fun write(b: Byte): DataBuffer {
        TODO()
    }

    /**
     * Covers the whole array with offset 0 and its length, so a 4-byte array becomes write(source,
     * 0, 4) and a subclass only needs to override the ranged overload.
     */
    override fun write(source: ByteArray): DataBuffer {
        return write(source, 0, source.size)
    }

    override fun write(source: ByteArray, offset: Int, length: Int): DataBuffer {
        TODO()
    }

    override fun write(vararg buffers: DataBuffer): DataBuffer {
        TODO()
    }

    override fun write(vararg buffers: ByteBuffer): DataBuffer {
        TODO()
    }

    override fun write(charSequence: CharSequence, charset: Charset): DataBuffer {
        TODO()
    }

    override fun slice(index: Int, length: Int): DataBuffer {
        TODO()
    }

    override fun asByteBuffer(): ByteBuffer {
        TODO()
    }

    override fun asByteBuffer(index: Int, length: Int): ByteBuffer {
        TODO()
    }

    override fun asInputStream(): InputStream {
        TODO()
    }

    override fun asInputStream(releaseOnClose: Boolean): InputStream {
        TODO()
    }

    override fun asOutputStream(): OutputStream {
        TODO()
    }

    override fun toString(index: Int, length: Int, charset: Charset): String {
        TODO()
    }

    /**
     * Returns false here, so callers that decide on release by checking allocation see nothing to
     * free.
     */
    override fun isAllocated(): Boolean {
        return false
    }

    override fun retain(): PooledDataBuffer {
        TODO()
    }

    /**
     * Returns the same buffer without recording the hint, keeping chained touch calls on this
     * instance.
     */
    override fun touch(hint: Any): PooledDataBuffer {
        return this
    }

    /**
     * Returns false, meaning this call freed no memory.
     */
    override fun release(): Boolean {
        return false
    }
}

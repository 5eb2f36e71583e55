/*
 * Wraps a DataBuffer so that every write first passes its data to a subclass hook and then reaches
 * the wrapped buffer. Setters and writes return the wrapper instead of the superclass result.
 * Pooling calls are forwarded to the wrapped buffer.
 */
package com.telteno.commons.java.spring.reactive

import java.nio.ByteBuffer
import java.nio.charset.Charset
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferWrapper
import org.springframework.core.io.buffer.PooledDataBuffer

abstract class DelegatingPooledDataBuffer protected constructor(delegate: DataBuffer) : DataBufferWrapper(delegate),
    PooledDataBuffer {
    /**
     * Returning this keeps a chained call such as capacity(n).write(x) on the wrapper, so the
     * write hooks below still run.
     */
    override fun capacity(capacity: Int): DataBuffer {
        super.capacity(capacity)
        return this
    }

    override fun ensureCapacity(capacity: Int): DataBuffer {
        super<DataBufferWrapper>.ensureCapacity(capacity)
        return this
    }

    override fun readPosition(readPosition: Int): DataBuffer {
        super.readPosition(readPosition)
        return this
    }

    override fun writePosition(writePosition: Int): DataBuffer {
        super.writePosition(writePosition)
        return this
    }

    override fun read(destination: ByteArray, offset: Int, length: Int): DataBuffer {
        super.read(destination, offset, length)
        return this
    }

    /**
     * The hook runs before the wrapped buffer receives the byte, so it sees each byte even if that
     * write then throws.
     */
    override fun write(b: Byte): DataBuffer {
        doOnWrite(b)
        super<DataBufferWrapper>.write(b)
        return this
    }

    override fun write(source: ByteArray): DataBuffer {
        doOnWrite(source, 0, source.size)
        super<DataBufferWrapper>.write(source)
        return this
    }

    override fun write(source: ByteArray, offset: Int, length: Int): DataBuffer {
        doOnWrite(source, offset, length)
        super<DataBufferWrapper>.write(source, offset, length)
        return this
    }

    override fun write(vararg buffers: DataBuffer): DataBuffer {
        doOnWrite(*buffers)
        super<DataBufferWrapper>.write(*buffers)
        return this
    }

    /**
     * The hook gets the same ByteBuffer objects that are written next, so a hook that advances
     * their positions leaves fewer bytes for the wrapped buffer.
     */
    override fun write(vararg buffers: ByteBuffer): DataBuffer {
        doOnWrite(*buffers)
        super<DataBufferWrapper>.write(*buffers)
        return this
    }

    protected abstract fun doOnWrite(b: Byte)
    protected abstract fun doOnWrite(source: ByteArray, offset: Int, length: Int)
    /**
     * Turns each DataBuffer into a ByteBuffer view, so subclasses handle both vararg forms through
     * the one ByteBuffer hook.
     */
    protected fun doOnWrite(vararg buffers: DataBuffer) {
        doOnWrite(*buffers.map { it.asByteBuffer() }.toTypedArray())
    }

    protected abstract fun doOnWrite(vararg buffers: ByteBuffer)

    /**
     * Encoding yields a ByteBuffer, so text goes through the ByteBuffer write and its hook; "hi"
     * in UTF-8 arrives as 2 bytes.
     */
    override fun write(charSequence: CharSequence, charset: Charset): DataBuffer {
        return write(charset.encode(charSequence.toString()))
    }

    override fun isAllocated(): Boolean {
        val buffer = dataBuffer()
        return if (buffer is PooledDataBuffer) {
            buffer.isAllocated()
        } else {
            false
        }
    }

    override fun retain(): PooledDataBuffer {
        DataBufferUtils.retain(dataBuffer())
        return this
    }

    override fun touch(hint: Any): PooledDataBuffer {
        DataBufferUtils.touch(dataBuffer(), hint)
        return this
    }

    override fun release(): Boolean {
        return DataBufferUtils.release(dataBuffer())
    }
}

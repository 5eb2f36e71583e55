/*
 * Collects written bytes into a growing list of parts, each allocated from the factory with
 * partLength bytes, so the content can be emitted as a Flux of parts. Byte and array writes fill
 * the last part and add a new part when it has no room. DataBuffers and ByteBuffers are appended
 * whole as parts of their own. The first part is allocated only when the current part is first
 * needed.
 */
package com.telteno.commons.java.spring.reactive

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferFactory
import reactor.core.publisher.Flux
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Buffer that writes on a list of data buffers of the specified length.
 * This is meant for buffering data and delivering the content on a Flux.
 */
class SplittingDataBuffer(
    dataBufferFactory: DataBufferFactory,
    private val partLength: Int
) : AbstractPooledDataBuffer(dataBufferFactory) {
    private val buffers = mutableListOf<DataBuffer>()
    /**
     * Counts the bytes written across all parts, not the position inside any one part.
     */
    private var writePosition: Int = 0

    private val currentBuffer: DataBuffer
        get() {
            allocateIfNeeded()
            return buffers.last()
        }

    override fun write(b: Byte): DataBuffer {
        val current = currentBuffer
        val remainingCapacity = current.writableByteCount()
        // When the last part is full, a new part is appended and the byte is written again into
        // it.
        if (remainingCapacity > 0) {
            current.write(b)
            writePosition++
        } else {
            allocateNext()
            write(b)
        }
        return this
    }

    override fun write(source: ByteArray, offset: Int, length: Int): DataBuffer {
        val current = currentBuffer
        val remainingCapacity = current.writableByteCount()
        if (remainingCapacity >= length) {
            current.write(source, offset, length)
            writePosition += length
        } else {
            if (remainingCapacity > 0) {
                current.write(source, offset, remainingCapacity)
                writePosition += remainingCapacity
            }
            allocateNext()
            write(source, offset + remainingCapacity, length - remainingCapacity)
        }
        return this
    }

    /**
     * The given buffers become parts as they are, without copying, and later byte writes continue
     * in the last of them while it has room.
     */
    override fun write(vararg buffers: DataBuffer): DataBuffer {
        this.buffers.addAll(buffers)
        buffers.forEach {
            writePosition += it.readableByteCount()
        }
        return this
    }

    override fun write(vararg buffers: ByteBuffer): DataBuffer {
        this.write(*buffers.map { dataBufferFactory.wrap(it) }.toTypedArray())
        return this
    }

    override fun write(charSequence: CharSequence, charset: Charset): DataBuffer {
        val currentBuffer = currentBuffer
        val startWritePosition = currentBuffer.writePosition()
        // The text is not split across parts, and its size is taken as the change in the current
        // part's own write position.
        currentBuffer.write(charSequence, charset)
        writePosition += currentBuffer.writePosition() - startWritePosition
        return this
    }

    override fun writePosition(): Int = writePosition

    override fun asOutputStream(): OutputStream = DataBufferOutputStream(this)

    override fun isAllocated(): Boolean = buffers.isNotEmpty()

    /**
     * map calls release on every part before any result is checked, so no part is skipped, and an
     * empty list returns false.
     */
    override fun release(): Boolean = buffers.map { it.release() }.any { it }

    fun toFlux(): Flux<DataBuffer> = Flux.fromIterable(buffers)

    private fun allocateIfNeeded() {
        if (buffers.isEmpty()) {
            allocateNext()
        }
    }

    private fun allocateNext() {
        buffers.add(factory().allocateBuffer(partLength))
    }
}

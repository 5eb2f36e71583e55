/*
 * Tests the reactive buffer helpers: limiting and truncating DataBuffer streams, conversions to
 * bytes and strings, a buffer that splits written bytes into fixed-size parts, a buffer that feeds
 * a Signature as it writes, a JSON publisher and global Reactor hooks. Most checks assert, through
 * isAllocated or refCnt, that buffers not passed on have been released.
 */
package com.telteno.commons.java.spring.reactive

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufOutputStream
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.reactivestreams.Publisher
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.PooledDataBuffer
import reactor.core.publisher.Flux
import reactor.core.publisher.Hooks
import reactor.core.publisher.Operators

class ReactiveTest {
    /**
     * The cast to PooledDataBuffer gives access to isAllocated, which shows whether the helper
     * under test released the buffer.
     */
    private fun buffer(vararg bytes: Byte): PooledDataBuffer =
        DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer(bytes.size).write(bytes) as PooledDataBuffer

    @Test
    fun limitPassesBuffersUpToTheLimitAndReleasesTheRest() {
        val buffers = listOf(buffer(1, 2), buffer(3, 4), buffer(5, 6))
        val passed = mutableListOf<DataBuffer>()
        assertThrows<IllegalStateException> {
            // With a 3-byte limit the first 2-byte buffer passes, but the second would bring the
            // total to 4. The error is raised instead, and the second and third buffers are
            // released without being emitted.
            Flux.fromIterable<DataBuffer>(buffers).limit(3) { IllegalStateException("too long") }.doOnNext { passed += it }.blockLast()
        }
        assertEquals(listOf(buffers[0]), passed)
        assertFalse(buffers[1].isAllocated || buffers[2].isAllocated)
        // A 1-byte buffer at limit 1 passes, so reaching the limit exactly is allowed.
        assertEquals(1, Flux.just<DataBuffer>(buffer(1)).limit(1) { IllegalStateException() }.collectList().block()!!.size)

        val last = buffer(5, 6)
        // Truncating to 3 keeps all of the first buffer and one byte of the second; the third is
        // never needed and must be released.
        val truncated = DataBufferUtils.truncate(Flux.just<DataBuffer>(buffer(1, 2), buffer(3, 4), last), 3).join().toBytes().block()
        assertArrayEquals(byteArrayOf(1, 2, 3), truncated)
        assertFalse(last.isAllocated)
        // The read moves past byte 0, so truncating to 1 yields byte 1: only readable bytes count.
        val read = buffer(0, 1, 2).apply { read() }
        assertArrayEquals(byteArrayOf(1), DataBufferUtils.truncate(Flux.just<DataBuffer>(read), 1).join().toBytes().block())
    }

    @Test
    fun conversionsReleaseTheirBuffers() {
        val pooled = buffer(7, 8)
        assertArrayEquals(byteArrayOf(7, 8), DataBufferUtils.dataBufferToBytes(pooled))
        assertFalse(pooled.isAllocated)
        val text = buffer(*"grüße".toByteArray())
        assertEquals("grüße", DataBufferUtils.dataBufferToString(text))
        assertFalse(text.isAllocated)
        assertEquals("grüße", DataBufferUtils.dataBufferToString(DataBufferUtils.stringToDataBuffer("grüße")))
        val byteBuf = ByteBufAllocator.DEFAULT.buffer().writeBytes(byteArrayOf(9))
        assertArrayEquals(byteArrayOf(9), DataBufferUtils.byteBufToBytes(byteBuf))
        // refCnt 0 shows the Netty ByteBuf was released once its bytes were copied out.
        assertEquals(0, byteBuf.refCnt())
    }

    @Test
    fun splittingBufferDeliversPartsOfThePartLength() {
        val splitting = SplittingDataBuffer(DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY, 4)
        val bytes = ByteArray(10) { it.toByte() }
        // Ten bytes written as 4, then 1, then 5 must come out as parts of 4, 4 and 2 whatever the
        // write sizes, and joined they must equal the input.
        splitting.asOutputStream().apply {
            write(bytes, 0, 4)
            write(bytes[4].toInt())
            write(bytes, 5, 5)
        }
        val parts = splitting.toFlux().map { DataBufferUtils.dataBufferToBytes(it) }.collectList().block()!!
        assertEquals(listOf(4, 4, 2), parts.map { it.size })
        assertArrayEquals(bytes, parts.reduce { a, b -> a + b })
    }

    @Test
    fun signatureBufferSignsWhatItWrites() {
        val keys = KeyPairGenerator.getInstance("EC").genKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private) }
        val delegate = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer(8)
        // Every write overload, whether array, single byte, ByteBuffer or string, must both reach
        // the delegate and update the signature, so the signature verifies against the delegate's
        // contents.
        SignatureDataBuffer(delegate, signature).apply {
            write(byteArrayOf(1, 2))
            write(3.toByte())
            write(ByteBuffer.wrap(byteArrayOf(4)))
            write("ü", Charsets.UTF_8)
        }
        val written = DataBufferUtils.dataBufferToBytes(delegate)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4) + "ü".toByteArray(), written)
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(keys.public); update(written) }
        assertTrue(verifier.verify(signature.sign()))
    }

    @Test
    fun jsonPublisherEmitsTheWrittenJson() {
        val json = jsonPublisher {
            it.writeStartObject()
            it.writeNumberField("n", 1)
            it.writeEndObject()
        }.block()!!
        assertEquals("""{"n":1}""", DataBufferUtils.dataBufferToString(json))
        var target: ByteBuf? = null
        assertThrows<IllegalStateException> {
            // The generator writes into a Netty buffer; when the writer throws, refCnt 0 shows
            // that buffer was released.
            jsonPublisher { target = (it.outputTarget as ByteBufOutputStream).buffer(); throw IllegalStateException() }.block()
        }
        assertEquals(0, target!!.refCnt())
    }

    @Test
    fun globalHooksReleaseDroppedBuffers() {
        setGlobalReactorHooks()
        try {
            val dropped = buffer(1)
            // A signal after onComplete is dropped by Reactor, so the onNextDropped hook installed
            // above must release the buffer.
            Flux.from(Publisher<DataBuffer> { s ->
                s.onSubscribe(Operators.emptySubscription())
                s.onComplete()
                s.onNext(dropped)
            }).map { it }.subscribe()
            assertFalse(dropped.isAllocated)

            val failed = buffer(2)
            // An error thrown in map goes to the operator-error hook, which must release the
            // buffer being handled.
            assertThrows<IllegalStateException> { Flux.just(failed).map<Any> { throw IllegalStateException() }.blockLast() }
            assertFalse(failed.isAllocated)
        } finally {
            // The hooks are global, so they are removed afterwards, the operator-error one by its
            // key, to leave other tests unaffected.
            Hooks.resetOnNextDropped()
            Hooks.resetOnOperatorError("release buffers")
        }
    }
}

/*
 * Extension functions that let DataBuffer publishers and buffers call DataBufferUtils helpers
 * directly in a call chain.
 */
package com.telteno.commons.java.spring.reactive

import java.util.function.Supplier
import org.reactivestreams.Publisher
import org.springframework.core.io.buffer.DataBuffer
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

fun Publisher<DataBuffer>.limit(limit: Long, whenExceeds: Supplier<out Throwable>): Flux<DataBuffer> =
    DataBufferUtils.limit(this, limit, whenExceeds)

/**
 * Spring's DataBufferUtils is named in full because the unqualified name in this file resolves to
 * one in this package.
 */
fun Publisher<DataBuffer>.join(): Mono<DataBuffer> = org.springframework.core.io.buffer.DataBufferUtils.join(this)
fun Mono<out DataBuffer>.toBytes(): Mono<ByteArray> = map { DataBufferUtils.dataBufferToBytes(it) }
fun DataBuffer.release(): Boolean = DataBufferUtils.release(this)

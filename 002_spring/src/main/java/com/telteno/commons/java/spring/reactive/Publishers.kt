/*
 * Builds a Mono that, on each subscription, lets block write JSON into a newly allocated buffer
 * and then emits that buffer.
 */
package com.telteno.commons.java.spring.reactive

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import org.springframework.core.io.buffer.DataBuffer
import reactor.core.publisher.Mono

inline fun jsonPublisher(crossinline block: (JsonGenerator) -> Unit): Mono<DataBuffer> = Mono.create { sink ->
    val buffer: DataBuffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
    val json = JsonUtils.jsonFactory().createGenerator(buffer.asOutputStream())
    try {
        block(json)
        // Moves any output the generator still holds into the buffer before the buffer is emitted.
        json.flush()
    } catch (e: Throwable) {
        // The buffer is freed before rethrowing, so a failing block leaves no buffer allocated.
        buffer.release()
        throw e
    }
    sink.success(buffer)
}

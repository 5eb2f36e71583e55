/*
 * Maps a Mono's value, and the result completes empty instead of emitting whenever mapper returns
 * null.
 */
package com.telteno.commons.java.spring.reactive

import reactor.core.publisher.Mono
import reactor.core.publisher.SynchronousSink

inline fun <T, R : Any> Mono<T>.mapNotNull(crossinline mapper: (T) -> R?): Mono<R> = handle { t: T, sink: SynchronousSink<R> ->
    val value = mapper(t)
    if (value != null) {
        sink.next(value)
    }
}

/*
 * Installs global Reactor hooks that release buffers dropped after cancellation or held when an
 * operator fails.
 */
package com.telteno.commons.java.spring.reactive

import io.netty.buffer.ByteBuf
import org.springframework.core.io.buffer.NettyDataBuffer
import org.springframework.core.io.buffer.PooledDataBuffer
import reactor.core.publisher.Hooks

fun setGlobalReactorHooks() {
    Hooks.onNextDropped { release(it) }
    Hooks.onOperatorError("release buffers") { t, o ->
        release(o)
        t
    }
}

private fun release(obj: Any?) {
    // NettyDataBuffer is checked first because it is also a PooledDataBuffer, and it is released
    // only while still allocated.
    when (obj) {
        is NettyDataBuffer -> {
            if (obj.isAllocated()) obj.release()
        }

        is PooledDataBuffer -> obj.release()
        is ByteBuf -> obj.release()
    }
}

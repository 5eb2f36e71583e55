/*
 * Reactive DataBuffer helpers. limit and truncate cap the total readable bytes of a buffer stream,
 * with an AtomicLong budget per call. The conversion methods copy or decode a buffer and release
 * it afterwards.
 */
package com.telteno.commons.java.spring.reactive;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class DataBufferUtils extends org.springframework.core.io.buffer.DataBufferUtils {
  /**
   * Netty's default allocator backs the buffers made by stringToDataBuffer.
   */
  public static final NettyDataBufferFactory DEFAULT_DATA_BUFFER_FACTORY =
      new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);

  public static Flux<DataBuffer> limit(
      final Publisher<DataBuffer> data, long limit, Supplier<? extends Throwable> exceedsException
  ) {
    final var left = new AtomicLong(limit);

    return Flux
        .from(data)
        .<DataBuffer>handle((b, sink) -> {
          final var readableByteCount = b.readableByteCount();

          // Each buffer's size is subtracted before the check, so once the budget goes negative
          // every later buffer is dropped. Example: limit 10 with buffers of 6 and 6 passes the
          // first (4 left) and drops the second (-2 left); the stream then ends with
          // exceedsException.
          if (left.addAndGet(- readableByteCount) >= 0) {
            sink.next(b);
          } else {
            // Buffers beyond the limit are not passed on, so release them here.
            DataBufferUtils.release(b);
          }
        })
        .concatWith(Mono.defer(() -> left.get() < 0
            ? Mono.error(exceedsException.get())
            : Mono.empty()));
  }

  public static Flux<DataBuffer> truncate(
      final Publisher<DataBuffer> data, final long limit
  ) {
    final var left = new AtomicLong(limit);

    return Flux.from(data).handle((b, sink) -> {
      final var readableByteCount = b.readableByteCount();

      long l = left.get();

      // Example: limit 10 with buffers of 6 and 6 emits the first buffer whole, then a 4-byte
      // slice of the second, and drops any later buffer; the stream completes normally.
      if (l >= readableByteCount) {
        sink.next(b);
        left.addAndGet(- readableByteCount);
      } else if (l > 0) {
        // The cast cannot overflow because l here is below readableByteCount, which is an int.
        sink.next(b.slice(b.readPosition(), (int) l));
        left.set(0);
      } else {
        // Buffers beyond the limit are not passed on, so release them here.
        DataBufferUtils.release(b);
      }
    });
  }

  public static byte[] byteBufToBytes(ByteBuf byteBuf){
    try {
      final var bytesCount = byteBuf.readableBytes();

      final var bytes = new byte[bytesCount];

      // getBytes with an explicit index copies the bytes without moving the reader index.
      byteBuf.getBytes(byteBuf.readerIndex(), bytes);

      return bytes;
    } finally {
      byteBuf.release();
    }
  }

  public static byte[] dataBufferToBytes(DataBuffer dataBuffer) {
    try {
      final var bytesCount = dataBuffer.readableByteCount();

      final var bytes = new byte[bytesCount];

      dataBuffer.read(bytes);

      return bytes;
    } finally {
      DataBufferUtils.release(dataBuffer);
    }
  }

  public static String dataBufferToString(DataBuffer dataBuffer) {
    try {
      // Charset.decode replaces malformed UTF-8 input instead of throwing.
      return StandardCharsets.UTF_8.decode(dataBuffer.asByteBuffer()).toString();
    } finally {
      DataBufferUtils.release(dataBuffer);
    }
  }

  public static DataBuffer stringToDataBuffer(String message) {
    return DEFAULT_DATA_BUFFER_FACTORY.wrap(StandardCharsets.UTF_8.encode(message));
  }
}

/*
 * Pulls data from a Provider into a reusable direct buffer and pushes each chunk to a
 * ReadCallback. This continues until the provider signals the end, an IOException occurs or the
 * request is cancelled. Every cancellation check and callback call happens under the request's
 * lock.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class ByteBufferConsumer implements StreamConsumer {
    public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

    private final Request request;
    private final Provider provider;

    interface Provider {
        int writeTo(ByteBuffer buffer) throws IOException;
    }

    public ByteBufferConsumer(Request request, Provider provider) {
        this.request = request;
        this.provider = provider;
    }

    @Override
    public void consume(ReadCallback callback) {
        synchronized (request.lock()) {
            if (request.isCancelled()) {
                return;
            }
        }

        // One buffer is reused for every chunk, so the callback must finish with the data before
        // it returns.
        ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
        boolean isLast = false;
        while (!isLast) {
            try {
                ((Buffer) buffer).clear();
                // A return of -1 marks the end; whatever the buffer holds after that call is still
                // delivered, with isLast set to true.
                isLast = provider.writeTo(buffer) == -1;
                ((Buffer) buffer).flip();
                synchronized (request.lock()) {
                    if (!request.isCancelled()) {
                        callback.onData(buffer, isLast);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                synchronized (request.lock()) {
                    if (!request.isCancelled()) {
                        callback.onError(e);
                    }
                    // The loop stops after an error whether or not it was reported.
                    break;
                }
            }
        }
    }
}

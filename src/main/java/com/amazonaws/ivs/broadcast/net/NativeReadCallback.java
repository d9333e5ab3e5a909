/*
 * Forwards each read event and the timeout query to native methods, passing along the pointer
 * given at construction.
 */
package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

class NativeReadCallback implements ReadCallback {
    private final long ptr;

    public NativeReadCallback(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public void onData(ByteBuffer data, boolean isLast) {
        // The length passed is remaining(), the bytes between position and limit, so a flipped
        // buffer holding 100 written bytes passes 100.
        onDataBuffer(ptr, data, data.remaining(), isLast);
    }

    @Override
    public void onData(byte[] data, int length, boolean isLast) {
        onDataArray(ptr, data, length, isLast);
    }

    @Override
    public void onError(Exception ex) {
        onError(ptr, ex);
    }

    @Override
    public int getTimeout() {
        return getTimeout(ptr);
    }

    private native void onDataBuffer(long ptr, ByteBuffer data, int remaining, boolean isLast);

    private native void onDataArray(long ptr, byte[] data, int length, boolean isLast);

    private native void onError(long ptr, Exception ex);

    private native int getTimeout(long ptr);
}

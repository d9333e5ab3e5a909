// Stand-in for the live-streaming SDK's HTTP body callback (com.amazonaws.ivs.broadcast.net).
package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

public interface ReadCallback {
    void onData(ByteBuffer data, boolean isLast);

    void onData(byte[] data, int length, boolean isLast);

    void onError(Exception ex);

    int getTimeout();
}

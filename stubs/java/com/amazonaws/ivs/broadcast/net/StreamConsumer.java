// Stand-in for the live-streaming SDK's HTTP body reader (com.amazonaws.ivs.broadcast.net).
package com.amazonaws.ivs.broadcast.net;

public interface StreamConsumer {
    void consume(ReadCallback callback);
}

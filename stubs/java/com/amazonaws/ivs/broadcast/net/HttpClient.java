// Stand-in for the live-streaming SDK's HTTP client type (com.amazonaws.ivs.broadcast.net). Only
// the SDK's native streaming client, which is not here, would make requests through it, so it
// declares none.
package com.amazonaws.ivs.broadcast.net;

public interface HttpClient {
}

// Stand-in for the live-streaming SDK's HttpURLConnection-backed HTTP client
// (com.amazonaws.ivs.broadcast.net). No native streaming client is here to send requests through
// it, so it does nothing.
package com.amazonaws.ivs.broadcast.net;

class HttpUrlConnectionClient implements HttpClient {
}

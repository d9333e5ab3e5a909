// Stand-in for the live-streaming SDK's HTTP request handle (com.amazonaws.ivs.broadcast.net):
// the lock that readers hold while they check whether the request was cancelled.
package com.amazonaws.ivs.broadcast.net;

public class Request {
    private final Object lock = new Object();
    private boolean cancelled;

    public Object lock() {
        return lock;
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
        }
    }
}

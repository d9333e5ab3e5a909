// Stand-in for the face-effect SDK's base of closeable objects (com.fenriro.sdk.player): it keeps
// the log tag its subclasses use.
package com.fenriro.sdk.player;

public class VerifyCloseable {
    protected final String mTag;

    protected VerifyCloseable(String tag) {
        mTag = tag;
    }

    public void close() {
    }
}

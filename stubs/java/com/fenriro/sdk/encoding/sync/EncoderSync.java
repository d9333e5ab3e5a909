// Stand-in for the face-effect SDK's hand-off between the recorder and the encoder when audio
// comes from the app (com.fenriro.sdk.encoding.sync). The stand-in muxer writes each frame on the
// caller's thread, so the encoder is free again as soon as the frame's audio is in.
package com.fenriro.sdk.encoding.sync;

public class EncoderSync {
    private boolean mEncoderReady;

    public synchronized void setEncoderReady() {
        mEncoderReady = true;
        notifyAll();
    }

    public synchronized void setEncodingStarted() {
        mEncoderReady = false;
    }

    public synchronized void setAudioEncoded() {
        setEncoderReady();
    }

    public synchronized void waitForEncodingReady() {
        while (!mEncoderReady) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

// Stand-in for the native half of the SurfaceSource a live-streaming session creates
// (com.amazonaws.ivs.broadcast). Frames drawn into its input surface reach no encoder or preview,
// since neither exists here: SurfaceSource's frame listener, which hands each frame to native
// code, is removed; setSize sizes the surface texture only, rotation has nothing to turn, and the
// preview view stays blank. The surface and its texture are released when the session lets go.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

final class ImageInputSource extends SurfaceSource {
    private final SurfaceTexture texture;

    ImageInputSource(Context context, SurfaceTexture texture) {
        super(context, new Surface(texture), texture, new Handler(Looper.getMainLooper()), "ImageInputSource", 0, false);
        this.texture = texture;
        texture.setOnFrameAvailableListener(null);
    }

    @Override
    void invalidate() {
        super.invalidate();
        getInputSurface().release();
        texture.release();
    }

    @Override
    public synchronized void setSize(int width, int height) {
        texture.setDefaultBufferSize(width, height);
    }

    @Override
    public synchronized void setRotation(float rotation) {
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }
        return new ImagePreviewView(context);
    }
}

// Stand-in for the live-streaming SDK's image device (com.amazonaws.ivs.broadcast): the members
// SurfaceSource implements and the types it uses. The stand-in camera is CameraSource.
package com.amazonaws.ivs.broadcast;

import java.util.List;

/**
 * Declares the image-device members that CameraSource and SurfaceSource implement. The session
 * calls the package-private invalidate when it releases or exchanges a device, and CameraSource
 * then reports isValid as false.
 */
public abstract class ImageDevice implements Device {
    public static final class Rotation {
        public static final float ROTATION_0 = 0f;

        private Rotation() {
        }
    }

    public interface FrameCallback {
        void onFrame(ImageDeviceFrame frame);
    }

    public static final class ImageDeviceFrame {
        private final float presentationTimeUs;
        private final float captureTimeUs;
        private final List<ImageFrameMessage> messages;

        ImageDeviceFrame(float presentationTimeUs, float captureTimeUs, List<ImageFrameMessage> messages) {
            this.presentationTimeUs = presentationTimeUs;
            this.captureTimeUs = captureTimeUs;
            this.messages = messages;
        }
    }

    public static final class ImageFrameMessage {
        private ImageFrameMessage() {
        }
    }

    public abstract ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode);

    public abstract ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode);

    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode);

    public abstract void setOnFrameCallback(FrameCallback frameCallback);

    public abstract boolean isValid();

    public abstract String getTag();

    public abstract void setRotation(float rotation);

    public abstract void embedMessage(byte[] message, int lifetimeUs) throws BroadcastException;

    public abstract void rotateOnConfigurationChanges(boolean rotate);

    public abstract boolean willRotateOnConfigurationChanges();

    abstract void open() throws Exception;

    abstract void invalidate();

    protected abstract long getHandle();
}

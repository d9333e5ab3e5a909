// Stand-in for a camera the live-streaming SDK attaches from a preset descriptor
// (com.amazonaws.ivs.broadcast). It opens no camera: it hands out blank preview views, delivers no
// frames, and rotation and embedded messages go nowhere. It is valid until its session lets it go.
package com.amazonaws.ivs.broadcast;

import android.content.Context;

final class CameraSource extends ImageDevice {
    private final Context context;
    private final Device.Descriptor descriptor;
    private boolean valid = true;
    private boolean rotateOnConfigurationChanges;

    CameraSource(Context context, Device.Descriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        return new ImagePreviewView(context);
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        return new ImagePreviewSurfaceView(context);
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode) {
        throw BroadcastErrors.failedToGetPreviewView();
    }

    @Override
    public void setOnFrameCallback(FrameCallback frameCallback) {
    }

    @Override
    public synchronized boolean isValid() {
        return valid;
    }

    @Override
    public String getTag() {
        return descriptor.deviceId;
    }

    @Override
    public void setRotation(float rotation) {
    }

    @Override
    public void embedMessage(byte[] message, int lifetimeUs) {
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean rotate) {
        rotateOnConfigurationChanges = rotate;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return rotateOnConfigurationChanges;
    }

    @Override
    void open() {
    }

    @Override
    synchronized void invalidate() {
        valid = false;
    }

    @Override
    protected long getHandle() {
        return 0;
    }
}

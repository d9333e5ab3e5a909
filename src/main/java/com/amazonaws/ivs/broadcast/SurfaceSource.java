/*
 * Feeds frames drawn into an Android Surface into the broadcast pipeline as a user image device,
 * with the media work done by native methods keyed by handle. setInputSurface attaches a
 * frame-available listener to the SurfaceTexture on inputSurfaceHandler. Each new frame calls
 * surfaceUpdated and, when auto-repeat is on, rearms a timer that calls surfaceRepeated if no
 * frame follows within REPEAT_DELAY_MS. onFrame results are posted to the main thread and handed
 * to the registered FrameCallback. The object's monitor guards valid, frameCallback and the
 * surface fields, and invalidate stops the listener, the repeat loop and callback delivery.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SurfaceSource extends ImageDevice {
    /**
     * Shared by all instances so that each descriptor gets a distinct id; see generateDescriptor.
     */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);
    /**
     * Gap after the last frame before the last sample is resent, and also the interval between
     * resends after that.
     */
    private static final int REPEAT_DELAY_MS = 100;

    protected long handle;
    protected Context context;
    private Surface inputSurface;
    private SurfaceTexture inputSurfaceTexture;
    private final String tag;
    private boolean valid;
    protected boolean shouldRotateOnConfigurationChanges;
    private final Device.Descriptor descriptor;
    private FrameCallback frameCallback;
    /**
     * Delivers frame callbacks on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Thread on which frame-available events, the repeat timer and postToMediaHandler tasks run.
     */
    private final Handler inputSurfaceHandler;
    /**
     * Set to true whenever a new texture is attached, and taken back to false by the first
     * listener call, so only that one surfaceUpdated call reports a first frame.
     */
    private final AtomicBoolean isFirstFrame = new AtomicBoolean(false);
    /**
     * Null when autoRepeat is off, which disables every repeat path below.
     */
    private final Runnable repeatRunnable;

    protected SurfaceSource(Context context, Surface surface, SurfaceTexture surfaceTexture, Handler inputSurfaceHandler, String tag, long handle, boolean autoRepeat) {
        this.handle = handle;
        this.context = context;
        this.tag = tag;
        valid = true;
        shouldRotateOnConfigurationChanges = false;
        descriptor = generateDescriptor();
        mainHandler = new Handler(context.getMainLooper());
        this.inputSurfaceHandler = inputSurfaceHandler;
        repeatRunnable = autoRepeat ? this::repeatLastSample : null;

        // Runs last so that the handlers and repeatRunnable the listener uses are already
        // assigned.
        setInputSurface(surface, surfaceTexture);
    }

    public synchronized Surface getInputSurface() {
        return inputSurface;
    }

    public synchronized void setSize(int width, int height) {
        // Sets the size of the buffers the producer gets from the SurfaceTexture, then mirrors it
        // on the native side; it needs a non-null texture from setInputSurface.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        setBufferSize(getHandle(), width, height);
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Each side is clamped to 2048, so a 1440x3040 display yields a 1440x2048 preview request.
        int width = Math.min(displayMetrics.widthPixels, 2048);
        int height = Math.min(displayMetrics.heightPixels, 2048);
        ImagePreviewView preview = getPreviewTextureView(handle, context, width, height, aspectMode.value);
        if (preview != null) {
            return preview;
        } else {
            // A null native result is turned into an exception rather than returned.
            throw BroadcastErrors.failedToGetPreviewView();
        }
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }
        ImagePreviewSurfaceView preview = getPreviewSurfaceView(handle, context, aspectMode.value);
        if (preview != null) {
            return preview;
        } else {
            throw BroadcastErrors.failedToGetPreviewView();
        }
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }
        ImagePreviewSurfaceTarget preview = getPreviewSurfaceTarget(handle, context, aspectMode.value);
        if (preview != null) {
            return preview;
        } else {
            throw BroadcastErrors.failedToGetPreviewView();
        }
    }

    @Override
    public void setOnFrameCallback(FrameCallback frameCallback) {
        synchronized (this) {
            this.frameCallback = frameCallback;
            // The hint is true only while a callback is set.
            setFrameCallbackActiveHint(handle, this.frameCallback != null);
        }
    }

    // Called from native code
    private void onFrame(float presentationTimeUs, float captureTimeUs, ImageFrameMessage[] messages) {
        // Switches to the main thread; the callback is read when the posted task runs, so one
        // cleared or invalidated in between drops the frame. List.of throws if messages or any
        // element is null.
        mainHandler.post(() -> {
            synchronized (SurfaceSource.this) {
                if (frameCallback != null) {
                    frameCallback.onFrame(new ImageDeviceFrame(presentationTimeUs, captureTimeUs, List.of(messages)));
                }
            }
        });
    }

    @Override
    public boolean isValid() {
        synchronized (this) {
            return valid;
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public synchronized void setRotation(float rotation) {
        setHandsetRotation(getHandle(), rotation);
    }

    @Override
    public synchronized void embedMessage(byte[] message, int lifetimeUs) throws BroadcastException {
        embedMessage(getHandle(), message, lifetimeUs);
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean rotate) {
        shouldRotateOnConfigurationChanges = rotate;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return shouldRotateOnConfigurationChanges;
    }

    @Override
    void open() throws Exception {}

    @Override
    void invalidate() {
        synchronized (this) {
            valid = false;
            // Clearing the callback makes onFrame tasks that are already posted deliver nothing.
            frameCallback = null;
        }
    }

    @Override
    protected long getHandle() {
        return handle;
    }

    private static Device.Descriptor generateDescriptor() {
        Device.Descriptor.StreamType[] streams = { Device.Descriptor.StreamType.IMAGE };
        Device.Descriptor descriptor = new Device.Descriptor();
        // The first instance gets 999 and the next 1000, so the urns read surface:999,
        // surface:1000.
        int index = userDeviceIndex.getAndIncrement() + 999;
        descriptor.deviceId = Integer.toString(index);
        descriptor.urn = "surface:" + index;
        descriptor.streams = streams;
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = "Surface Source";
        descriptor.type = Device.Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

    protected void setInputSurface(Surface surface, SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // The Surface is replaced on every call, even when the texture is unchanged.
            inputSurface = surface;

            // Listener and timer rewiring happens only when the texture itself changes, so passing
            // the same texture again keeps the pending repeat and the first-frame state.
            if (inputSurfaceTexture != surfaceTexture) {
                // Detach the old surface texture if we have an old input surface
                if (inputSurfaceTexture != null) {
                    inputSurfaceTexture.setOnFrameAvailableListener(null);
                }

                // Remove the repeat runnable
                if (repeatRunnable != null) {
                    // Cancels a pending repeat; a new one is posted only after the new texture
                    // delivers a frame.
                    inputSurfaceHandler.removeCallbacks(repeatRunnable);
                }

                inputSurfaceTexture = surfaceTexture;
                isFirstFrame.set(true);

                // If we have a new surface texture, attach it
                if (inputSurfaceTexture != null) {
                    final SurfaceTexture.OnFrameAvailableListener frameAvailableListener = st -> {
                        synchronized (SurfaceSource.this) {
                            // Compares against the texture captured at attach time, so events from
                            // a texture that has since been swapped out are ignored; the native
                            // call runs outside the lock.
                            if (!valid || surfaceTexture != st) {
                                return;
                            }
                        }
                        surfaceUpdated(handle, isFirstFrame.getAndSet(false));
                        if (repeatRunnable != null) {
                            // Restart the repeat timer so the last sample is resent
                            // if no new frame arrives within REPEAT_DELAY_MS.
                            inputSurfaceHandler.removeCallbacks(repeatRunnable);
                            // With frames every 33 ms the timer never fires; after the last frame
                            // it fires at 100 ms and then every 100 ms.
                            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
                        }
                    };
                    // Listener events are delivered on the thread of inputSurfaceHandler.
                    inputSurfaceTexture.setOnFrameAvailableListener(
                            frameAvailableListener,
                            inputSurfaceHandler
                    );
                }
            }
        }
    }

    private void repeatLastSample() {
        synchronized (this) {
            // Returning here ends the loop, because nothing reposts the runnable.
            if (!valid) {
                return;
            }
        }

        surfaceRepeated(handle);
        if (repeatRunnable != null) {
            // Reposting itself keeps repeats going every REPEAT_DELAY_MS until a new frame cancels
            // and rearms the timer or the source is invalidated.
            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
        }
    }

    protected void postToMediaHandler(Runnable task) {
        // Queues the task on the same thread as frame events and repeats, behind work already
        // posted there.
        inputSurfaceHandler.post(task);
    }

    private native void setBufferSize(long handle, int width, int height);
    private native void setHandsetRotation(long handle, float degrees);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int aspectMode);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int aspectMode);
    private native void embedMessage(long handle, byte[] message, int lifetimeUs) throws BroadcastException;
    private native void surfaceUpdated(long handle, boolean isFirstFrame);
    private native void surfaceRepeated(long handle);
    private native void setFrameCallbackActiveHint(long handle, boolean active);
}

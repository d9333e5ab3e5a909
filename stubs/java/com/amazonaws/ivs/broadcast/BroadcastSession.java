// Stand-in for the live-streaming SDK's broadcast session (com.amazonaws.ivs.broadcast). It attaches
// the devices it is given, keeps the mixer's slots, hands out blank preview views and reports its
// state and errors to the listener on the main looper: start() goes connecting, then connected;
// stop() goes disconnected. There is no encoder or RTMPS client here, so nothing is captured,
// encoded or sent to the ingest address. A call on a released session throws the not-ready error;
// a call from another thread than the session's is dropped and reported as the wrong-thread error.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BroadcastSession {
    public enum State {
        INVALID,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    public abstract static class Listener {
        public abstract void onStateChanged(State state);

        public abstract void onError(BroadcastException exception);
    }

    private final Context context;
    private final Listener listener;
    private final Thread thread = Thread.currentThread();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Device> devices = new ArrayList<>();
    private final Mixer mixer;
    private State state = State.DISCONNECTED;
    private boolean released;

    public BroadcastSession(Context context, Listener listener, BroadcastConfiguration configuration,
            Device.Descriptor[] devices) {
        this.context = context;
        this.listener = listener;
        for (Device.Descriptor descriptor : devices) {
            this.devices.add(attach(descriptor));
        }
        mixer = new Mixer(this.devices, configuration.mixer.getSlots());
    }

    public boolean isReady() {
        return !released;
    }

    public SurfaceSource createImageInputSource() {
        if (!onSessionThread()) {
            return null;
        }
        requireReady();
        SurfaceSource source;
        try {
            source = new ImageInputSource(context, new SurfaceTexture(false));
        } catch (RuntimeException e) {
            throw BroadcastErrors.failedToCreateImageInputSource();
        }
        devices.add(source);
        return source;
    }

    public Mixer getMixer() {
        return mixer;
    }

    public List<Device> listAttachedDevices() {
        return new ArrayList<>(devices);
    }

    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        requireReady();
        return new ImagePreviewView(context);
    }

    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        requireReady();
        return new ImagePreviewSurfaceView(context);
    }

    public void start(String endpoint, String streamKey) {
        if (!onSessionThread()) {
            return;
        }
        requireReady();
        setState(State.CONNECTING);
        setState(State.CONNECTED);
    }

    public void stop() {
        if (onSessionThread()) {
            setState(State.DISCONNECTED);
        }
    }

    /** Detaches every device; state changes not yet delivered are dropped. */
    public void release() {
        if (!onSessionThread()) {
            return;
        }
        released = true;
        state = State.INVALID;
        for (Device device : devices) {
            if (device instanceof ImageDevice) {
                ((ImageDevice) device).invalidate();
            }
        }
        devices.clear();
    }

    /** Puts a device built from newDevice in oldDevice's place and hands it to onExchanged. */
    public void exchangeDevices(Device oldDevice, Device.Descriptor newDevice, Consumer<Device> onExchanged) {
        if (!onSessionThread()) {
            return;
        }
        requireReady();
        int index = devices.indexOf(oldDevice);
        if (index < 0) {
            throw BroadcastErrors.deviceNotAttached();
        }
        if (oldDevice.getDescriptor().type != newDevice.type) {
            throw BroadcastErrors.deviceTypesMustMatch();
        }
        Device device = attach(newDevice);
        devices.set(index, device);
        if (oldDevice instanceof ImageDevice) {
            ((ImageDevice) oldDevice).invalidate();
        }
        mainHandler.post(() -> onExchanged.accept(device));
    }

    private Device attach(Device.Descriptor descriptor) {
        switch (descriptor.type) {
            case CAMERA:
                return new CameraSource(context, descriptor);
            case MICROPHONE:
                return new AudioDevice(descriptor);
            default:
                throw BroadcastErrors.failedToAttachDevice(String.valueOf(descriptor.position));
        }
    }

    private void requireReady() {
        if (released) {
            throw BroadcastErrors.sessionNotReady();
        }
    }

    private boolean onSessionThread() {
        if (Thread.currentThread() == thread) {
            return true;
        }
        BroadcastException error = BroadcastErrors.wrongThread();
        mainHandler.post(() -> listener.onError(error));
        return false;
    }

    private void setState(State next) {
        if (state == next) {
            return;
        }
        state = next;
        mainHandler.post(() -> {
            if (!released) {
                listener.onStateChanged(next);
            }
        });
    }
}

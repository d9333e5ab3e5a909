// Stand-in for the live-streaming SDK's session configuration (com.amazonaws.ivs.broadcast). It
// keeps the settings the app makes; the mixer's slots seed the session's mixer, and the video and
// audio settings are kept for an encoder the stand-in does not have.
package com.amazonaws.ivs.broadcast;

import java.util.function.UnaryOperator;

/**
 * Keeps the session settings as plain fields set through setters, and applies no range checks.
 * Only the mixer's slots can be read back, through getSlots, which BroadcastSession passes to its
 * mixer. The slots start as an empty array. The video, audio and reconnect values are stored but
 * never read.
 */
public class BroadcastConfiguration {
    public enum AspectMode {
        FILL(0),
        FIT(1);

        public final int value;

        AspectMode(int value) {
            this.value = value;
        }
    }

    public static final class Vec2 {
        public final float x;
        public final float y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static final class Video {
        private int width;
        private int height;
        private int maxBitrate;
        private int initialBitrate;
        private int minBitrate;
        private int targetFramerate;
        private float keyframeInterval;
        private boolean useBFrames;

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setMaxBitrate(int bitrate) {
            maxBitrate = bitrate;
        }

        public void setInitialBitrate(int bitrate) {
            initialBitrate = bitrate;
        }

        public void setMinBitrate(int bitrate) {
            minBitrate = bitrate;
        }

        public void setTargetFramerate(int framerate) {
            targetFramerate = framerate;
        }

        public void setKeyframeInterval(float seconds) {
            keyframeInterval = seconds;
        }

        public void setUseBFrames(boolean useBFrames) {
            this.useBFrames = useBFrames;
        }
    }

    public static final class Audio {
        private int bitrate;

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }

    public static final class AutoReconnect {
        private boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static final class Mixer {
        private AspectMode canvasAspectMode = AspectMode.FIT;
        private Slot[] slots = new Slot[0];

        public void setCanvasAspectMode(AspectMode aspectMode) {
            canvasAspectMode = aspectMode;
        }

        public Slot[] getSlots() {
            return slots;
        }

        public void setSlots(Slot[] slots) {
            this.slots = slots;
        }

        public static final class Slot {
            private String name;
            private int zIndex;
            private Device.Descriptor.DeviceType preferredVideoInput;
            private Device.Descriptor.DeviceType preferredAudioInput;
            private AspectMode aspect;
            private boolean matchCanvasSize;
            private boolean matchCanvasAspectMode;
            private Vec2 size;
            private Vec2 position;

            public static Slot with(UnaryOperator<Slot> mutator) {
                return mutator.apply(new Slot());
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getzIndex() {
                return zIndex;
            }

            public void setzIndex(int zIndex) {
                this.zIndex = zIndex;
            }

            public void setPreferredVideoInput(Device.Descriptor.DeviceType type) {
                preferredVideoInput = type;
            }

            public void setPreferredAudioInput(Device.Descriptor.DeviceType type) {
                preferredAudioInput = type;
            }

            public void setAspect(AspectMode aspect) {
                this.aspect = aspect;
            }

            public void setMatchCanvasSize(boolean match) {
                matchCanvasSize = match;
            }

            public void setMatchCanvasAspectMode(boolean match) {
                matchCanvasAspectMode = match;
            }

            public void setSize(Vec2 size) {
                this.size = size;
            }

            public void setPosition(Vec2 position) {
                this.position = position;
            }
        }
    }

    public final Video video = new Video();
    public final Audio audio = new Audio();
    public final AutoReconnect autoReconnect = new AutoReconnect();
    public final Mixer mixer = new Mixer();

    /**
     * Applies the mutator to a fresh instance and returns whatever the mutator returns, so the
     * mutator must return the configuration it was handed.
     */
    public static BroadcastConfiguration with(UnaryOperator<BroadcastConfiguration> mutator) {
        return mutator.apply(new BroadcastConfiguration());
    }
}

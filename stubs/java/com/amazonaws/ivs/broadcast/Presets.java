// Stand-in for the live-streaming SDK's device presets (com.amazonaws.ivs.broadcast): each preset
// describes a camera facing one way and the microphone. No hardware is looked up, since the
// stand-in devices built from these descriptors capture nothing.
package com.amazonaws.ivs.broadcast;

import android.content.Context;

public final class Presets {
    private Presets() {
    }

    public static final class Devices {
        private Devices() {
        }

        /**
         * The context is ignored here, while the SDK uses it to find the device's actual cameras
         * and microphone, so its descriptors carry the hardware's own ids rather than these fixed
         * ones.
         */
        public static Device.Descriptor[] FRONT_CAMERA(Context context) {
            return new Device.Descriptor[] {camera(Device.Descriptor.Position.FRONT), microphone()};
        }

        public static Device.Descriptor[] BACK_CAMERA(Context context) {
            return new Device.Descriptor[] {camera(Device.Descriptor.Position.BACK), microphone()};
        }

        public static Device.Descriptor[] MICROPHONE(Context context) {
            return new Device.Descriptor[] {microphone()};
        }

        private static Device.Descriptor camera(Device.Descriptor.Position position) {
            String id = position.name().toLowerCase(java.util.Locale.US);
            return descriptor(id, "camera:" + id, "Camera (" + id + ")",
                    Device.Descriptor.DeviceType.CAMERA, position, Device.Descriptor.StreamType.IMAGE);
        }

        private static Device.Descriptor microphone() {
            return descriptor("microphone", "audio:microphone", "Microphone",
                    Device.Descriptor.DeviceType.MICROPHONE, Device.Descriptor.Position.UNKNOWN,
                    Device.Descriptor.StreamType.AUDIO);
        }

        private static Device.Descriptor descriptor(String id, String urn, String name,
                Device.Descriptor.DeviceType type, Device.Descriptor.Position position,
                Device.Descriptor.StreamType stream) {
            Device.Descriptor descriptor = new Device.Descriptor();
            descriptor.deviceId = id;
            descriptor.urn = urn;
            descriptor.friendlyName = name;
            descriptor.type = type;
            descriptor.position = position;
            descriptor.streams = new Device.Descriptor.StreamType[] {stream};
            return descriptor;
        }
    }
}

// Stand-in for the live-streaming SDK's device type (com.amazonaws.ivs.broadcast): a camera,
// microphone or image source, known by its descriptor.
package com.amazonaws.ivs.broadcast;

public interface Device {
    Descriptor getDescriptor();

    class Descriptor {
        public enum DeviceType {
            CAMERA,
            MICROPHONE,
            USER_IMAGE
        }

        public enum Position {
            UNKNOWN,
            FRONT,
            BACK
        }

        public enum StreamType {
            IMAGE,
            AUDIO
        }

        public String deviceId;
        public String urn;
        public String friendlyName;
        public StreamType[] streams;
        public Position position;
        public DeviceType type;
    }
}

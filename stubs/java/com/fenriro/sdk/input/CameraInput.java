// Stand-in for the face-effect SDK's camera frame source (com.fenriro.sdk.input): it only holds its
// camera.
package com.fenriro.sdk.input;

public class CameraInput {
    private final CameraDevice mDevice;

    public CameraInput(CameraDevice device) {
        mDevice = device;
    }
}

// Stand-in for the face-effect SDK's recording state (com.fenriro.sdk.video).
package com.fenriro.sdk.video;

public enum RecordingState {
    STOPPED,
    IN_PROGRESS,
    PAUSED
}

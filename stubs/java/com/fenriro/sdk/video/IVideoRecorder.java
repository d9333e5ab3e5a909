// Stand-in for the face-effect SDK's recorder interface (com.fenriro.sdk.video), with the members
// VideoFileRecorder implements.
package com.fenriro.sdk.video;

import java.io.File;

public interface IVideoRecorder {
    void startRecording(File outputFile);

    void startRecording(File outputFile, IAudioDataProvider audioDataProvider);

    RecordingState getRecordingState();

    void pauseRecording();

    void resumeRecording();

    void stopRecording();

    void stopRecordingAndWaitForFinish();
}

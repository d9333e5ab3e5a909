// Stand-in for the face-effect SDK's EGL window surface (com.fenriro.sdk.internal.gl): no EGL
// surface is made; it keeps the presentation time of the frame being drawn.
package com.fenriro.sdk.internal.gl;

import android.view.Surface;

public class WindowSurface {
    private long mPresentationTimeNs;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long nsecs) {
        mPresentationTimeNs = nsecs;
    }
}

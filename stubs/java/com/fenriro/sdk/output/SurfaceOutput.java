// Stand-in for the face-effect SDK's output to a surface (com.fenriro.sdk.output): nothing is drawn
// into the holder's surface.
package com.fenriro.sdk.output;

import android.view.SurfaceHolder;

public class SurfaceOutput {
    private SurfaceHolder mHolder;

    public SurfaceOutput(SurfaceHolder holder) {
        mHolder = holder;
    }

    public void close() {
        mHolder = null;
    }
}

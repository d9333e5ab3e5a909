// Stand-in for the live-streaming SDK's preview SurfaceView (com.amazonaws.ivs.broadcast). There
// is no renderer here to draw into it, so it stays blank and mirroring has nothing to flip.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.SurfaceView;

public class ImagePreviewSurfaceView extends SurfaceView {
    ImagePreviewSurfaceView(Context context) {
        super(context);
    }

    public void setMirrored(boolean mirrored) {
    }
}

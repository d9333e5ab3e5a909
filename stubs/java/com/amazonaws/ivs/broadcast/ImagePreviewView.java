// Stand-in for the live-streaming SDK's preview TextureView (com.amazonaws.ivs.broadcast). There
// is no renderer here to draw the camera or the mixed output into it, so it stays blank; mirroring
// flips whatever it shows.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

public class ImagePreviewView extends TextureView {
    private boolean mirrored;

    ImagePreviewView(Context context) {
        super(context);
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        applyMirror();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMirror();
    }

    private void applyMirror() {
        Matrix matrix = new Matrix();
        if (mirrored) {
            matrix.setScale(-1f, 1f, getWidth() / 2f, 0f);
        }
        setTransform(matrix);
    }
}

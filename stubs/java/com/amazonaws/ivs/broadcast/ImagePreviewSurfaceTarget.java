// Stand-in for the live-streaming SDK's preview render target (com.amazonaws.ivs.broadcast): only
// its type is used here; with no renderer none is ever handed out.
package com.amazonaws.ivs.broadcast;

public class ImagePreviewSurfaceTarget {
    private ImagePreviewSurfaceTarget() {
    }
}

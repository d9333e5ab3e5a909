// Stand-in for the face-effect SDK's EGL display and context (com.fenriro.sdk.internal.gl): no EGL
// is set up, since nothing is rendered.
package com.fenriro.sdk.internal.gl;

public class EglCore {
}

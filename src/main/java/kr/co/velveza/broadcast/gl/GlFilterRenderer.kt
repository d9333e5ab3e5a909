/*
 * Renders one camera frame from an external OES texture as a full-screen quad, placing it with a
 * rotate-and-scale matrix and running a skin-aware retouch shader whose strengths come from look.
 * init must run on a thread with a current GL context before draw, which does nothing until then
 * and again after release. Each draw builds the position matrix from rotation, mirror, zoom and
 * the capture and output sizes, binds the texture with the caller's texture matrix, sets the
 * uniforms, draws four vertices, then unbinds everything and logs any GL errors.
 */
package kr.co.velveza.broadcast.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kr.co.velveza.broadcast.beauty.BeautyLook

/**
 * Draws the selected camera OES texture into the encoder/render surface and applies the current
 * live broadcast beauty look.
 */
class GlFilterRenderer {

    /**
     * Zero means no linked program; draw and release both test for it.
     */
    private var program = 0
    /**
     * Attribute and uniform locations stay -1 until init looks them up, and a name the linker
     * drops also yields -1.
     */
    private var aPosition = -1
    private var aTexCoord = -1
    private var uMvpMatrix = -1
    private var uTexMatrix = -1
    private var uTexture = -1
    private var uTexelSize = -1
    private var uSmooth = -1
    private var uBright = -1
    private var uTone = -1

    /**
     * Reused every frame so draw allocates no matrix.
     */
    private val mvpMatrix = FloatArray(16)
    /**
     * Written by buildMvpMatrix on each call, so calls to it must not overlap.
     */
    private val scratch = FloatArray(16)

    /** Live broadcast "뽀샵" intensity. */
    var look: BeautyLook = BeautyLook()

    /**
     * Clip-space corners ordered bottom-left, bottom-right, top-left, top-right so a four-vertex
     * triangle strip covers the viewport; 8 floats of 4 bytes each in a direct native-order buffer
     * that glVertexAttribPointer reads from client memory.
     */
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(8 * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            (this as Buffer).position(0)
        }

    /**
     * Texture coordinates in the same corner order, later mapped through the per-frame texture
     * matrix in the vertex shader.
     */
    private val texBuffer: FloatBuffer = ByteBuffer.allocateDirect(8 * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
            (this as Buffer).position(0)
        }

    init {
        Matrix.setIdentityM(mvpMatrix, 0)
    }

    fun init() {
        // If compiling or linking throws, program keeps its previous value, so draw stays a no-op.
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        uMvpMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix")
        uTexture = GLES20.glGetUniformLocation(program, "uTexture")
        uTexelSize = GLES20.glGetUniformLocation(program, "uTexelSize")
        uSmooth = GLES20.glGetUniformLocation(program, "uSmooth")
        uBright = GLES20.glGetUniformLocation(program, "uBright")
        uTone = GLES20.glGetUniformLocation(program, "uTone")
    }

    fun release() {
        // Only the program is deleted, because the OES texture handed to draw belongs to the
        // caller; resetting to zero makes later draws no-ops and a second release harmless.
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    fun draw(
        oesTextureId: Int, stMatrix: FloatArray,
        rotationDegrees: Float, mirrorX: Boolean, zoom: Float,
        captureW: Int, captureH: Int, outputW: Int, outputH: Int
    ) {
        if (program == 0) return

        // Rebuilt every frame because rotation, zoom and sizes may change between calls.
        buildMvpMatrix(mvpMatrix, rotationDegrees, mirrorX, zoom, captureW, captureH, outputW, outputH)

        GLES20.glUseProgram(program)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        // The sampler reads unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(uTexture, 0)
        GLES20.glUniformMatrix4fv(uMvpMatrix, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, stMatrix, 0)
        // Output size, not capture size, sets the blur tap spacing; coerceAtLeast(1) avoids
        // division by zero on a zero dimension.
        GLES20.glUniform2f(
            uTexelSize,
            1f / outputW.coerceAtLeast(1).toFloat(),
            1f / outputH.coerceAtLeast(1).toFloat()
        )
        // Read on every draw, so a new look takes effect on the next frame.
        GLES20.glUniform1f(uSmooth, look.smoothF())
        GLES20.glUniform1f(uBright, look.brightF())
        GLES20.glUniform1f(uTone, look.toneF())

        GLES20.glEnableVertexAttribArray(aPosition)
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(aTexCoord)
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Leaves no attribute array, texture or program bound once the frame is drawn.
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aTexCoord)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
        // GL errors are only logged, so draw does not throw on them.
        GlUtil.checkGl("draw")
    }

    /**
     * Scales the quad so the rotated camera frame fills the output without stretching;
     * 90/270° rotations swap the capture width and height before the aspect comparison.
     */
    fun buildMvpMatrix(
        out: FloatArray, rotationDegrees: Float, mirrorX: Boolean, zoom: Float,
        captureW: Int, captureH: Int, outputW: Int, outputH: Int
    ) {
        Matrix.setIdentityM(out, 0)
        // A non-positive size leaves the identity, so the frame is stretched across the whole
        // viewport.
        if (captureW <= 0 || captureH <= 0 || outputW <= 0 || outputH <= 0) return

        // Normalizes into 0..359 so negatives work: -90 becomes 270. Only exact multiples of 90
        // trigger the swap; the rotation below uses the raw degrees.
        val rotation = ((rotationDegrees.toInt() % 360) + 360) % 360
        val outputAspect = outputW.toFloat() / outputH.toFloat()
        val rotatedW = if (rotation == 90 || rotation == 270) captureH.toFloat() else captureW.toFloat()
        val rotatedH = if (rotation == 90 || rotation == 270) captureW.toFloat() else captureH.toFloat()
        val rotatedAspect = rotatedW / rotatedH.coerceAtLeast(0.0001f)

        var sx = 1f
        var sy = 1f
        // Enlarges the axis that would otherwise leave bars, so the frame covers the output and
        // the other axis is cropped. Example: capture 1280x720 at 90 into a 1280x720 output gives
        // rotatedAspect 0.5625 against 1.778, so sy = 3.16 and sx stays 1.
        if (rotatedAspect > outputAspect) {
            sx = rotatedAspect / outputAspect
        } else {
            sy = outputAspect / rotatedAspect
        }

        // Clamped to 0.5..1.5; values below 1 shrink the frame and can leave uncovered borders.
        val safeZoom = zoom.coerceIn(0.5f, 1.5f)
        sx *= safeZoom
        sy *= safeZoom
        // A negative x scale flips horizontally, applied in output space after the rotation.
        val mirrorSign = if (mirrorX) -1f else 1f

        Matrix.setIdentityM(scratch, 0)
        // scaleM followed by rotateM yields S times R, so each vertex is rotated first and then
        // scaled, which is why sx and sy come from the rotated aspect.
        Matrix.scaleM(scratch, 0, sx * mirrorSign, sy, 1f)
        if (rotationDegrees != 0f) {
            Matrix.rotateM(scratch, 0, rotationDegrees, 0f, 0f, 1f)
        }
        System.arraycopy(scratch, 0, out, 0, 16)
    }

    companion object {
        /**
         * Positions pass through the placement matrix and texture coordinates through the caller's
         * texture transform.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uMVPMatrix;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """

        /**
         * Outputs the raw sample when all three strengths are below 0.001. Otherwise it takes a
         * 9-tap blur whose weights sum to 1.0 (0.16 + 4×0.12 + 4×0.09) at 13.5 output texels and
         * builds a skin mask from the larger of an RGB rule and a YCbCr rule. It then smooths skin
         * away from edges, cuts yellow and blue casts by tone, lifts mids and skin by brightness,
         * and sharpens more off skin. A luminance S-curve and 1.22 contrast follow whenever any
         * strength passes the threshold. Sample coordinates are clamped to 0.001..0.999.
         */
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision highp float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            uniform vec2 uTexelSize;
            uniform float uSmooth;
            uniform float uBright;
            uniform float uTone;

            vec3 sampleRgb(vec2 uv) {
                return texture2D(uTexture, clamp(uv, 0.001, 0.999)).rgb;
            }
            float luma(vec3 c) {
                return dot(c, vec3(0.299, 0.587, 0.114));
            }
            vec3 softBlur(vec2 uv) {
                vec2 t = uTexelSize * 13.5;
                vec3 acc = sampleRgb(uv) * 0.16;
                acc += sampleRgb(uv + vec2(-t.x,  0.0)) * 0.12;
                acc += sampleRgb(uv + vec2( t.x,  0.0)) * 0.12;
                acc += sampleRgb(uv + vec2( 0.0, -t.y)) * 0.12;
                acc += sampleRgb(uv + vec2( 0.0,  t.y)) * 0.12;
                acc += sampleRgb(uv + vec2(-t.x, -t.y)) * 0.09;
                acc += sampleRgb(uv + vec2( t.x, -t.y)) * 0.09;
                acc += sampleRgb(uv + vec2(-t.x,  t.y)) * 0.09;
                acc += sampleRgb(uv + vec2( t.x,  t.y)) * 0.09;
                return acc;
            }

            void main() {
                vec3 src = sampleRgb(vTexCoord);
                if (uSmooth < 0.001 && uBright < 0.001 && uTone < 0.001) {
                    gl_FragColor = vec4(src, 1.0);
                    return;
                }

                vec3 blur = softBlur(vTexCoord);
                float y = luma(src);
                float yb = luma(blur);
                float rgbSkin = smoothstep(0.14, 0.30, src.r)
                    * smoothstep(0.08, 0.20, src.g)
                    * smoothstep(0.04, 0.14, src.b)
                    * smoothstep(-0.08, 0.04, src.r - src.g)
                    * smoothstep(0.00, 0.06, src.r - src.b);
                float cb = (src.b - y) * 0.565 + 0.5;
                float cr = (src.r - y) * 0.713 + 0.5;
                float ycbcrSkin = smoothstep(0.28, 0.40, cb) * (1.0 - smoothstep(0.64, 0.78, cb))
                    * smoothstep(0.42, 0.52, cr) * (1.0 - smoothstep(0.80, 0.93, cr))
                    * smoothstep(0.06, 0.16, y) * (1.0 - smoothstep(0.95, 1.0, y));
                float skin = clamp(max(rgbSkin, ycbcrSkin) * 1.12, 0.0, 1.0);

                float edge = smoothstep(0.02, 0.08, abs(y - yb));
                float sm = clamp(uSmooth, 0.0, 1.0);
                float smoothAmt = clamp(skin * 0.92 * sm * (1.0 - edge * 0.88), 0.0, 0.92);
                vec3 color = mix(src, blur, smoothAmt);
                float shine = smoothstep(0.04, 0.12, y - yb) * skin;
                color = mix(color, blur, shine * 0.36 * sm);

                float lum = luma(color);
                float wallMask = (1.0 - skin) * smoothstep(0.26, 0.50, lum);
                float yellWb = max(min(color.r, color.g) - color.b, 0.0);
                float coolWb = max(color.b - max(color.r, color.g), 0.0);
                float yellAmt = (0.40 * skin + 0.48 * wallMask) * uTone;
                color.r = max(0.0, color.r - yellWb * yellAmt);
                color.g = max(0.0, color.g - yellWb * yellAmt);
                float coolAmt = (0.12 * skin + 0.58 * wallMask) * uTone;
                color.b = max(0.0, color.b - coolWb * coolAmt);

                lum = luma(color);
                float mid = smoothstep(0.18, 0.36, lum) * (1.0 - smoothstep(0.60, 0.82, lum));
                float hi = smoothstep(0.74, 0.96, lum);
                float notBlack = mix(smoothstep(0.14, 0.30, lum), 1.0, skin);
                float scr = (0.018 + mid * 0.032 + skin * 0.095) * (1.0 - hi * 0.84) * notBlack * uBright;
                color = color + (1.0 - color) * vec3(scr);
                color = color + (1.0 - color) * vec3(0.090, 0.086, 0.078) * wallMask * uTone;

                float amt = skin * uBright;
                color = min(vec3(1.0), color * (1.0 + 0.20 * amt) + vec3(0.054, 0.050, 0.046) * amt);

                vec3 detail = src - blur;
                float detailY = y - yb;
                float wallHalo = (1.0 - skin) * smoothstep(0.55, 0.88, y) * smoothstep(0.02, 0.10, detailY);
                float sharpAmt = mix(0.18, 0.48, edge) * mix(1.0, 0.18, skin) * (1.0 - wallHalo);
                color = clamp(color + detail * sharpAmt, 0.0, 1.0);

                float cl = luma(color);
                float sCurve = cl * cl * (3.0 - 2.0 * cl);
                float punch = mix(cl, sCurve, 0.58);
                color = color * (punch / max(cl, 0.003));
                color = clamp((color - vec3(0.5)) * 1.22 + vec3(0.5), 0.0, 1.0);

                gl_FragColor = vec4(color, 1.0);
            }
        """
    }
}

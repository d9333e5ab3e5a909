/*
 * Compiles and links GLSL programs, creates external OES textures and drains GL error flags
 * through GLES20 calls that need a current context on the calling thread. createProgram builds on
 * loadShader and deletes the shader and program objects it made before rethrowing a GLException,
 * so a failed build leaves none of them allocated.
 */
package kr.co.velveza.broadcast.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLException
import android.util.Log
import javax.microedition.khronos.opengles.GL10

object GlUtil {

    private const val TAG = "GlUtil"

    fun createProgram(vertexSrc: String, fragmentSrc: String): Int {
        val vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
        val fs = try {
            loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
        } catch (e: GLException) {
            GLES20.glDeleteShader(vs)
            throw e
        }
        val program = GLES20.glCreateProgram()
        checkGl("glCreateProgram")
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // On link failure the program and both shaders are deleted before throwing, with the
        // driver's info log in the message.
        if (linked[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            throw GLException(0, "Program link failed: $log")
        }
        // shader đã gắn vào program thì giải phóng được sau khi link
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        return program
    }

    fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        // On compile failure the shader is deleted, so callers get either a valid handle or an
        // exception.
        if (compiled[0] == GLES20.GL_FALSE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw GLException(0, "Shader compile failed: $log")
        }
        return shader
    }

    /** Texture ngoài (OES) mà SurfaceTexture đẩy frame vào. */
    fun createOesTexture(): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val id = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id)
        // Linear filtering with clamp-to-edge wrapping, since external textures have no mipmaps
        // and accept only these modes.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        checkGl("createOesTexture")
        return id
    }

    fun checkGl(op: String) {
        var error = GLES20.glGetError()
        // GL can hold several error flags at once, so this loops until GL_NO_ERROR, logging each
        // code in hex, and never throws.
        while (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "$op: glError 0x${Integer.toHexString(error)}")
            error = GLES20.glGetError()
        }
    }
}

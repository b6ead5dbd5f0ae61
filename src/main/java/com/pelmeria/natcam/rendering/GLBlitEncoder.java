/*
 * Holds one linked GL program that draws a camera texture as a full-viewport quad. The vertex
 * stage passes the corner positions through unchanged and maps each texture coordinate through the
 * given matrix. The fragment stage samples an external OES texture. The encoder must be built,
 * used and released on a thread whose GL context is current.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture over the whole viewport through a 4x4 texture transform
 */

public final class GLBlitEncoder {

    /**
     * Positions pass straight to clip space. Only the texture coordinates go through uTransform,
     * so the matrix crops or flips the image but never moves the quad.
     */
    private static final String VERTEX_SHADER =
        "uniform mat4 uTransform;\n" +
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTexCoord;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main() {\n" +
        "    gl_Position = aPosition;\n" +
        "    vTexCoord = (uTransform * aTexCoord).xy;\n" +
        "}\n";
    /**
     * samplerExternalOES requires the extension line to come first. Without it, camera textures
     * cannot be sampled.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
        "}\n";
    /**
     * These are the four clip-space corners in triangle-strip order (bottom-left, bottom-right,
     * top-left, top-right), so two triangles cover the viewport.
     */
    private static final FloatBuffer POSITIONS = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * These texture coordinates match the corners one for one, so (0,0) lands bottom-left before
     * the transform is applied.
     */
    private static final FloatBuffer TEXCOORDS = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private final int program, transform, position, texCoord;

    /**
     * A failed compile or link is only logged. The locations looked up afterwards are then -1, and
     * later draws show nothing.
     */
    private GLBlitEncoder () {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, EXTERNAL_FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
            Utilities.logError("Failed to link blit program: " + GLES20.glGetProgramInfoLog(program));
        transform = GLES20.glGetUniformLocation(program, "uTransform");
        position = GLES20.glGetAttribLocation(program, "aPosition");
        texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    public static GLBlitEncoder externalBlitEncoder () {
        return new GLBlitEncoder();
    }

    /**
     * sTexture is never set, so it keeps its default of unit 0, which is the unit activated here.
     * The matrix is passed untransposed, which means it must be column-major, as
     * SurfaceTexture.getTransformMatrix fills it.
     */
    public void blit (int texture, float[] transform) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(this.transform, 1, false, transform, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEXCOORDS);
        // Four vertices drawn as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays, texture binding and program are reset, so later GL calls on this
        // thread do not inherit this draw's state.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Deletes only the program, on the thread whose context owns it.
     */
    public void release () {
        GLES20.glDeleteProgram(program);
    }

    /**
     * Returns the shader name even when compiling fails; the failure then shows up as a link
     * error.
     */
    private static int compile (int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
            Utilities.logError("Failed to compile shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * Direct, native-order memory is needed because glVertexAttribPointer reads the buffer
     * natively. Eight floats take 32 bytes. The position is rewound to 0 because GL reads from the
     * current position.
     */
    private static FloatBuffer floatBuffer (float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

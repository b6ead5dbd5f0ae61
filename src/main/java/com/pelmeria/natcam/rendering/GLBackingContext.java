package com.pelmeria.natcam.rendering;

import android.opengl.GLES20;

/**
 * An offscreen render target that the preview's frames are drawn into. Created on the GL thread.
 */

public abstract class GLBackingContext {

    protected final int width, height;
    private final int framebuffer;

    protected GLBackingContext (int width, int height) {
        this.width = width;
        this.height = height;
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        int texture = names[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenFramebuffers(1, names, 0);
        framebuffer = names[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE)
            Utilities.logError("Backing framebuffer is incomplete");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int width () {
        return width;
    }

    public int height () {
        return height;
    }

    /**
     * Address of the memory that holds the latest frame's pixels
     */
    public abstract long buffer ();

    /**
     * Length of that memory in bytes
     */
    public abstract int size ();

    /**
     * Called with the framebuffer bound, after a frame is drawn into it
     */
    protected abstract void onDraw ();

    void draw (GLBlitEncoder blitEncoder, int texture, float[] transform) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        blitEncoder.blit(texture, transform);
        onDraw();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}

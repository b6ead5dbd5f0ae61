package com.pelmeria.natcam.rendering;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.pelmeria.natcam.NatCam;

/**
 * The texture that the camera previews into. Created on the GL thread, where each camera frame
 * is drawn into the preview's backing context before render contexts are woken.
 */

public final class SurfaceTextureRenderContext implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Notified once each camera frame has been drawn
     */
    public final Object frameTrigger = new Object();
    private final GLBackingContext backing;
    private final GLBlitEncoder blitEncoder;
    private final SurfaceTexture surfaceTexture;
    private final int texture;

    public SurfaceTextureRenderContext (GLBackingContext backing) {
        this.backing = backing;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        blitEncoder = GLBlitEncoder.externalBlitEncoder();
        surfaceTexture = new SurfaceTexture(texture);
        // Frames arrive on the thread that creates the texture, the GL thread
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    public int texture () {
        return texture;
    }

    public SurfaceTexture surfaceTexture () {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable (SurfaceTexture surfaceTexture) {
        float[] transform = NatCam.sharedInstance().previewTransform;
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
        backing.draw(blitEncoder, texture, transform);
        synchronized (frameTrigger) {
            frameTrigger.notifyAll();
        }
    }
}

/*
 * Opens a camera and previews it into a GL texture, keeping the single device, renderer and
 * backing context that the getters hand out. startPreview opens the device on the caller's thread,
 * builds the backing context and renderer on the RenderDispatch GL thread, gives the renderer's
 * SurfaceTexture to the camera and only then stores all three. After that, previewTransform is
 * rewritten from the GL thread on every frame.
 */
package com.pelmeria.natcam;

import android.hardware.Camera;

import com.pelmeria.natcam.rendering.FastReadContext;
import com.pelmeria.natcam.rendering.GLBackingContext;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.SurfaceTextureRenderContext;
import com.pelmeria.natcam.rendering.Utilities;

import java.io.IOException;

/**
 * The camera core: previews a camera into a texture on the GL thread and reads each frame back
 */

public final class NatCam {

    private static NatCam instance;

    public NatCamDelegate delegate;
    /**
     * The 4x4 texture transform of the latest camera frame
     */
    public final float[] previewTransform = new float[16];
    private NatCamDevice camera;
    private SurfaceTextureRenderContext previewRenderer;
    private GLBackingContext previewTexture;

    /**
     * The lock makes sure that two threads racing here cannot each create their own instance.
     */
    public static synchronized NatCam sharedInstance () {
        if (instance == null) instance = new NatCam();
        return instance;
    }

    public NatCamDevice getCamera () {
        return camera;
    }

    public SurfaceTextureRenderContext previewRenderer () {
        return previewRenderer;
    }

    /**
     * Null until a preview runs
     */
    public GLBackingContext previewTexture () {
        return previewTexture;
    }

    public void startPreview (int camera) {
        final NatCamDevice device;
        // Camera.open reports a busy or missing camera by throwing a RuntimeException, so the
        // fields keep their earlier values.
        try { device = new NatCamDevice(camera); }
        catch (RuntimeException ex) {
            Utilities.logError("Failed to open camera " + camera + " with error: " + ex.getLocalizedMessage());
            return;
        }
        final Camera.Size size = device.camera.getParameters().getPreviewSize();
        // One-element arrays carry the objects out of the anonymous Runnable, because the locals
        // it captures must be final.
        final FastReadContext backing[] = new FastReadContext[1];
        final SurfaceTextureRenderContext renderer[] = new SurfaceTextureRenderContext[1];
        // GLES calls need RenderDispatch's context to be current. Waiting here also means
        // renderer[0] is set before the next line reads it.
        RenderDispatch.dispatchAndWait(new Runnable() {
            @Override
            public void run () {
                backing[0] = new FastReadContext(size.width, size.height);
                renderer[0] = new SurfaceTextureRenderContext(backing[0]);
            }
        });
        try { device.camera.setPreviewTexture(renderer[0].surfaceTexture()); }
        catch (IOException ex) {
            Utilities.logError("Failed to set preview texture with error: " + ex.getLocalizedMessage());
            return;
        }
        device.camera.startPreview();
        // These are stored only once the preview has started, so after any early return
        // previewTexture() still gives null or the previous preview.
        this.camera = device;
        previewRenderer = renderer[0];
        previewTexture = backing[0];
        Utilities.log("Started preview at " + size.width + "x" + size.height);
    }
}

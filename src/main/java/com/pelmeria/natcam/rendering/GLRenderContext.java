/*
 * Runs one render thread per output Surface. Each thread has its own EGL context shared with the
 * camera core's, so it can draw the camera textures. After start, the thread makes its context
 * current on a window surface, calls onStart, calls onRender after each frame the RenderTrigger
 * reports, then calls onStop and tears everything down once stop interrupts it.
 * setPresentationTime and swapBuffers use the surface made on that thread, so they belong inside
 * the delegate's callbacks.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Renders into a surface on its own thread, once for every camera frame, with an EGL context that
 * shares the camera core's textures
 */

public final class GLRenderContext implements Runnable {

    private final EGLContext sharedContext;
    private final Surface surface;
    private final RenderTrigger trigger;
    private RenderContextDelegate delegate;
    private Thread thread;
    private EGLSurface eglSurface;

    /**
     * Only stores its arguments; no thread or EGL object exists until start.
     */
    public GLRenderContext (EGLContext sharedContext, Surface surface, RenderTrigger trigger) {
        this.sharedContext = sharedContext;
        this.surface = surface;
        this.trigger = trigger;
    }

    /**
     * The delegate is set before Thread.start, which makes it visible to run. Each call starts a
     * new thread.
     */
    public void start (RenderContextDelegate delegate) {
        this.delegate = delegate;
        thread = new Thread(this, "NatCam Render Context Thread");
        thread.start();
    }

    /**
     * Interrupting makes RenderTrigger.await return false. An interrupt that arrives during
     * onRender stays pending and ends the next wait, so the loop still exits and cleanup runs on
     * the render thread.
     */
    public void stop () {
        thread.interrupt();
    }

    /**
     * The timestamp is in nanoseconds, as eglPresentationTimeANDROID takes it. It applies to the
     * next swapBuffers.
     */
    public void setPresentationTime (long timestamp) {
        EGLExt.eglPresentationTimeANDROID(RenderDispatch.display, eglSurface, timestamp);
    }

    public void swapBuffers () {
        EGL14.eglSwapBuffers(RenderDispatch.display, eglSurface);
    }

    @Override
    public void run () {
        // Sharing sharedContext is what lets onRender sample textures created on the
        // RenderDispatch thread.
        EGLContext context = RenderDispatch.createContext(sharedContext);
        // The window surface is built with RenderDispatch's config, so its pixel format matches
        // the context's.
        eglSurface = EGL14.eglCreateWindowSurface(RenderDispatch.display, RenderDispatch.config, surface, new int[] {EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(RenderDispatch.display, eglSurface, eglSurface, context);
        delegate.onStart();
        // Renders once per camera frame until stop interrupts the wait
        while (trigger.await())
            delegate.onRender();
        // onStop runs while the context is still current, so the delegate can free its GL objects
        // before the context is destroyed.
        delegate.onStop();
        // The context is made non-current before the surface and context are destroyed.
        EGL14.eglMakeCurrent(RenderDispatch.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(RenderDispatch.display, eglSurface);
        EGL14.eglDestroyContext(RenderDispatch.display, context);
        Utilities.logVerbose("Render context released");
    }
}

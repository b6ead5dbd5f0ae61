/*
 * Owns the single GL thread and the EGL display, config and root context that every other context
 * shares. handler() creates the thread on first use and then, on that thread, initialises EGL and
 * makes the root context current on a 1x1 pbuffer. Every later task posted through dispatchAndWait
 * therefore runs with that context current. GLRenderContext reads display and config directly, so
 * any call into RenderDispatch must come first.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The camera core's GL thread, whose EGL context every render context shares
 */

public final class RenderDispatch {

    /**
     * Listed in CONFIG_ATTRIBUTES with value 1, so the chosen config must be recordable.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * These request 8 bits per RGBA channel and OpenGL ES 2 support. The array ends with EGL_NONE,
     * as eglChooseConfig requires.
     */
    private static final int[] CONFIG_ATTRIBUTES = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };

    /**
     * These are written once, on the GL thread, inside handler(), and are read by createContext
     * and GLRenderContext.
     */
    static EGLDisplay display;
    static EGLConfig config;
    private static EGLContext context;
    private static Handler handler;

    private RenderDispatch () {}

    /**
     * Calling handler() first means the thread and root context exist before the context is
     * returned.
     */
    public static EGLContext getContext () {
        handler();
        return context;
    }

    /**
     * Runs the task on the GL thread and returns once it has run
     */
    public static void dispatchAndWait (Runnable task) {
        // The FutureTask makes get() block until the task has run. An exception thrown by the task
        // comes back as an ExecutionException and is rethrown here. Calling this from the GL
        // thread itself would block forever, because the task would be queued behind the running
        // one.
        FutureTask<Void> future = new FutureTask<>(task, null);
        handler().post(future);
        try { future.get(); }
        catch (InterruptedException | ExecutionException ex) {
            throw new RuntimeException("GL thread task failed", ex);
        }
    }

    /**
     * Asks for an OpenGL ES 2 context that shares objects with the given one. display and config
     * must already be set.
     */
    static EGLContext createContext (EGLContext shared) {
        return EGL14.eglCreateContext(display, config, shared, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /**
     * The lock means only one thread is ever created. handler is assigned before dispatchAndWait,
     * so the nested handler() call it makes re-enters this lock and returns early without
     * recursing.
     */
    private static synchronized Handler handler () {
        if (handler != null) return handler;
        HandlerThread thread = new HandlerThread("NatCam Rendering Thread");
        thread.start();
        handler = new Handler(thread.getLooper());
        dispatchAndWait(new Runnable() {
            @Override
            public void run () {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // The major version goes into index 0 and the minor version into index 1 of the
                // same array.
                EGL14.eglInitialize(display, version, 0, version, 1);
                EGLConfig[] configs = new EGLConfig[1];
                // Takes the first config matching the attributes.
                EGL14.eglChooseConfig(display, CONFIG_ATTRIBUTES, 0, configs, 0, 1, new int[1], 0);
                config = configs[0];
                context = createContext(EGL14.EGL_NO_CONTEXT);
                // A 1x1 pbuffer lets the root context be current without a window. It stays
                // current for the life of the thread.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                EGL14.eglMakeCurrent(display, surface, surface, context);
                Utilities.logVerbose("Rendering thread started");
            }
        });
        return handler;
    }
}

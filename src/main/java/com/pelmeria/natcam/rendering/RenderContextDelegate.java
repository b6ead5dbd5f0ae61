package com.pelmeria.natcam.rendering;

/**
 * Called by a GLRenderContext on its own thread
 */

public interface RenderContextDelegate {

    void onStart ();

    void onRender ();

    void onStop ();
}

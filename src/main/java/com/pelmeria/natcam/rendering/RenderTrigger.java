package com.pelmeria.natcam.rendering;

/**
 * Lets a render context wait for the camera's next frame
 */

public final class RenderTrigger {

    private final Object frameTrigger;

    public RenderTrigger (Object frameTrigger) {
        this.frameTrigger = frameTrigger;
    }

    /**
     * Waits for the next frame; false when the waiting thread is interrupted
     */
    boolean await () {
        synchronized (frameTrigger) {
            try {
                frameTrigger.wait();
                return true;
            } catch (InterruptedException ex) {
                return false;
            }
        }
    }
}

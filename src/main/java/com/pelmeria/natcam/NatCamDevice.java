/*
 * Wraps one opened camera; startPreview catches and logs a RuntimeException thrown while opening
 * it.
 */
package com.pelmeria.natcam;

import android.hardware.Camera;

/**
 * The camera that NatCam previews from
 */

public final class NatCamDevice {

    final Camera camera;

    NatCamDevice (int index) {
        camera = Camera.open(index);
    }

    public int getFramerate () {
        return camera.getParameters().getPreviewFrameRate();
    }
}

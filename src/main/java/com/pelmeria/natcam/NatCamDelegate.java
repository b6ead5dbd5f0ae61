package com.pelmeria.natcam;

/**
 * Receives what the camera core delivers to the game's scripts
 */

public interface NatCamDelegate {

    void onVideo (String path);
}

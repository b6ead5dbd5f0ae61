/*
 * Exposes the camera preview's readable buffer and drives one video recording at a time.
 * startRecording builds a video encoder sized to the preview texture and, if asked, an audio
 * encoder, then hands both to a Recorder. The recorder field stays set until the Recorder reports
 * the finished file through onVideo, which clears it and forwards the absolute path to the NatCam
 * delegate.
 */
package com.pelmeria.natcampro;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.rendering.Utilities;
import com.pelmeria.natcam.rendering.FastReadContext;
import com.pelmeria.natcam.rendering.GLBackingContext;
import com.pelmeria.natcampro.recording.AudioEncoder;
import com.pelmeria.natcampro.recording.Encoder;
import com.pelmeria.natcampro.recording.Recorder;
import com.pelmeria.natcampro.recording.VideoEncoder;

import java.io.File;

/**
 * The main NatCam PRO plugin
 */

public final class NatCamPro implements Recorder.RecorderDelegate {

    private Recorder recorder;

    public long[] previewBuffer() {
        GLBackingContext previewContext = NatCam.sharedInstance().previewTexture();
        // Returns four zeros when there is no preview or it is not a FastReadContext; otherwise it
        // returns buffer, stride, height and size, in that order.
        return previewContext == null || !(previewContext instanceof FastReadContext) ? new long[4] :
            new long[] {
                previewContext.buffer(),
                ((FastReadContext)previewContext).stride(),
                previewContext.height(),
                previewContext.size()
            };
    }

    public boolean isRecording() {
        // Stays true after stopRecording until onVideo arrives, so a new recording cannot start
        // while the previous file is still being finished.
        return recorder != null;
    }

    public void startRecording(int bitrate, int keyframes, boolean audio) {
        // Validate request
        if (recorder != null) {
            Utilities.logError("Cannot start recording because a video is currently being recorded");
            return;
        }
        // Setup
        GLBackingContext previewContext = NatCam.sharedInstance().previewTexture();
        Encoder vEncoder = new VideoEncoder(previewContext.width(), previewContext.height(), NatCam.sharedInstance().getCamera().getFramerate(), bitrate, keyframes);
        AudioEncoder aEncoder = audio ? new AudioEncoder() : null;
        // Start
        recorder = new Recorder(aEncoder, vEncoder);
        recorder.startRecording(this);
    }

    public void stopRecording() {
        // Validate request
        if (recorder != null) recorder.stopRecording();
        else Utilities.logError("Cannot stop recording because no video is currently being recorded");
    }

    @Override
    public void onVideo(File video) {
        recorder = null;
        NatCam.sharedInstance().delegate.onVideo(video.getAbsolutePath());
    }
}

/*
 * Encodes the camera preview as AVC video by drawing preview frames onto the codec's input
 * surface. The constructor configures the codec for surface input. start starts the codec and a GL
 * render context that targets that surface, driven by the preview renderer's frame trigger. Each
 * render callback drains pending output and draws the preview texture with the preview transform.
 * It then stamps the frame with the preview timestamp and swaps buffers. stop only stops the
 * render context; the onStop callback does the final drain, releases resources and tells the
 * recorder this encoder is done.
 */
package com.pelmeria.natcampro.recording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.rendering.Utilities;
import com.pelmeria.natcam.rendering.GLBlitEncoder;
import com.pelmeria.natcam.rendering.GLRenderContext;
import com.pelmeria.natcam.rendering.RenderContextDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.RenderTrigger;
import com.pelmeria.natcam.rendering.SurfaceTextureRenderContext;

import java.io.IOException;

public class VideoEncoder extends Encoder implements RenderContextDelegate {

    private static final String MIME_TYPE = "video/avc";
    private GLRenderContext videoRenderer;
    private GLBlitEncoder blitEncoder;
    private Surface surface;

    public VideoEncoder (int width, int height, int framerate, int bitrate, int keyframes) {
        // Create encoding format
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface color format lets frames come from createInputSurface instead of input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // MediaFormat reads this interval in seconds, so keyframes = 2 asks for a keyframe every
        // two seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframes);
        Utilities.logVerbose("Preparing video encoder with format: " + format);

        // Create encoder
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            Utilities.logError("Failed to create video encoder with error: " + ex.getLocalizedMessage());
            // On failure encoder, surface and bufferInfo stay unset.
            return;
        }
        // Configure encoder
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows the input surface only after configure and before start.
        surface = encoder.createInputSurface();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public void start () {
        encoder.start();
        // -1 marks that no muxer track has been assigned yet.
        trackIndex = -1;
        RenderTrigger trigger = new RenderTrigger(NatCam.sharedInstance().previewRenderer().frameTrigger);
        videoRenderer = new GLRenderContext(RenderDispatch.getContext(), surface, trigger);
        videoRenderer.start(this);
    }

    @Override
    public void stop () {
        videoRenderer.stop();
    }

    @Override
    public void onStart () {
        blitEncoder = GLBlitEncoder.externalBlitEncoder();
    }

    @Override
    public void onRender () {
        // Frames are skipped until the recorder reports a first frame.
        if (!recorder.get().seenFrame()) return;
        // Get preview renderer
        SurfaceTextureRenderContext previewRenderer = NatCam.sharedInstance().previewRenderer();
        // Drain encoder
        drainEncoder(false);
        // Render preview frame to our surface
        blitEncoder.blit(previewRenderer.texture(), NatCam.sharedInstance().previewTransform);
        // The SurfaceTexture timestamp is in nanoseconds, so output timing follows the camera
        // frames.
        videoRenderer.setPresentationTime(previewRenderer.surfaceTexture().getTimestamp());
        videoRenderer.swapBuffers();
    }

    @Override
    public void onStop () {
        // The final drain runs with true, before super.stop shuts the codec down.
        drainEncoder(true);
        super.stop();
        blitEncoder.release();
        surface.release();
        // This comes last, because the recorder may release the muxer here once every encoder has
        // finished.
        recorder.get().finishEncoder(this);
    }
}

/*
 * Collects the output of several encoders into one MP4 file and hands that file to a delegate once
 * every encoder has finished. startRecording creates the file and a MediaMuxer, then starts each
 * encoder. Each encoder reports its output format through addTrack, and the muxer starts only when
 * every encoder has added a track; writeSampleData passes samples through from then on.
 * stopRecording asks each encoder to stop, and each encoder then calls finishEncoder. The last
 * encoder to finish tears down the muxer and notifies the delegate.
 */
package com.pelmeria.natcampro.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import com.pelmeria.natcam.rendering.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Recorder {

    public interface RecorderDelegate {
        void onVideo (File video);
    }

    private File outputFile;
    private RecorderDelegate delegate;
    private MediaMuxer muxer;
    private volatile boolean muxerStarted, firstFrame;
    private List<Encoder> encoders = new ArrayList<>();
    private List<Integer> tracks = new ArrayList<>();

    public Recorder (Encoder... encoders) {
        // Null encoders are skipped, so encoders.size() counts only real ones, which addTrack
        // compares against.
        for (Encoder encoder : encoders) if (encoder != null) {
            encoder.setRecorder(this);
            this.encoders.add(encoder);
        }
    }

    public boolean startRecording (final RecorderDelegate delegate) {

        // Create the output file
        File outputDir = new File(Environment.getExternalStorageDirectory().toString());
        outputDir.mkdirs();
        // The millisecond timestamp keeps file names distinct for recordings started in different
        // milliseconds.
        final String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());
        outputFile = new File(outputDir, "video_" + date + ".mp4");

        // Create the muxer for the video
        try {
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ex) {
            Utilities.logError("Failed to create video muxer with error: " + ex.getLocalizedMessage());
            // On failure no encoder is started and the delegate stays unset.
            return false;
        }

        // Start the encoders
        for (Encoder encoder : encoders) encoder.start();
        this.delegate = delegate;
        return true;
    }

    /**
     * Holds the lock while it walks the encoders, so that one that finishes meanwhile waits to
     * remove itself
     */
    public synchronized void stopRecording () {
        for (Encoder encoder : encoders)
            encoder.stop();
    }

    public synchronized boolean isRecording () {
        return muxerStarted;
    }

    public synchronized boolean seenFrame () {
        // With zero or one encoder this is true at once; with two or more it stays false until
        // onFrame has run.
        return encoders.size() < 2 || firstFrame;
    }

    public synchronized void finishEncoder (Encoder encoder) {
        encoders.remove(encoder);
        // The list shrinks as encoders finish, so the teardown below runs once, for the last one.
        if (encoders.size() > 0) return; // There is at least one more encoder
        // Release; a muxer that never started (not every encoder added its track) is only released
        if (muxerStarted) muxer.stop();
        muxerStarted = false;
        muxer.release();
        muxer = null;
        tracks.clear();
        tracks = null;
        Utilities.logVerbose("Released recorder");
        delegate.onVideo(outputFile);
    }

    public synchronized int addTrack (MediaFormat format) {
        // Stays -1 when a track is offered after the muxer has started.
        int result = -1;
        // Check if muxer isn't running
        if (muxerStarted)
            Utilities.logError("Attempted to add track while muxer is running");
        else {
            // Add track
            int index = muxer.addTrack(format);
            tracks.add(index);
            Utilities.logVerbose("Recorder added track " + index + " with format: " + format);
            // Check if we can start muxing
            if (tracks.size() == encoders.size()) {
                muxer.start();
                muxerStarted = true;
                Utilities.logVerbose("Recorder started recording");
            }
            result = index;
        }
        return result;
    }

    public synchronized void writeSampleData (int track, ByteBuffer packet, MediaCodec.BufferInfo bufferInfo) {
        // Samples arriving before every track is added are dropped.
        if (muxerStarted)
            muxer.writeSampleData(track, packet, bufferInfo);
    }

    public synchronized void onFrame () {
        firstFrame = true;
    }
}

/*
 * Captures mono 16-bit PCM from a microphone source and encodes it to AAC-LC through MediaCodec
 * for the owning Recorder. start launches two threads. The recording thread reads chunks from an
 * AudioRecord, queues them into the codec and adds a drain request. The encoding thread (run)
 * waits on sampleFence and drains codec output to the Recorder once per request. stop interrupts
 * both threads: the recording thread queues an end-of-stream buffer, and the encoding thread
 * drains once more, releases the codec and calls finishEncoder. The recorder reference must be set
 * through setRecorder before start, because both threads dereference it.
 */
package com.pelmeria.natcampro.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Process;

import com.pelmeria.natcam.rendering.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * NatCam Pro Audio Encoder
 */

public class AudioEncoder extends Encoder implements Runnable {

    /**
     * Static Members
     */
    private static final String MIME_TYPE = "audio/mp4a-latm";    // AAC Low Overhead Audio Transport Multiplex
    private static final int BIT_RATE = 64000;			// 64kbps
    private static final int SAMPLE_RATE = 44100;	// 44.1kHz
    private static final int SAMPLES_PER_FRAME = 1024;	// AAC, bytes/frame/channel
    private static final int FRAMES_PER_BUFFER = 25; 	// AAC, frame/buffer/sec
    /**
     * getAudioRecord tries these in this order and keeps the first source whose AudioRecord
     * initializes.
     */
    private static final int[] AUDIO_SOURCES = new int[] {
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.DEFAULT,
        MediaRecorder.AudioSource.CAMCORDER,
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };

    /**
     * Encoder state machine
     */
    private Thread recordingThread, encodingThread;
    /**
     * Guards drainRequests and is the monitor the encoding thread waits on.
     */
    private final Object sampleFence = new Object();

    /**
     * Construct an audio encoder
     */
    public AudioEncoder() {
        // Setup encoder
        MediaCodecInfo aInfo = getAudioCodec(MIME_TYPE);
        // The codec info only checks that an AAC encoder exists, because the codec itself is
        // created by type below; without one, the constructor returns early and leaves encoder and
        // bufferInfo null.
        if (aInfo == null) {
            Utilities.logError("Audio encoder was unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }
        // The format is one channel at 44100 Hz, matching the mono 44100 Hz AudioRecord in
        // recordingTask, because raw PCM is queued into the codec unchanged.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        Utilities.logVerbose("Preparing audio encoder with format: " + format);
        try { encoder = MediaCodec.createEncoderByType(MIME_TYPE); }
        catch (IOException ex) {
            Utilities.logError("Failed to create audio encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public void start() {
        // Stays -1 until the codec reports its output format and drainEncoder registers a track
        // with the Recorder.
        trackIndex = -1;
        encoder.start();
        // Run
        recordingThread = new Thread(recordingTask, "NatCam Audio Recording Thread");
        encodingThread  = new Thread(this, "NatCam Audio Encoding Thread");
        recordingThread.start();
        encodingThread.start();
    }

    @Override
    public void stop() {
        // The interrupt ends the read loop, which then queues end of stream; the encoding thread
        // sees its own interrupt on its next pass and finalizes.
        recordingThread.interrupt();
        encodingThread.interrupt();
    }

    // ------------------
    // Recording task
    // ------------------

    private Runnable recordingTask = new Runnable() {
        @Override
        @SuppressWarnings("ResourceType")
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The default is 1024 * 25 = 25600 bytes. If the device minimum were 30000, N
                // would become (30000 / 1024 + 1) * 1024 * 2 = 30 * 1024 * 2 = 61440.
                int N = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
                if (N < minBufferSize)
                    N = (minBufferSize / SAMPLES_PER_FRAME + 1) * SAMPLES_PER_FRAME * 2;
                AudioRecord audioRecord = getAudioRecord(N);
                if (audioRecord != null) {
                    try {
                        Utilities.logVerbose("Audio recording started");
                        // Each read fills at most SAMPLES_PER_FRAME (1024) bytes, which is 512
                        // 16-bit mono samples.
                        ByteBuffer samples = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
                        audioRecord.startRecording();
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                // Read audio data from hardware
                                samples.clear();
                                int size = audioRecord.read(samples, SAMPLES_PER_FRAME);
                                if (size > 0) {
                                    // Setting the position and then flipping makes the buffer span
                                    // exactly the bytes read, which encodeData then copies into a
                                    // codec input buffer.
                                    samples.position(size);
                                    samples.flip();
                                    // The timestamp is the wall-clock time of the read in
                                    // microseconds, not a value derived from the sample count.
                                    encodeData(samples, size, System.nanoTime() / 1000);
                                    // Each queued chunk adds one drain request, so the encoding
                                    // thread pulls output about once per chunk; onFrame then
                                    // notifies the Recorder.
                                    requestDrain();
                                    recorder.get().onFrame();
                                }
                            }
                            // Finish looping
                            encodeData(null, 0, System.nanoTime() / 1000);
                            requestDrain();
                        } finally {
                            // The nested finally blocks stop and then release the AudioRecord even
                            // if the loop throws.
                            audioRecord.stop();
                        }
                    } finally {
                        audioRecord.release();
                    }
                }
            } catch (Exception ex) {
                // Any failure here is only logged, including a missing AudioRecord; the encoding
                // thread keeps running until stop interrupts it.
                Utilities.logError("Audio recording thread encountered exception: " + ex.getLocalizedMessage());
            }
        }
    };

    @Override
    public void run() {
        while (true) {
            boolean drain;
            synchronized (sampleFence) {
                // Each pass consumes at most one pending request under the lock, so requests added
                // while a drain runs are kept for later passes.
                drain = drainRequests > 0;
                if (drainRequests > 0)
                    drainRequests--;
            }
            // On interrupt, one last non-blocking drain writes whatever output is ready.
            // super.stop then stops and releases the codec, and finishEncoder tells the Recorder
            // this encoder is done. A request taken on this pass is folded into that final drain.
            if (Thread.currentThread().isInterrupted()) {
                drainEncoder(false);
                super.stop();
                // Finish encoder
                recorder.get().finishEncoder(this);
                return;
            }
            // Sleeps until requestDrain notifies; an interrupt during wait is restored, so the
            // loop sees it on the next pass and finishes.
            if (drain)
                drainEncoder(false);
            else synchronized (sampleFence) {
                try { sampleFence.wait(); }
                catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            }
        }
    }

    // ------------------
    // (Drain Requests)
    // ------------------

    private int drainRequests;

    private void requestDrain() {
        synchronized (sampleFence) {
            drainRequests++;
            // Counts one more pending drain and wakes any thread waiting on sampleFence.
            sampleFence.notifyAll();
        }
    }

    // ------------------
    // (Codec & Record Initialization)
    // ------------------

    private static MediaCodecInfo getAudioCodec(String mimeType) {
        // Returns the first encoder in MediaCodecList order whose supported types match mimeType
        // ignoring case, or null if none does.
        int N = MediaCodecList.getCodecCount();
        for (int i = 0; i < N; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++)
                if (types[j].equalsIgnoreCase(mimeType))
                    return codecInfo;
        }
        return null;
    }

    @SuppressWarnings("ResourceType")
    private static AudioRecord getAudioRecord(int bufferSize) {
        AudioRecord record = null;
        for (int audioSource : AUDIO_SOURCES) {
            try {
                // A constructor exception counts as an unavailable source, the same as a failed
                // initialization.
                record = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // A record that fails to initialize is released as unavailable and the next source
                // is tried.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) { record.release(); record = null; }
            } catch (Exception ex) { record = null; }
            // The loop stops at the first usable record; if every source fails, null is logged and
            // returned.
            if (record != null) break;
        }
        if (record == null)
            Utilities.logError("Failed to retrieve audio record. Audio recording will fail");
        return record;
    }
}

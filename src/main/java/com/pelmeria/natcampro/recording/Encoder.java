/*
 * Shared MediaCodec plumbing for stream encoders. Subclasses create and configure encoder and
 * bufferInfo, encodeData pushes raw input into the codec, and drainEncoder pulls encoded output
 * and passes it to the Recorder held through a weak reference. An output format change registers a
 * track with the Recorder, and later samples are written under that trackIndex. stop releases the
 * codec and sets it to null, so the encode and drain methods cannot run after it.
 */
package com.pelmeria.natcampro.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelmeria.natcam.rendering.Utilities;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Base encoder for all stream encoders
 */

public abstract class Encoder {

    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;
    /**
     * This is a weak reference that drainEncoder dereferences directly, so the Recorder must stay
     * strongly reachable elsewhere while encoding runs.
     */
    protected WeakReference<Recorder> recorder;
    /**
     * Holds the last audio timestamp written, which is used to keep audio timestamps from going
     * backwards.
     */
    private long prevTimestamp = 0;

    /**
     * The wait in microseconds for each dequeue call, which is 10 ms.
     */
    private final int TIMEOUT_USEC = 10000;

    public abstract void start();

    public void stop() {
        Utilities.logVerbose("Encoder stopping");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    public void setRecorder(Recorder recorder) {
        this.recorder = new WeakReference<Recorder>(recorder);
    }

    protected void encodeData(ByteBuffer sample, int size, long timeUs) {
        int inputBufferIndex;
        ByteBuffer[] buffers = encoder.getInputBuffers();
        // Retries in 10 ms waits until the codec frees an input buffer, with no limit on the
        // number of attempts.
        do { inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC); }
        while (inputBufferIndex < 0);
        ByteBuffer inputBuffer = buffers[inputBufferIndex];
        inputBuffer.clear();
        // put copies the sample's remaining bytes and throws BufferOverflowException if they
        // exceed the input buffer's capacity.
        if (sample != null)
            inputBuffer.put(sample);
        // A size of zero or less marks end of stream with an empty buffer; a positive size queues
        // that many bytes starting at offset 0.
        if (size <= 0) encoder.queueInputBuffer(inputBufferIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        else encoder.queueInputBuffer(inputBufferIndex, 0, size, timeUs, 0);
    }

    protected void drainEncoder(boolean endOfStream) {
        // With endOfStream true, INFO_TRY_AGAIN_LATER does not end the loop, which keeps polling
        // until a buffer flagged END_OF_STREAM arrives.
        if (endOfStream)
            encoder.signalEndOfInputStream();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        Recorder recorder = this.recorder.get();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream)
                break;
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                encoderOutputBuffers = encoder.getOutputBuffers();
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                // The Recorder assigns the track for this codec's output format; samples written
                // before this point use the subclass's initial trackIndex.
                trackIndex = recorder.addTrack(format);
            }
            else if (encoderStatus < 0) {
                // NOP
            } else {
                // Write sample to the muxer
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    Utilities.logError("Encoder received null output buffer");
                    break;
                }
                // Codec config buffers are not written, because their size is set to 0, but they
                // are still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    if (this instanceof AudioEncoder) {
                        // For audio, a timestamp earlier than the previous one is bumped forward.
                        // For example, if the previous timestamp is 100000 and the codec reports
                        // 90000, the sample is written at 123219.
                        bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs < prevTimestamp ?
                            prevTimestamp + 23219 : bufferInfo.presentationTimeUs;
                        prevTimestamp = bufferInfo.presentationTimeUs;
                    }
                    // Negative timestamps are clamped to 0 before writing.
                    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs >= 0 ? bufferInfo.presentationTimeUs : 0;
                    recorder.writeSampleData(trackIndex, encodedData, bufferInfo);
                }
                // Check for end of stream
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
    }
}

/*
 * Exercises NatCamPro recording against a simulated phone under Robolectric. Each test resets the
 * shared camera core, starts a front-camera preview, drives frames through Phone, and waits on a
 * queue that the core's delegate fills with finished video paths. The record and stop helpers
 * carry the shared start, frames, stop and wait sequence. Stop also checks that a path arrives
 * within ten seconds and that recording has ended.
 */
package com.pelmeria.natcampro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.android.apps.photolab.Phone;
import com.pelmeria.natcam.NatCam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NatCamProTest {

    /**
     * Filled by the camera core's delegate with each finished video's path, so tests can wait for
     * a path with a timeout instead of polling a flag.
     */
    private final BlockingQueue<String> videos = new LinkedBlockingQueue<>();
    private NatCamPro natCamPro;

    @Before
    public void setUp() {
        // The camera core lives as long as the game; each test starts as a new game does
        ReflectionHelpers.setStaticField(NatCam.class, "instance", null);
        Phone.setUp();
        // Attached after the static reset and Phone.setUp, so the delegate belongs to this test's
        // fresh core rather than a previous test's.
        NatCam.sharedInstance().delegate = videos::add;
        natCamPro = new NatCamPro();
    }

    @Test
    public void previewBufferFollowsThePreview() {
        // Before any preview has started, the buffer description is four zeros.
        assertArrayEquals(new long[4], natCamPro.previewBuffer());
        NatCam.sharedInstance().startPreview(Phone.FRONT_CAMERA);
        long[] buffer = natCamPro.previewBuffer();
        assertNotEquals(0, buffer[0]);
        // The entries are a nonzero pointer, a row stride of 640 pixels times 4 bytes (2560), 480
        // rows, and a total of 2560 times 480, which is 1,228,800 bytes.
        assertArrayEquals(new long[] {buffer[0], 640 * 4, 480, 640 * 4 * 480}, buffer);
    }

    @Test
    public void recordsVideo() throws Exception {
        File video = record(false);
        assertTrue(video.getName().matches("video_[0-9_]+\\.mp4"));
        assertEquals(Environment.getExternalStorageDirectory(), video.getParentFile());
        assertTrue(video.exists());
    }

    @Test
    public void recordsVideoWithSound() throws Exception {
        assertTrue(record(true).length() > 0);
    }

    @Test
    public void misuseLogsAndChangesNothing() throws Exception {
        NatCam.sharedInstance().startPreview(Phone.FRONT_CAMERA);
        natCamPro.stopRecording();
        assertEquals("NatCam Rendering Error: Cannot stop recording because no video is currently being recorded", Phone.lastLog());
        assertFalse(natCamPro.isRecording());

        natCamPro.startRecording(1000000, 1, false);
        natCamPro.startRecording(1000000, 1, false);
        assertEquals("NatCam Rendering Error: Cannot start recording because a video is currently being recorded", Phone.lastLog());
        Phone.frames(3);
        natCamPro.stopRecording();
        assertNotNull(videos.poll(10, TimeUnit.SECONDS));
        // A second path within half a second would mean the rejected second start or the earlier
        // stray stop had produced an extra video.
        assertNull(videos.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopLandsWhileAudioEncoderWaits() throws Exception {
        NatCam.sharedInstance().startPreview(Phone.FRONT_CAMERA);
        natCamPro.startRecording(1000000, 1, true);
        Phone.framesUntilSamplesWritten();
        // The microphone goes quiet, so the audio encoding thread has nothing to drain and waits
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    // Blocks the microphone read until the thread is interrupted; restoring the
                    // interrupt flag lets the reading thread still see the interruption.
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        // Gives the audio thread time to reach the blocking read before the stop is requested.
        Thread.sleep(200);
        stop();
    }

    @Test
    public void stopBeforeEveryTrackIsAddedStillDelivers() throws Exception {
        NatCam.sharedInstance().startPreview(Phone.FRONT_CAMERA);
        natCamPro.startRecording(1000000, 1, true);
        // No camera frame has come, so the video encoder has added no track and the muxer never started
        stop();
    }

    private File record(boolean audio) throws Exception {
        NatCam.sharedInstance().startPreview(Phone.FRONT_CAMERA);
        natCamPro.startRecording(1000000, 1, audio);
        assertTrue(natCamPro.isRecording());
        Phone.frames(15);
        // With audio on, frames keep coming until samples are written, so the file holds audio
        // data as well.
        if (audio) Phone.framesUntilSamplesWritten();
        return stop();
    }

    private File stop() throws InterruptedException {
        natCamPro.stopRecording();
        // Ten seconds leaves room for the encoders to drain; a null path fails the test in the
        // next step.
        String path = videos.poll(10, TimeUnit.SECONDS);
        assertNotNull(path);
        assertFalse(natCamPro.isRecording());
        return new File(path);
    }
}

package com.google.android.apps.photolab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;

import com.pelmeria.natcam.NatCam;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the phone's devices, set up through Robolectric's shadows as a phone has them: a
 * back camera at 90 degrees and a front one at 270, AAC and AVC encoders in the codec list, a
 * microphone that gives 16-bit PCM at a real one's pace, and camera frames for the preview.
 * Also launches the app as the phone's launcher does.
 */
public final class Phone {

    public static final int BACK_CAMERA = 0, FRONT_CAMERA = 1;
    private static final int SAMPLE_RATE = 44100;

    public static void setUp() {
        addCamera(BACK_CAMERA, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(FRONT_CAMERA, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowMediaCodecList.addCodec(encoder("aac", MediaFormat.MIMETYPE_AUDIO_AAC));
        ShadowMediaCodecList.addCodec(encoder("avc", MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
        // Input buffers as large as a phone's AAC encoder has, which take a whole read of samples
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size * 1000L / (SAMPLE_RATE * 2));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // A 441 Hz tone
                for (int i = 0; i + 1 < size; i += 2)
                    buffer.putShort(i, (short) (8000 * Math.sin(2 * Math.PI * 441 * (i / 2) / SAMPLE_RATE)));
                return size;
            }
        });
    }

    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Starts the app's launcher activity
     */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Delivers camera frames to the running preview, about 30 a second
     */
    public static void frames(int count) throws InterruptedException {
        SurfaceTexture preview = NatCam.sharedInstance().previewRenderer().surfaceTexture();
        for (int i = 0; i < count; i++) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(preview)));
            Thread.sleep(33);
        }
    }

    /**
     * With sound, the muxer starts, and samples reach the recording's file, only once camera
     * frames were rendered into the video encoder and both encoders have a track
     */
    public static void framesUntilSamplesWritten() throws InterruptedException {
        for (int i = 0; i < 300 && recorded() == 0; i++)
            frames(1);
    }

    /**
     * The latest message that the plug-ins logged
     */
    public static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    private static long recorded() {
        long length = 0;
        for (File file : Environment.getExternalStorageDirectory().listFiles())
            length += file.length();
        return length;
    }

    private static MediaCodecInfo encoder(String name, String type, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (colorFormats.length > 0) capabilities.setColorFormats(colorFormats);
        return MediaCodecInfoBuilder.newBuilder().setName("phone." + name + ".encoder").setIsEncoder(true)
            .setCapabilities(capabilities.build()).build();
    }
}

/*
 * Runs as one Robolectric test that drives the launched activity and the camera core the way the
 * game's scripts would, printing each labelled result without asserting it. Phone.setUp comes
 * first because later steps read the cameras, encoders and microphone it registers. The single
 * activity and the NatCam singleton are shared by every step, so the order matters: permission is
 * granted after the first check, the preview starts before recording, and crash comes last because
 * it throws.
 */
package com.google.android.apps.photolab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.apps.photolab.selfissimo.PluginActivity;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcampro.NatCamPro;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: the host's part of the game. Launches the app, starts the camera core's preview on
 * the phone's front camera and calls the plug-ins as the game's scripts do, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        PluginActivity game = (PluginActivity) Phone.launch();
        print("1. currentActivity is the launched activity", UnityPlayer.currentActivity == game);

        game.hapticTick();
        // The Vibrator shadow reports the latest vibration's length, so it is read after each
        // call. PluginActivityTest expects 5 and then 20 milliseconds.
        print("2. hapticTick vibrates ms", shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
        game.hapticTickLong();
        print("2. hapticTickLong vibrates ms", shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());

        game.showAndroidToast("Hello from the game");
        print("3. toast", ShadowToast.getTextOfLatestToast() + ", short: " + (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_SHORT));

        // 64 * 48 * 4 = 12,288 bytes of flat mid-grey, in which no face is found.
        byte[] bgra = new byte[64 * 48 * 4];
        Arrays.fill(bgra, (byte) 0x80);
        // With no face, PluginActivityTest expects the whole-frame box, RectF(0, 0, 63, 47).
        print("5. detectFace without a face", game.detectFace(bgra, 64, 48));
        // A height of 47 does not match the array's length; PluginActivityTest expects an empty
        // RectF(0, 0, 0, 0).
        print("5. detectFace with a wrong size", game.detectFace(bgra, 64, 47));

        game.showWebPage("https://example.com/");
        // getNextStartedActivity removes the intent it returns, so each started activity is read
        // only once.
        Intent view = shadowOf(game).getNextStartedActivity();
        print("6. showWebPage starts", view.getAction() + " " + view.getData());

        game.showOpenSourceLicenses();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The page just shown is the last child added to the content view.
        ViewGroup page = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        print("7. licences page", page.getChildAt(0) + " above " + page.getChildAt(1));
        page.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // PluginActivityTest expects ACTION_DOWN on Close to remove the page, so this prints
        // false.
        print("7. page still shown after Close", page.getParent() != null);

        // This is false until the CAMERA permission is granted on the next line.
        print("8. checkCameraPermissions", game.checkCameraPermissions());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        print("8. checkCameraPermissions once granted", game.checkCameraPermissions());

        // Phone.setUp put the front camera at 270 degrees, which is the value this reports.
        print("9. cameraOrientationInDegrees", game.cameraOrientationInDegrees());

        // The paths are split on "##", and each one gets its own chooser, so two choosers are
        // read. In PluginActivityTest, b's chooser comes off before a's.
        game.shareImages("/sdcard/a.jpg##/sdcard/b.jpg", true);
        printChooser("10. shareImages", shadowOf(game).getNextStartedActivity());
        printChooser("10. shareImages", shadowOf(game).getNextStartedActivity());
        // Saving puts both paths into one chooser. With false, PluginActivityTest expects the
        // "Save photo" title and the portrait subject.
        game.saveImages("/sdcard/a.jpg##/sdcard/b.jpg", false);
        printChooser("11. saveImages", shadowOf(game).getNextStartedActivity());

        game.scanMediaAtPath("/sdcard/a.jpg");
        // Index 0 is the first broadcast sent since launch.
        Intent scan = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
        print("12. scanMediaAtPath broadcasts", scan.getAction() + " " + scan.getData());

        // The camera core, as the game starts it
        final BlockingQueue<String> videos = new LinkedBlockingQueue<>();
        // Videos are delivered from another thread, so a blocking queue carries the path back to
        // this one.
        NatCam.sharedInstance().delegate = path -> videos.add(path);
        NatCamPro natCamPro = new NatCamPro();
        // This is read before startPreview, while previewTexture() is still null.
        print("13. previewBuffer before the preview", Arrays.toString(natCamPro.previewBuffer()));
        NatCam.sharedInstance().startPreview(Phone.FRONT_CAMERA);
        // For a FastReadContext, the stride is width * 4 and the size is stride * height.
        print("13. previewBuffer {buffer, stride, height, size}", Arrays.toString(natCamPro.previewBuffer()));

        for (boolean audio : new boolean[] {false, true}) {
            natCamPro.startRecording(2000000, 3, audio);
            print("14. isRecording, audio " + audio, natCamPro.isRecording());
            // A second start while already recording only logs, and lastLog reads that message.
            natCamPro.startRecording(2000000, 3, audio);
            print("16. startRecording while recording", Phone.lastLog());
            // 30 frames at about 33 ms each feed roughly one second of video.
            Phone.frames(30);
            if (audio) Phone.framesUntilSamplesWritten();
            natCamPro.stopRecording();
            // If no video arrives within 10 seconds, poll returns null and new File throws a
            // NullPointerException, which ends the test.
            File video = new File(videos.poll(10, TimeUnit.SECONDS));
            print((audio ? "15" : "14") + ". onVideo, audio " + audio, video + ", " + video.length() + " bytes");
            print("14. isRecording after onVideo", natCamPro.isRecording());
        }
        // Stopping when nothing is recording only logs, which the next line prints.
        natCamPro.stopRecording();
        print("16. stopRecording while not recording", Phone.lastLog());

        // The throw is caught, so the test still passes and the exception is printed.
        try {
            game.crash();
        } catch (ArrayIndexOutOfBoundsException ex) {
            print("4. crash throws", ex);
        }
    }

    /**
     * The chooser wraps the actual send intent in EXTRA_INTENT, and that intent carries the
     * subject and stream extras.
     */
    private static void printChooser(String job, Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        print(job, chooser.getStringExtra(Intent.EXTRA_TITLE) + ": " + send + " " + send.getExtras());
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}

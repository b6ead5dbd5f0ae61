/*
 * Checks each plugin method of the launched activity with assertions, one behaviour per test.
 * Every test gets a fresh activity from the @Before method, built after Phone.setUp has registered
 * the cameras, encoders and microphone. Face detection is run twice: once against the real
 * detector with a grey image, and once with ShadowFaceDetector, which reports a single face at a
 * chosen confidence. Choosers are checked through assertChooser, which pops the next started
 * activity and compares its wrapped send intent.
 */
package com.google.android.apps.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.photolab.selfissimo.PluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {

    private PluginActivity game;

    /**
     * Runs before each test, so no test sees another test's toasts, started activities or views.
     */
    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        game = (PluginActivity) Phone.launch();
    }

    @Test
    public void launchMakesTheActivityTheCurrentOne() {
        assertSame(game, UnityPlayer.currentActivity);
    }

    @Test
    public void hapticTicksVibrate() {
        game.hapticTick();
        // The shadow keeps only the latest vibration's length, so each duration is checked right
        // after its call.
        assertEquals(5, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
        game.hapticTickLong();
        assertEquals(20, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void showsShortToast() {
        game.showAndroidToast("Photo saved");
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void crashThrows() {
        assertThrows(ArrayIndexOutOfBoundsException.class, game::crash);
    }

    @Test
    public void detectFaceWithoutFaceOrWithWrongSize() {
        byte[] bgra = bgra(64, 48);
        // With no face found, the box covers the whole image, from (0, 0) to (width - 1, height -
        // 1). A height that does not match the array gives an all-zero box.
        assertEquals(new RectF(0, 0, 63, 47), game.detectFace(bgra, 64, 48));
        assertEquals(new RectF(0, 0, 0, 0), game.detectFace(bgra, 64, 47));
    }

    /**
     * A detector that finds one face, as the phone's finds in a photo
     */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * This is static because Robolectric creates the shadow itself, so the test sets it before
         * calling detectFace.
         */
        static float confidence;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            return 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            ReflectionHelpers.setField(face, "mConfidence", confidence);
            ReflectionHelpers.setField(face, "mMidPointX", 10f);
            ReflectionHelpers.setField(face, "mMidPointY", 40f);
            ReflectionHelpers.setField(face, "mEyesDist", 10f);
        }
    }

    @Test
    @Config(shadows = ShadowFaceDetector.class)
    public void detectFaceBoxesTheFaceWithinTheImage() {
        // 0.9 is accepted, while 0.3 below makes detectFace fall back to the whole-frame box, as
        // if no face had been found.
        ShadowFaceDetector.confidence = 0.9f;
        // 20 wide between the doubled eyes: 14 each side and 22 above and below the midpoint,
        // clamped to the left and bottom edges
        assertEquals(new RectF(0, 18, 24, 48), game.detectFace(bgra(64, 48), 64, 48));
        ShadowFaceDetector.confidence = 0.3f;
        assertEquals(new RectF(0, 0, 63, 47), game.detectFace(bgra(64, 48), 64, 48));
    }

    @Test
    public void showWebPageViewsTheUrl() {
        game.showWebPage("https://example.com/licenses");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/licenses"), intent.getData());
    }

    @Test
    public void licencesPageClosesOnTouch() {
        // The content view is taken before the page is added, so its last child is the new page.
        ViewGroup content = game.findViewById(android.R.id.content);
        game.showOpenSourceLicenses();
        LinearLayout page = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(LinearLayout.VERTICAL, page.getOrientation());
        Button close = (Button) page.getChildAt(0);
        assertEquals("Close", close.getText().toString());
        // The page is a vertical layout with the Close button above a WebView that loads the
        // licence text.
        assertTrue(shadowOf((WebView) page.getChildAt(1)).getLastLoadDataWithBaseURL().data.startsWith("<html><body>Open Source Licenses."));

        // The page is removed on ACTION_DOWN, not on a completed click.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(page.getParent());
        int children = content.getChildCount();
        // A further touch on the detached button must leave the remaining content untouched.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void cameraPermissionOnceGranted() {
        assertFalse(game.checkCameraPermissions());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(game.checkCameraPermissions());
    }

    @Test
    public void cameraOrientationOfTheFirstFrontCamera() {
        // A second front camera at 90 degrees is added with a higher id. The expected 270 shows
        // that the first front camera is the one used.
        Phone.addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        assertEquals(270, game.cameraOrientationInDegrees());
        // With only a back camera left, the orientation falls back to 0.
        ShadowCamera.clearCameraInfo();
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        assertEquals(0, game.cameraOrientationInDegrees());
    }

    @Test
    public void shareOpensOneChooserPerPath() {
        // Three choosers are started, and they are taken newest first: c, then b, then a. A true
        // flag gives the contact-sheet title, and false gives the photo title with the portrait
        // subject.
        game.shareImages("/sdcard/a.jpg##/sdcard/b.jpg", true);
        game.shareSingleImage("/sdcard/c.jpg", false);
        assertChooser("Share photo", Intent.ACTION_SEND, "Selfissimo! photoshoot portrait", Uri.parse("file:///sdcard/c.jpg"));
        assertChooser("Share contact sheet", Intent.ACTION_SEND, "Selfissimo! photoshoot", Uri.parse("file:///sdcard/b.jpg"));
        assertChooser("Share contact sheet", Intent.ACTION_SEND, "Selfissimo! photoshoot", Uri.parse("file:///sdcard/a.jpg"));
    }

    @Test
    public void saveOpensOneChooserWithAllPaths() {
        // Saving starts one chooser per call, with every path collected into a single EXTRA_STREAM
        // list.
        game.saveImages("/sdcard/a.jpg##/sdcard/b.jpg", true);
        game.saveImages("/sdcard/c.jpg", false);
        assertChooser("Save photo", Intent.ACTION_SEND_MULTIPLE, "Selfissimo! photoshoot portrait", Arrays.asList(Uri.parse("file:///sdcard/c.jpg")));
        assertChooser("Save contact sheet", Intent.ACTION_SEND_MULTIPLE, "Selfissimo! photoshoot",
            Arrays.asList(Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.jpg")));
    }

    @Test
    public void scanMediaBroadcastsTheFile() {
        game.scanMediaAtPath("/sdcard/a.jpg");
        Intent intent = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getAction());
        assertEquals(Uri.parse("file:///sdcard/a.jpg"), intent.getData());
    }

    /**
     * Pops the next started activity. stream is a single Uri for ACTION_SEND and a list of Uris
     * for ACTION_SEND_MULTIPLE.
     */
    private void assertChooser(String title, String action, String subject, Object stream) {
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(action, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(stream, send.getExtras().get(Intent.EXTRA_STREAM));
    }

    /**
     * Four bytes per pixel of flat 0x80 grey, an image in which the real detector finds no face.
     */
    private static byte[] bgra(int width, int height) {
        byte[] bgra = new byte[width * height * 4];
        Arrays.fill(bgra, (byte) 0x80);
        return bgra;
    }
}

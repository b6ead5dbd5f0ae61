/*
 * Extends the Unity player activity with device services that callers use on this instance: short
 * vibrations, toasts, a face crop finder, a full-screen licenses overlay, camera permission and
 * orientation queries, and share, save and media-scan intents for image files. The native library
 * is loaded once, when the class is initialised. The only shared state is the overlay layout
 * field. The licenses display sets it, and the close button's handler detaches it from its parent;
 * both steps are posted to the UI thread. Image path lists arrive as one string joined by "##" and
 * are split before the intents are built.
 */
package com.google.android.apps.photolab.selfissimo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class PluginActivity extends UnityPlayerActivity {

    private static final String TAG = "SelfissimoActivity";

    static {
        // Load the native library
        System.loadLibrary("photolab");
    }

    /**
     * Holds the overlay built by showOpenSourceLicenses so that removeOpenSourcePage can later
     * detach it; it is null until the overlay is first shown.
     */
    LinearLayout linear;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "onCreate called!");
    }

    /**
     * Vibrates for 5 ms as a light tick, where hapticTickLong uses 20 ms; both need the vibrator
     * service and the app's VIBRATE permission.
     */
    public void hapticTick()
    {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(5);
    }

    public void hapticTickLong()
    {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(20);
    }

    /**
     * Shows str briefly with LENGTH_SHORT; Toast.makeText must run on a thread with a Looper,
     * normally the UI thread.
     */
    public void showAndroidToast(String str)
    {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, str, duration);
        toast.show();

    }

    public void crash()
    {
        Log.e(TAG, "INTENTIONAL CRASH CAUSED");

        // Writing far outside this three-byte array throws ArrayIndexOutOfBoundsException, so the
        // method ends the app with an uncaught exception here.
        byte[] b = new byte[3];
        b[44444444] = 3;

        crash();
        throw new RuntimeException();



    }

    // Detect a face in BGRA pixel data and return a crop rectangle around it.
    // If no face is found, the full frame is returned;
    // if the data size doesn't match width*height*4, an empty rectangle is returned.
    public RectF detectFace(byte[] argb8888RawData, int width, int height)
    {
        // The default result covers the whole frame, e.g. 640x480 gives (0,0,639,479); it is
        // returned unchanged when no face passes the confidence check.
        RectF faces = new RectF(0,0,width-1,height-1);

        Log.d(TAG,"ALPHA FaceDetector: bytes[" + argb8888RawData.length + "] ?= width*height*4 == " + width + " * " + height + " * 4 = " + (width*height*4));

        // Guards the four-bytes-per-pixel layout: 640x480 needs exactly 1,228,800 bytes. A
        // mismatch returns (0,0,0,0), so callers can tell bad input apart from "no face".
        if (argb8888RawData.length != (width*height*4))
        {
            Log.d(TAG,"ALPHA FaceDetector ERROR: bytes[" + argb8888RawData.length + "] != width*height*4 == " + width + " * " + height + " * 4 = " + (width*height*4));
            return new RectF(0,0,0,0);
        }

        int[] colors = new int[width*height];
        for(int nPixel = 0; nPixel < colors.length; nPixel++)
        {
            // Each pixel's bytes come in B, G, R, A order. Java bytes are signed, so the & 0xFF
            // below turns e.g. -1 into 255 and stops sign extension from filling the higher
            // channel bits.
            int b = argb8888RawData[nPixel*4+0];
            int g = argb8888RawData[nPixel*4+1];
            int r = argb8888RawData[nPixel*4+2];
            int a = argb8888RawData[nPixel*4+3];

            colors[nPixel] = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        }

        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);

        // FaceDetector only accepts RGB_565 bitmaps, so the ARGB bitmap is converted; the alpha
        // channel is dropped here.
        Bitmap rgb565fit = bitmap.copy(Bitmap.Config.RGB_565, false);

        // Both the result array and the detector allow only one face, so only slot 0 is read; that
        // slot stays null when nothing is found.
        FaceDetector.Face[] faceResults = new FaceDetector.Face[1];
        FaceDetector faceDetector = new FaceDetector(width, height, 1);
        faceDetector.findFaces( rgb565fit, faceResults );

        FaceDetector.Face face = faceResults[0];

        Log.d(TAG,"ALPHA FaceDetector found face: " + (face != null));
        if (face != null && (face.confidence()>0.3f) )
        {
            PointF midpoint = new PointF();
            face.getMidPoint(midpoint);

            Log.d(TAG,"ALPHA FaceDetector confidence: " + face.confidence());
            Log.d(TAG,"ALPHA FaceDetector midpoint: " + midpoint.toString());

            // The doubled eye distance d sets the crop scale, with 0.7d to each side and 1.1d
            // above and below. With eyesDistance 50 and midpoint (320,240), d is 100 and the box
            // is (250,130,390,350) before clamping; the casts truncate coordinates to whole
            // pixels.
            float eyesDistance = face.eyesDistance() * 2.0f;

            faces = new RectF((int)(midpoint.x - (eyesDistance*0.7f)), (int)(midpoint.y - (eyesDistance*1.1f)), (int)(midpoint.x + (eyesDistance*0.7f)), (int)(midpoint.y + (eyesDistance*1.1f)));

            // Clamps the box to the bitmap, so a face near an edge still yields a rectangle inside
            // the frame.
            faces.left   = Math.max(0.0f, faces.left);
            faces.right  = Math.min(rgb565fit.getWidth(), faces.right);
            faces.top    = Math.max(0.0f, faces.top);
            faces.bottom = Math.min(rgb565fit.getHeight(), faces.bottom);

            // Frees the RGB_565 copy's pixel memory on both return paths; that bitmap must not be
            // used afterwards.
            rgb565fit.recycle();
            return faces;

        } else
        {
            rgb565fit.recycle();
            return faces;
        }
    }


    public void showWebPage(String url)
    {
        Log.d(TAG, "Display web page: " + url);
        // Hands the URL to whichever app handles ACTION_VIEW for it; startActivity throws
        // ActivityNotFoundException if no app does.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void showOpenSourceLicenses() {

        // Views can only be created and attached on the UI thread, so the overlay is built inside
        // a posted Runnable rather than on the calling thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);

                linear = new LinearLayout(UnityPlayer.currentActivity);
                linear.setOrientation(LinearLayout.VERTICAL);
                WebView osWebView = new WebView(UnityPlayer.currentActivity);
                // The web view takes the full display width and the height minus 40 px, which
                // matches the 40 px Close button stacked above it in the vertical layout.
                LinearLayout.LayoutParams lparamsWv = new LinearLayout.LayoutParams(size.x, size.y - 40);

                String mimeType = "text/html";
                String licenses = "<html><body>Open Source Licenses.<br>" +
                        "sadsaads<br>" +
                        "sadsdfsaads<br>" +
                        "sadsaads<br>" +
                        "sadsaads<br>" +
                        "we23<br>" +
                        "we23<br>" +
                        "wasde23<br>" +
                        "we23<br>" +
                        "we2asd3<br>" +
                        "we23<br>" +
                        "sadffsaads<br>" +
                        "sadsaads<br>" +
                        "we23<br>" +
                        "we23<br>" +
                        "we23<br>" +
                        "we23<br>" +
                        "we23<br>" +
                        "44t<br>" +
                        "we23sadsdfsaads<br>" +
                        "sadsaasdfsdfdsds<br>" +
                        "sadsaads<br>" +
                        "sadsaads<br>" +
                        "sadssdfdsfaads<br>" +
                        "sadsaads<br>" +
                        "sadsasdfsdfsdads<br>" +
                        "sadsaads<br>" +
                        "sadsaads<br>" +
                        "sadsaads<br>" +
                        "sadsaads<br>" +
                        "sadsaasdfds<br>" +
                        "sadsasdfads<br>" +
                        "sadsaads<br>" +
                        "sadsaads<br>" +
                        "sadasdsaads<br>" +
                        "sadssdfsdsdfaads<br>" +
                        "werwerwere<br>" +
                        "werwerwere<br>" +
                        "werwerwere<br>" +
                        "we2342rwerwere<br>" +
                        "werwerwere<br>" +
                        "we234rwerwere<br>" +
                        "wersdfds234werwere<br>" +
                        "werwerwere</body></html>";
                String encoding = "utf-8";
                String history = null;
                String baseUrl = null;

                // With a null base URL and history, the inline HTML string is loaded directly as
                // UTF-8.
                osWebView.loadDataWithBaseURL(baseUrl, licenses, mimeType, encoding, history);

                Button bt = new Button(UnityPlayer.currentActivity);
                bt.setWidth(100);
                bt.setHeight(40);
                bt.setText("Close");
                // Any touch event on the button triggers removal, not just a completed click;
                // returning false lets the button still handle the event normally.
                bt.setOnTouchListener(new View.OnTouchListener() {

                                          public boolean onTouch(View v, MotionEvent event) {
                                              removeOpenSourcePage();

                                              return false;
                                          }
                                      }

                );

                linear.addView(bt);
                linear.addView(osWebView, lparamsWv);

                RelativeLayout.LayoutParams paramsUnity = new RelativeLayout.LayoutParams(size.x, size.y);

                // addContentView layers the layout at full display size over the existing Unity
                // content rather than replacing it.
                UnityPlayer.currentActivity.addContentView(linear, paramsUnity);
            }
        });
    }

    private void removeOpenSourcePage()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                // The parent check makes repeated removals harmless: once the overlay is detached,
                // later touches or calls do nothing.
                if (linear != null && linear.getParent() != null) {
                    ((ViewGroup) linear.getParent()).removeView(linear);
                }
            }
        });

    }


    public boolean checkCameraPermissions() {

        // Before Android 6.0 (API 23), permissions are granted at install, so camera access is
        // assumed; from API 23 on, the runtime grant is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }


    }


    /**
     * @return the mounting orientation in degrees of the first front-facing camera,
     *         or 0 if there is no front-facing camera
     */
    public int cameraOrientationInDegrees() {

        Camera.CameraInfo ci = new Camera.CameraInfo();
        // One CameraInfo is refilled for each index, and the loop returns at the first front
        // camera, so the lowest-indexed one wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return ci.orientation;
        }
        return 0;
    }


    public void shareSingleImage(String path, boolean isContactSheet) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String emailTitle = isContactSheet? "Selfissimo! photoshoot": "Selfissimo! photoshoot portrait";

        sendIntent.putExtra(Intent.EXTRA_SUBJECT,emailTitle);
        sendIntent.setType("image/*");

        File f = new File(path);
        Uri u = Uri.fromFile(f);

        sendIntent.putExtra(Intent.EXTRA_STREAM,u);

        startActivity(Intent.createChooser(sendIntent, isContactSheet ? "Share contact sheet":"Share photo"));
    }
    public void shareImages(String mergedPaths, boolean isContactSheet) {
        // The regex "\\##" matches a literal "##", so "a.jpg##b.jpg" becomes two paths, and each
        // gets its own share chooser, started in turn.
        String[] paths = mergedPaths.split("\\##");
        for (String path:paths) {
            shareSingleImage(path, isContactSheet);
        }
    }
    /**
     * Unlike shareImages, this puts every path into one ACTION_SEND_MULTIPLE intent, so the user
     * sees a single chooser for the whole set.
     */
    public void saveImages(String mergedPaths, boolean isContactSheet) {
        String[] paths = mergedPaths.split("\\##");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        String emailTitle = isContactSheet? "Selfissimo! photoshoot": "Selfissimo! photoshoot portrait";

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        sendIntent.setType("image/*");
        ArrayList<Uri> uris = new ArrayList<>();

        for (String path:paths) {
            File f = new File(path);
            Uri u = Uri.fromFile(f);
            uris.add(u);

        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);

        startActivity(Intent.createChooser(sendIntent, isContactSheet ? "Save contact sheet":"Save photo"));
    }

    public void scanMediaAtPath(String path) {
        // Broadcasts a scan request for the file so the system media index picks it up, e.g. after
        // a new image is written to storage.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

}

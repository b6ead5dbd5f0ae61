package com.google.android.apps.photolab;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for a phone's surface-input encoder. Robolectric's codec gives no input surface and
 * ignores the end of a surface's stream; this one gives a Surface on a SurfaceTexture and ends
 * the stream by queueing an empty END_OF_STREAM input.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {

    @RealObject private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}

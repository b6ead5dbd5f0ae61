/*
 * Gives the host each preview frame as packed RGBA bytes in a direct buffer, whose native address
 * and length are exposed through buffer() and size(). The frame is read back on the GL thread
 * after each draw.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.GLES20;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A backing context whose frames are read back into native memory that the host reads directly
 */

public final class FastReadContext extends GLBackingContext {

    private final ByteBuffer pixels;
    private final long address;

    public FastReadContext (int width, int height) {
        super(width, height);
        // The buffer holds one tightly packed RGBA frame. At 640x480 that is a stride of 2560 and
        // 2560 * 480 = 1,228,800 bytes.
        pixels = ByteBuffer.allocateDirect(stride() * height);
        // This is 0 when the address could not be read.
        address = addressOf(pixels);
    }

    public int stride () {
        return width * 4;
    }

    @Override
    public long buffer () {
        return address;
    }

    @Override
    public int size () {
        return pixels.capacity();
    }

    @Override
    protected void onDraw () {
        // clear() resets the position to 0, so every frame is written from the start of the buffer
        // and is not appended.
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /**
     * Reads the direct buffer's native address from Buffer's private field through reflection, and
     * returns 0 if that field cannot be found or read.
     */
    private static long addressOf (Buffer buffer) {
        try {
            Field address = Buffer.class.getDeclaredField("address");
            address.setAccessible(true);
            return address.getLong(buffer);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Utilities.logError("Failed to find the address of the preview buffer: " + ex);
            return 0;
        }
    }
}

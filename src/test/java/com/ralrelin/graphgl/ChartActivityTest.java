/*
 * Runs the chart activity through its lifecycle under Robolectric and checks how ChartRenderer
 * turns a GL read-back into an Android bitmap. The check uses a proxy GL10 that answers every call
 * with null and fills glReadPixels' buffer with a fixed frame.
 */
package com.ralrelin.graphgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.ralrelin.mathscriptlite.R;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {
    @Test
    public void lifecycleWithRendererAndSnapshotBeforeAnyFrame() {
        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class).setup();
        controller.pause().resume();
        ImageButton snapshot = controller.get().findViewById(R.id.glbitmapview);
        snapshot.performClick();
        // Nothing has been drawn yet, so the snapshot button's drawable holds no bitmap.
        assertNull(((BitmapDrawable) snapshot.getDrawable()).getBitmap());
        controller.pause().stop().destroy();
    }

    @Test
    public void frameSnapshotSwapsRedAndBlueAndFlipsRows() {
        // A 2x2 frame as GL reads it back: bottom row first, each pixel as bytes R, G, B, A.
        final int[] frame = {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF};
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    // args[6] is glReadPixels' pixel buffer parameter.
                    if (method.getName().equals("glReadPixels")) ((IntBuffer) args[6]).put(frame);
                    return null;
                });
        ChartRenderer renderer = new ChartRenderer(null);
        renderer.surfaceCreated(gl);
        renderer.sizeChanged(gl, 2, 2);
        renderer.drawFrame(gl);
        Bitmap b = renderer.msavedbtmap;
        // 0xFF0000FF is bytes FF, 00, 00, FF, which is red at the bottom-left. It must come out as
        // ARGB 0xFFFF0000 in the bitmap's bottom row, y = 1, so red and blue trade places and the
        // rows flip.
        assertEquals(0xFFFF0000, b.getPixel(0, 1));
        assertEquals(0xFF00FF00, b.getPixel(1, 1));
        assertEquals(0xFF0000FF, b.getPixel(0, 0));
        assertEquals(0xFFFFFFFF, b.getPixel(1, 0));
    }
}

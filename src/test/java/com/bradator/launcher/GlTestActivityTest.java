/*
 * Tests GlTestActivity under Robolectric through the Host helpers: it starts the activity, drives
 * the SurfaceView's callbacks by hand to create, resize and destroy the surface, and checks the
 * text on screen and GlBridge.nativeSwap. nativeSwap is read as a count of swapped frames, and as
 * -1 once the window has been destroyed.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GlTestActivityTest {

    @Test
    public void createsTheWindowRunsTheLoopTakesTouchAndDestroysOnClose() throws Exception {
        ActivityController<? extends Activity> c = Host.launch("GlTestActivity");
        SurfaceView sv = Host.find(c.get().getWindow().getDecorView(), SurfaceView.class);
        assertTrue(Host.text(sv.getRootView()).contains("正在等画面…"));

        SurfaceHolder h = Host.createSurface(sv);
        // Settling for 200 gives the render loop time to swap more than two frames before the
        // check.
        Host.settle(200);
        assertTrue(Host.text(sv.getRootView()).contains("图形上下文已建立，"));
        assertTrue("the loop has swapped frames", GlBridge.nativeSwap() > 2);
        assertTrue(sv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 6, 0)));
        for (SurfaceHolder.Callback cb : Host.callbacks(sv)) cb.surfaceChanged(h, PixelFormat.RGBA_8888, 640, 480);

        // The activity is paused first, then every surface callback is told the surface is gone,
        // after which nativeSwap must report no window.
        c.pause();
        for (SurfaceHolder.Callback cb : Host.callbacks(sv)) cb.surfaceDestroyed(h);
        assertEquals("no window after nativeDestroy", -1, GlBridge.nativeSwap());
    }
}

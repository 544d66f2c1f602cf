/*
 * Shows a full-screen SurfaceView with a status text on top and drives the native glfw layer from
 * it. surfaceCreated loads the library, passes the Surface and its size to nativeInit and, if that
 * succeeds, starts a thread that polls and swaps while running is set. Touches go straight to
 * nativeTouch, surfaceChanged forwards resizes, and surfaceDestroyed stops the loop and destroys
 * the native window. onPause only clears the flag; onResume starts a new thread if a window still
 * exists.
 */
package com.bradator.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 在 SurfaceView 上试 GLFW 图形层：建窗口、跑轮询/交换循环、把触摸转给原生层。
 */
public class GlTestActivity extends Activity implements SurfaceHolder.Callback {

    private SurfaceView sv;
    private TextView hud;
    /**
     * volatile so the render thread sees the UI thread clearing the flag.
     */
    private volatile boolean running = false;
    /**
     * Fallback size used when the view has not been measured yet.
     */
    private int w = 1280, h = 720;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        sv = new SurfaceView(this);
        sv.getHolder().addCallback(this);
        root.addView(sv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        hud = new TextView(this);
        hud.setTextColor(Color.parseColor("#35e8b0"));
        hud.setTextSize(12);
        hud.setPadding(24, 40, 24, 24);
        hud.setText("正在等画面…");
        root.addView(hud);

        setContentView(root);

        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Only the masked action is read, so extra pointers' down and up events are
                // ignored. The native kind codes are 0 for press, 2 for move and 1 for lift or
                // cancel; mods is always 0.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        GlBridge.nativeTouch(0, e.getX(), e.getY(), 0); // 按
                        break;
                    case MotionEvent.ACTION_MOVE:
                        GlBridge.nativeTouch(2, e.getX(), e.getY(), 0); // 动
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        GlBridge.nativeTouch(1, e.getX(), e.getY(), 0); // 放
                        break;
                }
                // Returning true consumes the down event, which Android requires before it
                // delivers the move and up events that follow.
                return true;
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the library does not load, no window is made and loop stays null, so later callbacks
        // skip every native call.
        if (!GlBridge.load()) {
            hud.setText("图形层没装进来（libglfw.so.3 缺失）");
            return;
        }
        /* 把 Surface 对象交给原生层建窗口 */
        Surface surface = holder.getSurface();
        // Before layout the view can report 0, so the fallback size is used.
        w = sv.getWidth() > 0 ? sv.getWidth() : 1280;
        h = sv.getHeight() > 0 ? sv.getHeight() : 720;
        boolean ok = GlBridge.nativeInit(surface, w, h);
        hud.setText(ok ? "图形上下文已建立，" + w + "×" + h : "窗口建不起来，看日志");
        if (!ok) return;

        running = true;
        loop = new Thread(render);
        loop.start();
    }

    private final Runnable render = new Runnable() {
        @Override public void run() {
            while (running) {
                GlBridge.nativePoll();
                GlBridge.nativeSwap();
                // The 16 ms sleep caps the loop at roughly 60 passes a second, less the time spent
                // in poll and swap.
                try { Thread.sleep(16); } catch (InterruptedException ie) {}
            }
        }
    };

    /** Set only once the native window stands; null while the layer is missing or init failed. */
    private Thread loop;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int fmt, int nw, int nh) {
        this.w = nw; this.h = nh;
        // Resizes only once the native window exists.
        if (loop != null) GlBridge.nativeResize(nw, nh);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag first lets the render thread leave its loop; it gets up to 500 ms to
        // do so before the window is destroyed.
        running = false;
        if (loop != null) {
            try { loop.join(500); } catch (InterruptedException ie) {}
            GlBridge.nativeDestroy();
            loop = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* 停掉渲染循环 */
        running = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* 窗口还在就接着跑渲染循环 */
        if (loop != null && !running) {
            // Waits up to 500 ms for the old thread to stop before starting a new one on the same
            // Runnable.
            try { loop.join(500); } catch (InterruptedException ie) {}
            running = true;
            loop = new Thread(render);
            loop.start();
        }
    }
}

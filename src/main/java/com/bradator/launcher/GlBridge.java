/*
 * Declares the native methods of the glfw library that the test activity calls, and loads that
 * library. load is synchronized, so concurrent callers cannot race on the loaded flag. A failed
 * load leaves the flag false, so the next call tries again.
 */
package com.bradator.launcher;

import android.view.Surface;

/**
 * GLFW 图形层的 JNI 入口：窗口生命周期（init/destroy/resize/swap/poll）加输入注入。
 */
public final class GlBridge {

    public static native boolean nativeInit(Surface surface, int width, int height);
    public static native void nativeDestroy();
    public static native void nativeResize(int width, int height);
    public static native int nativeSwap();
    public static native int nativePoll();

    /** 输入注入。 */
    public static native void nativeTouch(int kind, float x, float y, int mods);
    public static native void nativeKey(int key, int scancode, int action);
    public static native void nativeScroll(float dx, float dy);

    private static boolean loaded = false;

    /** 加载 glfw 库，已加载过就直接返回。 */
    public static synchronized boolean load() {
        if (loaded) return true;
        try {
            System.loadLibrary("glfw");
            loaded = true;
        } catch (Throwable t) {
            /* 库没装进来 */
            loaded = false;
        }
        return loaded;
    }
}

/*
 * Stand-in for the GLFW graphics layer (libglfw, a renderer: not rebuilt). It has exactly the JNI
 * entry points that GlBridge declares, draws nothing, and prints each call it receives to stderr.
 * It accepts a surface with a positive size, counts the frames that swap presents and the input
 * events that poll takes, and keeps the size that resize gives.
 */
#include <jni.h>
#include <stdio.h>

static int window;          /* 1 while a window stands on a surface */
static int width, height;
static int frames;          /* frames presented by swap */
static int pending;         /* input events not yet taken by poll */

#define SAY(...) do { fprintf(stderr, "[glfw] " __VA_ARGS__); fputc('\n', stderr); fflush(stderr); } while (0)

JNIEXPORT jboolean JNICALL Java_com_bradator_launcher_GlBridge_nativeInit(JNIEnv *env, jclass c, jobject surface, jint w, jint h) {
    window = surface != NULL && w > 0 && h > 0;
    if (window) { width = w; height = h; frames = 0; pending = 0; }
    SAY("init surface=%s %dx%d -> %s", surface ? "yes" : "null", w, h, window ? "ok" : "refused");
    return window ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bradator_launcher_GlBridge_nativeDestroy(JNIEnv *env, jclass c) {
    SAY("destroy after %d frames", frames);
    window = 0;
}

JNIEXPORT void JNICALL Java_com_bradator_launcher_GlBridge_nativeResize(JNIEnv *env, jclass c, jint w, jint h) {
    width = w; height = h;
    SAY("resize %dx%d", w, h);
}

JNIEXPORT jint JNICALL Java_com_bradator_launcher_GlBridge_nativeSwap(JNIEnv *env, jclass c) {
    if (!window) { SAY("swap without window"); return -1; }
    int n = __atomic_add_fetch(&frames, 1, __ATOMIC_SEQ_CST);
    SAY("swap frame %d (%dx%d)", n, width, height);
    return n;
}

JNIEXPORT jint JNICALL Java_com_bradator_launcher_GlBridge_nativePoll(JNIEnv *env, jclass c) {
    int n = __atomic_exchange_n(&pending, 0, __ATOMIC_SEQ_CST);
    SAY("poll took %d events", n);
    return n;
}

JNIEXPORT void JNICALL Java_com_bradator_launcher_GlBridge_nativeTouch(JNIEnv *env, jclass c, jint kind, jfloat x, jfloat y, jint mods) {
    __atomic_add_fetch(&pending, 1, __ATOMIC_SEQ_CST);
    SAY("touch kind=%d at %.1f,%.1f mods=%d", kind, x, y, mods);
}

JNIEXPORT void JNICALL Java_com_bradator_launcher_GlBridge_nativeKey(JNIEnv *env, jclass c, jint key, jint scancode, jint action) {
    __atomic_add_fetch(&pending, 1, __ATOMIC_SEQ_CST);
    SAY("key %d scancode=%d action=%d", key, scancode, action);
}

JNIEXPORT void JNICALL Java_com_bradator_launcher_GlBridge_nativeScroll(JNIEnv *env, jclass c, jfloat dx, jfloat dy) {
    __atomic_add_fetch(&pending, 1, __ATOMIC_SEQ_CST);
    SAY("scroll %.1f,%.1f", dx, dy);
}

/*
 * Drives one launcher screen under Robolectric and prints its visible text. run launches the
 * activity named by the screen property through the package's launcher intents, can copy a version
 * json into the game folder, and can click a labelled button. When the screen holds a SurfaceView,
 * run builds a Surface, hands it to the holder callbacks, sends a touch sequence and a resize,
 * then tears down in the order pause, stop, surfaceDestroyed, destroy. runAndWait and settle pump
 * the main looper so that posted work is done before text is read, and find and text walk the view
 * tree depth first.
 */
package com.bradator.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The host driver: plays the device's part for one screen and prints what the screen shows.
 * Not picked up by the plain test run; see the README for the command.
 * -Dscreen=SelfTestActivity|GlTestActivity, -Dpress=button label, -Djson=a 1.20.1.json put into
 * the game folder first.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    @Test
    public void run() throws Exception {
        // The screen defaults to SelfTestActivity, and launch throws when no launcher activity's
        // class name ends in a dot followed by this value.
        ActivityController<? extends Activity> c = launch(System.getProperty("screen", "SelfTestActivity"));
        Activity a = c.get();
        String json = System.getProperty("json", "");
        if (!json.isEmpty()) {
            // The file goes under the app's external files dir before any button is pressed, and
            // it replaces an existing copy.
            File dst = new File(a.getExternalFilesDir(null), "game/versions/1.20.1/1.20.1.json");
            // Files.copy does not create parent folders, so the versions/1.20.1 chain is made
            // first.
            dst.getParentFile().mkdirs();
            Files.copy(new File(json).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String press = System.getProperty("press", "");
        if (!press.isEmpty()) {
            View b = find(a.getWindow().getDecorView(), press);
            // The match is exact against a TextView's text, so a label that differs in any
            // character stops the run here.
            if (b == null) throw new IllegalArgumentException("no button " + press);
            // runAndWait lets the threads the click starts finish, so the printed text includes
            // their results.
            runAndWait(b::performClick);
        }
        SurfaceView sv = find(a.getWindow().getDecorView(), SurfaceView.class);
        if (sv != null) {
            // Robolectric's SurfaceView has no real surface, so one is made and delivered to the
            // view's callbacks.
            SurfaceHolder h = createSurface(sv);
            // Sleeping and then draining the main looper lets work started in surfaceCreated reach
            // the screen before it is printed.
            settle(300);
            print(a);
            // Down, move and up all hit (100, 200), each with the current uptime and a down time
            // of 0.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                sv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, 200, 0));
            }
            settle(100);
            // Each callback is told of a 1920 by 1080 RGBA_8888 size change while the surface
            // stays the same.
            for (SurfaceHolder.Callback cb : callbacks(sv)) cb.surfaceChanged(h, PixelFormat.RGBA_8888, 1920, 1080);
            settle(100);
            // The activity is paused and stopped before the surface goes away, and it is destroyed
            // only after surfaceDestroyed.
            c.pause().stop();
            for (SurfaceHolder.Callback cb : callbacks(sv)) cb.surfaceDestroyed(h);
            c.destroy();
            // Returning here keeps the screen from being printed a second time.
            return;
        }
        // A screen without a SurfaceView is printed once, after the launch and the optional press.
        print(a);
    }

    /** Launches a screen as the manifest declares it: a MAIN / LAUNCHER activity of this package. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch(String screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.bradator.launcher");
        for (ResolveInfo ri : org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0)) {
            // The leading dot rules out partial class names: for example, TestActivity matches
            // neither SelfTestActivity nor GlTestActivity.
            if (ri.activityInfo.name.endsWith("." + screen)) {
                // With the explicit class set, the activity gets the same action and category that
                // a home screen launch carries.
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                Class<? extends Activity> k = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
                // setup takes the activity through create, start, postCreate, resume and visible.
                ActivityController<? extends Activity> c = Robolectric.buildActivity(k, intent).setup();
                // Idling runs whatever the lifecycle callbacks posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                return c;
            }
        }
        throw new IllegalArgumentException("no launcher activity " + screen);
    }

    /** Runs an action on the main thread, then waits for the threads it started and the main looper. */
    static void runAndWait(Runnable action) throws InterruptedException {
        // Threads alive before the action are recorded, so only threads the action starts are
        // waited on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        // The 600000 ms cap is ten minutes; when it is reached, the loop simply ends without an
        // error.
        long end = System.currentTimeMillis() + 600_000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            // Idling on each round delivers what workers post back to the main thread, and that
            // work may start further threads.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Daemon threads and threads that existed before the action are ignored, so only
                // new non-daemon threads hold the wait.
                if (!before.contains(t) && t.isAlive() && !t.isDaemon()) busy = true;
            }
            Thread.sleep(20);
        }
        // A last idle drains messages that threads posted just before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the surface as the device would and hands it to the holder's callbacks. */
    static SurfaceHolder createSurface(SurfaceView sv) {
        // A Surface built on a SurfaceTexture gives the callbacks a non-null Surface object.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder fake = shadowOf(sv).getFakeSurfaceHolder();
        // The proxy answers getSurface with that surface and forwards every other SurfaceHolder
        // call to Robolectric's fake holder, so callbacks see one consistent holder.
        SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (p, m, args) -> m.getName().equals("getSurface") ? surface : m.invoke(fake, args));
        // Only callbacks already registered on the holder, such as those added during activity
        // setup, get surfaceCreated.
        for (SurfaceHolder.Callback cb : callbacks(sv)) cb.surfaceCreated(h);
        return h;
    }

    /**
     * The set is read fresh on each call, so callbacks added after surfaceCreated are also reached
     * by surfaceChanged and surfaceDestroyed.
     */
    static Set<SurfaceHolder.Callback> callbacks(SurfaceView sv) {
        return shadowOf(sv).getFakeSurfaceHolder().getCallbacks();
    }

    /**
     * The method sleeps first so other threads can post, then drains the main looper; it does not
     * wait for those threads to end.
     */
    static void settle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search is depth first and checks the root itself; it returns the first match in child
     * order, or null when there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * This is the same walk, matching a TextView whose text equals the label char for char, which
     * also finds Buttons.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** All the text the screen shows, in view order. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Visibility is checked per view, so a VISIBLE TextView inside a GONE parent is still
        // printed.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void print(Activity a) {
        System.out.println("===== " + a.getClass().getSimpleName() + " =====");
        System.out.print(text(a.getWindow().getDecorView()));
        // Toasts are not in the view tree, so the latest one is printed separately when there is
        // one.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Builds a hand-made screen whose buttons run background workers that check whether a bundled Java
 * runtime can be run directly on the device. The self-test worker copies the runtime archive out
 * of the app's assets, unpacks it into the private files directory and marks its binaries
 * executable. It then runs bin/java twice and previews a launch plan for a sample game version.
 * Other buttons write a fixed low-quality options.txt, or fetch every file listed by that plan.
 * All log text goes through say(), which posts to the main thread, so logBuffer is read and
 * written only there.
 */
package com.bradator.launcher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 自检页：验证「安卓自带整套 JRE，直接执行」这条路能不能走通。
 *
 * 做三件事：
 * 1. 把 APK 自带的运行时包释放到本 app 私有目录；
 * 2. 给运行时里的可执行文件和库加可执行权限；
 * 3. 直接执行 `bin/java -version`，把结果打在屏幕上，再预览启动计划。
 *
 * 只手写 UI，不依赖 AndroidX。
 */
public class SelfTestActivity extends Activity {

    /**
     * Used twice: as the asset name under "jre/" and as the file name of the copied archive in the
     * private files directory.
     */
    static final String RT_NAME = "jre17-aarch64.zip";

    static final String RT_URL = "https://aka.doubaocdn.com/s/Sf7MADebfF";

    /**
     * Bound to the main looper so that worker threads can hand log lines and button changes to the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView logView;
    private Button runButton;
    private Button copyButton;
    /**
     * Holds the whole log. The view is reset from it on every line, and the copy button puts
     * exactly this text on the clipboard.
     */
    private final StringBuilder logBuffer = new StringBuilder();
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.parseColor("#04120f"));

        TextView title = new TextView(this);
        title.setText("自检 · 安卓自带 Java");
        title.setTextColor(Color.parseColor("#35e8b0"));
        title.setTextSize(18);
        title.setPadding(dp(16), dp(20), dp(16), dp(8));

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(dp(16), 0, dp(16), dp(8));

        runButton = new Button(this);
        runButton.setText("开始自检");
        runButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { start(); }
        });
        // A width of 0 with weight 1 makes the run, copy and low-spec buttons share the row's
        // width in equal thirds.
        buttonRow.addView(runButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        copyButton = new Button(this);
        copyButton.setText("复制日志");
        copyButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("bradator-log", logBuffer.toString()));
                toast("已复制");
            }
        });
        buttonRow.addView(copyButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        logView = new TextView(this);
        logView.setTextColor(Color.parseColor("#c6fff0"));
        logView.setTextSize(12);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setPadding(dp(16), dp(8), dp(16), dp(24));
        logView.setTextIsSelectable(true);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(logView);
        scroll.setFillViewport(true);

        Button lowSpecButton = new Button(this);
        lowSpecButton.setText("应用低配档位");
        lowSpecButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { applyLowSpec(); }
        });
        buttonRow.addView(lowSpecButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button prepareButton = new Button(this);
        prepareButton.setText("准备 1.20.1 全部文件");
        prepareButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { prepareAll(); }
        });
        // Added to the root before the title, so this button sits at the very top of the screen,
        // above the title and the button row.
        rootLayout.addView(prepareButton);

        rootLayout.addView(title);
        rootLayout.addView(buttonRow);
        // A height of 0 with weight 1 lets the log's scroll view take all vertical space left
        // under the title and the button row.
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(rootLayout);

        // These lines are queued through say(), so they appear once the main thread has finished
        // onCreate.
        say("设备架构 " + System.getProperty("os.arch") + "，目标版本 28（允许在私有目录执行程序）");
        say("");
        say(gpuInfo());
    }

    /** 看显卡/图形接口，判断需不需要走转译层 */
    private String gpuInfo() {
        StringBuilder out = new StringBuilder();
        out.append("== 显卡与设备 ==").append('\n');
        out.append("机型 ").append(Build.BRAND).append(' ').append(Build.MODEL)
           .append("（安卓 ").append(Build.VERSION.RELEASE).append(" / ").append(Build.VERSION.SDK_INT).append("）\n");
        out.append("芯片 ").append(Build.HARDWARE).append('\n');
        // Any failure while reading the device configuration becomes a log line instead of an
        // exception thrown out of onCreate.
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            android.content.pm.ConfigurationInfo info = am.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the
            // lower 16. For example, ES 3.1 is 0x00030001: it is not below 0x00030000 but is below
            // 0x00030002, so it takes the middle branch.
            int gl = info.reqGlEsVersion;
            out.append("图形接口 OpenGL ES ").append(info.getGlEsVersion()).append("（0x").append(Integer.toHexString(gl)).append("）\n");
            if (gl < 0x00030000) {
                out.append("判断：只有 ES 2.0，桌面版渲染要求更高，直接跑必然起不来窗口，需要走转译层\n");
                out.append("转译层 libGL 已随包内置（4.8 MB），等游戏侧接上就能用\n");
            } else if (gl < 0x00030002) {
                out.append("判断：ES 3.0/3.1，属于老一代 GPU，可以用，但要压低画质，阴影和高级着色器要关\n");
            } else {
                out.append("判断：ES 3.2，够用，正常画质没问题\n");
            }
        } catch (Throwable t) {
            out.append("图形接口读取失败：").append(t).append('\n');
        }
        return out.toString();
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded to the nearest pixel. At density 2.625, 20 dp gives 52.5
        // + 0.5 = 53.0, cast to 53 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void toast(final String s) {
        // Called only from the copy button's click handler, so it already runs on the main thread.
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show();
    }

    private void say(final String s) {
        // Safe to call from any thread because the append happens in a posted Runnable. Lines
        // therefore show up in the order they were posted.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                logBuffer.append(s).append('\n');
                logView.setText(logBuffer.toString());
            }
        });
    }

    private void start() {
        // Kept off until the worker's finally block posts it back on, so two self-test workers are
        // not started from this button at once.
        runButton.setEnabled(false);
        logBuffer.setLength(0);
        logView.setText("");

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Everything the runtime needs lives under the app's private files directory,
                    // in a "jre" folder.
                    File filesDir = getFilesDir();
                    File rtDir = new File(filesDir, "jre");
                    File java = new File(rtDir, "bin/java");
                    File unpacked = new File(rtDir, ".unpacked");

                    // bin/java can stand before the archive is all out, so the runtime counts as
                    // unpacked only once the marker written after the last entry is there too.
                    if (!java.exists() || !unpacked.exists()) {
                        File rtZip = new File(filesDir, RT_NAME);
                        // A zip over 40 MiB (41,943,040 bytes) already in the files dir is taken
                        // as a complete earlier copy. Anything at or below that size is copied
                        // again from assets. This check runs only while the runtime isn't unpacked.
                        if (rtZip.exists() && rtZip.length() > 40 * 1024 * 1024) {
                            say("发现本机已有的运行时包，跳过取包");
                        } else {
                            say("从安装包里取出运行时（不再联网）…");
                            copyAsset("jre/" + RT_NAME, rtZip);
                        }
                        say("包就位 " + rtZip.length() + " B，开始解包…");
                        // If unzip throws, the marker below is never created, so the next run
                        // unpacks again and overwrites what is already there.
                        unzip(rtZip, rtDir);
                        unpacked.createNewFile();
                        say("解包完成");
                    } else {
                        say("运行时已就位，跳过解包");
                    }

                    // Runs on every self-test, including when unpacking was skipped, so permission
                    // bits are set again each time.
                    chmodTree(rtDir);
                    say("可执行权限已设置");
                    say("");
                    say("== 直接执行 bin/java -version ==");

                    // exec merges stderr into stdout. Since java -version prints to stderr, this
                    // merge is what puts the version text into the result.
                    String out = exec(new String[] { java.getAbsolutePath(), "-version" }, rtDir);
                    say(out);

                    say("== 执行 bin/java -XshowSettings:properties(节选) ==");
                    String props = exec(new String[] {
                            java.getAbsolutePath(), "-XshowSettings:properties", "-version"
                    }, rtDir);
                    // Only lines containing one of the four substrings are logged. Every other
                    // property printed by -XshowSettings is dropped.
                    for (String line : props.split("\n")) {
                        if (line.contains("java.home") || line.contains("java.version")
                                || line.contains("sun.arch") || line.contains("os.arch")) {
                            say(line.trim());
                        }
                    }

                    say("");
                    say("== 启动计划预览（样本 1.20.1）==");
                    // The game tree sits in the app-specific external files directory, not in the
                    // private directory that holds the runtime.
                    File gameDir = new File(getExternalFilesDir(null), "game");
                    File json = new File(gameDir, "versions/1.20.1/1.20.1.json");
                    // The sample version JSON is copied from assets only when it is not already a
                    // file, so an existing copy is kept as is.
                    if (!json.isFile()) {
                        File dir = json.getParentFile();
                        if (dir != null) dir.mkdirs();
                        copyAsset("versions/1.20.1/1.20.1.json", json);
                    }
                    // The plan is built from the game directory and the JSON file. Its command
                    // line is then rendered with the absolute path of the unpacked java binary.
                    Boot.Plan plan = Boot.plan(gameDir, json, "Player", 2048);
                    say(plan.summary());
                    say("命令预览：");
                    say(plan.commandLine(java.getAbsolutePath()));

                    say("");
                    say("自检结束。上面能看到 java version 就说明这条路成立了。");
                } catch (Throwable t) {
                    // Every failure, including Errors, is logged as the simple class name and
                    // message, followed by one log line per stack frame.
                    say("失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
                    for (StackTraceElement e : t.getStackTrace()) {
                        say("    at " + e);
                    }
                } finally {
                    // Posted rather than called directly, because this finally block runs on the
                    // worker thread, which must not touch views.
                    mainHandler.post(new Runnable() {
                        @Override public void run() { runButton.setEnabled(true); }
                    });
                }
            }
        }).start();
    }

    // ---------- 下载（跟随重定向） ----------

    private void download(String startUrl, File target) throws Exception {
        String url = startUrl;
        for (int i = 0; i < 6; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Bradator/self-test");

            int code = conn.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new IOException("重定向缺少地址");
                if (!loc.startsWith("http")) {
                    loc = new URL(new URL(url), loc).toString();
                }
                url = loc;
                say("跟随跳转 -> " + url);
                continue;
            }
            if (code != 200) throw new IOException("HTTP " + code);

            long len = conn.getContentLength();
            java.io.InputStream in = new java.io.BufferedInputStream(conn.getInputStream(), 8192);
            java.io.OutputStream out = new java.io.FileOutputStream(target);
            byte[] buf = new byte[8192];
            long done = 0, lastShown = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (done - lastShown > 4 * 1024 * 1024) {
                    lastShown = done;
                    say("  " + (done / 1024 / 1024) + " MB" + (len > 0 ? " / " + (len / 1024 / 1024) + " MB" : ""));
                }
            }
            out.close();
            in.close();
            conn.disconnect();
            return;
        }
        throw new IOException("跳转次数过多");
    }

    // ---------- 解包 ----------

    private void unzip(File zip, File outDir) throws Exception {
        // Creates the output root first. Each entry name is then resolved relative to it.
        if (!outDir.exists()) outDir.mkdirs();
        java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
                new java.io.BufferedInputStream(new java.io.FileInputStream(zip), 8192));
        java.util.zip.ZipEntry ze;
        byte[] buf = new byte[8192];
        try {
            while ((ze = zin.getNextEntry()) != null) {
                File target = new File(outDir, ze.getName());
                if (ze.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    // Parent folders are made here for file entries whose directory entry has not
                    // appeared yet, or never appears in the archive.
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    // FileOutputStream truncates any existing file, so unpacking again replaces
                    // earlier content entry by entry.
                    java.io.OutputStream out = new java.io.FileOutputStream(target);
                    try {
                        int len;
                        while ((len = zin.read(buf)) > 0) out.write(buf, 0, len);
                    } finally {
                        out.close();
                    }
                }
                // Ends the current entry so that the next getNextEntry call starts reading at the
                // following entry's data.
                zin.closeEntry();
            }
        } finally {
            zin.close();
        }
    }

    // ---------- 从安装包取出资源 ----------

    private void copyAsset(String assetPath, File target) throws Exception {
        // Streams the asset in 8 KB blocks into target, replacing any file already there. Both
        // streams are closed once the copy ends, including when it fails.
        java.io.InputStream in = getAssets().open(assetPath);
        java.io.OutputStream out = new java.io.FileOutputStream(target);
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }

    // ---------- 低配档位 ----------
    // 把低画质设置写进游戏目录的 options.txt。

    private void applyLowSpec() {
        try {
            // Runs straight on the main thread from the click handler. Creates the game directory
            // if it is missing, the same place start and prepareAll use.
            File gameDir = new File(getExternalFilesDir(null), "game");
            if (!gameDir.exists()) gameDir.mkdirs();
            File options = new File(gameDir, "options.txt");
            // Replaces the whole options.txt file with the fixed text below, so any other keys
            // stored there before are gone afterwards.
            java.io.OutputStream out = new java.io.FileOutputStream(options);
            String text =
                    "version:1.20.1\n" +
                    "renderDistance:4\n" +
                    "graphics:false\n" +
                    "ao:false\n" +
                    "entityShadows:false\n" +
                    "particles:2\n" +
                    "maxFps:60\n" +
                    "guiScale:2\n" +
                    "fancyGraphics:false\n" +
                    "useNativeTransport:false\n";
            out.write(text.getBytes("UTF-8"));
            out.close();
            say("");
            say("低配档已写入 " + options.getAbsolutePath());
            say("渲染距离 4、关阴影与抗锯齿、粒子最少、锁 60 帧、界面缩放 2");
        } catch (Throwable t) {
            say("写低配档失败：" + t);
        }
    }

    // ---------- 准备文件 ----------

    private void prepareAll() {
        // Disables the self-test button while preparation runs, so the two workers are not started
        // together from it. The finally block turns it back on. While it is off, either worker is
        // still running, so a second tap starts nothing.
        if (!runButton.isEnabled()) return;
        runButton.setEnabled(false);
        logBuffer.setLength(0);
        logView.setText("");
        // Network and disk work run on this worker thread. Its progress reaches the screen only
        // through say().
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File gameDir = new File(getExternalFilesDir(null), "game");
                    File json = new File(gameDir, "versions/1.20.1/1.20.1.json");
                    if (!json.isFile()) {
                        File dir = json.getParentFile();
                        if (dir != null) dir.mkdirs();
                        copyAsset("versions/1.20.1/1.20.1.json", json);
                    }
                    Boot.Plan plan = Boot.plan(gameDir, json, "Player", 2048);
                    say("清单共 " + plan.files.size() + " 个文件，开始补齐");

                    // Every progress message from Fetcher is forwarded to say(), so it lands in
                    // the log in the order it was reported.
                    Fetcher.Result r = Fetcher.ensure(gameDir, plan, new Fetcher.Progress() {
                        @Override public void on(String msg) { say(msg); }
                    }, 3);

                    say("");
                    // Shows the result's counters and then names each failed entry on a line of
                    // its own.
                    say("完成 " + r.ok + " 个，跳过 " + r.skipped + " 个，失败 " + r.failed.size() + " 个");
                    for (String f : r.failed) say("  失败 " + f);

                    // Built again instead of reusing plan, so anything Boot.plan reads from
                    // gameDir is read after the fetch has finished.
                    Boot.Plan again = Boot.plan(gameDir, json, "Player", 2048);
                    say(again.summary());
                } catch (Throwable t) {
                    // Unlike the self-test, only the throwable's toString is logged here, without
                    // its stack frames.
                    say("准备失败：" + t);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override public void run() { runButton.setEnabled(true); }
                    });
                }
            }
        }).start();
    }

    // ---------- 权限与执行 ----------

    private void chmodTree(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory. The walk then just stops
        // at that branch.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                chmodTree(f);
            } else {
                String p = f.getAbsolutePath();
                // A file is marked executable when its path contains /bin/, its name ends in .so,
                // or its name starts with lib. For example, jre/bin/java matches by path and
                // jre/lib/libjli.so matches by name. Passing false makes the bit apply to all
                // users, not only the owner.
                if (p.contains("/bin/") || f.getName().endsWith(".so") || f.getName().startsWith("lib")) {
                    f.setExecutable(true, false);
                }
            }
        }
    }

    /**
     * Starts cmd in cwd with stderr merged into stdout. HOME and TMPDIR are pointed at the app's
     * files and cache directories.
     */
    private String exec(String[] cmd, File cwd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(cwd);
        pb.redirectErrorStream(true);
        pb.environment().put("HOME", getFilesDir().getAbsolutePath());
        pb.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
        Process p = pb.start();

        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // The output is read to the end before waitFor, so the child never stalls on a full output
        // pipe while this thread waits for it to exit.
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
        }
        r.close();
        int code = p.waitFor();
        // The exit code goes last, so a clean run ends with "[退出码 0]".
        sb.append("[退出码 ").append(code).append("]");
        return sb.toString();
    }
}

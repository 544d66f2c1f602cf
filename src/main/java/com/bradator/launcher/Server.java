/*
 * Sets up and runs one game server process on the device: urls picks a server jar address and
 * download saves it as server.jar, writeConfig writes eula.txt, server.properties and
 * whitelist.json, installJre fetches and unpacks a Java runtime under the app's files directory,
 * and start launches that runtime on the jar. start stores the process in the static proc, and a
 * reader thread copies its merged output into the shared ring buffer and an appended log file,
 * setting done when a startup-finished line appears. ready, running, tail and stop all read that
 * shared state, so only one server is tracked at a time. stop asks the server to save and exit
 * before it kills the process.
 */
package com.bradator.launcher;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * 开服。
 *
 * 能下 vanilla / Paper、写 eula 和 properties、起 JVM、把日志留一份。
 *
 * 运行时是下载来的，不是塞进 APK 里的，要开服才装。
 *
 * 整台机器只开一个服。
 */
final class Server {

    /**
     * Progress sink for the long steps: stage gets short status text and log gets detail lines.
     * Every caller checks it for null, so passing null silences progress.
     */
    interface Cb {
        void stage(String text);
        void log(String line);
    }

    static final String MANIFEST = "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";
    static final String MIRROR   = "https://bmclapi2.bangbang93.com";
    static final String PAPER    = "https://fill.papermc.io/v3/projects/paper";

    // 运行时：Java 17，arm64，约 58 MB，不塞进 APK。
    static final String  JRE_URL   = "https://aka.doubaocdn.com/s/Gl26OBfXBb";
    static final long    JRE_BYTES = 0;

    /**
     * Each server lives in root/servers/name, and clean produces names with no path separators, so
     * the name stays one path segment.
     */
    static File dir(File root, String name) { return new File(new File(root, "servers"), name); }

    // 只留字母、数字、_ 和 -，空格去掉，其余换成 _
    static String clean(String n) {
        // Null yields an empty string here, not the fallback. Trimming first leaves only inner
        // characters to map: "My World!" keeps My, drops the space, keeps World and turns ! into
        // _, giving MyWorld_.
        if (n == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : n.trim().toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-') b.append(c);
            else if (c != ' ') b.append('_');
        }
        String s = b.toString();
        // A name with no kept characters, such as one made only of spaces, falls back to survival.
        return s.isEmpty() ? "survival" : s;
    }

    // ---------- 下服务端 ----------

    /** 返回 {下载地址, sha1或null}。Paper 走 Paper API；否则先走镜像，失败再官方清单。 */
    static String[] urls(String ver, boolean paper) throws Exception {
        // The paper branch asks the build API for the latest build of ver and returns its
        // server:default url with null in place of a sha1. A missing url throws here with no
        // fallback to other sources.
        if (paper) {
            // Paper API v3：每个版本下最新构建的链接。
            Map lat = Dl.J.map(Dl.J.parse(
                    Dl.getText(Dl.setting("bradator.paper", PAPER) + "/versions/" + ver + "/builds/latest")));
            Map dl = Dl.J.map(lat == null ? null : lat.get("downloads"));
            Map def = Dl.J.map(dl == null ? null : dl.get("server:default"));
            String u = Dl.J.str(def, "url");
            if (u == null || u.isEmpty()) throw new IOException("Paper 没给 " + ver + " 的下载地址");
            return new String[]{u, null};
        }
        // 镜像：它的 version json 跟 mojang 同形，downloads.server 里带 url 和 sha1
        try {
            Map m = Dl.J.map(Dl.J.parse(
                    Dl.getText(Dl.base() + "/version/" + ver + "/json")));
            Map dl = Dl.J.map(m == null ? null : m.get("downloads"));
            Map srv = Dl.J.map(dl == null ? null : dl.get("server"));
            String u = Dl.J.str(srv, "url");
            if (u != null && !u.isEmpty()) return new String[]{u, Dl.J.str(srv, "sha1")};
        } catch (Exception ignored) {
        }
        // 官方：总清单里按版本号找那份的链接，再进去取 server。
        Map man = Dl.J.map(Dl.J.parse(Dl.getText(MANIFEST)));
        List vs = Dl.J.list(man == null ? null : man.get("versions"));
        String vurl = null;
        // Linear search by exact id. A version absent from the list ends in an IOException rather
        // than a null return.
        if (vs != null) for (Object o : vs) {
            Map v = Dl.J.map(o);
            if (ver.equals(Dl.J.str(v, "id"))) { vurl = Dl.J.str(v, "url"); break; }
        }
        if (vurl == null) throw new IOException("清单里没有 " + ver);
        Map vj = Dl.J.map(Dl.J.parse(Dl.getText(vurl)));
        Map dl = Dl.J.map(vj == null ? null : vj.get("downloads"));
        Map srv = Dl.J.map(dl == null ? null : dl.get("server"));
        String u = Dl.J.str(srv, "url");
        if (u == null || u.isEmpty()) throw new IOException(ver + " 没给服务端");
        // The sha1 may still be null if the version json carries none.
        return new String[]{u, Dl.J.str(srv, "sha1")};
    }

    /** 下到 目录/server.jar。 */
    static void download(File dir, String ver, boolean paper, Cb p) throws Exception {
        // urls runs first, so address lookup errors surface before any stage message. The same url
        // fills both slots of the address array, and the possibly null sha1 from urls is passed
        // along for checking.
        String[] info = urls(ver, paper);
        if (p != null) p.stage("正在下 " + ver + (paper ? "（Paper）" : "") + " 的服务端…");
        if (p != null) p.log("地址：" + info[0]);
        final File target = new File(dir, "server.jar");
        if (Dl.fetchOne(new String[]{info[0], info[0]}, target, -1, info[1], null) != Dl.OK) {
            throw new IOException("下了三次都没成，检查网络再点一次");
        }
        if (p != null) p.stage("下好了：" + target.getAbsolutePath());
        // Size is shown in whole megabytes by integer division: 52,000,000 bytes shows as 49 MB.
        if (p != null) p.log("落盘 " + target.getAbsolutePath() + "（"
                + (target.length() / (1024 * 1024)) + " MB）");
    }

    // ---------- 写配置 ----------

    static String esc(String s) {
        // Escapes a one-line properties value: a backslash is doubled, a newline becomes the two
        // characters \n and carriage returns are dropped, so a motd "line1" CR LF "line2" becomes
        // line1\nline2 on one line.
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\') b.append("\\\\");
            else if (c == '\n') b.append("\\n");
            else if (c != '\r') b.append(c);
        }
        return b.toString();
    }

    /** JSON 字符串里不能有裸的双引号和反斜杠，昵称哪怕是乱打的也不能让文件写废了。 */
    static String jstr(String s) {
        // Quotes and backslashes get a backslash in front, and line breaks turn into spaces rather
        // than escapes. Example: a"b becomes a\"b.
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n' || c == '\r') b.append(' ');
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * 写 eula.txt、server.properties 和 whitelist.json。
     *
     * 白名单里的名字：online-mode=true 时去问 Mojang 要正版 UUID，查不到就跳过；
     * 不开正版认证就用 Core.offlineUuid 算一个。
     */
    static void writeConfig(File dir, int port, boolean onlineMode, String motd, int maxPlayers,
                            String whitelist, Cb p) throws Exception {
        // Precondition: whitelist and motd are non-null, because both are trimmed or scanned
        // directly without a null check.
        Dl.mkdirs(dir);
        Dl.writeFile(new File(dir, "eula.txt"),
                "#By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).\neula=true\n"
                        .getBytes("UTF-8"));

        StringBuilder props = new StringBuilder();
        props.append("#Minecraft server properties\n");
        props.append("#Bradator 开的服\n");
        props.append("server-port=").append(port).append('\n');
        props.append("server-ip=\n");
        props.append("online-mode=").append(onlineMode).append('\n');
        props.append("motd=").append(esc(motd)).append('\n');
        props.append("max-players=").append(maxPlayers).append('\n');
        // Both whitelist flags turn on exactly when the raw whitelist text has any non-whitespace
        // content.
        props.append("white-list=").append(!whitelist.trim().isEmpty()).append('\n');
        props.append("enforce-whitelist=").append(!whitelist.trim().isEmpty()).append('\n');
        props.append("level-name=world\n");
        props.append("level-seed=\n");
        props.append("view-distance=6\n");
        props.append("simulation-distance=6\n");
        props.append("difficulty=easy\n");
        props.append("gamemode=survival\n");
        props.append("pvp=true\n");
        props.append("spawn-protection=16\n");
        props.append("enable-command-block=true\n");
        props.append("enable-status=true\n");        // 服务器列表里能看见自己
        props.append("allow-flight=false\n");
        props.append("server-name=Bradator\n");
        Dl.writeFile(new File(dir, "server.properties"), props.toString().getBytes("UTF-8"));

        List<String> in = new ArrayList<String>();
        // Names split on any run of commas and whitespace, so "alice, bob  carol" gives alice, bob
        // and carol. The empty token produced by a leading separator is dropped by the isEmpty
        // check.
        for (String w : whitelist.split("[,\\s]+")) if (!w.trim().isEmpty()) in.add(w.trim());
        if (in.isEmpty()) {
            // 空名单也写一个空的 whitelist.json
            Dl.writeFile(new File(dir, "whitelist.json"), "[]\n".getBytes("UTF-8"));
            if (p != null) p.stage("配置写好了：eula.txt / server.properties / whitelist.json");
            return;
        }

        StringBuilder j = new StringBuilder("[\n");
        int n = 0;
        for (String name : in) {
            String uid = null;
            // In online mode the public profile service is asked for the account id. A thrown
            // error is logged and the name skipped; a reply without a 32-character id is skipped
            // silently.
            if (onlineMode) {
                try {
                    Map m = Dl.J.map(Dl.J.parse(
                            Dl.getText("https://api.mojang.com/users/profiles/minecraft/" + name)));
                    String hex = Dl.J.str(m, "id");
                    // The 32 hex digits are cut 8-4-4-4-12 into dashed UUID form, e.g.
                    // 0123456789abcdef0123456789abcdef becomes
                    // 01234567-89ab-cdef-0123-456789abcdef.
                    if (hex != null && hex.length() == 32) uid = hex.substring(0, 8) + "-" + hex.substring(8, 12)
                            + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
                } catch (Exception e) {
                    if (p != null) p.log("查不到 " + name + " 的正版 UUID，这条跳过");
                }
            } else {
                uid = Core.offlineUuid(name);
            }
            if (uid == null) continue;  // 没有 UUID 的不写
            // n counts the entries already written, so the comma goes before every entry but the
            // first. This keeps the array valid when some names are skipped.
            if (n++ > 0) j.append(",\n");
            j.append("  {\n    \"uuid\": \"").append(uid).append("\",\n    \"name\": \"").append(jstr(name)).append("\"\n  }");
            if (p != null) p.log("白名单 " + name + " → " + uid);
        }
        j.append("\n]\n");
        Dl.writeFile(new File(dir, "whitelist.json"), j.toString().getBytes("UTF-8"));
        if (p != null) p.stage("配置写好了：eula.txt / server.properties / whitelist.json");
    }

    // ---------- 起 ----------

    static File jreDir(Context c) { return new File(c.getFilesDir(), "jre"); }

    static File javaBin(Context c) { return new File(jreDir(c), "bin/java"); }

    /**
     * The runtime counts as ready only when bin/java exists as a file and is executable.
     * installJre's early return uses the weaker isFile check.
     */
    static boolean jreReady(Context c) {
        File b = javaBin(c);
        return b.isFile() && b.canExecute();
    }

    /**
     * Depth-first: children are removed before their directory, since File.delete only removes
     * empty directories. Delete results are not checked.
     */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) { File[] cs = f.listFiles(); if (cs != null) for (File c : cs) deleteTree(c); }
        f.delete();
    }

    /** 下 + 解压 + 放可执行位。 */
    static void installJre(Context c, Cb p) throws Exception {
        // Flow: return early if bin/java exists, otherwise download to the cache file, wipe and
        // recreate the jre directory, unpack with tar, then mark binaries executable. The archive
        // must unpack with bin and lib at its top level, because bin/java is looked for directly
        // under the jre directory.
        File tmp = new File(c.getCacheDir(), "bradator-jre17-arm64.tar.gz");
        File dir = jreDir(c);
        File bin = new File(dir, "bin/java");
        // 已经装过就只补可执行位
        if (bin.isFile()) { bin.setExecutable(true); return; }

        if (p != null) p.stage("正在下 Java 运行时（约 58 MB，只下一次）…");
        if (Dl.fetchOne(new String[]{Dl.setting("bradator.jre", JRE_URL)}, tmp, -1, null, null) != Dl.OK) {
            throw new IOException("运行时没下来，检查网络");
        }

        if (p != null) p.stage("解压运行时…");
        // Wiping first keeps leftovers from an earlier broken unpack out of the new tree.
        deleteTree(dir);
        Dl.mkdirs(dir);
        Process proc;
        try {
            proc = new ProcessBuilder("tar", "xzf", tmp.getAbsolutePath(),
                    "-C", dir.getAbsolutePath()).redirectErrorStream(true).start();
        } catch (Exception e) {
            // 直接起 tar 失败就包个 sh 再试一次
            proc = new ProcessBuilder("sh", "-c",
                    "cd '" + dir.getAbsolutePath() + "' && tar xzf '" + tmp.getAbsolutePath() + "'")
                    .redirectErrorStream(true).start();
        }
        // All tar output is read to the end before waitFor, so the child cannot stall on a full
        // pipe. The text is kept for the error message.
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(proc.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        r.close();
        if (proc.waitFor() != 0 && !bin.isFile())
            // tar 非零但 bin/java 已就位就照用
            throw new IOException("tar 解压失败：" + out);
        if (!bin.isFile()) throw new IOException("解压完了没找到 bin/java");

        // setExecutable(true, false) grants execute to every user, not just the owner. Only .so
        // files directly inside lib are touched; subfolders are not walked.
        bin.setExecutable(true, false);
        // lib 下的 .so 也放可执行位
        File[] so = new File(dir, "lib").listFiles();
        if (so != null) for (File f : so)
            if (f.getName().endsWith(".so")) f.setExecutable(true, false);

        // The archive is removed only on success. Every failure above throws first and leaves the
        // archive in the cache.
        tmp.delete();
        if (p != null) p.stage("运行时装好了");
    }

    /**
     * Set by start and reset to null by stop. A process that exits on its own stays here, which is
     * why running checks exitValue.
     */
    static Process proc;                                    // 同一时刻只管一个
    /**
     * Shared between the reader thread, which appends and trims, and callers of tail and ready.
     * The concurrent deque lets them work without locks.
     */
    static final ConcurrentLinkedDeque<String> ring = new ConcurrentLinkedDeque<String>();
    static final int RING = 240;                           // 只留最近 240 行
    static volatile Process done;                          // 打出过 Done 的进程，Done 行挤出环后也算起完了

    static boolean running() {
        // proc is copied into a local once, so a concurrent stop that nulls proc cannot change it
        // mid-check.
        Process p = proc;
        if (p == null) return false;
        // A server that exited on its own no longer runs.
        try { p.exitValue(); return false; } catch (IllegalThreadStateException alive) { return true; }
    }

    static void clear() { ring.clear(); }

    /**
     * Returns a snapshot copy, so callers can iterate while the reader thread keeps adding lines.
     */
    static List<String> tail() { return new ArrayList<String>(ring); }

    /**
     * server.jar 要哪版 Java：看它打包的主类是哪版编的（classfile major）。
     * 61=Java17、65=Java21、52=Java8。
     * 先取 net/minecraft/bundler/Main，没它就找第一个 class，再没有就返回 0（当不知道，不拦）。
     */
    static int requiredJava(File jar) {
        // Reads the first eight bytes of the chosen class, where bytes 6 and 7 hold the big-endian
        // major version after the magic number and minor version. Example: 0x00 0x3D is 61, which
        // maps to 17, and 62 through 64 also report 17. A short read reports 0.
        try {
            java.util.zip.ZipFile zf = new java.util.zip.ZipFile(jar);
            java.util.zip.ZipEntry e = zf.getEntry("net/minecraft/bundler/Main.class");
            if (e == null) {
                java.util.Enumeration<? extends java.util.zip.ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) { java.util.zip.ZipEntry x = en.nextElement();
                    // The fallback takes whichever .class entry the zip lists first.
                    if (x.getName().endsWith(".class")) { e = x; break; } }
            }
            if (e == null) { zf.close(); return 0; }
            java.io.InputStream in = zf.getInputStream(e);
            byte[] b = new byte[8];
            int n = in.read(b); in.close(); zf.close();
            if (n < 8) return 0;
            int major = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
            if (major >= 65) return 21;
            if (major >= 61) return 17;
            if (major >= 59) return 16;
            if (major >= 55) return 11;
            if (major >= 53) return 9;
            return 8;
        } catch (Exception t) {
            return 0;   // 问不出就当不知道，不拦
        }
    }

    /** javaBin 传解压好的 JRE 里的 bin/java。 */
    static Process start(File dir, File javaBin, int memMb, final Cb p) throws Exception {
        // Preconditions: server.jar must be present and javaBin must be an existing file. The JVM
        // runs with dir as its working directory, so the relative server.jar and the files written
        // by writeConfig are found there.
        File jar = new File(dir, "server.jar");
        if (!jar.isFile()) throw new IOException("先下服务端");
        if (javaBin == null || !javaBin.isFile()) throw new IOException("先装运行时");
        if (!javaBin.canExecute()) javaBin.setExecutable(true, false);

        int need = requiredJava(jar);
        // A 0 from requiredJava, meaning unknown, passes this check, as does any value up to 17.
        if (need > 17) {
            throw new IOException("这份服务端要 Java " + need
                    + "，这里内置的是 17。装个新的，或者选 1.20.4 及以前的版本。");
        }

        // The ring is emptied so ready cannot see the previous run's startup line. done is left as
        // it is, but it only counts when it equals the new proc.
        clear();
        List<String> cmd = new ArrayList<String>();
        cmd.add(javaBin.getAbsolutePath());
        cmd.add("-Xms512M");
        // -Xms is fixed at 512M, so a memMb below 512 sets the maximum under the initial heap, and
        // the JVM refuses to start.
        cmd.add("-Xmx" + memMb + "M");
        // SerialGC 省内存
        cmd.add("-XX:+UseSerialGC");
        cmd.add("-jar"); cmd.add("server.jar");
        cmd.add("nogui");

        final ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);

        Dl.mkdirs(new File(dir, "logs"));
        // Opened in append mode, so each run adds to the same log file.
        final Writer logf = new OutputStreamWriter(
                new FileOutputStream(new File(new File(dir, "logs"), "bradator-server.log"), true), "UTF-8");

        final Process pr;
        // If launching fails, the writer is closed before rethrowing, because no reader thread
        // will exist to close it.
        try { pr = pb.start(); } catch (IOException e) { logf.close(); throw e; }
        // proc is assigned before the reader starts, so ready can already match done against it.
        proc = pr;
        if (p != null) p.log("起了：" + javaBin.getAbsolutePath() + " -Xmx" + memMb + "M -jar server.jar nogui");

        // The reader runs until the process closes its output. For each line it sets done on a
        // startup line, keeps the newest RING lines by dropping from the head, and flushes the
        // line to the log so the file stays current. Log write errors are ignored so the ring
        // keeps updating.
        new Thread(new Runnable() { public void run() {
            try {
                BufferedReader r = new BufferedReader(
                        new InputStreamReader(pr.getInputStream(), "UTF-8"));
                for (String line; (line = r.readLine()) != null; ) {
                    if (doneLine(line)) done = pr;
                    ring.addLast(line);
                    while (ring.size() > RING) ring.pollFirst();
                    try { logf.write(line); logf.write('\n'); logf.flush(); } catch (Exception ignored) {}
                }
                r.close();
            } catch (Exception ignored) {}
            // The log writer is closed here whether reading ended normally or by exception.
            try { logf.close(); } catch (Exception ignored) {}
        }}, "srv-out").start();

        return pr;
    }

    /**
     * Either the timing line or the help hint counts as finished startup.
     */
    static boolean doneLine(String l) { return l.contains("Done (") || l.contains("For help, type"); }

    static boolean ready() {
        // The done field keeps readiness after the startup line has been pushed out of the
        // 240-line ring. The scan covers the window before the reader sets done.
        if (proc != null && done == proc) return true;
        for (String l : ring) {
            if (doneLine(l)) return true;
        }
        return false;
    }

    /** 发 stop。true=服务端自己退了（存盘安全），false=没起完或超时被杀（可能没存完）。 */
    static boolean stop() {
        // Without a server there is nothing to stop. If it is not ready yet, the world may still
        // be generating, so the process is destroyed at once and no stop command is sent.
        if (proc == null) return false;
        if (!ready()) {
            proc.destroy();
            proc = null;
            ring.addLast("[Bradator] 还没起完（没到 Done），直接杀了。世界没生成完。");
            return false;
        }
        try {
            // A write failure, for example to a process that has already exited, is ignored. The
            // poll below then finds the exit value and returns true.
            OutputStream o = proc.getOutputStream();
            o.write("stop\n".getBytes("UTF-8"));
            o.flush();
        } catch (Exception ignored) {
        }
        // 存盘要时间，30 秒不退才动手
        long t = System.currentTimeMillis() + 30000;
        // Polls every 400 ms for up to 30 seconds. An interrupt ends the wait early and falls
        // through to destroy.
        while (System.currentTimeMillis() < t) {
            try {
                proc.exitValue();
                proc = null;
                return true;          // 服务端自己退了，存完了
            } catch (IllegalThreadStateException ignored) {
            }
            try { Thread.sleep(400); } catch (InterruptedException ignored) { break; }
        }
        proc.destroy();
        proc = null;
        ring.addLast("[Bradator] 30 秒没退，杀了。世界可能没存完。");
        return false;
    }
}

/*
 * Makes sure every file listed in a Boot.Plan exists under a game root with the right content. A
 * first pass on the calling thread counts files that are present, non-empty and match their sha1
 * as skipped and queues the rest. Worker threads then claim queued items through a shared atomic
 * index, download each to a ".part" file next to its target, check the hash and rename it into
 * place. All workers write into one Result, and a shared lock guards it and the progress callback.
 * ensure returns after joining the workers.
 */
package com.bradator.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 补文件。清单里的文件在且 sha1 对就跳过，没有或不对就下载
 * （先写 .part 再改名，中断不会留半个文件）。多线程领活，失败只记下来不打断。
 */
public final class Fetcher {

    /**
     * Tallies filled by ensure; failed holds "name (message)" for items whose path was rejected or
     * whose download threw.
     */
    public static final class Result {
        public int ok;       // 新下的
        public int skipped;  // 本来就有、校验通过
        public final List<String> failed = new ArrayList<String>();
    }

    /**
     * Receives one readable status line per event; worker threads call it only while holding the
     * shared lock, so calls never overlap.
     */
    public interface Progress { void on(String line); }

    /**
     * The worker count is clamped to between 1 and the queue size, e.g. threads=8 with 3 queued
     * items starts 3 workers, and threads=0 still starts 1.
     */
    public static Result ensure(final File gameRoot, Boot.Plan plan, final Progress cb, int threads) {
        final Result r = new Result();
        final List<Boot.Item> todo = new ArrayList<Boot.Item>();
        for (Boot.Item it : plan.files) {
            File f;
            try {
                // Going through inside rejects plan paths that resolve outside gameRoot, such as
                // "../x"; these are recorded as failed and never downloaded.
                f = inside(gameRoot, it.path);
            } catch (IOException e) {
                r.failed.add(name(it.path) + " (" + e.getMessage() + ")");
                continue;
            }
            // A zero-length file is always fetched again; when an item has no sha1, any non-empty
            // file counts as present.
            if (f.isFile() && f.length() > 0
                    && (it.sha1 == null || it.sha1.equals(sha1(f)))) {
                r.skipped++;
            } else {
                todo.add(it);
            }
        }
        cb.on("需要下载 " + todo.size() + " 个文件，已有 " + r.skipped + " 个");
        // Nothing to fetch means no threads are started.
        if (todo.isEmpty()) return r;

        // getAndIncrement hands each index to exactly one worker, so no item is fetched twice.
        final AtomicInteger idx = new AtomicInteger(0);
        // Guards r.ok, the ArrayList in r.failed and the callback, which all workers touch.
        final Object lock = new Object();
        int n = Math.max(1, Math.min(threads, todo.size()));
        List<Thread> ts = new ArrayList<Thread>();
        for (int i = 0; i < n; i++) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        int i = idx.getAndIncrement();
                        if (i >= todo.size()) return;
                        Boot.Item it = todo.get(i);
                        try {
                            File f = inside(gameRoot, it.path);
                            File parent = f.getParentFile();
                            if (parent != null && !parent.exists()) parent.mkdirs();
                            // The download lands at path + ".part" and is renamed only after the
                            // hash check, so an interrupted or bad download never sits at the real
                            // path, where the first pass of a later run would take it as present.
                            File tmp = new File(f.getAbsolutePath() + ".part");
                            download(it.url, tmp);
                            String got = sha1(tmp);
                            // On a mismatch the .part file is deleted and the item reported as
                            // failed; with no sha1 listed, any completed download is accepted.
                            if (it.sha1 != null && !it.sha1.equals(got)) {
                                tmp.delete();
                                throw new IOException("校验不符 " + it.path);
                            }
                            if (!tmp.renameTo(f)) throw new IOException("改名失败 " + it.path);
                            synchronized (lock) {
                                r.ok++;
                                cb.on("完成 " + r.ok + "/" + todo.size() + "  " + name(it.path));
                            }
                        } catch (Throwable e) {
                            synchronized (lock) {
                                r.failed.add(name(it.path) + " (" + e.getMessage() + ")");
                                cb.on("失败 " + name(it.path) + " " + e.getMessage());
                            }
                        }
                    }
                }
            });
            t.setDaemon(true);
            t.start();
            ts.add(t);
        }
        for (Thread t : ts) {
            // An interrupt abandons waiting for that one worker, and the loop goes on to join the
            // rest.
            try { t.join(); } catch (InterruptedException ie) { /* 不影响 */ }
        }
        return r;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. Appending the separator
     * stops a sibling from matching, e.g. base /data/game with rel "../game2/a" gives
     * /data/game2/a, which does not start with "/data/game/", so it throws.
     */
    private static File inside(File base, String rel) throws IOException {
        File f = new File(base, rel);
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        String prefix = b.endsWith(File.separator) ? b : b + File.separator;
        if (!p.equals(b) && !p.startsWith(prefix)) throw new IOException("路径越界 " + rel);
        return f;
    }

    /**
     * Returns the text after the last '/', e.g. "libraries/a/b.jar" gives "b.jar"; only '/' is
     * treated as a separator.
     */
    private static String name(String path) {
        int s = path.lastIndexOf('/');
        return s >= 0 ? path.substring(s + 1) : path;
    }

    public static void download(String url, File out) throws IOException {
        String cur = url;
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            // Following redirects here means each hop gets the same timeouts and User-Agent.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Bradator/2.0");
            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("跳转缺地址");
                cur = loc.startsWith("http") ? loc : new URL(new URL(cur), loc).toString();
                continue;
            }
            if (code != 200) throw new IOException("HTTP " + code);
            InputStream is = new BufferedInputStream(c.getInputStream(), 4096);
            OutputStream os = new FileOutputStream(out);
            byte[] buf = new byte[4096];
            int k;
            try {
                while ((k = is.read(buf)) > 0) os.write(buf, 0, k);
            } finally {
                os.close();
                is.close();
                c.disconnect();
            }
            return;
        }
        throw new IOException("跳转过多");
    }

    /**
     * Returns the digest as 40 lowercase hex characters. Any exception, such as a missing file,
     * yields "err" instead, which callers comparing it with a listed hex hash treat as a mismatch.
     */
    public static String sha1(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            InputStream is = new BufferedInputStream(new FileInputStream(f), 8192);
            byte[] buf = new byte[8192];
            int k;
            while ((k = is.read(buf)) > 0) md.update(buf, 0, k);
            is.close();
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            // Formatter prints a negative byte as unsigned, so each byte becomes exactly two hex
            // digits, e.g. 0xAB gives "ab".
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "err";
        }
    }
}

/*
 * Measures download throughput per source. test opens one HTTP connection, reads until 512 KB or
 * four seconds, and records bytes, elapsed time and KB/s, or an error, in a Src. sortBySpeed
 * orders a list of these results.
 */
package com.bradator.launcher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 下载速度测试：逐个拉一份文件，数字节数和耗时。
 *
 * 测的是下载速度不是延迟，读到 512KB 或 4 秒就停手。
 */
final class Speed {

    /**
     * Each row is a display name followed by the URL to fetch. Two rows hit the mirror with
     * different files.
     */
    static final String[][] SOURCES = {
            {"BMCLAPI", "https://bmclapi2.bangbang93.com/mc/game/version_manifest_v2.json"},
            {"官方",    "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json"},
            {"BMCLAPI 备用", "https://bmclapi2.bangbang93.com/version/1.20.1/json"},
    };

    /** 一条源的结果。err 非 null 即不可用，kbps=0。 */
    static final class Src {
        String name, url;
        long bytes;
        long ms;
        double kbps;
        String err;
        /**
         * A result is usable only with no error and a positive rate, so a successful reply with an
         * empty body is not usable.
         */
        boolean ok() { return err == null && kbps > 0; }
    }

    private Speed() {}

    /** 测一条。最多拉 512KB 或 4 秒。 */
    static Src test(String name, String url) {
        Src r = new Src();
        r.name = name;
        r.url = url;
        // Timing starts before connecting, so connect and redirect time count toward the rate and
        // the four-second limit.
        long t0 = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestProperty("User-Agent", Dl.UA);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

            InputStream in = c.getInputStream();
            byte[] buf = new byte[16384];
            long got = 0;
            try {
                int n;
                // The limits are checked after each 16 KB read, so the byte count can pass 512 KB
                // by less than one buffer.
                while ((n = in.read(buf)) >= 0) {
                    got += n;
                    if (got >= 512 * 1024) break;
                    if (System.currentTimeMillis() - t0 > 4000) break;
                }
            } finally {
                in.close();
            }
            r.bytes = got;
            // A floor of 1 ms keeps the division finite. Example: 524,288 bytes in 2,000 ms is 512
            // KB over 2 s, or 256 KB/s.
            r.ms = Math.max(1, System.currentTimeMillis() - t0);
            r.kbps = (got / 1024.0) / (r.ms / 1000.0);
        } catch (Exception e) {
            // The error text falls back to the exception's class name, e.g.
            // SocketTimeoutException, and kbps stays 0.
            r.err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            r.ms = System.currentTimeMillis() - t0;
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }

    /** 按速度降序，能测的排前面，测死的沉底。 */
    static void sortBySpeed(List<Src> rs) {
        Collections.sort(rs, new Comparator<Src>() {
            @Override
            public int compare(Src a, Src b) {
                // 能用的 > 死的：按速度降序
                if (a.ok() != b.ok()) return a.ok() ? -1 : 1;
                return Double.compare(b.kbps, a.kbps);
            }
        });
    }
}

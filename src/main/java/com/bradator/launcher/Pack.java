/*
 * Imports a modpack archive, chosen through a content Uri, into a game directory, and exports an
 * instance's player files as a zip. Import copies the Uri to a cache file and picks a mode from
 * the Modrinth index or CurseForge manifest. It then unpacks override entries (or every entry for
 * a plain zip) through safe and pipe, downloads the Modrinth file list through Dl.fetchOne, and
 * tallies the outcome in a Result. Export resolves the source folder with targetOf and walks it
 * through addDir and addFile into a timestamped zip. The optional Dl.Cb is polled for cancel while
 * copying and between downloads.
 */
package com.bradator.launcher;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 整合包导入 / 导出。
 *
 * 导入：支持 Modrinth 的 .mrpack 和 CurseForge 的 manifest.json。
 *       Modrinth 包的 mods 带下载链接和 sha1，能直接批量下；overrides/ 里的配置原样解压。
 *       CurseForge 包这里只把 overrides 解出来，mod 不代下，并在 note 里告诉用户。
 *
 * 导出：把当前实例的 mods / config / options.txt / shaderpacks 打成一个 zip。
 */
final class Pack {

    private Pack() {}

    // ========== 导入 ==========

    static final class Result {
        int modsOk;          // mrpack 的 mod 成功下载（或已存在）数
        /**
         * Counts files whose Dl.fetchOne result was not Dl.OK; paths rejected by safe are skipped
         * without being counted.
         */
        int modsBad;
        int overrides;       // 解出来的文件数
        String name = "";    // 包名
        String note = "";    // 给用户看的结果说明（比如 CF 包要手动下 mod）
    }

    /** 把选中的整合包导入到指定目录（versions/<ver>/gameDir/ 或 .minecraft/）。 */
    static Result importPack(Context ctx, Uri uri, File destDir,
                             Dl.Cb cb) throws Exception {
        Result r = new Result();
        // 先把包拷到缓存盘，再用 ZipFile 打开
        File cache = new File(ctx.getCacheDir(), "vc-pack.zip");
        // copyTo overwrites any earlier copy under this fixed name, and the finally block deletes
        // it on success or failure.
        copyTo(ctx, uri, cache);
        ZipFile zf = new ZipFile(cache);
        try {
            ZipEntry idx = zf.getEntry("modrinth.index.json");     // Modrinth
            ZipEntry man = zf.getEntry("manifest.json");           // CurseForge

            List<String[]> mods = new ArrayList<>();               // Modrinth 模式下要下的 mod
            // When both index files exist the Modrinth index wins and manifest.json is ignored;
            // slurp reads the index up to about 4 MiB and the manifest up to 1 MiB.
            if (idx != null) {
                String json = slurp(zf, idx, 4 * 1024 * 1024);
                r.name = parseMrpack(json, mods);
            } else if (man != null) {
                r.name = parseCurse(slurp(zf, man, 1024 * 1024));
                r.note = "CurseForge 包：overrides 能解，mods 需要 CurseForge 的下载接口，这批不代下。";
            } else {
                r.name = "普通 zip"; r.note = "没找到 modrinth.index.json / manifest.json，按目录结构直接铺开。";
            }

            // 解出 overrides/；普通 zip 则全部解出
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                String n = e.getName();
                String out = null;
                // Paths become relative to destDir, e.g. 'overrides/config/a.toml' becomes
                // 'config/a.toml'; in Modrinth or CurseForge mode, entries outside overrides/ are
                // never written.
                if (n.startsWith("overrides/")) out = n.substring("overrides/".length());
                else if (idx == null && man == null) out = n;      // 普通 zip：原样铺开
                // An entry named exactly 'overrides/' yields an empty path and is skipped here, as
                // is anything safe rejects.
                if (out == null || out.length() == 0 || !safe(out)) continue;
                File f = new File(destDir, out);
                Dl.mkdirs(f.getParentFile());
                InputStream in = zf.getInputStream(e);
                FileOutputStream os = new FileOutputStream(f);
                // pipe closes neither stream, so both are closed here even when writing throws.
                try { pipe(in, os, cb); } finally { os.close(); in.close(); }
                // A cancel cuts this file short: it is dropped and the rest is left unpacked.
                if (cb != null && cb.canceled()) { f.delete(); break; }
                // Counted only after the file finished without a cancel.
                r.overrides++;
            }

            // 批量下载 Modrinth 的 mod
            for (int i = 0; i < mods.size(); i++) {
                if (cb != null && cb.canceled()) break;
                String[] m = mods.get(i);
                // replace strips every 'overrides/' in the path, not only a leading one;
                // 'mods/a.jar' passes through unchanged.
                String p = m[0].replace("overrides/", "");
                if (!safe(p)) continue;
                File f = new File(destDir, p);
                // A non-empty file already present counts as a success with no hash check here, so
                // a rerun skips files it already has.
                if (f.isFile() && f.length() > 0) { r.modsOk++; continue; }   // 已有的跳过
                // The label shows successes so far against the total, e.g. '(3/40)'.
                if (cb != null) cb.stage("下 " + f.getName() + "（" + r.modsOk + "/" + mods.size() + "）");
                String[] urls = new String[]{ m[1] };
                // m[3] is produced by String.valueOf in parseMrpack; the size and the sha1,
                // possibly empty, go to Dl.fetchOne with a one-URL list.
                long size = m[3] == null ? 0 : Long.parseLong(m[3]);
                int rc = Dl.fetchOne(urls, f, size, m[2], cb);
                if (rc == Dl.OK) r.modsOk++; else r.modsBad++;
            }
        } finally {
            // Close errors are swallowed so the cache file is still deleted and an earlier
            // exception is not replaced.
            try { zf.close(); } catch (Exception ign) {}
            cache.delete();          // 缓存用完即删
        }
        return r;
    }

    /** 整合包内路径安全检查：不准跳出目标目录。 */
    private static boolean safe(String p) {
        // Rejects any path containing '..' anywhere, so even 'a..b.jar', plus any path starting
        // with '/'; 'mods/../x' fails and 'config/x.toml' passes.
        return !p.contains("..") && !p.startsWith("/") && !p.contains("\\..");
    }

    /** 解析 modrinth.index.json：files[] 每项收成 [路径, 下载链接, sha1, 大小]。 */
    private static String parseMrpack(String json, List<String[]> out) {
        // Entries lacking a path, a download list or a string first URL are dropped without
        // notice; only the first URL is kept and a missing sha1 becomes an empty string.
        Map<String, Object> root = Dl.J.map(Dl.J.parse(json));
        if (root == null) return "未命名整合包";
        String name = Dl.J.str(root, "name");
        if (name == null || name.length() == 0) name = "未命名整合包";
        List<Object> files = Dl.J.list(root.get("files"));
        if (files == null) return name;
        for (Object f : files) {
            Map<String, Object> fm = Dl.J.map(f);
            if (fm == null) continue;
            String path = Dl.J.str(fm, "path");
            if (path == null || path.length() == 0) continue;
            List<Object> downs = Dl.J.list(fm.get("downloads"));
            if (downs == null || downs.isEmpty()) continue;
            String url = (downs.get(0) instanceof String) ? (String) downs.get(0) : null;
            if (url == null) continue;
            Map<String, Object> hashes = Dl.J.map(fm.get("hashes"));
            String sha1 = hashes == null ? null : Dl.J.str(hashes, "sha1");
            long size = Dl.J.num(fm, "fileSize");
            out.add(new String[]{ path, url, sha1 == null ? "" : sha1, String.valueOf(size) });
        }
        return name;
    }

    /**
     * Only the pack name is read from the manifest; its file list is not used.
     */
    private static String parseCurse(String json) {
        Map<String, Object> root = Dl.J.map(Dl.J.parse(json));
        if (root == null) return "CurseForge 包";
        String n = Dl.J.str(root, "name");
        return n == null || n.length() == 0 ? "CurseForge 包" : n;
    }

    // ========== 导出 ==========

    /**
     * 把当前实例打成 zip。版本隔离时从 versions/<ver>/gameDir 取，否则从 .minecraft 取。
     * 输出到 .minecraft/bradator-backups/pack-实例名-时间.zip。返回生成的文件。
     */
    static File export(File mc, String versionId, boolean isolation) throws Exception {
        File src = targetOf(mc, versionId, isolation);
        // Locale.US keeps the stamp digits ASCII whatever the device locale is.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(new Date());
        // A null versionId gives the file name 'pack-all-<stamp>.zip'.
        File out = new File(new File(mc, "bradator-backups"),
                "pack-" + (versionId == null ? "all" : versionId) + "-" + stamp + ".zip");
        Dl.mkdirs(out.getParentFile());
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
        // count is the number of file entries written; it drives both the close-failure handling
        // and the empty-export error.
        int count = 0;
        try {
            // 只带玩家自己装的东西 —— mods、config、options、shaderpacks。
            String[] dirs = {"mods", "config"};
            for (String d : dirs) {
                File f = new File(src, d);
                if (f.isDirectory()) count += addDir(zos, f, d);
            }
            File opt = new File(src, "options.txt");
            if (opt.isFile()) count += addFile(zos, opt, "options.txt");
            File shaders = new File(src, "shaderpacks");
            if (shaders.isDirectory()) count += addDir(zos, shaders, "shaderpacks");
        } finally {
            // A zip that can't be finished is unreadable: it is not handed back as an export.
            try { zos.close(); } catch (Exception e) { if (count > 0) { out.delete(); throw e; } }
        }
        if (count == 0) { out.delete(); throw new Exception("这个实例里没有 mods / config 可导。"); }
        return out;
    }

    private static int addDir(ZipOutputStream zos, File dir, String base) throws Exception {
        File[] kids = dir.listFiles();
        // listFiles gives null for an unreadable or non-directory path, treated as zero files;
        // empty subfolders add no entries because only files are counted.
        if (kids == null) return 0;
        int n = 0;
        for (File k : kids) {
            if (k == null) continue;
            // Entry names join folders with '/', e.g. 'config/sub/a.json'.
            String rel = base + "/" + k.getName();
            if (k.isDirectory()) n += addDir(zos, k, rel);
            else {
                // 跳过下载到一半的半成品
                if (k.getName().endsWith(".part")) continue;
                n += addFile(zos, k, rel);
            }
        }
        return n;
    }

    /**
     * Always returns 1, so the callers' sums equal the entries written; errors from opening or
     * copying propagate out of export.
     */
    private static int addFile(ZipOutputStream zos, File f, String name) throws Exception {
        ZipEntry e = new ZipEntry(name);
        zos.putNextEntry(e);
        FileInputStream fi = new FileInputStream(f);
        try { pipe(fi, zos, null); } finally { fi.close(); }
        zos.closeEntry();
        return 1;
    }

    /** 目标目录：版本隔离开着就进 versions/<ver>/gameDir，否则 .minecraft。 */
    static File targetOf(File mc, String versionId, boolean isolation) {
        if (isolation && versionId != null && versionId.length() > 0) {
            return new File(mc, "versions/" + versionId + "/gameDir");
        }
        return mc;
    }

    // ========== 小工具 ==========

    /** 把 content:// 的包流式拷到本地文件。 */
    private static void copyTo(Context ctx, Uri uri, File out) throws Exception {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        // A null stream from the resolver becomes an exception before the output file is created.
        if (in == null) throw new Exception("打不开这个文件");
        FileOutputStream fo = new FileOutputStream(out);
        try {
            pipe(in, fo, null);
        } finally {
            fo.close(); in.close();
        }
    }

    private static void pipe(InputStream in, OutputStream out, Dl.Cb cb)
            throws Exception {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            // Cancel is checked after each 8 KiB chunk is written, so a canceled copy leaves a
            // partial file and returns normally; callers must check cb.canceled() themselves.
            if (cb != null && cb.canceled()) break;
        }
    }

    /** 读小文件（索引 json）成字符串，超过 max 就不再往下读。 */
    private static String slurp(ZipFile zf, ZipEntry e, int max) throws Exception {
        InputStream in = zf.getInputStream(e);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) >= 0; ) {
                bos.write(buf, 0, n);
                // The cap is checked after a chunk is written, so at most max plus 8192 bytes are
                // kept, and a cut-off document is returned as is.
                if (bos.size() > max) break;
            }
        } finally { in.close(); }
        // Bytes are decoded as UTF-8 whatever the platform charset.
        return new String(bos.toByteArray(), "UTF-8");
    }
}

/*
 * Makes zip backups of a game directory's saves folder in a "bradator-backups" folder, lists and
 * restores them, and finds and reads crash logs. make walks saves recursively into a timestamped
 * zip, list scans the backup folder newest first, and restore unpacks a chosen zip back into saves
 * while keeping displaced files. newestCrash picks a crash report or log and readText loads its
 * start for display. Every path comes from the gameDir passed in, and no state is kept between
 * calls.
 */
package com.bradator.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** 存档备份 / 还原 / 崩溃日志读取。 */
final class Backup {

    /**
     * One row of the backup list: time is the file's modification time in milliseconds and entries
     * counts only non-directory zip entries.
     */
    static final class Bk {
        File file;
        long time;
        long size;
        int entries;
    }

    private Backup() {}

    /**
     * The folder is created on each call, so callers can write into it right away.
     */
    static File dir(File gameDir) {
        File d = new File(gameDir, "bradator-backups");
        Dl.mkdirs(d);
        return d;
    }

    /** 备份列表 新 → 旧。 */
    static List<Bk> list(File gameDir) {
        List<Bk> out = new ArrayList<>();
        File[] fs = dir(gameDir).listFiles();
        if (fs == null) return out;
        for (File f : fs) {
            if (f == null || !f.isFile() || !f.getName().endsWith(".zip")) continue;
            Bk b = new Bk();
            b.file = f;
            b.time = f.lastModified();
            b.size = f.length();
            // Each listed zip is opened and walked to count entries, so listing time grows with
            // the size of the archives.
            b.entries = count(f);
            out.add(b);
        }
        Collections.sort(out, new Comparator<Bk>() {
            @Override
            public int compare(Bk a, Bk b) {
                // Arguments are swapped to sort by time descending, so the newest backup comes
                // first.
                return Long.compare(b.time, a.time);
            }
        });
        return out;
    }

    /**
     * A zip that fails partway returns the count reached so far; one that cannot be opened returns
     * 0.
     */
    private static int count(File f) {
        int n = 0;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(f));
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (!e.isDirectory()) n++;
            }
        } catch (Exception ignored) {
        } finally {
            if (zis != null) try { zis.close(); } catch (Exception ignored2) {}
        }
        return n;
    }

    /** 把 gameDir/saves 整个打成备份 zip。onlyWorld 只用于文件名，可为 null。 */
    static File make(File gameDir, String onlyWorld) throws Exception {
        File saves = new File(gameDir, "saves");
        if (!saves.isDirectory()) throw new Exception("没有 saves 目录，先玩一次存档再来。");
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // Characters outside letters, digits, dot, underscore and dash become underscores, so "My
        // World!" gives the tag "My_World_" and the file "saves-My_World_-<stamp>.zip".
        String tag = (onlyWorld == null || onlyWorld.isEmpty()) ? "all" : onlyWorld.replaceAll("[^A-Za-z0-9._-]", "_");
        File out = new File(dir(gameDir), "saves-" + tag + "-" + stamp + ".zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
        int n = 0;
        try {
            n = addTree(zos, saves, "", 0);
        } catch (Exception e) {
            // A save that can't be read leaves a cut zip, which must not be listed as a backup.
            try { zos.close(); } catch (Exception ignored) {}
            out.delete();
            throw e;
        } finally {
            try { zos.close(); } catch (Exception ignored) {}
        }
        // An empty saves tree would leave a zip with no entries, so it is deleted and never shows
        // in list.
        if (n == 0) {
            out.delete();
            throw new Exception("saves 是空的，没什么可备份。");
        }
        return out;
    }

    /** 把目录树递归写进 zip，限制深度。返回写入的文件数。 */
    private static int addTree(ZipOutputStream zos, File dir, String prefix, int depth) throws Exception {
        // Directories more than 12 levels below saves are skipped and add no files.
        if (depth > 12) return 0;
        File[] fs = dir.listFiles();
        if (fs == null) return 0;
        int n = 0;
        for (File f : fs) {
            if (f == null) continue;
            // Entry names are relative to saves with forward slashes, such as
            // "World/region/r.0.0.mca", which is the layout restore and peek expect.
            String name = prefix.isEmpty() ? f.getName() : prefix + "/" + f.getName();
            if (f.isDirectory()) {
                n += addTree(zos, f, name, depth + 1);
            } else {
                ZipEntry e = new ZipEntry(name);
                zos.putNextEntry(e);
                FileInputStream fis = new FileInputStream(f);
                byte[] buf = new byte[8192];
                try {
                    int r;
                    while ((r = fis.read(buf)) >= 0) zos.write(buf, 0, r);
                } finally {
                    fis.close();
                }
                zos.closeEntry();
                n++;
            }
        }
        return n;
    }

    /** 从 zip 还原到 gameDir/saves，同名文件先改名为 `.old-时间戳`。 */
    static int restore(File gameDir, File zip) throws Exception {
        File saves = new File(gameDir, "saves");
        Dl.mkdirs(saves);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        int n = 0;
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                if (name.contains("..")) continue; // zip 路径穿越防护
                // Entries resolve under saves, so a zip written by make puts each file back at its
                // old relative path.
                File out = new File(saves, name);
                if (e.isDirectory()) {
                    Dl.mkdirs(out);
                    continue;
                }
                Dl.mkdirs(out.getParentFile());
                // Each restore run that hits an existing file leaves one more ".old-<millis>" copy
                // beside it.
                if (out.exists()) {
                    // 留一份 .old，不直接丢失
                    out.renameTo(new File(out.getAbsolutePath() + ".old-" + System.currentTimeMillis()));
                }
                FileOutputStream fos = new FileOutputStream(out);
                byte[] buf = new byte[8192];
                try {
                    int r;
                    while ((r = zis.read(buf)) >= 0) fos.write(buf, 0, r);
                } finally {
                    fos.close();
                }
                // n counts written files only; directory entries are created but not counted.
                n++;
            }
        } finally {
            zis.close();
        }
        return n;
    }

    /** 备份的简介：第一个条目的第一层目录名。 */
    static String peek(File zip) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zip));
            ZipEntry e = zis.getNextEntry();
            if (e == null) return "?";
            String n = e.getName();
            int i = n.indexOf('/');
            // For a zip from make the first entry is like "World/level.dat", giving "World"; a
            // top-level file, or a name starting with '/', is returned whole.
            return i > 0 ? n.substring(0, i) : n;
        } catch (Exception ignored) {
            return "?";
        } finally {
            if (zis != null) try { zis.close(); } catch (Exception ig2) {}
        }
    }

    static boolean delete(File f) {
        if (f == null) return false;
        return f.delete();
    }

    /** 最新的崩溃记录（crash-reports 下的 .txt，否则 gameDir 下的 .log，hs_err 优先）。 */
    static File newestCrash(File gameDir) {
        File crash = new File(gameDir, "crash-reports");
        // Only .txt files in crash-reports are considered first; gameDir's .log files are searched
        // only when none is found.
        File f = newestIn(crash, ".txt");
        if (f != null) return f;
        // 在 gameDir 里找 .log（hs_err 优先）
        return newestIn(gameDir, ".log");
    }

    private static File newestIn(File dir, String suffix) {
        if (dir == null) return null;
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        File best = null;
        for (File f : fs) {
            if (f == null || !f.isFile()) continue;
            // The name is lowercased so suffix and prefix checks ignore case.
            String nm = f.getName().toLowerCase();
            if (!nm.endsWith(suffix)) continue;
            // hs_err 直接返回
            if (nm.startsWith("hs_err")) return f;
            if (best == null || f.lastModified() > best.lastModified()) best = f;
        }
        return best;
    }

    /** 读文件开头，超过 maxChars 个字符后停止。读取失败返回 null。 */
    static String readText(File f, int maxChars) {
        // The check runs after each 4096-character chunk, so the text can run past maxChars by up
        // to one chunk.
        if (f == null || !f.isFile()) return null;
        StringBuilder sb = new StringBuilder();
        Reader in = null;
        try {
            // The reader decodes across chunks, so a character split between two stays whole.
            in = new InputStreamReader(new FileInputStream(f), "UTF-8");
            char[] buf = new char[4096];
            int r;
            while ((r = in.read(buf)) >= 0) {
                sb.append(buf, 0, r);
                // The cut is checked per chunk and the text is returned as read so far, not
                // trimmed to maxChars.
                if (sb.length() > maxChars) break;
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ig2) {}
        }
    }
}

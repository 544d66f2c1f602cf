package com.bradator.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Find, read and manage installed Fabric/Quilt/Forge mods for a version.
 * Mods live either in the shared root {@code mods} folder or in a per-version
 * folder ({@code versions/<id>/mods} or {@code versions/<id>/gameDir/mods}).
 * A mod is disabled by renaming it to {@code *.disabled}.
 *
 * <p>UI-free: it reads jars and renames files only.
 */
final class Mods {

    static final class Mod {
        File file;          // current path (mod.jar, possibly mod.jar.disabled)
        String id = "";
        String name = "";
        String ver = "";
        boolean disabled;
        long size;
        List<String> deps = new ArrayList<String>();   // declared required dep ids (excl. loader/mc/java)

        /**
         * Display fallback order is name, then id, then file name.
         */
        String title() {
            if (name != null && name.length() > 0) return name;
            if (id != null && id.length() > 0) return id;
            return file == null ? "?" : file.getName();
        }

        String sub() {
            StringBuilder sb = new StringBuilder();
            if (id != null && id.length() > 0) sb.append(id);
            if (ver != null && ver.length() > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(ver);
            }
            if (sb.length() == 0) sb.append(file == null ? "" : file.getName());
            return sb.toString();
        }
    }

    private Mods() {
    }

    /** The active mods dir for a version, or null if no root given. */
    static File modsDir(File root, String versionId, boolean oldLayout) {
        if (root == null) return null;
        if (versionId != null && versionId.length() > 0) {
            File layoutDir = oldLayout
                    ? new File(root, "versions/" + versionId + "/gameDir/mods")
                    : new File(root, "versions/" + versionId + "/mods");
            if (layoutDir.isDirectory()) return layoutDir;
            File perVer = new File(root, "versions/" + versionId + "/mods");
            if (perVer.isDirectory()) return perVer;
        }
        return new File(root, "mods");
    }

    /** All candidate mods dirs for UI listing (root + every version's mods). */
    static List<File> allDirs(File root) {
        // Adds two entries for each version folder, and the listed dirs may not exist. Callers
        // rely on listFiles returning null for those.
        List<File> out = new ArrayList<File>();
        if (root == null) return out;
        out.add(new File(root, "mods"));
        File vdir = new File(root, "versions");
        File[] vs = vdir.listFiles();
        if (vs != null) {
            for (File v : vs) {
                if (v == null || !v.isDirectory()) continue;
                out.add(new File(v, "mods"));
                out.add(new File(v, "gameDir/mods"));
            }
        }
        return out;
    }

    /**
     * Enumerate mod jars (enabled {@code .jar}, disabled {@code .jar.disabled}
     * and {@code .jar.safeoff}) in a dir, in name order for stable display.
     */
    static List<Mod> scan(File dir) {
        List<Mod> out = new ArrayList<Mod>();
        if (dir == null) return out;
        File[] fs = dir.listFiles();
        if (fs == null) return out;
        Arrays.sort(fs, new Comparator<File>() {
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : fs) {
            if (f == null || !f.isFile()) continue;
            String n = f.getName().toLowerCase();
            boolean enabled = n.endsWith(".jar");
            boolean disabled = n.endsWith(".jar.disabled") || n.endsWith(".jar.safeoff");
            if (!enabled && !disabled) continue;
            Mod m = read(f);
            m.disabled = disabled;
            m.size = f.length();
            out.add(m);
        }
        return out;
    }

    /**
     * Read mod metadata from a jar. Handles fabric.mod.json, quilt.mod.json
     * and Forge/NeoForge mods.toml; falls back to the filename for display.
     * Never throws.
     */
    static Mod read(File f) {
        Mod m = new Mod();
        m.file = f;
        m.name = stripExt(f.getName());
        ZipFile zf = null;
        try {
            zf = new ZipFile(f);
            ZipEntry fm = zf.getEntry("fabric.mod.json");
            if (fm == null) fm = zf.getEntry("quilt.mod.json");
            if (fm != null) {
                // slurp stops just past 512 KiB, so an oversized json is truncated. The parse
                // failure then falls to the catch and the mod keeps its file-name title.
                Map<String, Object> root = Dl.J.map(Dl.J.parse(slurp(zf, fm, 512 * 1024)));
                if (root != null) {
                    Map<String, Object> quilt = Dl.J.map(root.get("quilt_loader"));
                    if (quilt != null) {
                        Map<String, Object> meta = Dl.J.map(quilt.get("metadata"));
                        m.id = Dl.J.str(quilt, "id");
                        if (m.id == null || m.id.length() == 0) m.id = Dl.J.str(root, "id");
                        // Quilt names come only from metadata. A null here is replaced by the file
                        // name at the end.
                        m.name = meta == null ? null : Dl.J.str(meta, "name");
                        m.ver = Dl.J.str(quilt, "version");
                        if (m.ver == null) m.ver = Dl.J.str(root, "version");
                        collectDeps(quilt, m);
                    } else {
                        m.id = Dl.J.str(root, "id");
                        m.name = Dl.J.str(root, "name");
                        m.ver = Dl.J.str(root, "version");
                        collectDeps(root, m);
                    }
                }
            } else {
                ZipEntry tm = zf.getEntry("META-INF/mods.toml");
                if (tm == null) tm = zf.getEntry("META-INF/neoforge.mods.toml");
                if (tm != null) {
                    String txt = slurp(zf, tm, 256 * 1024);
                    m.id = tomlFirst(txt, "modId");
                    m.name = tomlFirst(txt, "displayName");
                    m.ver = tomlFirst(txt, "version");
                    for (String d : tomlDeps(txt)) if (d != null && d.length() > 0) m.deps.add(d);
                }
            }
        } catch (Throwable ignore) {
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception e) {
                }
            }
        }
        // An empty or null name falls back to the file name without ".jar…", and a null id becomes
        // "".
        if (m.name == null || m.name.length() == 0) m.name = stripExt(f.getName());
        if (m.id == null) m.id = "";
        return m;
    }

    /**
     * Collect the dependency ids from the {@code depends} map of a fabric mod
     * json root or a quilt_loader section. Skips the loader + MC + java
     * platform entries so only real mod-mod deps remain.
     */
    private static void collectDeps(Map<String, Object> root, Mod m) {
        if (root == null) return;
        Map<String, Object> dep = Dl.J.map(root.get("depends"));
        if (dep == null) return;
        for (Object ko : dep.keySet()) {
            String k = ko == null ? null : ko.toString();
            if (k == null || k.length() == 0) continue;
            if (PLATFORM.contains(k)) continue;
            if (!m.deps.contains(k)) m.deps.add(k);
        }
    }

    /**
     * Loader and game ids that are never reported as missing dependencies.
     */
    private static final Set<String> PLATFORM = new HashSet<String>();
    static {
        PLATFORM.add("minecraft");
        PLATFORM.add("java");
        PLATFORM.add("fabricloader");
        PLATFORM.add("forge");
        PLATFORM.add("neoforge");
        PLATFORM.add("quilt_loader");
    }

    /** Find `key = "value"` first occurrence in a toml string. */
    private static String tomlFirst(String txt, String key) {
        if (txt == null) return "";
        Matcher m = Pattern
                .compile("(?m)^\\s*" + key + "\\s*=\\s*[\"']([^\"']*)[\"']")
                .matcher(txt);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Collects every quoted modId in file order, deduped and with platform ids removed, before the
     * first one is dropped.
     */
    private static String[] tomlDeps(String txt) {
        List<String> out = new ArrayList<String>();
        if (txt == null) return new String[0];
        Matcher m = Pattern
                .compile("(?m)^\\s*modId\\s*=\\s*[\"']([^\"']*)[\"']")
                .matcher(txt);
        while (m.find()) {
            String v = m.group(1);
            if (v == null || v.length() == 0) continue;
            if (PLATFORM.contains(v)) continue;
            if (!out.contains(v)) out.add(v);
        }
        if (!out.isEmpty()) out.remove(0); // drop the first (often self) modId
        return out.toArray(new String[0]);
    }

    /**
     * Stops once more than cap bytes are read, so it may return up to cap + 8191 bytes. A cut can
     * split a multibyte UTF-8 char at the end.
     */
    private static String slurp(ZipFile zf, ZipEntry e, int cap) throws Exception {
        InputStream is = zf.getInputStream(e);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        try {
            int n;
            while ((n = is.read(b)) >= 0) {
                o.write(b, 0, n);
                if (o.size() > cap) break;
            }
        } finally {
            try {
                is.close();
            } catch (Exception e2) {
            }
        }
        return new String(o.toByteArray(), "UTF-8");
    }

    private static String stripExt(String n) {
        // "mod.jar.disabled" gives "mod". The i > 0 check keeps a name that starts with ".jar"
        // unchanged.
        int i = n.toLowerCase().lastIndexOf(".jar");
        return i > 0 ? n.substring(0, i) : n;
    }

    /** Optimistic toggle; sets m.file and m.disabled on success, returns whether renamed. */
    static boolean setEnabled(Mod m, boolean enabled) {
        if (m == null || m.file == null) return false;
        String name = m.file.getName();
        // Normalize to a clean "<stem>.jar" base first so the disabled→enabled
        // round trip never accumulates (…jar.safeoff.disabled). A safe-off
        // mod.jar.safeoff toggled off becomes mod.jar.disabled, not
        // mod.jar.safeoff.disabled; toggled on it returns to mod.jar.
        String lowerName = name.toLowerCase();
        if (lowerName.endsWith(".disabled")) {
            name = name.substring(0, name.length() - ".disabled".length());
        } else if (lowerName.endsWith(".safeoff")) {
            name = name.substring(0, name.length() - ".safeoff".length());
        }
        // enabled → "<base>" (the plain .jar); disabled → "<base>.disabled".
        String target = enabled ? name : (name + ".disabled");
        File dst = new File(m.file.getParentFile(), target);
        if (m.file.equals(dst)) {
            m.disabled = !enabled;
            return true;
        }
        boolean ok = m.file.renameTo(dst);
        if (ok) {
            m.file = dst;
            m.disabled = !enabled;
        }
        return ok;
    }

    // ---------- 安全模式：把启用的 .jar 临时改成 .jar.safeoff（文件名可逆、可批量恢复）----------

    /** Disable all enabled mods (.jar → .jar.safeoff) across every candidate dir. */
    static int safeOff(File root) {
        int n = 0;
        for (File d : allDirs(root)) {
            File[] fs = d.listFiles();
            if (fs == null) continue;
            for (File f : fs) {
                String nm = f.getName().toLowerCase();
                if (nm.endsWith(".jar")) {
                    File dst = new File(f.getParentFile(), f.getName() + ".safeoff");
                    if (f.renameTo(dst)) n++;
                }
            }
        }
        return n;
    }

    /** Restore all safe-off mods (.jar.safeoff → .jar). */
    static int safeOn(File root) {
        int n = 0;
        for (File d : allDirs(root)) {
            File[] fs = d.listFiles();
            if (fs == null) continue;
            for (File f : fs) {
                String nm = f.getName().toLowerCase();
                if (nm.endsWith(".jar.safeoff")) {
                    String orig = f.getName().substring(0, f.getName().length() - ".safeoff".length());
                    File dst = new File(f.getParentFile(), orig);
                    if (f.renameTo(dst)) n++;
                }
            }
        }
        return n;
    }

    // ---------- 依赖自检（轻量版）：缺前置 / jar id 重复 ----------

    /** Missing required-dependency ids (id → which mod requires it). Only enabled mods count, as present and as needing one. */
    static List<String> missing(List<Mod> list) {
        List<String> out = new ArrayList<String>();
        if (list == null) return out;
        Set<String> present = new HashSet<String>();
        for (Mod m : list) {
            if (!m.disabled && m.id != null) present.add(m.id.toLowerCase());
        }
        Map<String, String> miss = new HashMap<String, String>();
        for (Mod m : list) {
            if (m.disabled) continue;
            for (String req : m.deps) {
                if (req == null) continue;
                String key = req.toLowerCase();
                if (!present.contains(key) && !miss.containsKey(key)) {
                    miss.put(key, m.title());
                }
            }
        }
        for (Map.Entry<String, String> e : miss.entrySet()) {
            out.add("缺前置 " + e.getKey() + "（" + e.getValue() + " 需要）");
        }
        return out;
    }

    /** Duplicate-id groups among enabled mods (same id from two files). */
    static List<String> conflicts(List<Mod> list) {
        List<String> out = new ArrayList<String>();
        if (list == null) return out;
        Map<String, Integer> count = new HashMap<String, Integer>();
        Map<String, String> files = new HashMap<String, String>();
        for (Mod m : list) {
            if (m.disabled || m.id == null || m.id.length() == 0) continue;
            String k = m.id.toLowerCase();
            Integer c = count.get(k);
            count.put(k, c == null ? 1 : c + 1);
            String prev = files.get(k);
            files.put(k, prev == null ? m.file.getName() : (prev + "、" + m.file.getName()));
        }
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            if (e.getValue() > 1) {
                out.add("重复 id " + e.getKey() + "：" + files.get(e.getKey()));
            }
        }
        return out;
    }
}

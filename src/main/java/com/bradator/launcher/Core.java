/*
 * Locates a game directory on shared storage, scans its versions folder into Ver records, and
 * builds a displayable launch-argument text for one chosen version. findGameDir picks the first
 * candidate path whose versions subfolder exists. scan lists each version folder and reads its
 * type from the start of the version json. buildArgs combines that Ver with classpath jars from
 * walk, an asset index name, a version string from the json and an offline UUID derived from the
 * username. JSON is never fully parsed: fields are pulled with regexes from at most 200 or 400 KB
 * of text, and no state is kept between calls.
 */
package com.bradator.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一块小核心：扫描版本、找 .minecraft、拼启动参数、离线 UUID。
 */
final class Core {

    /**
     * findGameDir searches these in this order, so an earlier path wins whenever several qualify;
     * the last entry is the same folder appGameDir creates.
     */
    private static final String[] CANDIDATES = new String[] {
        "/storage/emulated/0/.minecraft",
        "/sdcard/.minecraft",
        "/storage/emulated/0/games/.minecraft",
        "/sdcard/games/.minecraft",
        "/storage/emulated/0/Android/data/com.bradator.launcher/files/.minecraft"
    };

    private Core() {}

    /** 我们自己的应用数据目录，不存在就建出来。 */
    static File appGameDir() {
        File d = new File("/storage/emulated/0/Android/data/com.bradator.launcher/files/.minecraft");
        if (!d.isDirectory()) {
            // Creation failures are swallowed, so the returned File may not exist; callers get the
            // path either way.
            try { d.mkdirs(); } catch (Exception ignore) {}
        }
        return d;
    }

    /** 真的能不能读进去（能列出目录内容）。 */
    static boolean readable(File d) {
        if (d == null || !d.isDirectory()) return false;
        // A directory that exists but cannot be listed yields null here, which is what separates
        // unreadable from merely present.
        String[] names = d.list();
        return names != null;
    }

    /** 能不能在这个目录里建文件（写权限）。 */
    static boolean writable(File d) {
        if (d == null) return false;
        try {
            if (!d.isDirectory()) {
                if (!d.mkdirs()) return false;
            }
            File t = new File(d, ".vc_probe");
            // createNewFile returns false when the probe already exists, so a probe left over from
            // an earlier run still counts as writable; only a failed create with no file present
            // means not writable.
            if (!t.createNewFile() && !t.exists()) return false;
            // 再确认一次探针文件真的冒出来了
            boolean clean = t.exists();
            t.delete();
            return clean;
        } catch (Exception e) {
            // EACCES / EROFS 一律归为不可写
            return false;
        }
    }

    /** 找一个 .minecraft 的 versions 能进去的目录；都不行返回 null。 */
    static File findGameDir() {
        for (String c : CANDIDATES) {
            File d = new File(c);
            if (readable(d)) {
                File v = new File(d, "versions");
                if (v.isDirectory()) return d;
            }
        }
        // 第一档都没命中，退一步：只要目录存在就行
        for (String c : CANDIDATES) {
            File d = new File(c);
            if (d.isDirectory()) {
                File v = new File(d, "versions");
                if (v.isDirectory()) return d;
            }
        }
        // Null means no candidate has a versions folder; scan accepts null and returns an empty
        // list.
        return null;
    }

    static File versionsDir(File gameDir) { return new File(gameDir, "versions"); }

    /**
     * One subfolder of versions: id is the folder name, type comes from readType and may hold an
     * id when the json has no top-level type, and hasJar checks only <id>.jar directly in the
     * folder.
     */
    static final class Ver {
        String id = "";
        String type = "";      // release / snapshot / old_beta / old_alpha / ""
        boolean hasJson;
        boolean hasJar;
        String jsonPath = "";

        String typeLabel() {
            if ("release".equals(type)) return "正式版";
            if ("snapshot".equals(type)) return "快照";
            if ("old_beta".equals(type)) return "旧版 Beta";
            if ("old_alpha".equals(type)) return "旧版 Alpha";
            return type.isEmpty() ? "未知" : type;
        }

        String typeColor() {
            if ("release".equals(type)) return "#7C9A6D";
            if ("snapshot".equals(type)) return "#8B948E";
            // Every type other than release and snapshot, including an empty one, shares this
            // third color.
            return "#B07A4A";
        }
    }

    /** 扫 versions 目录，不分正式版和快照——都塞一起，按 id 倒序排。 */
    static List<Ver> scan(File gameDir) {
        List<Ver> out = new ArrayList<Ver>();
        if (gameDir == null) return out;
        File vd = versionsDir(gameDir);
        File[] dirs = vd.listFiles();
        if (dirs == null) return out;
        // Plain files in versions are skipped; every subfolder becomes a Ver even if it has
        // neither json nor jar.
        for (File d : dirs) {
            if (d == null || !d.isDirectory()) continue;
            Ver v = new Ver();
            v.id = d.getName();
            File json = new File(d, v.id + ".json");
            if (!json.isFile()) {
                // json 名字和目录不一样时，再搜一层
                File[] fs = d.listFiles();
                if (fs != null) for (File f : fs) {
                    // Listing order decides which json is taken when several exist, and only this
                    // one folder level is searched.
                    if (f.isFile() && f.getName().endsWith(".json")) { json = f; break; }
                }
            }
            v.hasJson = json.isFile();
            if (v.hasJson) {
                v.jsonPath = json.getAbsolutePath();
                // 只读前 200KB 抠字段，别把整个 json 读进内存
                v.type = readType(json);
            }
            // The jar check always uses the folder name, even when the json was found under
            // another name.
            File jar = new File(d, v.id + ".jar");
            v.hasJar = jar.isFile();
            out.add(v);
        }
        Collections.sort(out, new Comparator<Ver>() {
            @Override
            public int compare(Ver a, Ver b) {
                // The arguments are swapped to sort in descending order, comparing character by
                // character and ignoring case, so numeric parts are not compared as numbers: 1.9
                // sorts before 1.20 because '9' is greater than '2'.
                return b.id.compareToIgnoreCase(a.id);
            }
        });
        return out;
    }

    /**
     * These regexes scan raw text, so the first matching key anywhere in the head wins, whatever
     * object it sits in; readType keeps only a "type" of the top-level object.
     */
    private static final Pattern P_TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * readType falls back to this pattern; its first match anywhere is taken, without the depth
     * check.
     */
    private static final Pattern P_ID   = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern P_ASSETS = Pattern.compile("\"assets\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern P_CLIENT_VER = Pattern.compile("\"minecraftVersion\"\\s*:\\s*\"([^\"]+)\"");

    private static String readType(File json) {
        // Only the first 200 KB is examined, so a top-level type placed after that point is not
        // seen and the id fallback is used.
        String head = head(json, 200 * 1024);
        if (head == null) return "";
        String t = "";
        Matcher m = P_TYPE.matcher(head);
        // logging.client.type ("log4j2-xml") comes before the version's own type.
        while (m.find()) if (depth(head, m.start()) == 1) { t = m.group(1); break; }
        if (t.isEmpty()) {
            // 没有 type 时退回用 id
            Matcher mi = P_ID.matcher(head);
            if (mi.find()) t = mi.group(1);
        }
        return t;
    }

    /** How many objects and arrays are open at pos, outside strings. */
    private static int depth(String s, int pos) {
        int d = 0;
        boolean str = false;
        for (int i = 0; i < pos; i++) {
            char c = s.charAt(i);
            // Inside a string a backslash skips the next character, so an escaped quote does not
            // end the string, and braces inside strings are never counted.
            if (str) { if (c == '\\') i++; else if (c == '"') str = false; }
            else if (c == '"') str = true;
            else if (c == '{' || c == '[') d++;
            else if (c == '}' || c == ']') d--;
        }
        return d;
    }

    /**
     * Reads up to max bytes from the start of the file and decodes them as UTF-8; any open or read
     * failure returns null, and the stream is closed in every case.
     */
    private static String head(File f, int max) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] b = new byte[max];
            int n = 0;
            int r;
            while (n < max && (r = in.read(b, n, max - n)) > 0) n += r;
            return new String(b, 0, n, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
    }

    /** OfflinePlayer 的离线 UUID，固定算法，换人（用户名变）就换 UUID。 */
    static String offlineUuid(String name) {
        try {
            // Takes the MD5 of "OfflinePlayer:" plus the name, then sets the version nibble to 3
            // and the variant bits to 10, giving an RFC 4122 name-based UUID; the same name always
            // yields the same UUID.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(("OfflinePlayer:" + name).getBytes("UTF-8"));
            d[6] = (byte) ((d[6] & 0x0f) | 0x30);
            d[8] = (byte) ((d[8] & 0x3f) | 0x80);
            StringBuilder sb = new StringBuilder(36);
            for (int i = 0; i < 16; i++) {
                // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex layout, 36 characters
                // in all.
                if (i == 4 || i == 6 || i == 8 || i == 10) sb.append('-');
                sb.append(String.format(Locale.US, "%02x", d[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "00000000-0000-3000-8000-000000000000";
        }
    }

    static String shortHash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 4 digest bytes are used, giving 8 lowercase hex characters.
            for (int i = 0; i < 4; i++) sb.append(String.format(Locale.US, "%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) { return "00000000"; }
    }

    /**
     * 拼一条 Java 与参数文本，供界面展示。这一版只生成参数，不起 Java 运行时。
     */
    static String buildArgs(String username, int maxMemMB, String internalHome,
                            File gameDir, Ver ver) {
        // All paths are built from gameDir and ver.id by layout convention; none is checked for
        // existence.
        String natives = new File(gameDir, "versions/" + ver.id + "/natives").getAbsolutePath();
        String vjar = new File(gameDir, "versions/" + ver.id + "/" + ver.id + ".jar").getAbsolutePath();
        String assetsDir = new File(gameDir, "assets").getAbsolutePath();
        String assetsIndex = assetsIndex(gameDir, ver.id);
        String mcVer = mcVersionFromJson(ver);

        StringBuilder sb = new StringBuilder();
        sb.append("# Bradator 1.8 · 安卓版生成的启动参数\n");
        sb.append("# 版本 ").append(ver.id).append("（").append(ver.typeLabel()).append("）\n");
        sb.append("# 这一版只生成参数，不起 Java 运行时。\n\n");
        // maxMemMB is inserted as given, with no range check, while the initial heap is fixed at
        // 512 MB.
        sb.append("-Xmx").append(maxMemMB).append("M -Xms512M\n");
        sb.append("-Djava.library.path=").append(natives).append("\n");
        sb.append("-Dminecraft.launcher.brand=Bradator\n");
        sb.append("-Dminecraft.launcher.version=1.8\n");
        sb.append("# libraries 里的 jar 全列在下面了，少一个都会 NoClassDefFoundError\n");
        sb.append("-cp ").append(vjar);
        // Library jars follow the version jar, joined by ':' separators, in walk's sorted order
        // and capped at 400.
        for (String j : listJars(new File(gameDir, "libraries"))) {
            sb.append(":").append(j);
        }
        sb.append("\n");
        sb.append("net.minecraft.client.main.Main\n");
        sb.append("--username ").append(username).append("\n");
        sb.append("--version ").append(mcVer).append("\n");
        sb.append("--gameDir ").append(gameDir.getAbsolutePath()).append("\n");
        sb.append("--assetsDir ").append(assetsDir).append("\n");
        sb.append("--assetIndex ").append(assetsIndex).append("\n");
        sb.append("--uuid ").append(offlineUuid(username)).append("\n");
        sb.append("--accessToken 0\n");
        sb.append("--userType legacy\n");
        sb.append("--userProperties {}\n");
        return sb.toString();
    }

    /** 递归列出 libraries 下所有 .jar，按名字排序，上限 400。 */
    static List<String> listJars(File root) {
        List<String> out = new ArrayList<String>();
        walk(root, out);
        return out;
    }

    private static void walk(File d, List<String> out) {
        if (d == null) return;
        // The 400 cap is checked on entry and again before each child, so the walk stops as soon
        // as the list is full, even partway through a directory.
        if (out.size() >= 400) return;
        File[] fs = d.listFiles();
        if (fs == null) return;
        // listFiles guarantees no order, so sorting each directory by name, ignoring case, makes
        // the jar order repeatable.
        Arrays.sort(fs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : fs) {
            if (out.size() >= 400) return;
            if (f.isDirectory()) walk(f, out);
            else {
                // Lowercasing first lets the extension test match .JAR as well.
                String n = f.getName().toLowerCase();
                if (n.endsWith(".jar")) out.add(f.getAbsolutePath());
            }
        }
    }

    static String assetsIndex(File gameDir, String id) {
        File idx = new File(gameDir, "assets/indexes/" + id + ".json");
        // An index named after the version id is preferred, then the one that the version json
        // names under "assets"; otherwise the first .json in listing order is used, with its
        // 5-character extension cut off.
        if (idx.isFile()) return id;
        // This reads versions/<id>/<id>.json directly, not a json that scan found under another
        // name.
        String head = head(new File(gameDir, "versions/" + id + "/" + id + ".json"), 400 * 1024);
        Matcher m = head == null ? null : P_ASSETS.matcher(head);
        if (m != null && m.find()) return m.group(1);
        // File.list gives no guaranteed order, so the index chosen here can differ between
        // devices.
        String[] names = new File(gameDir, "assets/indexes").list();
        if (names != null) for (String n : names) {
            if (n.endsWith(".json")) return n.substring(0, n.length() - 5);
        }
        return id;
    }

    static String mcVersionFromJson(Ver v) {
        // Without a json the folder id is used; otherwise the first minecraftVersion key anywhere
        // in the first 400 KB of the json recorded by scan wins.
        if (!v.hasJson) return v.id;
        String head = head(new File(v.jsonPath), 400 * 1024);
        if (head != null) {
            Matcher m = P_CLIENT_VER.matcher(head);
            if (m.find()) return m.group(1);
        }
        return v.id;
    }
}

/*
 * Turns a version.json launch manifest into a Plan: files to download, labels for local files that
 * are missing, the class path, JVM options and game arguments. plan parses the JSON with MiniJson,
 * resolves paths under gameDir, filters library and argument entries through allowed's rule check,
 * and fills ${...} placeholders in game arguments from a fixed map. A caller then takes
 * Plan.command to start the process, commandLine for a printable form and summary for a status
 * text. plan only reads the file system and downloads or writes nothing.
 */
package com.bradator.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 启动准备：读 version.json，核对本地文件，列出需要下载的文件，
 * 生成类路径、JVM 参数和游戏参数。
 */
public final class Boot {

    /**
     * One download entry: path is relative to the game directory, and size is set only for the
     * client jar and asset index, staying 0 elsewhere.
     */
    public static final class Item {
        public String path; // 相对游戏目录
        public String url;
        public String sha1;
        public long size;
    }

    /** 本次启动需要的完整清单：缺的文件、类路径、JVM/游戏参数。 */
    public static final class Plan {
        public final List<Item> files = new ArrayList<>();
        public String versionId = "";
        public String mainClass = "";
        public String classPath = "";
        public String nativesDir = "";
        public String libDir = "";
        public String assetsDir = "";
        public String assetIndex = "";
        public String versionJar = "";
        public final List<String> jvm = new ArrayList<>();
        public final List<String> game = new ArrayList<>();
        /**
         * missing holds human-readable labels such as "依赖 lwjgl.jar", not paths, and is used only
         * for display.
         */
        public final List<String> missing = new ArrayList<>();

        /** 最终命令行：java + jvm + 主类 + 游戏参数。 */
        public String[] command(String javaBin) {
            // The order is java binary, JVM options (which already hold -cp and the class path),
            // main class, then game arguments.
            List<String> out = new ArrayList<>();
            out.add(javaBin);
            out.addAll(jvm);
            out.add(mainClass);
            out.addAll(game);
            return out.toArray(new String[0]);
        }

        public String summary() {
            StringBuilder sb = new StringBuilder();
            sb.append("版本 ").append(versionId).append('\n');
            sb.append("主类 ").append(mainClass).append('\n');
            // Splitting on the path separator counts class path entries; an empty class path still
            // counts as 1.
            sb.append("类路径 ").append(classPath.split(File.pathSeparator).length).append(" 项\n");
            sb.append("原生库目录 ").append(nativesDir).append('\n');
            sb.append("资源索引 ").append(assetIndex).append('\n');
            if (!missing.isEmpty()) {
                sb.append("缺少 ").append(missing.size()).append(" 个文件（首次启动会自动下载）\n");
                // At most five missing labels are listed, so a long list shows its count plus the
                // first five.
                for (int i = 0, n = Math.min(missing.size(), 5); i < n; i++) {
                    sb.append("  · ").append(missing.get(i)).append('\n');
                }
            } else {
                sb.append("文件齐全，可以直接起\n");
            }
            return sb.toString();
        }

        public String commandLine(String javaBin) {
            StringBuilder sb = new StringBuilder();
            for (String a : command(javaBin)) {
                // Arguments with a space are wrapped in double quotes so the printed line reads as
                // one command; command() gives the real argument array.
                if (a.indexOf(' ') >= 0) sb.append('"').append(a).append('"');
                else sb.append(a);
                sb.append(' ');
            }
            return sb.toString().trim();
        }
    }

    public static Plan plan(File gameDir, File versionJson, String player, int memMb) throws IOException {
        String txt = read(versionJson);
        Map<String, Object> root = MiniJson.obj(MiniJson.parse(txt));
        if (root == null) throw new IOException("version.json 解析失败");

        Plan p = new Plan();
        // A manifest without id falls back to the file name, which then also names the versions
        // folder and jar.
        p.versionId = MiniJson.str(root.get("id"), versionJson.getName());
        p.mainClass = MiniJson.str(root.get("mainClass"), "net.minecraft.client.main.Main");

        File librariesDir = new File(gameDir, "libraries");
        File verDir = new File(gameDir, "versions/" + p.versionId);
        File nativesDir = new File(verDir, "natives");
        p.versionJar = new File(verDir, p.versionId + ".jar").getAbsolutePath();
        p.nativesDir = nativesDir.getAbsolutePath();
        p.assetsDir = new File(gameDir, "assets").getAbsolutePath();
        Object assetsNode = root.get("assets");
        Map<String, Object> assetObj = MiniJson.obj(assetsNode);
        // assets may be an object with an id or a plain string; either way a missing value falls
        // back to versionId.
        p.assetIndex = assetObj != null ? MiniJson.str(assetObj.get("id"), p.versionId)
                : MiniJson.str(assetsNode, p.versionId);

        // 类路径：版本主程序在前，依赖库在后。
        List<String> cp = new ArrayList<>();
        cp.add(p.versionJar);

        // downloads.client 给出版本主程序的 url+sha1。
        if (!new File(p.versionJar).isFile()) {
            p.missing.add("版本主程序 " + p.versionId + ".jar");
        }
        Map<String, Object> downloads = MiniJson.obj(root.get("downloads"));
        Map<String, Object> client = downloads != null ? MiniJson.obj(downloads.get("client")) : null;
        if (client != null) {
            Item a = new Item();
            a.path = "versions/" + p.versionId + "/" + p.versionId + ".jar";
            a.url = MiniJson.str(client.get("url"), null);
            a.sha1 = MiniJson.str(client.get("sha1"), null);
            a.size = MiniJson.num(client.get("size"), 0);
            // inside keeps the download path under gameDir, since versionId comes from the
            // manifest and is put straight into the path.
            if (a.url != null && inside(gameDir, a.path)) p.files.add(a);
        }

        // 资源索引也要单下。
        Map<String, Object> idx = MiniJson.obj(root.get("assetIndex"));
        if (idx != null) {
            Item a = new Item();
            a.path = "assets/indexes/" + p.assetIndex + ".json";
            a.url = MiniJson.str(idx.get("url"), null);
            a.sha1 = MiniJson.str(idx.get("sha1"), null);
            a.size = MiniJson.num(idx.get("size"), 0);
            if (a.url != null && inside(gameDir, a.path)) p.files.add(a);
        }

        List<Object> libs = MiniJson.arr(root.get("libraries"));
        if (libs != null) {
            for (Object o : libs) {
                Map<String, Object> lib = MiniJson.obj(o);
                // A library whose rules do not allow this platform is dropped entirely: no class
                // path entry, no download, no missing label.
                if (lib == null || !allowed(lib)) continue;
                Map<String, Object> dl = MiniJson.obj(lib.get("downloads"));
                Map<String, Object> art = dl != null ? MiniJson.obj(dl.get("artifact")) : null;
                String artPath = art != null ? MiniJson.str(art.get("path"), null) : null;

                // 原生库：natives.linux 指向 downloads.classifiers 里的条目，
                // 或者 name 里直接带 :natives-linux。
                Map<String, Object> natives = MiniJson.obj(lib.get("natives"));
                String nativePath = null;
                String nativeUrl = null;
                String nativeSha1 = null;
                if (natives != null) {
                    String classifier = MiniJson.str(natives.get("linux"), null);
                    // A library with a natives map but no linux classifier is skipped completely,
                    // even if it also has an artifact.
                    if (classifier == null) continue; // 只要 linux 原生库
                    Map<String, Object> classifiers = dl != null ? MiniJson.obj(dl.get("classifiers")) : null;
                    Map<String, Object> native_ = classifiers != null ? MiniJson.obj(classifiers.get(classifier)) : null;
                    if (native_ != null) {
                        nativePath = MiniJson.str(native_.get("path"), null);
                        nativeUrl = MiniJson.str(native_.get("url"), null);
                        nativeSha1 = MiniJson.str(native_.get("sha1"), null);
                    }
                } else if (MiniJson.str(lib.get("name"), "").indexOf(":natives-linux") >= 0) {
                    // name 的 classifier 就是 natives-linux：用 artifact 本身。
                    nativePath = artPath;
                    nativeUrl = art != null ? MiniJson.str(art.get("url"), null) : null;
                    nativeSha1 = art != null ? MiniJson.str(art.get("sha1"), null) : null;
                }

                // The path checked is the native one when present, else the artifact; a library
                // with neither path passes this check and adds nothing below.
                if (nativePath != null ? !inside(librariesDir, nativePath)
                        : artPath != null && !inside(librariesDir, artPath)) continue;

                if (nativePath != null) {
                    File nativeFile = new File(librariesDir, nativePath);
                    if (!nativeFile.isFile()) p.missing.add("原生库 " + baseName(nativePath));
                    // 原生库不进类路径，只加入下载清单。
                    Item a = new Item();
                    a.path = "libraries/" + nativePath;
                    a.url = nativeUrl;
                    a.sha1 = nativeSha1;
                    // Native entries join the download list even when their URL is null, unlike
                    // artifacts, which need a URL.
                    p.files.add(a);
                } else if (artPath != null) {
                    String full = new File(librariesDir, artPath).getAbsolutePath();
                    // The artifact goes on the class path even when it has no URL and cannot be
                    // downloaded.
                    cp.add(full);
                    if (!new File(full).isFile()) p.missing.add("依赖 " + baseName(artPath));
                    Item a = new Item();
                    a.path = "libraries/" + artPath;
                    a.url = art != null ? MiniJson.str(art.get("url"), null) : null;
                    a.sha1 = art != null ? MiniJson.str(art.get("sha1"), null) : null;
                    if (a.url != null) p.files.add(a);
                }
            }
        }

        // 装配类路径。
        StringBuilder cpb = new StringBuilder();
        for (int i = 0; i < cp.size(); i++) {
            if (i > 0) cpb.append(File.pathSeparator);
            cpb.append(cp.get(i));
        }
        p.classPath = cpb.toString();

        // JVM 参数。
        p.jvm.add("-Xmx" + memMb + "M");
        // p.libDir is still empty at this point, so libPath is nativesDir and both library path
        // options point at the natives folder.
        String libPath = p.libDir == null || p.libDir.length() == 0 ? p.nativesDir : p.libDir;
        p.jvm.add("-Djava.library.path=" + libPath + ":" + p.nativesDir);
        p.jvm.add("-Dorg.lwjgl.librarypath=" + libPath);
        p.jvm.add("-Djna.tmpdir=" + p.nativesDir);
        p.jvm.add("-Dorg.lwjgl.system.SharedLibraryExtractPath=" + p.nativesDir);
        p.jvm.add("-Dio.netty.native.workdir=" + p.nativesDir);
        p.jvm.add("-cp");
        p.jvm.add(p.classPath);

        // 游戏参数（老格式 minecraftArguments 优先）
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("auth_player_name", player);
        vars.put("version_name", p.versionId);
        vars.put("game_directory", gameDir.getAbsolutePath());
        vars.put("assets_root", p.assetsDir);
        vars.put("game_assets", p.assetsDir);
        vars.put("assets_index_name", p.assetIndex);
        vars.put("auth_uuid", "0");
        vars.put("auth_access_token", "0");
        vars.put("auth_session", "-");
        vars.put("user_type", "legacy");
        vars.put("version_type", "release");
        vars.put("user_properties", "{}");
        vars.put("launcher_name", "Bradator");
        vars.put("launcher_version", "2.0");

        String legacy = MiniJson.str(root.get("minecraftArguments"), null);
        if (legacy != null) {
            // Splitting on single spaces yields empty tokens for repeated spaces, which are
            // skipped.
            for (String tok : legacy.split(" ")) {
                if (tok.length() == 0) continue;
                p.game.add(replaceTokens(tok, vars));
            }
        } else {
            Map<String, Object> newArgs = MiniJson.obj(root.get("arguments"));
            List<Object> gameArgs = newArgs != null ? MiniJson.arr(newArgs.get("game")) : null;
            if (gameArgs != null) {
                for (Object o : gameArgs) {
                    // Plain strings are always added; only object entries go through the rule
                    // check.
                    if (o instanceof String) {
                        p.game.add(replaceTokens((String) o, vars));
                        continue;
                    }
                    Map<String, Object> g = MiniJson.obj(o);
                    if (g == null || !allowed(g)) continue;
                    Object v = g.get("value");
                    if (v instanceof String) {
                        p.game.add(replaceTokens((String) v, vars));
                    } else {
                        List<Object> arr = MiniJson.arr(v);
                        if (arr != null) {
                            // Each element of a value array is cast to String.
                            for (Object s : arr) p.game.add(replaceTokens((String) s, vars));
                        }
                    }
                }
            }
        }
        return p;
    }

    /**
     * Each placeholder is replaced wherever it occurs: "${auth_player_name}" with player "Steve"
     * becomes "Steve"; placeholders not in the map are left as they are.
     */
    private static String replaceTokens(String s, Map<String, String> vars) {
        for (Map.Entry<String, String> e : vars.entrySet()) {
            s = s.replace("${" + e.getKey() + "}", e.getValue());
        }
        return s;
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator stops "/g/libraries2/x"
     * counting as inside "/g/libraries"; an IOException counts as outside, so that entry is
     * dropped.
     */
    private static boolean inside(File base, String rel) {
        try {
            String b = base.getCanonicalPath();
            String f = new File(base, rel).getCanonicalPath();
            return f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only '/' is treated as a separator, matching the manifest's paths: "org/lwjgl/lwjgl.jar"
     * gives "lwjgl.jar".
     */
    private static String baseName(String path) {
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    // ---- rules ----

    private static boolean allowed(Map<String, Object> node) {
        // With no rules the entry is allowed; with rules it starts denied and the last matching
        // rule decides. [allow] followed by [disallow, os osx] stays allowed, while [allow, os
        // osx] alone leaves it denied.
        List<Object> rules = MiniJson.arr(node.get("rules"));
        if (rules == null) return true;
        boolean allow = false;
        for (Object ro : rules) {
            Map<String, Object> r = MiniJson.obj(ro);
            if (r == null) continue;
            String action = MiniJson.str(r.get("action"), "allow");
            Map<String, Object> os = MiniJson.obj(r.get("os"));
            boolean match = true;
            if (os != null) {
                String name = MiniJson.str(os.get("name"), null);
                String arch = MiniJson.str(os.get("arch"), null);
                // Only os name "linux" and arch "arm64" match. A rule with no os block matches
                // unless it asks for a feature.
                if (name != null && !name.equals("linux")) match = false;
                if (arch != null && !"arm64".equals(arch)) match = false;
                String v = MiniJson.str(os.get("version"), null);
                // Because matchesVersion always returns false, any rule with an os.version never
                // matches.
                if (v != null && !matchesVersion(v)) match = false;
            }
            // This launcher turns on no feature (demo, custom resolution, quick play), so a rule
            // that asks for one never matches.
            if (r.get("features") != null) match = false;
            if (match) allow = "allow".equals(action);
        }
        return allow;
    }

    private static boolean matchesVersion(String regex) {
        // 不判断 os.version，保守返回 false
        return false;
    }

    private static String read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }
}

/*
 * Checks and repairs the files one installed version needs under a root directory. plan reads
 * versions/<v>/<v>.json and an asset index and builds one Item per client jar, library allowed by
 * its rules, and asset object, each with an absolute path, expected size, sha1 and a mirror URL
 * followed by the official one. check compares these items with the disk and fills a Report.
 * repair walks the same list and re-fetches, through Dl.fetchOne, whatever is missing, the wrong
 * size or failing shaWrong. Each of check and repair builds its own list by calling plan again.
 */
package com.bradator.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 修复。把选中版本要的文件全列成清单，跟盘上对账，缺的和不对的重下。
 *
 * 清单来源：版本 json（客户端 jar、库）和 assets/indexes 里的素材索引。
 */
final class Fix {

    /**
     * Only static methods; never instantiated.
     */
    private Fix() {}

    /**
     * wrong counts both size and sha1 mismatches. lines holds at most 40 entries, while the
     * counters keep going.
     */
    static final class Report {
        int need;            // 要的文件总数
        int missing;         // 盘上没有的
        int wrong;           // 大小或 sha1 对不上的
        /**
         * plan writes read or parse errors here, but check then replaces them with its own
         * summary.
         */
        String detail = "";
        final List<String> lines = new ArrayList<String>();

        /**
         * A version whose list comes out empty (need 0) also reports ok.
         */
        boolean ok() { return missing == 0 && wrong == 0; }
    }

    /**
     * 对账。先看文件在不在、大小对不对；开了 verifySha 时，
     * 4MB 以内、带 40 位 sha1 的文件再算一遍哈希。
     */
    static Report check(File root, String version, boolean verifySha) {
        Report rep = new Report();
        File verDir = new File(root, "versions/" + version);
        File json = new File(verDir, version + ".json");
        // Without the json nothing can be listed, so the report counts that single file as needed
        // and missing, which makes ok() false.
        if (!json.isFile()) {
            rep.detail = "版本 json 都不在，先下这个版本。";
            rep.lines.add("versions/" + version + "/" + version + ".json 不存在");
            rep.missing++;
            rep.need = 1;
            return rep;
        }
        // A failed read or parse leaves an empty list, so it ends in the need == 0 branch below.
        List<Item> items = plan(root, version, json, rep);
        rep.need = items.size();
        if (rep.need == 0) {
            rep.detail = "这个版本的 json 里没有任何可下载条目，可能是加载器版（继承父版本）。";
            return rep;
        }
        // Checks run in order (exists, size, then hash), and each continue makes sure a file is
        // counted at most once, as either missing or wrong.
        for (Item it : items) {
            File f = new File(it.path);
            if (!f.isFile()) {
                rep.missing++;
                if (rep.lines.size() < 40) rep.lines.add("缺 " + shorten(version, it.path));
                continue;
            }
            // A size of 0 or less is taken as unknown and skips the size check.
            if (it.size > 0 && f.length() != it.size) {
                rep.wrong++;
                if (rep.lines.size() < 40) {
                    rep.lines.add("大小不对 " + f.length() + "/" + it.size + "  "
                            + shorten(version, it.path));
                }
                continue;
            }
            // shaWrong only hashes files within its limits, so turning on verifySha does not hash
            // large or unsized files.
            if (verifySha && shaWrong(it, f)) {
                rep.wrong++;
                if (rep.lines.size() < 40) {
                    rep.lines.add("sha1 不对 " + shorten(version, it.path));
                }
            }
        }
        rep.detail = "对账 " + rep.need + " 个文件：缺 " + rep.missing
                + "，不对 " + rep.wrong;
        return rep;
    }

    /**
     * 重下缺的和不对的。返回 {ok, failed}。只补缺的，不删目录。
     */
    static int[] repair(File root, String version, Dl.Cb cb) {
        File verDir = new File(root, "versions/" + version);
        File json = new File(verDir, version + ".json");
        // A missing json counts as one failed file.
        if (!json.isFile()) return new int[]{0, 1};
        // A throwaway Report absorbs any messages plan writes.
        List<Item> items = plan(root, version, json, new Report());
        int ok = 0, failed = 0, i = 0;
        for (Item it : items) {
            i++;
            // Cancellation is checked before each item; items after that point count as neither ok
            // nor failed, so ok + failed can be less than items.size().
            if (cb != null && cb.canceled()) break;
            File f = new File(it.path);
            // Uses the same test as check with verifySha on: the size must match when known, and
            // shaWrong must be false.
            if (f.isFile() && (it.size <= 0 || f.length() == it.size) && !shaWrong(it, f)) { ok++; continue; }
            // Dl.fetchOne would accept a file of the right size, so one with the wrong sha1 goes first.
            if (it.size > 0 && f.isFile() && f.length() == it.size) f.delete();
            if (it.urls == null || it.urls.length == 0) { failed++; continue; }
            // i counts every item, including those already fine, e.g. "补 12/300" can appear after
            // eleven items were skipped.
            if (cb != null) cb.stage("补 " + i + "/" + items.size() + "：" + shorten(version, it.path));
            // Dl.OK counts as success; anything else counts as failed.
            int r = Dl.fetchOne(it.urls, f, it.size, it.sha1, cb);
            if (r == Dl.OK) ok++; else failed++;
        }
        return new int[]{ok, failed};
    }

    /** Used by check and repair: a 40-character sha1 on a file of known size up to 4 MiB is hashed. */
    private static boolean shaWrong(Item it, File f) {
        if (it.sha1 == null || it.sha1.length() != 40 || it.size <= 0 || it.size > 4L * 1024 * 1024) return false;
        // The comparison ignores case, so a difference in hex case between Dl.sha1 and the json
        // does not count as a mismatch.
        try { return !Dl.sha1(f).equalsIgnoreCase(it.sha1); } catch (Exception e) { return false; /* 校验不动就算在 */ }
    }

    // ── 清单 ──────────────────────────────────────────────────────────

    private static final class Item {
        String path;
        long size;
        String sha1;
        String[] urls;
    }

    /**
     * Builds the list in this order: client jar, libraries, then asset objects. On a read or parse
     * failure it writes rep.detail and returns what it has so far.
     */
    @SuppressWarnings("unchecked")
    private static List<Item> plan(File root, String version, File json, Report rep) {
        List<Item> out = new ArrayList<Item>();
        String text;
        // Reads at most 8 MiB; a longer file is cut there, and the cut text is what gets parsed.
        try { text = slurp(json, 8 * 1024 * 1024); }
        catch (Exception e) { rep.detail = "版本 json 读不出来：" + e.getMessage(); return out; }
        Map<String, Object> doc = Dl.J.map(Dl.J.parse(text));
        if (doc == null) { rep.detail = "版本 json 解析失败，文件可能被改坏了。"; return out; }

        // jar 本身
        Map<String, Object> downloads = Dl.J.map(doc.get("downloads"));
        Map<String, Object> client = downloads == null ? null
                : Dl.J.map(downloads.get("client"));
        // A json without downloads.client gets no jar item.
        if (client != null) {
            Item it = new Item();
            it.path = new File(root, "versions/" + version + "/" + version + ".jar").getAbsolutePath();
            it.size = Dl.J.num(client, "size");
            it.sha1 = Dl.J.str(client, "sha1");
            String official = Dl.J.str(client, "url");
            it.urls = new String[]{Dl.base() + "/version/" + version + "/client", official};
            out.add(it);
        }

        // 库
        List<Object> libs = Dl.J.list(doc.get("libraries"));
        if (libs != null) {
            for (Object o : libs) {
                Map<String, Object> lib = Dl.J.map(o);
                // Libraries excluded by their rules, and entries without an artifact path, add no
                // item.
                if (lib == null || !Dl.ruleAllows(lib)) continue;
                Map<String, Object> libDl = Dl.J.map(lib.get("downloads"));
                Map<String, Object> artifact = libDl == null ? null
                        : Dl.J.map(libDl.get("artifact"));
                String rel = artifact == null ? null : Dl.J.str(artifact, "path");
                if (rel == null || rel.length() == 0) continue;
                File libFile = new File(root, "libraries/" + rel);
                // Stops an artifact path such as "../../x" from pointing outside libraries/.
                if (!within(new File(root, "libraries"), libFile)) continue;
                Item it = new Item();
                it.path = libFile.getAbsolutePath();
                it.size = Dl.J.num(artifact, "size");
                it.sha1 = Dl.J.str(artifact, "sha1");
                it.urls = new String[]{Dl.base() + "/maven/" + rel,
                        Dl.LIB_OFFICIAL + rel};
                out.add(it);
            }
        }

        // 素材。先按 json 里 assetIndex 的 id 找索引，找不到就用索引目录里第一个 .json。
        File indexesDir = new File(root, "assets/indexes");
        // listFiles gives no order guarantee, so which .json counts as "first" in the fallback
        // depends on the filesystem.
        File[] idxFiles = indexesDir.listFiles();
        File index = null;
        String assetId = null;
        Map<String, Object> ai = Dl.J.map(doc.get("assetIndex"));
        if (ai != null) assetId = Dl.J.str(ai, "id");
        if (assetId != null) index = new File(indexesDir, assetId + ".json");
        // The fallback runs when the json has no assetIndex id or the file named by it does not
        // exist.
        if ((index == null || !index.isFile()) && idxFiles != null) {
            for (File f : idxFiles) {
                if (f.getName().endsWith(".json")) { index = f; break; }
            }
        }
        if (index != null && index.isFile()) {
            try {
                // The asset index gets a larger cap, 12 MiB, cut the same way.
                String itext = slurp(index, 12 * 1024 * 1024);
                Map<String, Object> idx = Dl.J.map(Dl.J.parse(itext));
                Map<String, Object> objects = idx == null ? null
                        : Dl.J.map(idx.get("objects"));
                if (objects != null) {
                    for (Map.Entry<String, Object> en : objects.entrySet()) {
                        Map<String, Object> obj = Dl.J.map(en.getValue());
                        String hash = Dl.J.str(obj, "hash");
                        // The first two characters of the hash name the subdirectory, e.g. hash
                        // "ab12…" maps to assets/objects/ab/ab12…, so a hash shorter than 2
                        // characters is skipped.
                        if (hash == null || hash.length() < 2) continue;
                        String prefix = hash.substring(0, 2);
                        File objFile = new File(root, "assets/objects/" + prefix + "/" + hash);
                        if (!within(new File(root, "assets/objects"), objFile)) continue;
                        Item it = new Item();
                        it.path = objFile.getAbsolutePath();
                        it.size = Dl.J.num(obj, "size");
                        // The object's name is its hash, so shaWrong checks the content against
                        // the name itself.
                        it.sha1 = hash;
                        it.urls = new String[]{Dl.base() + "/assets/" + prefix + "/" + hash,
                                Dl.ASSET_OFFICIAL + prefix + "/" + hash};
                        out.add(it);
                    }
                }
            } catch (Exception e) {
                // Jar and library items built before the failure are kept and returned.
                rep.detail = "assets 索引读不出来：" + e.getMessage();
            }
        }
        return out;
    }

    /**
     * Only paths strictly below base count; base itself, or any error while resolving canonical
     * paths, gives false.
     */
    private static boolean within(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return p.startsWith(prefix);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cuts everything before "versions/", e.g. "/x/root/versions/1.20/1.20.jar" becomes
     * "versions/1.20/1.20.jar"; library and asset paths contain no "/versions/" and come back
     * whole.
     */
    private static String shorten(String version, String path) {
        int i = path.indexOf("/versions/");
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /**
     * Allocates a buffer of the full max size, even for small files, reads until EOF or until the
     * buffer is full, and decodes the bytes as UTF-8. Bytes past max are ignored.
     */
    private static String slurp(File f, int max) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[max];
            int n = 0;
            while (n < buf.length) {
                int k = in.read(buf, n, buf.length - n);
                if (k <= 0) break;
                n += k;
            }
            return new String(buf, 0, n, "UTF-8");
        } finally {
            in.close();
        }
    }
}

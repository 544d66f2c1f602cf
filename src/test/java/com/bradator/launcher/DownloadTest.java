/*
 * Tests the download side against a local HTTP server provided by the Served rule: reading the
 * version manifest, fetching a version with its client, libraries and assets, resuming partial
 * files, filling a Boot plan through Fetcher, Fix's check and repair, mirror speed tests and the
 * self-update check. Callbacks record stage text and percents so progress can be checked, and
 * static helpers build library json, items and files by hand. Dl.THREADS is a shared static that
 * one test lowers and then sets back to 12.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class DownloadTest {
    /**
     * put returns the sha1 of the body it serves, which tests paste into json as the expected
     * hash; s.url is its base and s.dir hands out folders.
     */
    @Rule public final Served s = new Served();

    /**
     * Download threads fill these lists, which is why the callback methods that add to them are
     * synchronized.
     */
    final List<String> stages = new ArrayList<>();
    final List<Integer> percents = new ArrayList<>();

    /**
     * With cancelFromCaller set, canceled is true only on the thread that built the callback, the
     * one calling Dl.download, so checks made on other threads still see false.
     */
    Dl.Cb cb(boolean cancelFromCaller) {
        final Thread caller = Thread.currentThread();
        return new Dl.Cb() {
            public synchronized void stage(String text) { stages.add(text); }
            public synchronized void prog(int percent, int done, int total) { percents.add(percent); }
            public boolean canceled() { return cancelFromCaller && Thread.currentThread() == caller; }
        };
    }

    static Dl.Ver ver(String id) {
        Dl.Ver v = new Dl.Ver();
        v.id = id;
        return v;
    }

    /**
     * Builds a library with only an artifact path; sha1 and size are added only when sha1 is
     * given, and an os gives a single allow rule for that os.
     */
    static String lib(String path, String os, String sha1, int size) {
        return "{\"downloads\":{\"artifact\":{\"path\":\"" + path + "\""
                + (sha1 == null ? "" : ",\"sha1\":\"" + sha1 + "\",\"size\":" + size) + "}}"
                + (os == null ? "" : ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"" + os + "\"}}]") + "}";
    }

    @Test
    public void listReadsTheManifestFromTheDownloadHost() throws Exception {
        // The entry with no id is dropped, leaving two versions, and url may be absent.
        s.put("mc/game/version_manifest_v2.json", "{\"versions\":[{\"id\":\"1.20.1\",\"type\":\"release\",\"url\":\"u\"},"
                + "{\"id\":\"23w13a\",\"type\":\"snapshot\"},{\"type\":\"release\"}]}");
        List<Dl.Ver> vs = Dl.list();
        assertEquals(2, vs.size());
        assertEquals("1.20.1", vs.get(0).id);
        assertEquals("release", vs.get(0).type);
        assertEquals("u", vs.get(0).url);
        assertEquals("snapshot", vs.get(1).type);
    }

    @Test
    public void downloadBringsJsonClientLinuxLibrariesIndexAndAssets() throws Exception {
        String jar = s.put("version/9.9/client", "client-bytes");
        String lin = s.put("maven/l/lin.jar", "linux-lib");
        s.put("maven/w/win.jar", "windows-lib");
        String asset = Served.sha1("asset-one");
        s.put("assets/" + asset.substring(0, 2) + "/" + asset, "asset-one");
        s.put("idx/5.json", "{\"objects\":{\"icon.png\":{\"hash\":\"" + asset + "\",\"size\":9}}}");
        // The json gives no client or library urls, so they are found by path on the server:
        // version/<id>/client and maven/<path>.
        s.put("version/9.9/json", "{\"id\":\"9.9\",\"downloads\":{\"client\":{\"sha1\":\"" + jar + "\",\"size\":12}},"
                + "\"libraries\":[" + lib("l/lin.jar", "linux", lin, 9) + "," + lib("w/win.jar", "windows", null, 0) + "],"
                + "\"assetIndex\":{\"id\":\"5\",\"url\":\"" + s.url + "/idx/5.json\"}}");
        File game = s.dir("game");

        assertEquals(Dl.OK, Dl.download(game, ver("9.9"), cb(false)));
        assertEquals("client-bytes", Served.read(new File(game, "versions/9.9/9.9.jar")));
        assertTrue(new File(game, "versions/9.9/9.9.json").isFile());
        assertEquals("linux-lib", Served.read(new File(game, "libraries/l/lin.jar")));
        assertFalse(new File(game, "libraries/w/win.jar").exists());
        assertTrue(new File(game, "assets/indexes/5.json").isFile());
        assertEquals("asset-one", Served.read(new File(game, "assets/objects/" + asset.substring(0, 2) + "/" + asset)));
        // The 3 files are the client, the Linux library and the one asset; the Windows library is
        // not queued and the index is not counted.
        assertTrue(stages.contains("共 3 个文件，开始下载"));
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
    }

    @Test
    public void aMissingFileGivesPartialAndACancelGivesCancel() throws Exception {
        // The server has no client for 9.9, which gives PARTIAL; the same json with a cancelling
        // callback gives CANCEL, and an id with no json on the server gives FAIL.
        s.put("version/9.9/json", "{\"id\":\"9.9\",\"downloads\":{\"client\":{\"size\":5}}}");
        assertEquals(Dl.PARTIAL, Dl.download(s.dir("g1"), ver("9.9"), cb(false)));
        assertEquals(Dl.CANCEL, Dl.download(s.dir("g2"), ver("9.9"), cb(true)));
        assertEquals(Dl.FAIL, Dl.download(s.dir("g3"), ver("0.0"), cb(false)));
    }

    @Test
    public void aCancelWhileTheQueueRunsGivesCancelAndKeepsWhatArrived() throws Exception {
        StringBuilder libs = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            s.put("maven/l/" + i + ".jar", "lib" + i);
            libs.append(i == 0 ? "" : ",").append(lib("l/" + i + ".jar", null, null, 0));
        }
        s.put("version/9.9/json", "{\"id\":\"9.9\",\"libraries\":[" + libs + "]}");
        final boolean[] cancel = {false};
        // With one worker the six libraries come one at a time, so the cancel raised once done
        // reaches 2 stops the queue with exactly two on disk; finally sets back the 12 that other
        // tests expect.
        Dl.THREADS = 1;
        try {
            assertEquals(Dl.CANCEL, Dl.download(s.dir("game"), ver("9.9"), new Dl.Cb() {
                public void stage(String text) {}
                public void prog(int percent, int done, int total) { if (done == 2) cancel[0] = true; }
                public boolean canceled() { return cancel[0]; }
            }));
        } finally {
            Dl.THREADS = 12;
        }
        assertEquals(2, new File(s.dir("game"), "libraries/l").list().length);
    }

    @Test
    public void anObjectNamedTwiceInTheAssetIndexIsFetchedOnce() throws Exception {
        StringBuilder text = new StringBuilder();
        // A fixed seed builds the same 2 MiB body on every run; six names share its hash, and a
        // count of one file shows they are merged by hash.
        java.util.Random r = new java.util.Random(1);
        while (text.length() < 2 << 20) text.append((char) ('a' + r.nextInt(26)));
        String h = Served.sha1(text.toString());
        s.put("assets/" + h.substring(0, 2) + "/" + h, text.toString());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 6; i++) names.append(i == 0 ? "" : ",").append("\"n" + i + "\":{\"hash\":\"" + h + "\",\"size\":" + text.length() + "}");
        s.put("idx/5.json", "{\"objects\":{" + names + "}}");
        s.put("version/9.9/json", "{\"id\":\"9.9\",\"assetIndex\":{\"id\":\"5\",\"url\":\"" + s.url + "/idx/5.json\"}}");
        File game = s.dir("game");
        assertEquals(Dl.OK, Dl.download(game, ver("9.9"), cb(false)));
        assertTrue(stages.contains("共 1 个文件，开始下载"));
        assertEquals(h, Dl.sha1(new File(game, "assets/objects/" + h.substring(0, 2) + "/" + h)));
    }

    @Test
    public void anInterruptedDownloadResumesFromItsPartFileByRange() throws Exception {
        s.put("maven/l/big.jar", "0123456789");
        s.put("version/9.9/json", "{\"id\":\"9.9\",\"libraries\":[" + lib("l/big.jar", null, null, 0) + "]}");
        File game = s.dir("game");
        File jar = new File(game, "libraries/l/big.jar");
        jar.getParentFile().mkdirs();
        // The 4-byte part file makes the download ask for the rest from byte 4, so "ABCD" is
        // followed by the server's "456789".
        Files.write(new File(jar.getPath() + ".part").toPath(), "ABCD".getBytes());
        assertEquals(Dl.OK, Dl.download(game, ver("9.9"), cb(false)));
        assertEquals("ABCD456789", Served.read(jar));

        // A part file that already holds every byte is refused (416) and fetched again from zero.
        File whole = new File(game, "libraries/l/whole.jar");
        s.put("maven/l/whole.jar", "0123456789");
        s.put("version/9.9/json", "{\"id\":\"9.9\",\"libraries\":[" + lib("l/whole.jar", null, null, 0) + "]}");
        Files.write(new File(whole.getPath() + ".part").toPath(), "ABCDEFGHIJ".getBytes());
        assertEquals(Dl.OK, Dl.download(game, ver("9.9"), cb(false)));
        assertEquals("0123456789", Served.read(whole));
    }

    @Test
    public void ensureSkipsGoodFilesAndFetchesMissingBadAndRedirectedOnes() throws Exception {
        String good = s.put("f/good", "good");
        String fresh = s.put("f/fresh", "fresh");
        s.put("f/wrong", "wrong");
        // A second server answers every request with a 302 pointing at the fresh file, to check
        // that redirects are followed.
        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirect.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", s.url + "/f/fresh");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        redirect.start();
        File game = s.dir("game");
        write(new File(game, "good"), "good");
        write(new File(game, "bad"), "stale");
        Boot.Plan plan = new Boot.Plan();
        plan.files.add(item("good", s.url + "/f/good", good));
        plan.files.add(item("missing", s.url + "/f/fresh", fresh));
        plan.files.add(item("bad", s.url + "/f/fresh", fresh));
        plan.files.add(item("wrong", s.url + "/f/wrong", fresh));
        plan.files.add(item("moved", "http://127.0.0.1:" + redirect.getAddress().getPort() + "/x", fresh));
        // "../outside" fails as out of bounds and "wrong" fails because its body's sha1 differs,
        // giving two failures; good matches and is skipped, and missing, bad and moved are fetched
        // for three.
        plan.files.add(item("../outside", s.url + "/f/fresh", null));
        List<String> lines = new ArrayList<>();
        Fetcher.Result r = Fetcher.ensure(game, plan, lines::add, 2);
        redirect.stop(0);

        assertEquals(1, r.skipped);
        assertEquals(3, r.ok);
        assertEquals(2, r.failed.size());
        assertTrue(r.failed.toString(), r.failed.toString().contains("校验不符"));
        assertTrue(r.failed.toString(), r.failed.toString().contains("路径越界"));
        assertEquals("fresh", Served.read(new File(game, "bad")));
        assertEquals("fresh", Served.read(new File(game, "moved")));
        assertFalse(new File(game, "wrong").exists());
        assertEquals("需要下载 4 个文件，已有 1 个", lines.get(0));
    }

    @Test
    public void fixReportsMissingWrongSizeAndWrongSha1ThenRepairFetchesWhatIsMissing() throws Exception {
        File game = s.dir("game");
        String jar = s.put("version/9.9/client", "client-bytes");
        String lib = s.put("maven/l/a.jar", "lib-bytes");
        write(new File(game, "libraries/l/a.jar"), "lib");
        String asset = Served.sha1("asset-bytes");
        s.put("assets/" + asset.substring(0, 2) + "/" + asset, "asset-bytes");
        write(new File(game, "assets/objects/" + asset.substring(0, 2) + "/" + asset), "ASSET-BYTES");
        write(new File(game, "assets/indexes/5.json"),
                "{\"objects\":{\"a\":{\"hash\":\"" + asset + "\",\"size\":11}}}");
        write(new File(game, "versions/9.9/9.9.json"), "{\"downloads\":{\"client\":{\"sha1\":\"" + jar + "\",\"size\":12}},"
                + "\"libraries\":[" + lib("l/a.jar", null, lib, 9) + "],\"assetIndex\":{\"id\":\"5\"}}");

        // The full check finds the client jar absent, the library the wrong size, and the asset
        // the right size of 11 but the wrong sha1; without the full check only the library counts
        // as wrong.
        Fix.Report rep = Fix.check(game, "9.9", true);
        assertEquals(3, rep.need);
        assertEquals(1, rep.missing);
        assertEquals(2, rep.wrong);
        assertEquals(1, Fix.check(game, "9.9", false).wrong);
        assertFalse(Fix.check(game, "0.0", true).ok());

        // Deleting the short library leaves repair to fetch it again; after repair the second
        // count is 0 and every file holds the server's bytes, including the replaced asset.
        new File(game, "libraries/l/a.jar").delete();
        int[] r = Fix.repair(game, "9.9", cb(false));
        assertEquals(0, r[1]);
        assertEquals("client-bytes", Served.read(new File(game, "versions/9.9/9.9.jar")));
        assertEquals("lib-bytes", Served.read(new File(game, "libraries/l/a.jar")));
        assertEquals("asset-bytes", Served.read(new File(game, "assets/objects/" + asset.substring(0, 2) + "/" + asset)));
        assertTrue(Fix.check(game, "9.9", true).ok());
    }

    @Test
    public void speedOrdersAWorkingSourceAboveADeadOne() throws Exception {
        s.put("mc/game/version_manifest_v2.json", "{\"versions\":[]}");
        int closed;
        // Opening and closing a socket yields a port with nothing listening on it, for a source
        // that cannot connect.
        try (ServerSocket ss = new ServerSocket(0)) { closed = ss.getLocalPort(); }
        Speed.Src dead = Speed.test("dead", "http://127.0.0.1:" + closed + "/x");
        Speed.Src live = Speed.test("live", s.url + "/mc/game/version_manifest_v2.json");
        assertFalse(dead.ok());
        assertTrue(live.ok());
        // 15 is the length of the served manifest "{\"versions\":[]}".
        assertEquals(15, live.bytes);
        List<Speed.Src> rs = new ArrayList<>(Arrays.asList(dead, live));
        Speed.sortBySpeed(rs);
        assertEquals("live", rs.get(0).name);
    }

    @Test
    public void selfCheckReadsTheVersionJsonAndCmpComparesByNumber() throws Exception {
        s.put("self/version.json", "{\"ver\":\"1.10.0\",\"url\":\"https://x/vc.apk\",\"note\":\"新\"}");
        Self.Info i = Self.check(s.url + "/self/version.json");
        assertEquals("1.10.0", i.ver);
        assertEquals("https://x/vc.apk", i.url);
        assertEquals("新", i.note);
        // A blank url, or one the server does not have, gives null. cmp compares each part as a
        // number, so 1.10 beats 1.8 and trailing zeros are ignored, while "1.8.1-beta" counts as
        // newer than "1.8".
        assertNull(Self.check(" "));
        assertNull(Self.check(s.url + "/self/none.json"));
        assertTrue(Self.cmp("1.10.0", "1.8.0") > 0);
        assertTrue(Self.cmp("1.8", "1.8.1-beta") < 0);
        assertEquals(0, Self.cmp("1.8.0", "1.8"));
    }

    static Boot.Item item(String path, String url, String sha1) {
        Boot.Item it = new Boot.Item();
        it.path = path;
        it.url = url;
        it.sha1 = sha1;
        return it;
    }

    /**
     * Makes the parent folders, writes the text as UTF-8 and returns the file so callers can chain
     * setLastModified.
     */
    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}

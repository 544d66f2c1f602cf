/*
 * Tests Core helpers: read and write probes on folders, the scan of a versions folder, building a
 * launch argument string from local files, offline player uuids, and making and finding the app's
 * game folder. Most tests build a small folder tree in a temporary root and compare the results as
 * strings.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readableAndWritableProbeRealFolders() throws Exception {
        File dir = tmp.newFolder("d");
        assertTrue(Core.readable(dir));
        assertTrue(Core.writable(dir));
        // writable probes with a ".vc_probe" file and leaves nothing behind.
        assertFalse(new File(dir, ".vc_probe").exists());
        File fresh = new File(dir, "new/deeper");
        // A path that does not exist yet is not readable but counts as writable, since its folders
        // can be made; under a plain file nothing can be made, so writable is false, and null is
        // not readable.
        assertFalse(Core.readable(fresh));
        assertTrue(Core.writable(fresh));
        File under = new File(DownloadTest.write(new File(dir, "plain"), "x"), "sub");
        assertFalse(Core.writable(under));
        assertFalse(Core.readable(null));
    }

    @Test
    public void scanListsVersionsNewestIdFirstWithTheirTopLevelTypes() throws Exception {
        // versions/1.20.1 has both json and jar, fabric has a json under another name that is
        // still read, bare has no json but still counts, and the loose stray.json directly under
        // versions is not a version, which makes three.
        File game = tmp.getRoot();
        // The arguments hold an escaped quote and a brace inside a string, and logging holds its
        // own nested "type", so the top-level "type" must be found past both.
        DownloadTest.write(new File(game, "versions/1.20.1/1.20.1.json"), "{\"arguments\":{\"game\":[\"${a}\",\"x\\\"{\"]},"
                + "\"id\":\"1.20.1\",\"logging\":{\"client\":{\"file\":{\"id\":\"client-1.12.xml\"},\"type\":\"log4j2-xml\"}},"
                + "\"type\":\"release\"}");
        DownloadTest.write(new File(game, "versions/1.20.1/1.20.1.jar"), "jar");
        DownloadTest.write(new File(game, "versions/fabric/other.json"), "{\"id\":\"fabric-loader-1.20.1\"}");
        new File(game, "versions/bare").mkdirs();
        DownloadTest.write(new File(game, "versions/stray.json"), "{}");

        List<Core.Ver> vs = Core.scan(game);
        // The ids come out in descending order: "fabric", "bare", then "1.20.1".
        assertEquals(3, vs.size());
        assertEquals("fabric", vs.get(0).id);
        // With no type, the label falls back to the json id, while a folder with no json is
        // labelled 未知 and a release gets 正式版 with its own colour.
        assertEquals("fabric-loader-1.20.1", vs.get(0).typeLabel());
        assertFalse(vs.get(0).hasJar);
        assertEquals("未知", vs.get(1).typeLabel());
        assertFalse(vs.get(1).hasJson);
        assertEquals("正式版", vs.get(2).typeLabel());
        assertEquals("#7C9A6D", vs.get(2).typeColor());
        assertEquals("#B07A4A", vs.get(0).typeColor());
        assertTrue(vs.get(2).hasJar);
        assertTrue(Core.scan(new File(game, "none")).isEmpty());
    }

    @Test
    public void buildArgsListsLibrariesAssetIndexAndTheGameVersion() throws Exception {
        File game = tmp.getRoot();
        // fab's json names only minecraftVersion and no asset index, and 5.json is the only file
        // in assets/indexes; assetsIndex returns "5" for it.
        DownloadTest.write(new File(game, "versions/fab/fab.json"), "{\"minecraftVersion\":\"1.20.1\"}");
        DownloadTest.write(new File(game, "libraries/b/Y.jar"), "y");
        DownloadTest.write(new File(game, "libraries/a/x.jar"), "x");
        DownloadTest.write(new File(game, "libraries/a/notes.txt"), "n");
        DownloadTest.write(new File(game, "assets/indexes/5.json"), "{}");
        Core.Ver v = Core.scan(game).get(0);

        // listJars keeps only .jar files, and a/x.jar comes before b/Y.jar.
        List<String> jars = Core.listJars(new File(game, "libraries"));
        assertEquals(2, jars.size());
        assertTrue(jars.get(0).endsWith("a/x.jar"));
        assertEquals("5", Core.assetsIndex(game, "fab"));
        DownloadTest.write(new File(game, "versions/1.21/1.21.json"), "{\"assetIndex\":{\"id\":\"17\"},\"assets\":\"17\"}");
        assertEquals("17", Core.assetsIndex(game, "1.21"));
        assertEquals("1.20.1", Core.mcVersionFromJson(v));
        String args = Core.buildArgs("Steve", 2048, "", game, v);
        // Each option sits on its own line, and the class path joins the version jar and both
        // library jars with ":".
        assertTrue(args, args.contains("-Xmx2048M -Xms512M\n"));
        assertTrue(args, args.contains("-cp " + new File(game, "versions/fab/fab.jar").getAbsolutePath() + ":" + jars.get(0) + ":" + jars.get(1) + "\n"));
        assertTrue(args, args.contains("--version 1.20.1\n"));
        assertTrue(args, args.contains("--assetIndex 5\n"));
        assertTrue(args, args.contains("--uuid " + Core.offlineUuid("Steve") + "\n"));
    }

    @Test
    public void offlineUuidIsTheNameBasedVersion3UuidAndShortHashItsFirstBytes() throws Exception {
        // The uuid is the name-based version 3 UUID of "OfflinePlayer:" plus the name, so its 15th
        // character is '3' and names differing only in case get different ids; shortHash gives the
        // first 8 hex digits of the same hash.
        String u = Core.offlineUuid("Steve");
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes("UTF-8")).toString(), u);
        assertEquals('3', u.charAt(14));
        assertTrue(!u.equals(Core.offlineUuid("steve")));
        assertEquals(u.substring(0, 8), Core.shortHash("OfflinePlayer:Steve"));
    }

    @Test
    public void appGameDirIsMadeAndFindGameDirFindsItOnceItHasVersions() {
        // Walks up from the expected folder to the highest level that does not exist yet, so the
        // finally block removes only what the test made, and nothing if the folder was already
        // there.
        File made = new File("/storage/emulated/0/Android/data/com.bradator.launcher/files/.minecraft");
        File top = made;
        while (!top.getParentFile().exists()) top = top.getParentFile();
        boolean existed = top.exists();
        try {
            assertEquals(made, Core.appGameDir());
            assertTrue(made.isDirectory());
            new File(made, "versions").mkdir();
            assertNotNull(Core.findGameDir());
        } finally {
            if (!existed) Server.deleteTree(top);
        }
    }
}

/*
 * Tests Pack.importPack on zips built on the fly and Pack.export on a laid-out instance, with mod
 * downloads served by the Served rule. The import tests cover a pack with an index of downloads, a
 * manifest that lists only project ids, a zip with neither, and a cancel during unpacking. The
 * export test checks which folders and files go into the zip and the error for a version without
 * mods.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    @Rule public final Served s = new Served();
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each call rewrites in/pack.zip and passes a null callback.
     */
    Pack.Result importZip(File dest, String... entries) throws Exception {
        return Pack.importPack(ctx, Uri.fromFile(Served.zip(new File(s.dir("in"), "pack.zip"), entries)), dest, null);
    }

    @Test
    public void mrpackDownloadsItsModsAndUnpacksOverridesButNothingWithDotDot() throws Exception {
        String sha = s.put("mods/a.jar", "mod-a");
        File dest = s.dir("inst");
        // The second file entry's path climbs out with ../ and must be neither fetched nor counted
        // as bad.
        Pack.Result r = importZip(dest,
                "modrinth.index.json", "{\"name\":\"Pack A\",\"files\":[{\"path\":\"mods/a.jar\",\"downloads\":[\""
                        + s.url + "/mods/a.jar\"],\"hashes\":{\"sha1\":\"" + sha + "\"},\"fileSize\":5},"
                        + "{\"path\":\"../mods/b.jar\",\"downloads\":[\"" + s.url + "/mods/a.jar\"]}]}",
                "overrides/config/a.toml", "x=1",
                "overrides/../escape.txt", "no",
                "other/skip.txt", "no");
        assertEquals("Pack A", r.name);
        // The listed fileSize 5 matches the five-byte body mod-a, and the sha1 is the one put
        // returned.
        assertEquals(1, r.modsOk);
        assertEquals(0, r.modsBad);
        assertEquals(1, r.overrides);
        assertEquals("mod-a", Served.read(new File(dest, "mods/a.jar")));
        assertEquals("x=1", Served.read(new File(dest, "config/a.toml")));
        // overrides/../escape.txt would land beside dest, so its absence shows the path was
        // refused; other/ is outside overrides and skipped.
        assertFalse(new File(dest.getParentFile(), "escape.txt").exists());
        assertFalse(new File(dest, "other").exists());
    }

    @Test
    public void curseForgeZipGivesOverridesOnlyWithANoteAndPlainZipIsLaidOut() throws Exception {
        File cf = s.dir("cf");
        Pack.Result r = importZip(cf, "manifest.json", "{\"name\":\"CF\",\"files\":[{\"projectID\":1}]}",
                "overrides/options.txt", "fov:1");
        assertEquals("CF", r.name);
        // Projects listed only by id cannot be fetched, so no mods count and the result's note
        // names the source format.
        assertTrue(r.note.contains("CurseForge"));
        assertEquals(1, r.overrides);
        assertEquals(0, r.modsOk);
        // The overrides/ prefix is stripped, so options.txt lands at the top of the destination.
        assertEquals("fov:1", Served.read(new File(cf, "options.txt")));

        File plain = s.dir("plain");
        // With no index or manifest, every entry is copied under its own path and counts as an
        // override.
        r = importZip(plain, "mods/c.jar", "c", "config/c.txt", "cc");
        assertEquals(2, r.overrides);
        assertEquals("cc", Served.read(new File(plain, "config/c.txt")));
    }

    @Test
    public void aCancelWhileUnpackingKeepsNoCutFile() throws Exception {
        File dest = s.dir("cut");
        // A large first entry and a callback that always reports canceled: neither file may remain
        // afterwards, not even a partial a.txt.
        char[] big = new char[20000];
        java.util.Arrays.fill(big, 'x');
        Pack.Result r = Pack.importPack(ctx, Uri.fromFile(Served.zip(new File(s.dir("in"), "cut.zip"),
                "config/a.txt", new String(big), "config/b.txt", "b")), dest, new Dl.Cb() {
            public void stage(String text) {}
            public void prog(int percent, int done, int total) {}
            public boolean canceled() { return true; }
        });
        assertEquals(0, r.overrides);
        assertFalse(new File(dest, "config/a.txt").exists());
        assertFalse(new File(dest, "config/b.txt").exists());
    }

    @Test
    public void exportZipsModsConfigOptionsAndShaderpacksOfTheInstance() throws Exception {
        File mc = s.dir("mc");
        // With the flag true, the instance is versions/<v>/gameDir; with false, it is the game
        // root itself.
        File inst = Pack.targetOf(mc, "1.20.1", true);
        assertEquals(new File(mc, "versions/1.20.1/gameDir"), inst);
        assertEquals(mc, Pack.targetOf(mc, "1.20.1", false));
        DownloadTest.write(new File(inst, "mods/a.jar"), "a");
        // The .part file and saves/ must stay out; only mods, config, options.txt and shaderpacks
        // go in.
        DownloadTest.write(new File(inst, "mods/b.jar.part"), "half");
        DownloadTest.write(new File(inst, "config/x/y.json"), "{}");
        DownloadTest.write(new File(inst, "options.txt"), "fov:1");
        DownloadTest.write(new File(inst, "shaderpacks/s.zip"), "s");
        DownloadTest.write(new File(inst, "saves/w/level.dat"), "w");

        File out = Pack.export(mc, "1.20.1", true);
        assertTrue(out.getParentFile().equals(new File(mc, "bradator-backups")));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(out)) { z.stream().forEach(e -> names.add(e.getName())); }
        // Entry order in the zip is not asserted, so the names are sorted before comparing.
        names.sort(null);
        assertEquals("[config/x/y.json, mods/a.jar, options.txt, shaderpacks/s.zip]", names.toString());

        try {
            // A version with no mods to export makes export throw, with 没有 mods in the message.
            Pack.export(mc, "other", true);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("没有 mods"));
        }
    }
}

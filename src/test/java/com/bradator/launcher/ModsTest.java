/*
 * Tests Mods on real jars in a temporary folder. It covers which folder counts as a version's mods
 * folder, and how scan reads the three metadata formats and the .disabled suffix. It also checks
 * the reports of missing dependencies and duplicate ids, and how setEnabled, safeOff and safeOn
 * rename files in place.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModsTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modsDirPrefersTheVersionFolderAndAllDirsListsEveryCandidate() throws Exception {
        File root = tmp.getRoot();
        // With the flag false, the root's mods folder is given.
        assertEquals(new File(root, "mods"), Mods.modsDir(root, "1.20.1", false));
        new File(root, "versions/1.20.1/mods").mkdirs();
        // With the flag true, versions/<v>/mods is picked once it exists, and gameDir/mods wins
        // over it when both exist.
        assertEquals(new File(root, "versions/1.20.1/mods"), Mods.modsDir(root, "1.20.1", true));
        new File(root, "versions/1.20.1/gameDir/mods").mkdirs();
        assertEquals(new File(root, "versions/1.20.1/gameDir/mods"), Mods.modsDir(root, "1.20.1", true));
        assertEquals(3, Mods.allDirs(root).size());
    }

    @Test
    public void scanReadsFabricQuiltAndForgeMetadataAndTogglesMods() throws Exception {
        File dir = tmp.newFolder("mods");
        Served.zip(new File(dir, "a.jar"), "fabric.mod.json",
                "{\"id\":\"a\",\"name\":\"Mod A\",\"version\":\"1.0\",\"depends\":{\"minecraft\":\"*\",\"fabricloader\":\"*\",\"b\":\"*\"}}");
        Served.zip(new File(dir, "q.jar"), "quilt.mod.json",
                "{\"quilt_loader\":{\"id\":\"q\",\"version\":\"2.0\",\"metadata\":{\"name\":\"Quilty\"},\"depends\":{\"a\":\"*\"}}}");
        Served.zip(new File(dir, "f.jar"), "META-INF/mods.toml",
                "[[mods]]\nmodId=\"f\"\nversion=\"3.0\"\ndisplayName=\"Forged\"\n[[dependencies.f]]\nmodId=\"forge\"\n[[dependencies.f]]\n  modId='d'\n");
        Served.zip(new File(dir, "d.jar.disabled"), "fabric.mod.json", "{\"id\":\"d\"}");
        Served.zip(new File(dir, "plain.jar"), "x.txt", "x");
        // readme.txt is not a jar and is left out, while plain.jar has no metadata but is still
        // listed.
        DownloadTest.write(new File(dir, "readme.txt"), "not a mod");

        List<Mods.Mod> ms = Mods.scan(dir);
        assertEquals(5, ms.size());
        // The list is in file name order, so d.jar.disabled sorts as d, between a and f.
        Mods.Mod a = ms.get(0), d = ms.get(1), f = ms.get(2), plain = ms.get(3), q = ms.get(4);
        assertEquals("a · 1.0", a.sub());
        // The minecraft and fabricloader keys are dropped, and only the dependency on another mod,
        // b, remains.
        assertEquals("[b]", a.deps.toString());
        assertEquals("Quilty", q.title());
        assertEquals("[a]", q.deps.toString());
        assertEquals("Forged", f.title());
        // The forge dependency is dropped, and an indented, single-quoted modId 'd' is still read.
        assertEquals("[d]", f.deps.toString());
        assertTrue(d.disabled);
        // Without metadata, the title is the file name minus .jar.
        assertEquals("plain", plain.title());

        List<String> missing = Mods.missing(ms);
        // q needs a, which is present; d exists but is disabled, so a disabled mod does not
        // satisfy a dependency, and b and d are reported.
        assertEquals(2, missing.size());
        assertTrue(missing.contains("缺前置 b（Mod A 需要）"));
        assertTrue(missing.contains("缺前置 d（Forged 需要）"));

        // setEnabled renames the file and updates the Mod's file field; once d is enabled, only b
        // stays missing.
        assertTrue(Mods.setEnabled(d, true));
        assertEquals(new File(dir, "d.jar"), d.file);
        assertEquals(1, Mods.missing(Mods.scan(dir)).size());
        assertTrue(Mods.setEnabled(a, false));
        assertEquals(new File(dir, "a.jar.disabled"), a.file);
        assertTrue(Mods.setEnabled(a, true));
        assertEquals(new File(dir, "a.jar"), a.file);
    }

    @Test
    public void safeModeTurnsEveryJarOffAndBackOn() throws Exception {
        File root = tmp.getRoot();
        Served.zip(new File(root, "mods/a.jar"), "x", "x");
        Served.zip(new File(root, "versions/v/mods/b.jar"), "x", "x");
        Served.zip(new File(root, "versions/v/gameDir/mods/c.jar"), "x", "x");
        Served.zip(new File(root, "mods/off.jar.disabled"), "x", "x");
        // safeOff renames the three enabled jars across the root, version and gameDir mods folders
        // to .jar.safeoff, and leaves the jar that was already disabled alone.
        assertEquals(3, Mods.safeOff(root));
        assertTrue(new File(root, "versions/v/mods/b.jar.safeoff").isFile());
        // scan treats a .safeoff jar as disabled.
        assertTrue(Mods.scan(new File(root, "mods")).get(0).disabled);
        // safeOn restores exactly those three and keeps off.jar.disabled disabled.
        assertEquals(3, Mods.safeOn(root));
        assertTrue(new File(root, "versions/v/gameDir/mods/c.jar").isFile());
        assertTrue(new File(root, "mods/off.jar.disabled").isFile());
    }

    @Test
    public void conflictsNameIdsThatTwoEnabledJarsShare() throws Exception {
        File dir = tmp.newFolder("mods");
        Served.zip(new File(dir, "a1.jar"), "fabric.mod.json", "{\"id\":\"a\"}");
        Served.zip(new File(dir, "a2.jar"), "fabric.mod.json", "{\"id\":\"A\"}");
        Served.zip(new File(dir, "a3.jar.disabled"), "fabric.mod.json", "{\"id\":\"a\"}");
        // Ids are compared without regard to case, so a and A clash, and the disabled a3 is not
        // counted.
        assertEquals("[重复 id a：a1.jar、a2.jar]", Mods.conflicts(Mods.scan(dir)).toString());
    }
}

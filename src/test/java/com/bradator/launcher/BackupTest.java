/*
 * Tests Backup against a temporary game folder: zipping the saves folder, listing and peeking at
 * backups, restoring one over the current files, deleting, finding the newest crash file, and
 * reading text with a size limit. The first test runs as one sequence, so the backup made partway
 * through is the one later restored and deleted.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expects Backup.make with no name to throw and checks that its message holds the given text;
     * the message is shown when the check fails.
     */
    static void makeFails(File game, String message) {
        try {
            Backup.make(game, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void savesAreBackedUpListedPeekedRestoredAndDeleted() throws Exception {
        File game = tmp.getRoot();
        makeFails(game, "没有 saves");
        new File(game, "saves/empty").mkdirs();
        makeFails(game, "saves 是空的");
        File gone = new File(game, "saves/empty/gone.dat");
        // A symbolic link to a file that does not exist makes the backup fail with that entry's
        // name, and the failed attempt leaves no zip behind for list to find.
        java.nio.file.Files.createSymbolicLink(gone.toPath(), new File(game, "gone").toPath());
        makeFails(game, "gone.dat");
        assertEquals(0, Backup.list(game).size());
        gone.delete();

        DownloadTest.write(new File(game, "saves/World/level.dat"), "v1");
        DownloadTest.write(new File(game, "saves/World/region/r.0.0.mca"), "r");
        File older = Served.zip(new File(game, "bradator-backups/old.zip"), "Other/level.dat", "o");
        // Dating the hand-made zip one minute back makes the new backup the newest, which list is
        // expected to put first.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        File zip = Backup.make(game, "My World!");
        // The space and the "!" become underscores in the zip name, so "My World!" gives
        // "saves-My_World_-".
        assertTrue(zip.getName(), zip.getName().startsWith("saves-My_World_-"));

        List<Backup.Bk> list = Backup.list(game);
        assertEquals(2, list.size());
        assertEquals(zip, list.get(0).file);
        assertEquals(2, list.get(0).entries);
        assertEquals("World", Backup.peek(zip));

        DownloadTest.write(new File(game, "saves/World/level.dat"), "v2");
        // Restore returns 2, the number of entries written, and the "v2" file it overwrites is
        // kept under a "level.dat.old-" name.
        assertEquals(2, Backup.restore(game, zip));
        assertEquals("v1", Served.read(new File(game, "saves/World/level.dat")));
        String[] kept = new File(game, "saves/World").list((d, n) -> n.startsWith("level.dat.old-"));
        assertEquals(1, kept.length);
        assertEquals("v2", Served.read(new File(game, "saves/World/" + kept[0])));

        // The entry whose path climbs out with "../" is skipped, so only "ok/a.dat" is counted and
        // no evil.dat appears in the game folder.
        File evil = Served.zip(new File(tmp.getRoot(), "evil.zip"), "../evil.dat", "x", "ok/a.dat", "a");
        assertEquals(1, Backup.restore(game, evil));
        assertFalse(new File(game, "evil.dat").exists());

        assertTrue(Backup.delete(zip));
        assertEquals(1, Backup.list(game).size());
    }

    @Test
    public void newestCrashPrefersACrashReportThenAnHsErrLog() throws Exception {
        File game = tmp.getRoot();
        assertNull(Backup.newestCrash(game));
        DownloadTest.write(new File(game, "latest.log"), "log");
        // An hs_err_pid file is chosen while there is no crash report, and latest.log is not
        // picked; once crash-reports holds files, the newest of them, b.txt, wins over the older
        // a.txt.
        DownloadTest.write(new File(game, "hs_err_pid7.log"), "native").setLastModified(1000);
        assertEquals("hs_err_pid7.log", Backup.newestCrash(game).getName());
        DownloadTest.write(new File(game, "crash-reports/a.txt"), "a").setLastModified(1000);
        DownloadTest.write(new File(game, "crash-reports/b.txt"), "b");
        assertEquals("b.txt", Backup.newestCrash(game).getName());

        File big = DownloadTest.write(new File(game, "big.txt"), new String(new char[10000]).replace('\0', 'x'));
        // A limit of 100 still returns 4096 of the 10000 characters, a limit of 1 MiB returns all
        // 10000, and a file that does not exist gives null.
        assertEquals(4096, Backup.readText(big, 100).length());
        assertEquals(10000, Backup.readText(big, 1 << 20).length());
        assertNull(Backup.readText(new File(game, "none.txt"), 10));
    }

    @Test
    public void readTextKeepsCharactersSplitAcrossChunksWhole() throws Exception {
        // 4000 copies of a character that takes three bytes in UTF-8 make 12000 bytes, so any
        // chunk size that is not a multiple of three cuts a character; each one must still come
        // back whole.
        String chat = new String(new char[4000]).replace('\0', '在');
        assertEquals(chat, Backup.readText(DownloadTest.write(new File(tmp.getRoot(), "chat.log"), chat), 1 << 20));
    }
}

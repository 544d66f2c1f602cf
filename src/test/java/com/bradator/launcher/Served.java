/*
 * A JUnit rule that, for one test, starts a FileHost over a temporary served folder and sets
 * bradator.base to the host's url. after clears the property, stops the host and deletes the
 * temporary folder. The static zip, read and sha1 helpers are used by the other tests as well.
 */
package com.bradator.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.FileHost;

/** A folder served by the download-host stand-in, with the settings pointed at it. */
class Served extends ExternalResource {
    /**
     * This is not a rule of its own, so its lifetime follows this rule's before and after.
     */
    final TemporaryFolder tmp = new TemporaryFolder();
    File root;
    FileHost host;
    String url;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        root = tmp.newFolder("served");
        host = FileHost.start(0, root);
        url = host.url();
        // The property is set only once the host is up, so its url is known.
        System.setProperty("bradator.base", url);
    }

    @Override
    protected void after() {
        // The host stops before the folder it serves is deleted.
        host.stop();
        System.clearProperty("bradator.base");
        tmp.delete();
    }

    /** Writes a served file and returns its sha1. */
    String put(String path, String text) throws Exception {
        DownloadTest.write(new File(root, path), text);
        return sha1(text);
    }

    static String sha1(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // For a Byte, %02x prints the unsigned value, so a byte of -1 becomes ff, and the result
        // is always 40 lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    File dir(String name) {
        File d = new File(tmp.getRoot(), name);
        // An existing folder is reused, so calling dir twice with one name gives the same folder.
        d.mkdirs();
        return d;
    }

    /** Writes a zip of name, content, name, content... */
    static File zip(File f, String... entries) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries must come in name and content pairs; an odd count runs past the array's end
            // and throws.
            for (int i = 0; i < entries.length; i += 2) {
                // Names are stored as given, ../ included, which the path checks in PackTest
                // depend on.
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}

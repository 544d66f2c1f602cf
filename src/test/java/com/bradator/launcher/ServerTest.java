/*
 * Tests Server against the Served host and files prebuilt in the stubs.out directory. It covers
 * fetching the server jar from two sources, writing config, unpacking a Java runtime, and a full
 * start, command and stop cycle of a real server process. Server holds the process in the static
 * proc field, so clear kills any leftover process, resets proc and clears the bradator properties
 * after each test.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule public final Served s = new Served();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Stage and log text go into one list, in the order they are reported.
     */
    final List<String> said = new ArrayList<>();
    final Server.Cb cb = new Server.Cb() {
        public void stage(String text) { said.add(text); }
        public void log(String line) { said.add(line); }
    };

    static File stub(String name) {
        // The stubs.out property must be set for the run, and the files are read from that folder.
        return new File(System.getProperty("stubs.out"), name);
    }

    void serveRuntime() throws Exception {
        File f = new File(s.root, "rt/jre.tar.gz");
        f.getParentFile().mkdirs();
        Files.copy(stub("jre17.tar.gz").toPath(), f.toPath());
        // bradator.jre points installJre at the served archive.
        System.setProperty("bradator.jre", s.url + "/rt/jre.tar.gz");
    }

    @After
    public void clear() {
        System.clearProperty("bradator.paper");
        System.clearProperty("bradator.jre");
        // A server still running is killed, and proc is reset so that running() starts out false
        // in the next test.
        if (Server.running()) Server.proc.destroyForcibly();
        Server.proc = null;
    }

    @Test
    public void downloadTakesVanillaFromTheDownloadHostAndPaperFromItsApi() throws Exception {
        String sha = s.put("srv/server.jar", "vanilla");
        s.put("version/1.20.1/json", "{\"downloads\":{\"server\":{\"url\":\"" + s.url + "/srv/server.jar\",\"sha1\":\"" + sha + "\"}}}");
        s.put("version/1.20.2/json", "{\"downloads\":{\"server\":{\"url\":\"" + s.url + "/srv/server.jar\",\"sha1\":\"0000000000000000000000000000000000000000\"}}}");
        // The server:default url in this build json gives the jar that is then fetched.
        s.put("paper/versions/1.20.1/builds/latest", "{\"downloads\":{\"server:default\":{\"url\":\"" + s.url + "/srv/paper.jar\"}}}");
        s.put("srv/paper.jar", "paper");
        System.setProperty("bradator.paper", s.url + "/paper");
        File dir = s.dir("srv1");

        Server.download(dir, "1.20.1", false, cb);
        assertEquals("vanilla", Served.read(new File(dir, "server.jar")));
        // The second download replaces the first jar.
        Server.download(dir, "1.20.1", true, cb);
        assertEquals("paper", Served.read(new File(dir, "server.jar")));
        // The download url is reported through the callback.
        assertTrue(said.contains("地址：" + s.url + "/srv/paper.jar"));
        try {
            Server.download(s.dir("srv2"), "1.20.2", false, cb);
            fail();
        } catch (Exception e) {
            // A failed download must leave no server.jar behind, not even a partial one.
            assertFalse(new File(s.dir("srv2"), "server.jar").exists());
        }
    }

    @Test
    public void writeConfigWritesEulaPropertiesAndAnOfflineWhitelist() throws Exception {
        File dir = s.dir("cfg");
        // The backslash and newline in the motd and the quote in a name test escaping, and the
        // list is split on commas with spaces trimmed.
        Server.writeConfig(dir, 25570, false, "a\\b\nc", 8, "Steve, Al\"ex", cb);
        assertTrue(Served.read(new File(dir, "eula.txt")).contains("eula=true\n"));
        String props = Served.read(new File(dir, "server.properties"));
        // The motd a\b, newline, c is written as a\\b\nc in the properties file.
        for (String line : new String[] {"server-port=25570", "online-mode=false", "motd=a\\\\b\\nc", "max-players=8",
                "white-list=true", "enforce-whitelist=true"}) {
            assertTrue(props, props.contains(line + "\n"));
        }
        String wl = Served.read(new File(dir, "whitelist.json"));
        // Each whitelist entry carries the offline uuid that Core.offlineUuid gives for its name.
        assertTrue(wl, wl.contains("\"uuid\": \"" + Core.offlineUuid("Steve") + "\",\n    \"name\": \"Steve\""));
        assertTrue(wl, wl.contains("\"name\": \"Al\\\"ex\""));
        // The file parses as JSON with two entries, so the quote was escaped.
        assertEquals(2, Dl.J.list(Dl.J.parse(wl)).size());

        // A blank list gives an empty array and turns the whitelist off, and a null callback is
        // accepted.
        Server.writeConfig(dir, 25565, false, "m", 4, " ", null);
        assertEquals("[]\n", Served.read(new File(dir, "whitelist.json")));
        assertTrue(Served.read(new File(dir, "server.properties")).contains("white-list=false\n"));
    }

    @Test
    public void installJreUnpacksTheServedRuntimeAndSetsExecBits() throws Exception {
        serveRuntime();
        Server.installJre(ctx, cb);
        assertTrue(Server.jreReady(ctx));
        assertTrue(said.contains("运行时装好了"));

        // With bin/java no longer executable and the url pointing at nothing, installJre must
        // still end ready, so readiness is restored without a fresh download.
        Server.javaBin(ctx).setExecutable(false, false);
        System.setProperty("bradator.jre", s.url + "/rt/none");
        Server.installJre(ctx, cb);
        assertTrue(Server.jreReady(ctx));
    }

    @Test
    public void startRunsTheServerUntilReadyAndStopLetsItSaveAndExitEvenAfterALongSession() throws Exception {
        serveRuntime();
        Server.installJre(ctx, null);
        File dir = s.dir("run");
        Files.copy(stub("server.jar").toPath(), new File(dir, "server.jar").toPath());
        // requiredJava reads the class version inside the jar, and this jar needs 17.
        assertEquals(17, Server.requiredJava(new File(dir, "server.jar")));

        Server.start(dir, Server.javaBin(ctx), 512, cb);
        // A stop before the server is ready kills the process and returns false.
        assertFalse("stop before ready kills it", Server.stop());
        assertFalse(Server.running());

        Server.start(dir, Server.javaBin(ctx), 512, cb);
        // The loop waits up to 300 times 100 ms, about 30 s, for the ready signal.
        for (int i = 0; i < 300 && !Server.ready(); i++) Thread.sleep(100);
        assertTrue(Server.ready());
        assertTrue(Server.running());
        // 300 say commands add more lines than the tail keeps, so the earlier Done line drops out
        // of it.
        for (int i = 0; i < 300; i++) Server.proc.getOutputStream().write(("say " + i + "\n").getBytes());
        Server.proc.getOutputStream().flush();
        for (int i = 0; i < 300 && !Server.tail().toString().contains("say 299"); i++) Thread.sleep(100);
        assertFalse("the Done line left the ring", Server.tail().toString().contains("Done ("));
        // stop returns true when the server saves and exits after the command.
        assertTrue(Server.stop());
        assertTrue(new File(dir, "world/saved.txt").isFile());
        // The pause lets the output reader append the final lines to the tail.
        Thread.sleep(200);
        assertTrue(Server.tail().toString().contains("Saved the world"));
        // The log file keeps early lines that have already left the tail.
        assertTrue(Served.read(new File(dir, "logs/bradator-server.log")).contains("For help, type"));

        Server.start(dir, Server.javaBin(ctx), 512, cb);
        // A stop sent straight to the process's input ends it without Server.stop.
        Server.proc.getOutputStream().write("stop\n".getBytes());
        Server.proc.getOutputStream().flush();
        Server.proc.waitFor();
        assertFalse("a server that exited on its own", Server.running());
    }

    @Test
    public void aServerJarBuiltForJava21IsRefused() throws Exception {
        File dir = s.dir("j21");
        File jar = new File(dir, "server.jar");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jar))) {
            z.putNextEntry(new java.util.zip.ZipEntry("net/minecraft/bundler/Main.class"));
            // A class header of CAFEBABE, minor 0, major 65 marks a class built for Java 21.
            z.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 65});
        }
        assertEquals(21, Server.requiredJava(jar));
        try {
            // The jar is refused before any launch, so this java path is never run.
            Server.start(dir, new File("stubs/jre/bin/java"), 512, cb);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("Java 21"));
        }
        assertFalse(Server.running());
    }
}

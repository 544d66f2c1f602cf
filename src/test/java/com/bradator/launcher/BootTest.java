/*
 * Tests Boot.plan, which reads a version json and builds a launch plan for player "Steve" with
 * 1024 MB of heap: the files to queue, the class path, the JVM and game arguments, and a list of
 * absent files. Each test writes its own json, then checks which library paths were queued, what
 * went onto the class path and how placeholders were filled. The rule cases expect the plan to
 * treat the host as Linux on arm64.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the json to v.json and plans for a "game" folder under the temporary root; that
     * folder is not created, so nothing the plan lists is present on disk.
     */
    Boot.Plan plan(String json) throws Exception {
        File f = DownloadTest.write(new File(tmp.getRoot(), "v.json"), json);
        return Boot.plan(new File(tmp.getRoot(), "game"), f, "Steve", 1024);
    }

    /**
     * Builds a library named "x:<path>:1" with artifact path path and url "u/" + path; extra goes
     * in just before the closing brace, so a non-empty value must begin with a comma.
     */
    static String lib(String path, String extra) {
        return "{\"name\":\"x:" + path + ":1\",\"downloads\":{\"artifact\":{\"path\":\"" + path + "\",\"url\":\"u/" + path + "\"}}"
                + extra + "}";
    }

    static List<String> paths(Boot.Plan p) {
        List<String> out = new ArrayList<>();
        for (Boot.Item it : p.files) out.add(it.path);
        return out;
    }

    @Test
    public void rulesDecideByTheLastMatchingRuleForLinuxArm64() throws Exception {
        Boot.Plan p = plan("{\"id\":\"v\",\"libraries\":["
                + lib("plain.jar", "")
                + "," + lib("notosx.jar", ",\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]")
                + "," + lib("osx.jar", ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]")
                + "," + lib("arm.jar", ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"linux\",\"arch\":\"arm64\"}}]")
                + "," + lib("x86.jar", ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"linux\",\"arch\":\"x86\"}}]")
                + "," + lib("ver.jar", ",\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"version\":\".*\"}}]")
                + "]}");
        assertEquals("[libraries/plain.jar, libraries/notosx.jar, libraries/arm.jar, libraries/ver.jar]", paths(p).toString());
        // The four kept libraries plus the version jar make five class path entries, and the
        // version jar comes first.
        assertEquals(5, p.classPath.split(File.pathSeparator).length);
        assertTrue(p.classPath.startsWith(p.versionJar));
    }

    @Test
    public void nativesComeFromClassifiersOrANativesLinuxNameAndStayOffTheClassPath() throws Exception {
        Boot.Plan p = plan("{\"id\":\"v\",\"libraries\":["
                + "{\"name\":\"a:gl:1\",\"natives\":{\"linux\":\"natives-linux\",\"windows\":\"natives-windows\"},\"downloads\":{"
                + "\"artifact\":{\"path\":\"gl.jar\",\"url\":\"u\"},"
                + "\"classifiers\":{\"natives-linux\":{\"path\":\"gl-linux.jar\",\"url\":\"u/l\",\"sha1\":\"s\"}}}},"
                + "{\"name\":\"a:win:1\",\"natives\":{\"windows\":\"natives-windows\"},\"downloads\":{\"artifact\":{\"path\":\"win.jar\",\"url\":\"u\"}}},"
                + lib("al-natives-linux.jar", "").replace("\"x:al-natives-linux.jar:1\"", "\"a:al:1:natives-linux\"")
                + "]}");
        assertEquals("[libraries/gl-linux.jar, libraries/al-natives-linux.jar]", paths(p).toString());
        assertEquals("u/l", p.files.get(0).url);
        assertEquals("s", p.files.get(0).sha1);
        assertEquals(p.versionJar, p.classPath);
        assertTrue(p.missing.contains("原生库 gl-linux.jar"));
        // The summary counts three absent files, one more than the two items queued.
        assertTrue(p.summary().contains("缺少 3 个文件"));
    }

    @Test
    public void legacyMinecraftArgumentsWinOverArgumentsGame() throws Exception {
        Boot.Plan legacy = plan("{\"id\":\"1.7\",\"assets\":\"legacy\",\"minecraftArguments\":\"--username ${auth_player_name}  "
                + "--version ${version_name} --assetIndex ${assets_index_name}\",\"arguments\":{\"game\":[\"--demo\"]}}");
        assertEquals("[--username, Steve, --version, 1.7, --assetIndex, legacy]", legacy.game.toString());

        // In the modern json, assetIndex comes out as "8" from "assets" rather than "5" from
        // assetIndex. "--mac" is left out on Linux, a rule with no os keeps "--width",
        // launcher_name becomes "Bradator" and auth_uuid becomes "0".
        Boot.Plan modern = plan("{\"id\":\"1.20\",\"assetIndex\":{\"id\":\"5\"},\"assets\":{\"id\":\"8\"},\"arguments\":{\"game\":["
                + "\"--gameDir\",\"${game_directory}\",{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":\"--mac\"},"
                + "{\"rules\":[{\"action\":\"allow\"}],\"value\":[\"--width\",\"${launcher_name}\"]},{\"value\":\"--uuid=${auth_uuid}\"}]}}");
        assertEquals("[--gameDir, " + new File(tmp.getRoot(), "game").getAbsolutePath() + ", --width, Bradator, --uuid=0]",
                modern.game.toString());
        assertEquals("8", modern.assetIndex);
        // The command line starts with the java path, then -Xmx taken from the 1024 given to plan,
        // then the native library path.
        assertTrue(modern.commandLine("java").startsWith("java -Xmx1024M -Djava.library.path="));
        // command puts the java path first, then the jvm list, then the main class, so index
        // jvm.size() + 1 holds the main class.
        assertEquals("net.minecraft.client.main.Main", modern.command("java")[modern.jvm.size() + 1]);
    }

    @Test
    public void gameArgumentsThatAskForAFeatureAreLeftOut() throws Exception {
        Boot.Plan p = plan("{\"id\":\"1.20\",\"arguments\":{\"game\":[\"--version\","
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],\"value\":\"--demo\"},"
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}],"
                + "\"value\":[\"--width\",\"${resolution_width}\"]}]}}");
        assertEquals("[--version]", p.game.toString());
    }

    @Test
    public void pathsThatWouldLeaveTheGameFolderAreNotQueued() throws Exception {
        // The id "../../evil" would put the client jar outside the game folder, and so would the
        // "../" library path, so neither is queued nor put on the class path; only ok/y.jar
        // survives.
        Boot.Plan p = plan("{\"id\":\"../../evil\",\"downloads\":{\"client\":{\"url\":\"u\"}},\"libraries\":["
                + lib("../../../x.jar", "") + "," + lib("ok/y.jar", "") + "]}");
        assertEquals("[libraries/ok/y.jar]", paths(p).toString());
        assertFalse(p.classPath.contains("x.jar"));
    }
}

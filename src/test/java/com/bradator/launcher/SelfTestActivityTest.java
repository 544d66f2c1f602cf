/*
 * Launches SelfTestActivity through Host under Robolectric, presses one labelled button per test,
 * and checks the screen text and the files the press leaves behind. Served points bradator.base at
 * its file host for the download test. press stores the activity in field a, which game() reads,
 * so game() works only after a launch.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfTestActivityTest {
    @Rule public final Served s = new Served();

    Activity a;

    /**
     * A null label only launches; otherwise a missing label makes find return null, and the method
     * reference then throws before any click.
     */
    String press(String label) throws Exception {
        a = Host.launch("SelfTestActivity").get();
        if (label != null) Host.runAndWait(Host.find(a.getWindow().getDecorView(), label)::performClick);
        return Host.text(a.getWindow().getDecorView());
    }

    File game() {
        // The game folder sits under the activity's external files dir, the same place Host copies
        // a version json to.
        return new File(a.getExternalFilesDir(null), "game");
    }

    @Test
    public void opensWithTheDeviceAndGpuReport() throws Exception {
        String shown = press(null);
        assertTrue(shown, shown.contains("设备架构 " + System.getProperty("os.arch")));
        assertTrue(shown, shown.contains("== 显卡与设备 =="));
        assertTrue(shown, shown.contains("图形接口 OpenGL ES"));
    }

    @Test
    public void selfTestUnpacksTheRuntimeRunsJavaAndShowsTheLaunchPlan() throws Exception {
        // An unpack that broke off after bin/java is done again.
        DownloadTest.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "jre/bin/java"), "");
        String shown = press("开始自检");
        assertTrue(new File(a.getFilesDir(), "jre/bin/java").canExecute());
        assertTrue(shown, shown.contains("解包完成"));
        // The version shown must match the JVM running the tests.
        assertTrue(shown, shown.contains("version \"" + System.getProperty("java.version")));
        assertTrue(shown, shown.contains("[退出码 0]"));
        assertTrue(shown, shown.contains("java.home = "));
        assertTrue(shown, shown.contains("版本 1.20.1\n主类 net.minecraft.client.main.Main"));
        // The launch plan shows the runtime's java with a 2048M heap and the default user Player.
        assertTrue(shown, shown.contains("jre/bin/java -Xmx2048M"));
        assertTrue(shown, shown.contains("--username Player --version 1.20.1"));
        assertTrue(shown, shown.contains("自检结束"));
    }

    @Test
    public void copyPutsTheWholeLogOnTheClipboard() throws Exception {
        String shown = press("复制日志");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("== 显卡与设备 =="));
        // The copied log must appear within the shown text, so the clipboard holds no more than
        // the screen shows.
        assertTrue(shown.contains(copied));
    }

    @Test
    public void lowSpecWritesOptionsIntoTheGameFolder() throws Exception {
        String shown = press("应用低配档位");
        String options = Served.read(new File(game(), "options.txt"));
        // options.txt must begin with the version line followed by renderDistance:4.
        assertTrue(options, options.startsWith("version:1.20.1\nrenderDistance:4\n"));
        assertTrue(shown, shown.contains("低配档已写入"));
    }

    @Test
    public void prepareFetchesEveryFileOfThePlanFromTheDownloadHost() throws Exception {
        // put returns each body's sha1 for use in the json; the natives library is listed without
        // one.
        String jar = s.put("version/1.20.1/client", "client");
        String lib = s.put("maven/a/lib.jar", "lib");
        s.put("maven/a/lib-natives-linux.jar", "natives");
        s.put("idx/5.json", "{\"objects\":{}}");
        // The activity is launched first because game() needs a to find the folder.
        a = Host.launch("SelfTestActivity").get();
        // The plan names four files, the client jar, two libraries and the asset index, whose
        // objects map is empty and adds nothing.
        DownloadTest.write(new File(game(), "versions/1.20.1/1.20.1.json"), "{\"id\":\"1.20.1\",\"assetIndex\":{\"id\":\"5\",\"url\":\""
                + s.url + "/idx/5.json\"},\"downloads\":{\"client\":{\"url\":\"" + s.url + "/version/1.20.1/client\",\"sha1\":\""
                + jar + "\"}},\"libraries\":[{\"name\":\"a:lib:1\",\"downloads\":{\"artifact\":{\"path\":\"a/lib.jar\",\"url\":\""
                + s.url + "/maven/a/lib.jar\",\"sha1\":\"" + lib + "\"}}},{\"name\":\"a:lib:1:natives-linux\",\"downloads\":"
                + "{\"artifact\":{\"path\":\"a/lib-natives-linux.jar\",\"url\":\"" + s.url + "/maven/a/lib-natives-linux.jar\"}}}]}");
        Host.runAndWait(Host.find(a.getWindow().getDecorView(), "准备 1.20.1 全部文件")::performClick);
        String shown = Host.text(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("清单共 4 个文件，开始补齐"));
        assertTrue(shown, shown.contains("完成 4 个，跳过 0 个，失败 0 个"));
        assertTrue(shown, shown.contains("文件齐全，可以直接起"));
        // The natives artifact is saved under libraries by its listed path.
        assertEquals("natives", Served.read(new File(game(), "libraries/a/lib-natives-linux.jar")));
    }
}

/*
 * Tests Crash.explain, which sorts the text of a log into one crash category and returns a
 * heading, a reason, a fix and the lines that matched. Each sample line sits between other lines
 * and ends in CRLF, to check that matching works line by line.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashTest {

    @Test
    public void anEmptyLogHasNoCrashRecord() {
        assertEquals("没有崩溃记录", Crash.explain(" \n ").head);
        assertEquals("没有崩溃记录", Crash.explain(null).head);
    }

    @Test
    public void eachCategoryIsNamedWithItsMatchingLines() {
        // Each pair is a sample log line and the heading expected for it.
        String[][] cases = {
            {"java.lang.OutOfMemoryError: Java heap space", "内存不够"},
            {"java.lang.UnsupportedClassVersionError: x", "Java 版本不对"},
            {"net.fabricmc.loader.impl.FormattedException: ModResolutionException", "模组缺前置"},
            {"DuplicateModsFoundException: a", "模组装重了"},
            {"Mixin apply failed foo.mixins.json", "Mixin 注入失败"},
            {"java.lang.NoClassDefFoundError: a/B", "缺类或缺库"},
            {"GLFW error 65542: EGL not available", "图形层报错"},
            {"java.nio.file.AccessDeniedException: /x", "文件读写被拒"},
            {"java.net.UnknownHostException: host", "网络问题"},
            {"# SIGSEGV (0xb) at pc=0x0", "JVM 本身崩了"},
        };
        for (String[] c : cases) {
            Crash.Verdict v = Crash.explain("header\n" + c[0] + "\r\nfooter");
            assertEquals(c[0], c[1], v.head);
            assertTrue(c[0], !v.why.isEmpty() && !v.fix.isEmpty());
            assertEquals(c[0], "[" + c[0] + "]", v.hits.toString());
        }
        // A log that matches both memory and missing class is labelled as out of memory.
        assertEquals("内存不够", Crash.explain("OutOfMemoryError\nClassNotFoundException").head);
    }

    @Test
    public void theSystemDetailsSectionDecidesNoCategory() {
        // The System Details lines mention LWJGL and OpenGL yet give no graphics verdict, while
        // the same section after a real GLFW error still gives 图形层报错.
        String details = "\n-- System Details --\nDetails:\n\tBackend library: LWJGL version 3.3.1\n"
                + "\tGL Caps: Using framebuffer using OpenGL 3.2\n";
        Crash.Verdict v = Crash.explain("Description: Ticking entity\n\njava.lang.NullPointerException: boom\n\tat a.b\n" + details);
        assertEquals("未归类的崩溃", v.head);
        assertEquals("[java.lang.NullPointerException: boom]", v.hits.toString());
        assertEquals("图形层报错", Crash.explain("GLFW error 65542: EGL not available" + details).head);
    }

    @Test
    public void anUnknownCrashGathersExceptionLinesOrElseCausedBy() {
        // The exception line is collected with its leading spaces trimmed, and the "at" and
        // "Caused by" lines are left out; a "Caused by" line is collected only when no exception
        // line is found.
        Crash.Verdict v = Crash.explain("a\n  java.lang.IllegalStateException: boom\n"
                + "\tat jdk.internal.loader.ClassLoaders$AppClassLoader.loadClass(ClassLoaders.java:188)\nCaused by: y");
        assertEquals("未归类的崩溃", v.head);
        assertEquals("[java.lang.IllegalStateException: boom]", v.hits.toString());
        assertEquals("[Caused by: a thing]", Crash.explain("Caused by: a thing\nmore").hits.toString());
        StringBuilder many = new StringBuilder();
        // Nine lines ending in "Exception" are capped at six hits.
        for (int i = 0; i < 9; i++) many.append("E").append(i).append("Exception\n");
        assertEquals(6, Crash.explain(many.toString()).hits.size());
    }
}

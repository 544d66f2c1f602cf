/*
 * Turns the text of a crash report into a Verdict: a headline, a cause, a next step and up to six
 * matching lines. explain cuts the report at its System Details section, lowercases it and tests
 * categories in a fixed order, so only the first category that matches is used. That category then
 * asks hit for lines holding its keys in the original-case text. When none are found, lines with
 * "Exception" and then lines with "Caused by" are tried instead.
 */
package com.bradator.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class Crash {

    private Crash() {}

    static final class Verdict {
        String head = "";        // 结论一句话
        String why = "";          // 原因说明
        String fix = "";         // 下一步
        /**
         * hit fills this with distinct trimmed lines, each at most 200 characters plus an
         * ellipsis, never more than six.
         */
        List<String> hits = new ArrayList<String>(); // 命中的关键行摘要
    }

    /** 读一份崩溃日志，给出判定。日志为空返回“没有崩溃记录”的判定。 */
    static Verdict explain(String log) {
        Verdict v = new Verdict();
        // Null and whitespace-only input both give this fixed verdict with no hits.
        if (log == null || log.trim().isEmpty()) {
            v.head = "没有崩溃记录";
            v.why = "crash-reports 是空的，说明最近一次不是“游戏崩了”，更像是被系统杀掉或者根本没起来。";
            v.fix = "先确认版本完整性，再排除是不是内存给太少。";
            return v;
        }
        // Every client crash report ends with a System Details section that names LWJGL and
        // OpenGL, so only the report above it is read; a log without one is read whole.
        int details = log.indexOf("-- System Details --");
        if (details >= 0) log = log.substring(0, details);
        // Detection uses this lowercased copy, but hit searches the original log case-sensitively,
        // so a category can match while its keys find nothing: a log saying "Duplicate Mod"
        // matches category 4 but neither of its keys.
        String lo = log.toLowerCase();

        // 1) 内存不够
        if (lo.contains("outofmemoryerror") || lo.contains("java heap space")) {
            // Order settles overlaps: a log containing both OutOfMemoryError and
            // NoClassDefFoundError is reported as a memory problem, because this test comes first.
            v.head = "内存不够";
            v.why = "JVM 在扩容堆的时候撞上了上限（OutOfMemoryError）。";
            v.fix = "把内存调小一档反而更稳：手机上给 2048 就够，别填 8G；同时关掉后台别的应用。";
            hit(v, log, "OutOfMemoryError");
            // Every line found by this key also contains the first key, so the contains check in
            // hit drops these as duplicates.
            hit(v, log, "java.lang.OutOfMemoryError");
        }
        // 2) Java 版本不对：UnsupportedClassVersionError
        else if (lo.contains("unsupportedclassversionerror")) {
            v.head = "Java 版本不对";
            v.why = "这个版本需要的 Java 比当前运行时新（UnsupportedClassVersionError）。";
            v.fix = "换对应 Java 版本的运行时：1.16.5 及以前用 8，1.17 用 16，1.18 之后用 17。";
            hit(v, log, "UnsupportedClassVersionError");
        }
        // 3) 模组缺前置：ModResolutionException / Missing or unsupported mandatory dependencies
        else if (lo.contains("missing or unsupported mandatory dependencies")
              || lo.contains("modresolutionexception")
              || (lo.contains("requires") && lo.contains("which is missing"))) {
            // The third test needs only both phrases somewhere in the report, not in the same
            // sentence.
            v.head = "模组缺前置";
            v.why = "加载器在解析依赖时发现某个模组要的前置没装，直接中止启动。";
            v.fix = "到模组页点「查依赖」，把列出来的前置补齐；名字对不上就按 id 去搜。";
            hit(v, log, "ModResolutionException");
            hit(v, log, "Missing or unsupported mandatory dependencies");
        }
        // 4) 重复模组：DuplicateModsFoundException / duplicate mod
        else if (lo.contains("duplicate mod") || lo.contains("duplicatemodsfoundexception")) {
            v.head = "模组装重了";
            v.why = "同一个 mod id 存在两份 jar，加载器不知道该用哪个。";
            v.fix = "到模组页点「查冲突」，把重复的那份删掉或禁用。";
            hit(v, log, "DuplicateModsFoundException");
            hit(v, log, "duplicate mod");
        }
        // 5) Mixin 注入失败：Mixin apply failed / Critical injection failure
        else if (lo.contains("mixin") && (lo.contains("apply") || lo.contains("injection")
                || lo.contains("critical injection failure"))) {
            // The words "mixin" and "apply" or "injection" may appear anywhere in the report, not
            // necessarily on the same line.
            v.head = "Mixin 注入失败";
            v.why = "某个模组要改的目标方法和游戏版本对不上（常见于模组版本装错或跨大版本）。";
            v.fix = "把这个版本的模组换成对应游戏版本的；不确定就先开安全模式一个个排。";
            hit(v, log, "Mixin apply failed");
            hit(v, log, "Critical injection failure");
        }
        // 6) NoSuchMethodError / NoClassDefFoundError / ClassNotFoundException
        else if (lo.contains("nosuchmethoderror") || lo.contains("noclassdeffounderror")
              || lo.contains("classnotfoundexception")) {
            // ClassNotFoundException triggers this category but is not a hit key, so its lines
            // come only from the Exception fallback below.
            v.head = "缺类或缺库";
            v.why = "启动时找不到某个类，通常是 libraries 没下全，或者模组装了个跟版本不匹配的。";
            v.fix = "先跑「完整性修复」补齐 libraries；还是这样就禁掉最近加的模组。";
            hit(v, log, "NoSuchMethodError");
            hit(v, log, "NoClassDefFoundError");
        }
        // 7) GLFW / 初始化窗口 / OpenGL 报错
        else if (lo.contains("glfw") || lo.contains("opengl") || lo.contains("lwjgl")
              || lo.contains("pixel format")) {
            // Because the System Details section was cut off, the LWJGL and OpenGL names it lists
            // cannot trigger this category.
            v.head = "图形层报错";
            v.why = "游戏在初始化窗口 / OpenGL 上下文时失败（GLFW、LWJGL、pixel format 都是这一层）。";
            v.fix = "安卓上多半是运行时和图形后端不配；桌面上则是显卡驱动。这一条不影响存档。";
            hit(v, log, "GLFW");
            hit(v, log, "OpenGL");
        }
        // 8) 写权限 / 读权限：AccessDenied
        else if (lo.contains("accessdenied") || lo.contains("permission denied")
              || lo.contains("eacces")) {
            v.head = "文件读写被拒";
            v.why = "游戏要写的目录没有权限（AccessDenied / EACCES）。";
            v.fix = "确认已给「所有文件访问权限」，或者把游戏目录指到 Bradator 专属目录。";
            hit(v, log, "AccessDeniedException");
            hit(v, log, "Permission denied");
        }
        // 9) 网络：UnknownHost / connect timed out / socket / SSL
        else if (lo.contains("unknownhost") || lo.contains("connect timed out")
              || lo.contains("socket") || SSL.matcher(lo).find()) {
            // "socket" is a plain substring test, so any word containing it lands here when no
            // earlier category matched; "ssl" counts only at the start of a word, not inside
            // "classloader".
            v.head = "网络问题";
            v.why = "认证或资源请求发不出去（UnknownHost / timeout / SSL）。";
            v.fix = "挂个加速器重试；离线启动不需要网络。";
            hit(v, log, "UnknownHostException");
            hit(v, log, "ConnectException");
        }
        // 10) 原生崩：SIGSEGV / hs_err
        else if (lo.contains("sigsegv") || lo.contains("hs_err")
              || lo.contains("native crash")) {
            v.head = "JVM 本身崩了";
            v.why = "不是 Java 抛异常，是原生代码遇到 SIGSEGV，通常是图形驱动或原生库的问题。";
            v.fix = "换一版运行时（8 / 17 都试），或者禁掉带原生库的模组。";
            hit(v, log, "SIGSEGV");
            hit(v, log, "EXCEPTION_ACCESS_VIOLATION");
        }
        else {
            // 11) 兜底
            v.head = "未归类的崩溃";
            // No category matched, so any hits come only from the fallbacks below.
            v.why = "报错不在已知的几类里，得看第一段 Exception 具体说了什么。";
            v.fix = "把下面的原文对一下「Caused by:」后面那句，通常是真正的原因。";
        }
        // 一行都没命中时，退回抠 Exception 行和 Caused by 行
        if (v.hits.isEmpty()) hit(v, log, "Exception");
        // This runs only when no line contained "Exception"; if neither key occurs, hits stays
        // empty.
        if (v.hits.isEmpty()) hit(v, log, "Caused by");
        return v;
    }

    /**
     * The pattern is applied to the lowercased text, so it also catches SSLHandshakeException and
     * javax.net.ssl.
     */
    private static final Pattern SSL = Pattern.compile("\\bssl");

    private static void hit(Verdict v, String log, String key) {
        if (v.hits.size() >= 6) return;
        // Lines are split on \n only; trim then removes any trailing \r before the comparison.
        for (String line : log.split("\n")) {
            if (line == null) continue;
            if (!line.contains(key)) continue;
            String s = line.trim();
            // Lines longer than 200 characters are cut to 200 and marked with an ellipsis, so two
            // long lines sharing their first 200 characters count as one hit.
            if (s.length() > 200) s = s.substring(0, 200) + "…";
            if (!v.hits.contains(s)) v.hits.add(s);
            // The limit of six applies across all hit calls for one verdict, so keys checked later
            // may add nothing.
            if (v.hits.size() >= 6) return;
        }
    }
}

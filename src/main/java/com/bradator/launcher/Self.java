/*
 * Fetches a small JSON document describing the newest launcher build and compares dotted version
 * strings so a caller can tell whether the fetched ver is newer.
 */
package com.bradator.launcher;

import java.util.Map;

/**
 * 启动器自身更新：读一份版本 JSON，比对版本号。
 *
 * ===== version.json 格式 =====
 * {
 *   "ver":  "1.8.0",                 // 版本号，按点分段比较，每段取开头的数字
 *   "url":  "https://.../vc.apk",    // APK 下载地址
 *   "note": "..."                    // 可选，给用户看的更新说明
 * }
 */
final class Self {

    private Self() {}

    static final class Info {
        String ver = "", url = "", note = "";
    }

    /**
     * 拉版本信息。出错或空直接返回 null（由上层决定是否提示）。
     * url 字段原样返回。
     */
    static Info check(String versionUrl) {
        try {
            if (versionUrl == null || versionUrl.trim().isEmpty()) return null;
            String body = Dl.getText(versionUrl.trim());
            Map<String, Object> m = Dl.J.map(Dl.J.parse(body));
            // A body that is not a JSON object gives null; absent fields become empty strings
            // through nz.
            if (m == null) return null;
            Info i = new Info();
            i.ver = nz(Dl.J.str(m, "ver"));
            i.url = nz(Dl.J.str(m, "url"));
            i.note = nz(Dl.J.str(m, "note"));
            return i;
        } catch (Exception e) { return null; }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /** 比较版本号："1.10.0" > "1.8.0"，取数字块逐位比。>0 表示 a 新。 */
    static int cmp(String a, String b) {
        String[] pa = (a == null ? "" : a).split("\\.");
        String[] pb = (b == null ? "" : b).split("\\.");
        // Missing segments count as 0, so '1.8' equals '1.8.0'; for '1.10.0' against '1.8.0' the
        // second segment gives 10 > 8, returning 1.
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = num(pa, i), y = num(pb, i);
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }

    private static int num(String[] p, int i) {
        if (i >= p.length) return 0;
        // Everything from the first non-digit is cut, so '2rc1' reads as 2, while 'rc1', an empty
        // segment or a number too large for int reads as 0.
        try { return Integer.parseInt(p[i].replaceAll("[^0-9].*$", "")); }
        catch (Exception e) { return 0; }
    }
}

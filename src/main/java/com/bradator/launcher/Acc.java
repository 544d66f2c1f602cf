/*
 * Keeps a list of player accounts in one SharedPreferences string, one account per line as name,
 * tab, UUID, and keeps the current account name under a separate key. Each change reads the whole
 * list with load, edits it in memory and rewrites it with store, so add and remove always replace
 * the full stored value. setCur also copies the name into the "nick" preference.
 */
package com.bradator.launcher;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 多账户存储与切换。每个账户 = 玩家名 + 离线 UUID。
 * 当前账户同时写入 nick 偏好。
 */
final class Acc {
    private static final String KEY = "accs";
    private static final String CUR = "cur_acc";

    private Acc() {}

    static final class A {
        String name;
        String uuid;
    }

    /** 读取账户列表，每行 "名字\tUUID"。 */
    static List<A> load(SharedPreferences prefs) {
        List<A> list = new ArrayList<>();
        String raw = prefs.getString(KEY, "");
        if (raw == null) raw = "";
        // An empty stored value splits into one blank line, which is skipped, so it yields an
        // empty list; "Steve\tabc\nAlex" yields Steve with uuid abc and Alex with a UUID from
        // Core.offlineUuid.
        for (String line : raw.split("\n")) {
            if (line == null || line.trim().isEmpty()) continue;
            String[] parts = line.split("\t");
            if (parts.length < 1 || parts[0].trim().isEmpty()) continue;
            A a = new A();
            a.name = parts[0];
            a.uuid = parts.length > 1 ? parts[1] : Core.offlineUuid(parts[0]);
            list.add(a);
        }
        return list;
    }

    static A make(String name) {
        A a = new A();
        a.name = name;
        a.uuid = Core.offlineUuid(name);
        return a;
    }

    static void store(SharedPreferences prefs, List<A> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            A a = list.get(i);
            if (i > 0) sb.append("\n");
            sb.append(a.name).append('\t');
            // A null or empty uuid is filled from the name on write, so every stored line has a
            // second field after the tab.
            sb.append(a.uuid != null && !a.uuid.isEmpty() ? a.uuid : Core.offlineUuid(a.name));
        }
        prefs.edit().putString(KEY, sb.toString()).apply();
    }

    /** 添加账户。已存在则忽略。 */
    static void add(SharedPreferences prefs, String name) {
        List<A> list = load(prefs);
        for (A a : list) {
            // Names compare ignoring case, so adding "steve" while "Steve" is stored changes
            // nothing.
            if (a.name.equalsIgnoreCase(name)) return;
        }
        A a = new A();
        a.name = name;
        a.uuid = Core.offlineUuid(name);
        list.add(a);
        store(prefs, list);
    }

    /** 删除账户。如果是当前账户，清空当前账户。 */
    static void remove(SharedPreferences prefs, String name) {
        List<A> list = load(prefs);
        // Walking backwards lets removal happen in place without skipping the entry that slides
        // into a freed index; every case-insensitive match is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).name.equalsIgnoreCase(name)) list.remove(i);
        }
        store(prefs, list);
        if (name.equalsIgnoreCase(cur(prefs))) {
            prefs.edit().putString(CUR, "").apply();
        }
    }

    static String cur(SharedPreferences prefs) {
        return prefs.getString(CUR, "");
    }

    static void setCur(SharedPreferences prefs, String name) {
        prefs.edit().putString(CUR, name).apply();
        // 同步到 nick
        prefs.edit().putString("nick", name).apply();
    }
}

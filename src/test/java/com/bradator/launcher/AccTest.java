/*
 * Tests account storage in a private shared-preferences file: adding names, choosing the current
 * account, removing accounts, and the text that Acc keeps under the "accs" key. Each account is a
 * name paired with a uuid, and where no uuid is stored the tests expect the offline uuid derived
 * from the name.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccTest {
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bradator", Context.MODE_PRIVATE);

    /**
     * Joins the account names with single spaces so a whole list can be compared as one string,
     * e.g. Steve and Alex give "Steve Alex"; trim drops the trailing space, and an empty list
     * gives "".
     */
    static String names(List<Acc.A> list) {
        StringBuilder sb = new StringBuilder();
        for (Acc.A a : list) sb.append(a.name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void accountsAreAddedOnceSwitchedAndRemoved() {
        Acc.add(prefs, "Steve");
        // Adding "steve" after "Steve" adds nothing, so names match without regard to case and the
        // first spelling is the one kept.
        Acc.add(prefs, "steve");
        Acc.add(prefs, "Alex");
        List<Acc.A> list = Acc.load(prefs);
        assertEquals("Steve Alex", names(list));
        assertEquals(Core.offlineUuid("Alex"), list.get(1).uuid);

        Acc.setCur(prefs, "Alex");
        assertEquals("Alex", Acc.cur(prefs));
        assertEquals("Alex", prefs.getString("nick", ""));

        Acc.remove(prefs, "Steve");
        assertEquals("Alex", Acc.cur(prefs));
        // Removing "Steve" earlier left the current account alone; removing "ALEX" matches "Alex"
        // without regard to case and clears the current name to "".
        Acc.remove(prefs, "ALEX");
        assertEquals("", Acc.cur(prefs));
        assertEquals(0, Acc.load(prefs).size());
    }

    @Test
    public void storeFillsAMissingUuidAndLoadDerivesOneForALineWithoutIt() {
        Acc.A a = Acc.make("Zed");
        a.uuid = null;
        Acc.store(prefs, java.util.Arrays.asList(a));
        assertEquals("Zed\t" + Core.offlineUuid("Zed"), prefs.getString("accs", ""));

        // Each stored line is a name, a tab and a uuid, and blank or whitespace-only lines are
        // skipped; "Bob" has no tab and gets a uuid derived from its name, while "Eve" keeps
        // "fixed-id".
        prefs.edit().putString("accs", "Bob\n\n  \nEve\tfixed-id").commit();
        List<Acc.A> list = Acc.load(prefs);
        assertEquals("Bob Eve", names(list));
        assertEquals(Core.offlineUuid("Bob"), list.get(0).uuid);
        assertEquals("fixed-id", list.get(1).uuid);
    }
}

/*
 * Parses one JSON text with both MiniJson and Dl.J, then checks how each types numbers and how
 * their getters fall back on a wrong type.
 */
package com.bradator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MiniJsonTest {
    /**
     * A leading space and trailing text are accepted, and besides the usual escapes the string
     * holds \q, which comes out as a plain q.
     */
    static final String DOC = " {\"s\":\"a\\\"b\\\\c\\/d\\n\\u00e9\\q\",\"n\":12,\"neg\":-3,\"d\":-1.5e2,\"f\":2.9,"
            + "\"t\":true,\"no\":false,\"z\":null,\"a\":[1, {\"k\":[]}, \"x\"],\"o\":{}} trailing";

    @Test
    public void parseGivesMapsListsStringsNumbersAndLiterals() {
        Map<String, Object> m = MiniJson.obj(MiniJson.parse(DOC));
        assertEquals("a\"b\\c/d\né" + "q", MiniJson.str(m.get("s"), null));
        assertEquals(Long.valueOf(12), m.get("n"));
        assertEquals(-3L, MiniJson.num(m.get("neg"), 0));
        // MiniJson keeps plain integers as Long and values with an exponent or fraction as Double,
        // and num truncates 2.9 to 2.
        assertEquals(Double.valueOf(-150.0), m.get("d"));
        assertEquals(2L, MiniJson.num(m.get("f"), 0));
        assertTrue(MiniJson.bool(m.get("t"), false));
        assertEquals(false, MiniJson.bool(m.get("no"), true));
        assertTrue(m.containsKey("z"));
        assertNull(m.get("z"));
        List<Object> a = MiniJson.arr(m.get("a"));
        assertEquals(3, a.size());
        assertEquals(0, MiniJson.arr(MiniJson.obj(a.get(1)).get("k")).size());
        assertTrue(MiniJson.obj(m.get("o")).isEmpty());
        // str of a Long gives the default, and obj and arr give null for the wrong container.
        assertEquals("dflt", MiniJson.str(m.get("n"), "dflt"));
        assertEquals(7, MiniJson.num("7", 7));
        assertNull(MiniJson.obj(a));
        assertNull(MiniJson.arr(m));
    }

    @Test
    public void dlJsonGivesEveryNumberAsDouble() {
        Map<String, Object> m = Dl.J.map(Dl.J.parse(DOC));
        // Dl.J stores every number as Double, num truncates -150.0 to -150, and a non-number
        // yields 0 while a non-string yields a null str.
        assertEquals(Double.valueOf(12), m.get("n"));
        assertEquals(-150L, Dl.J.num(m, "d"));
        assertEquals("a\"b\\c/d\né" + "q", Dl.J.str(m, "s"));
        assertEquals(Boolean.TRUE, m.get("t"));
        assertNull(Dl.J.str(m, "n"));
        assertEquals(0, Dl.J.num(m, "s"));
        assertEquals(3, Dl.J.list(m.get("a")).size());
    }
}

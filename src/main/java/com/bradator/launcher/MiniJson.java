/*
 * Turns JSON text into nested HashMaps, ArrayLists, Strings, Long or Double numbers, Booleans and
 * null, and offers static helpers that cast such generic values or fall back to a default. parse
 * builds a Parser over the text, and every parse method moves one shared cursor. value looks at
 * the character under the cursor and hands off to object, array, string or number. Objects and
 * arrays call value again for each member, so nesting is handled by recursion.
 */
package com.bradator.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiny JSON parser producing generic Java objects: {@code Map<String,Object>},
 * {@code List<Object>}, {@code String}, {@code Number} (Long for integral,
 * Double otherwise), {@code Boolean}. Helpers safely pull typed values out of
 * those maps.
 */
public final class MiniJson {

    /**
     * Only the first value is read; whitespace around it is skipped and any later text is ignored.
     * Empty or all-blank input makes value's charAt throw StringIndexOutOfBoundsException.
     */
    public static Object parse(String s) {
        Parser p = new Parser(s);
        p.ws();
        Object v = p.value();
        p.ws();
        return v;
    }

    public static Map<String, Object> obj(Object o) {
        return (o instanceof Map) ? (Map<String, Object>) o : null;
    }

    public static List<Object> arr(Object o) {
        return (o instanceof List) ? (List<Object>) o : null;
    }

    public static String str(Object o, String dflt) {
        return (o instanceof String) ? (String) o : dflt;
    }

    /**
     * A Double is truncated by longValue, so 3.9 gives 3; a String such as "5" is not a Number and
     * yields dflt.
     */
    public static long num(Object o, long dflt) {
        if (o instanceof Number) return ((Number) o).longValue();
        return dflt;
    }

    public static boolean bool(Object o, boolean dflt) {
        return (o instanceof Boolean) ? (Boolean) o : dflt;
    }

    private static final class Parser {
        private final String s;
        /**
         * Cursor into s; each parse method returns with i just past the text it consumed, which is
         * where the caller continues.
         */
        private int i;

        Parser(String s) {
            this.s = s;
        }

        void ws() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') i++;
                else break;
            }
        }

        /**
         * JSON null comes back as Java null, so a key mapped to null is stored, yet get on it
         * looks the same as on a missing key.
         */
        Object value() {
            char c = s.charAt(i);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (c == 't' && s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (c == 'f' && s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (c == 'n' && s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            return number();
        }

        Map<String, Object> object() {
            Map<String, Object> m = new HashMap<String, Object>();
            i++; // {
            ws();
            if (s.charAt(i) == '}') {
                i++;
                return m;
            }
            for (;;) {
                ws();
                String k = string();
                ws();
                // Moves past one character, the ':' between key and value.
                i++; // :
                ws();
                Object v = value();
                m.put(k, v);
                ws();
                char c = s.charAt(i);
                if (c == ',') {
                    i++;
                    continue;
                }
                // Any character other than a comma ends the object and is stepped over as its
                // closing brace.
                i++; // }
                break;
            }
            return m;
        }

        List<Object> array() {
            List<Object> l = new ArrayList<Object>();
            i++; // [
            ws();
            if (s.charAt(i) == ']') {
                i++;
                return l;
            }
            for (;;) {
                ws();
                l.add(value());
                ws();
                char c = s.charAt(i);
                if (c == ',') {
                    i++;
                    continue;
                }
                // As in object, anything but a comma is taken as the closing bracket.
                i++; // ]
                break;
            }
            return l;
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            for (;;) {
                char c = s.charAt(i++);
                if (c == '"') break;
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            int cp = Integer.parseInt(s.substring(i, i + 4), 16);
                            sb.append((char) cp);
                            i += 4;
                            break;
                        default:
                            sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Scans greedily over digits, signs, '.', 'e' and 'E'. "-12" becomes Long -12 and "1e3"
         * becomes Double 1000.0; an integer beyond the long range makes Long.valueOf throw
         * NumberFormatException.
         */
        Object number() {
            int start = i;
            while (i < s.length()) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') i++;
                else break;
            }
            String tok = s.substring(start, i);
            if (tok.indexOf('.') >= 0 || tok.indexOf('e') >= 0 || tok.indexOf('E') >= 0) return Double.valueOf(tok);
            return Long.valueOf(tok);
        }
    }
}

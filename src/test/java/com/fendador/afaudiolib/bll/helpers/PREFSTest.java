/*
 * Exercises the static PREFS helpers under Robolectric: typed put and get round trips with
 * defaults, list-backed string and integer sets, batch string writes, and remove, reset and
 * contains. Every call is made without a context, so PREFS has to reach its store by itself.
 */
package com.fendador.afaudiolib.bll.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PREFSTest {

    @Test
    public void typedValuesRoundTrip() {
        // Before any put, a read gives back the default it was passed.
        assertEquals("none", PREFS.getString("s", "none"));
        assertEquals(4, PREFS.getInt("i", 4));

        PREFS.putString("s", "text");
        PREFS.putInt("i", 7);
        // 1L << 40 is 1099511627776, beyond int range, so a long that was narrowed to an int would
        // fail this check.
        PREFS.putLong("l", 1L << 40);
        PREFS.putBoolean("b", true);
        PREFS.putFloat("f", 1.5f);
        PREFS.putDouble("d", 0.25);

        assertEquals("text", PREFS.getString("s", null));
        assertEquals(7, PREFS.getInt("i", 0));
        assertEquals(1L << 40, PREFS.getLong("l", 0));
        assertTrue(PREFS.getBoolean("b", false));
        assertEquals(1.5f, PREFS.getFloat("f", 0), 0);
        // A double put under "d" can be read back through getFloat; 0.25 is exact as a float, so a
        // zero delta holds.
        assertEquals(0.25f, PREFS.getFloat("d", 0), 0);
    }

    @Test
    public void setsDropDuplicatesAndAnEmptyListWritesNothing() {
        // An absent key returns the given default list.
        assertEquals(Arrays.asList("x"), PREFS.getStringSet("names", new ArrayList<>(Arrays.asList("x"))));

        PREFS.putStringSet("names", new ArrayList<>(Arrays.asList("a", "b", "a")));
        // The list a, b, a comes back as two distinct strings; order is not checked, hence the
        // HashSet comparison.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(PREFS.getStringSet("names", null)));

        PREFS.putIntegerSet("ids", new ArrayList<>(Arrays.asList(3, 7, 3)));
        // Putting an empty list leaves the earlier 3 and 7 in place instead of clearing them.
        PREFS.putIntegerSet("ids", new ArrayList<Integer>());
        assertEquals(new HashSet<>(Arrays.asList(3, 7)), new HashSet<>(PREFS.getIntegerSet("ids", null)));
        assertEquals(Arrays.asList(1), PREFS.getIntegerSet("none", new ArrayList<>(Arrays.asList(1))));
        // A missing key with a null default gives an empty list, not null.
        assertTrue(PREFS.getIntegerSet("none", null).isEmpty());
    }

    @Test
    public void batchStringsSkipBlankKeysAndTrimValues() {
        HashMap<String, String> strings = new HashMap<>();
        // The value is trimmed on write, while the blank and empty keys are dropped, so contains
        // is false for both.
        strings.put("host", " 127.0.0.2 ");
        strings.put(" ", "blank");
        strings.put("", "empty");

        PREFS.putBatchStrings(strings);

        assertEquals("127.0.0.2", PREFS.getString("host", null));
        assertFalse(PREFS.contains(" "));
        assertFalse(PREFS.contains(""));
    }

    @Test
    public void removeResetAndContains() {
        PREFS.putInt("a", 1);
        PREFS.putInt("b", 2);
        assertTrue(PREFS.contains("a"));

        PREFS.remove("a");
        assertFalse(PREFS.contains("a"));
        assertTrue(PREFS.contains("b"));

        // reset clears every key, including ones that were never removed singly.
        PREFS.reset();
        assertFalse(PREFS.contains("b"));
    }
}

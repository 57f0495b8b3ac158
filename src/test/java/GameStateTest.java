/*
 * Exercises GameState as a mutable text buffer: %n placeholder substitution done in place on the
 * receiver, and the editing calls that a name entry uses. Each test builds fresh instances, so no
 * state carries from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameStateTest {

    private static GameState[] subs(String[] s) {
        GameState[] g = new GameState[s.length];
        for (int i = 0; i < s.length; i++) {
            g[i] = s[i] == null ? null : new GameState(s[i]);
        }
        return g;
    }

    @Test
    public void substituteReplacesEachPlaceholderInPlace() {
        // %1 appears twice and both copies are replaced, so placeholders may repeat and come in
        // any order.
        GameState t = new GameState("%1 beats %0, %1!");
        GameState r = t.substitute(subs(new String[] {"ACE", "PRO"}));
        assertSame(t, r);
        assertEquals("PRO beats ACE, PRO!", t.toString());
    }

    @Test
    public void substituteLeavesUnknownPlaceholdersAndPercentSigns() {
        // %2 has no entry in the one-element array, %x is not a digit, and the last % ends the
        // text, so all three stay as written.
        GameState t = new GameState("50% %2 %x %");
        t.substitute(subs(new String[] {"a"}));
        assertEquals("50% %2 %x %", t.toString());
    }

    @Test
    public void substituteDoesNotRescanInsertedTextAndNullIsEmpty() {
        GameState t = new GameState("[%0][%1]");
        t.substitute(subs(new String[] {"%1", null}));
        assertEquals("[%1][]", t.toString());
    }

    @Test
    public void substituteMayUseTheTextItself() {
        GameState t = new GameState("ab%0");
        // The replacement is the receiver itself, yet the inserted text is "ab%0" as it was before
        // the change, giving "abab%0".
        t.substitute(new GameState[] {t});
        assertEquals("abab%0", t.toString());
    }

    @Test
    public void editingNameEntry() {
        GameState name = new GameState(3);
        name.append("ACE");
        name.setCharAt(1, 'Z');
        assertEquals("AZE", name.toString());
        assertEquals("Z", name.substring(1, 2).toString());
        assertEquals("AZE", name.toString());

        GameState copy = new GameState("old");
        copy.clear();
        // appendFrom copies the characters, so changing name afterwards leaves copy unchanged.
        copy.appendFrom(name);
        name.setCharAt(0, ' ');
        assertEquals("AZE", copy.toString());
        assertEquals(3, copy.length());
    }

    @Test
    public void charArrayRangeAndNullString() {
        char[] digits = "x123y".toCharArray();
        // The arguments are offset 1 and count 3, which take "123" out of "x123y".
        assertEquals("123", new GameState(digits, 1, 3).toString());
        GameState empty = new GameState((String) null);
        assertEquals(0, empty.length());
        empty.append(null);
        assertEquals("", empty.toString());
    }
}

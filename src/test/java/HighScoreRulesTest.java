/*
 * Checks MenuScreen.insertHighScore against a five-entry table written into its private fields by
 * reflection before each test. Scores sit in settings slots 10 to 14 in falling order, beside the
 * matching highScoreNames; table() reads these same arrays, so it shows the changes
 * insertHighScore makes to them. A new entry is named AAA, the lowest entry drops off, and
 * highScoreRank holds the new index, or -1.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** MenuScreen.insertHighScore on the default table that MenuScreen.init sets up. */
public class HighScoreRulesTest {
    private int[] settings;
    private GameState[] names;

    @Before
    public void defaultTable() throws Exception {
        // Only slots 10 to 14 are used here; the rest stay zero.
        settings = new int[256];
        int[] scores = {700000, 600000, 500000, 250000, 100000};
        String[] initials = {"ACE", "PRO", "TOP", "HOT", "WIN"};
        names = new GameState[5];
        for (int i = 0; i < 5; i++) {
            settings[10 + i] = scores[i];
            names[i] = new GameState(initials[i]);
        }
        // the two tables are private and made by init, which needs a display
        set("settings", settings);
        set("highScoreNames", names);
    }

    private static void set(String field, Object value) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private String table() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            b.append(names[i]).append(' ').append(settings[10 + i]).append(i < 4 ? ", " : "");
        }
        return b.toString();
    }

    @Test
    public void aNewScoreTakesItsRankAndShiftsTheLowerOnesDown() {
        MenuScreen.insertHighScore(550000);
        assertEquals(2, MenuScreen.highScoreRank);
        assertEquals("ACE 700000, PRO 600000, AAA 550000, TOP 500000, HOT 250000", table());
        // 900000 beats every score, including the 550000 just added, so it goes to rank 0 and
        // pushes HOT off the table.
        MenuScreen.insertHighScore(900000);
        assertEquals(0, MenuScreen.highScoreRank);
        assertEquals("AAA 900000, ACE 700000, PRO 600000, AAA 550000, TOP 500000", table());
    }

    @Test
    public void aTieGoesBelowAndTheLastPlaceCanBeTaken() {
        MenuScreen.insertHighScore(600000);
        assertEquals(2, MenuScreen.highScoreRank);
        // After the tie, the last place is HOT 250000, and 250001 beats it by one, replacing it at
        // rank 4.
        MenuScreen.insertHighScore(250001);
        assertEquals(4, MenuScreen.highScoreRank);
        assertEquals("ACE 700000, PRO 600000, AAA 600000, TOP 500000, AAA 250001", table());
    }

    @Test
    public void aScoreThatBeatsNoneLeavesTheTable() {
        // Equalling the last score is not enough to enter the table.
        MenuScreen.insertHighScore(100000);
        assertEquals(-1, MenuScreen.highScoreRank);
        MenuScreen.insertHighScore(0);
        assertEquals(-1, MenuScreen.highScoreRank);
        assertEquals("ACE 700000, PRO 600000, TOP 500000, HOT 250000, WIN 100000", table());
    }
}

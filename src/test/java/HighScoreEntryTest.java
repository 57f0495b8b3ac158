/*
 * Plays an arcade game from the main menu to game over, using cheats first to reach a high score
 * and then to lose, and edits the three-letter name on the entry screen. letters reads the three
 * shown letters, and key checks them together with the cursor position after each press. The saved
 * rmsMenu record is then read back byte by byte to check the name and score at the new rank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An arcade game over that beats a score opens the three-letter name entry; the edited
 * name is saved in rmsMenu and shown in the table.
 */
public class HighScoreEntryTest {
    private static String letters() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            s.append(MenuScreen.build(null, 85, i).toString());
        }
        return s.toString();
    }

    private static void key(int code, String name, int position) throws Exception {
        GameHarness.press(code);
        assertEquals(name, letters());
        assertEquals(position, MenuScreen.vars[0]);
    }

    @Test
    public void arcadeGameOverEntersAndSavesTheName() throws Exception {
        GameHarness.startToMainMenu();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(8);
        GameHarness.cheat("#9908");
        assertTrue(Level.score >= 250000);
        // lose the level: the losing sweep, then game over
        GameHarness.cheat("#9903");
        GameHarness.waitFor("game over", new GameHarness.Check() { boolean ok() { return Level.phase == 4; } });
        int score = Level.score;
        Thread.sleep(700);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("name entry", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() == 5 && MenuScreen.screen == 5; }
        });
        int rank = MenuScreen.highScoreRank;
        // The default fourth score is 250000 and a tie goes below it, so exactly 250000 takes rank
        // 4 and anything higher takes rank 3.
        assertTrue("rank " + rank, rank == 3 || rank == 4);
        assertEquals("" + score, MenuScreen.build(null, 80, rank).toString());
        assertEquals("AAA", letters());

        key(GameHarness.UP, "BAA", 0);
        key(GameHarness.UP, "CAA", 0);
        key(GameHarness.RIGHT, "CAA", 1);
        // Down from A gives a space and then Z, so the space sits between Z and A in the letter
        // cycle.
        key(GameHarness.DOWN, "C A", 1);
        key(GameHarness.DOWN, "CZA", 1);
        key(GameHarness.RIGHT, "CZA", 2);
        key(GameHarness.CLEAR, "CZ ", 2);
        // The cursor stops at the last letter instead of wrapping.
        key(GameHarness.RIGHT, "CZ ", 2);
        key(GameHarness.LEFT, "CZ ", 1);
        // the first confirm slides the panel away, the second shows the table and saves
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("table", new GameHarness.Check() { boolean ok() { return MenuScreen.screen == 3; } });
        byte[] saved = GameHarness.record("rmsMenu");
        // Each entry takes 10 bytes after a 4-byte start: three letters as 2-byte values, then the
        // score as an int at offset 6.
        int at = 4 + rank * 10;
        assertEquals("CZ ", new String(new char[] {(char) ResourceReader.readShort(saved, at, false),
            (char) ResourceReader.readShort(saved, at + 2, false), (char) ResourceReader.readShort(saved, at + 4, false)}));
        assertEquals(score, ResourceReader.readInt(saved, at + 6));
        assertTrue(MenuScreen.build(null, 75, rank).toString().endsWith("CZ "));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An arcade game as the player gets it, keys through the emulator. */
public class ArcadeTest {
    @Test
    public void rowsComeALevelUpEveryTenShotsNineDigitScoreAndGameOverGoesToTheHighScores() throws Exception {
        GameHarness.startToMainMenu();
        LevelRig.toArcade();
        assertTrue(Level.arcadeMode);
        // An arcade game starts with the score shown as nine zero-padded digits.
        assertEquals("000000000", GameHarness.field(BubbleGame.class, "scoreText").toString());
        // three full rows under the ceiling
        for (int c = 0; c < 13; c++) {
            // Rows 2 and 4 are checked in all 13 slots; live excludes popped, falling and lost
            // bubbles.
            assertTrue(LevelRig.live(2, c) && LevelRig.live(4, c));
        }

        // the last shot of level 0 and of the row count: a row comes and the level goes up
        Level.piecesToLevelUp = 1;
        Level.piecesToScroll = 1;
        // row 4 takes a colour that is not the shot's, so the shot sticks under it and nothing pops or falls
        for (int c = 0; c < Level.cells[4].length; c++) {
            LevelRig.put(4, c, (Level.currentPiece[2] + 1) % 7);
        }
        // The row array is kept so that the arriving row can be shown to push it down by reference
        // rather than by copying.
        int[][] firstRow = Level.cells[2];
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // Phase 7 means waiting for a shot, so the new row and the level-up are both done by then.
        GameHarness.waitFor("level 1", new GameHarness.Check() { boolean ok() { return Level.levelIndex == 1 && Level.phase == 7; } });
        assertEquals(10, Level.piecesToLevelUp);
        assertEquals(8, ((Integer) GameHarness.field(BubbleGame.class, "state")).intValue());
        assertSame(firstRow, Level.cells[3]);
        for (int c = 0; c < Level.cells[2].length; c++) {
            assertTrue(Level.cells[2][c][2] != -1);
        }
        assertEquals(2, Level.scrollCount);
        // Two drops of 4434 each: 2 × 4434 = 8868.
        assertEquals(8868, Level.scrollY);
        assertEquals(Level.piecesPerScroll(), Level.piecesToScroll);

        // nine digits
        Level.score = 987654321;
        // The shown text is rebuilt by the game loop on its own thread, so this polls instead of
        // asserting once.
        GameHarness.waitFor("the score shown", new GameHarness.Check() { boolean ok() {
            try {
                return "987654321".equals(GameHarness.field(BubbleGame.class, "scoreText").toString());
            } catch (Exception e) {
                return false;
            }
        } });

        // a chain down the middle to row 12: the shot sticks on the line and the game is over
        int colour = Level.currentPiece[2];
        for (int row = 5; row <= 12; row++) {
            // The column follows the row's width so that the chain stays joined down the middle.
            // The colours alternate between colour+1 and colour+2 (mod 7), never the shot's
            // colour, so nothing pops.
            LevelRig.put(row, Level.isNarrowRow(row) ? 6 : 5, (colour + 1 + (row & 1)) % 7);
        }
        LevelRig.refresh();
        GameHarness.press(GameHarness.FIRE);
        // Phase 4 is game over.
        LevelRig.waitPhase(4);
        Thread.sleep(700);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(5);
        assertEquals(5, MenuScreen.screen);
        // 987654321 beats every score in the table, so it takes rank 0.
        assertEquals(0, MenuScreen.highScoreRank);
    }
}

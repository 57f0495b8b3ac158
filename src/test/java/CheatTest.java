import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-level cheat codes typed on the keypad, in arcade and in a story round. */
public class CheatTest {
    @Test
    public void cheatCodesAddScoreToggleFpsSetTheLastShotWinAndLose() throws Exception {
        GameHarness.startToMainMenu();
        LevelRig.toArcade();
        // #9908 adds 250000 in arcade; #9902 does not win an arcade game
        int score = Level.score;
        // The code is typed as keypad keys, one character at a time.
        GameHarness.cheat("#9908");
        assertEquals(score + 250000, Level.score);
        GameHarness.cheat("#9902");
        // The phase is still 7 (waiting for a shot): in arcade #9902 leaves the game running.
        assertEquals(7, Level.phase);

        // to a story round through the arcade pause menu's main menu item
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScene(9);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(5);
        LevelRig.toStoryLevel();

        // #9908 does nothing in a story round; #9901 switches the fps counter on and off
        GameHarness.cheat("#9908");
        // The story round starts at 0 and #9908 leaves it there.
        assertEquals(0, Level.score);
        GameHarness.cheat("#9901");
        assertTrue(((Boolean) GameHarness.field(GameScreen.class, "showFps")).booleanValue());
        GameHarness.cheat("#9901");
        assertFalse(((Boolean) GameHarness.field(GameScreen.class, "showFps")).booleanValue());

        // #9904: the next shot is the last before the ceiling drops (the strong shake)
        GameHarness.cheat("#9904");
        assertEquals(1, Level.piecesToScroll);
        // Warning 2 is the strong shake that comes before the last shot.
        assertEquals(2, Level.getScrollWarning());

        // #9902 wins the round; the next round follows
        GameHarness.cheat("#9902");
        // Phase 3 is a won round.
        assertEquals(3, Level.phase);
        Thread.sleep(700);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("round 2", new GameHarness.Check() {
            // Stage steps count from 0, so step 1 is round 2.
            boolean ok() { return GameScreen.getScene() == 8 && Stage.getCurrentStep() == 1; }
        });
        LevelRig.toShot();

        // #9903 loses it: the losing sweep, then the lost round
        GameHarness.cheat("#9903");
        // Phase 6 is the lost story round, reached only after the sweep.
        LevelRig.waitPhase(6);
        int swept = 0;
        for (int r = 0; r < 14; r++) {
            for (int c = 0; c < Level.cells[r].length; c++) {
                if (Level.cells[r][c][2] != -1) {
                    // Flag 64 marks a bubble the sweep has reached.
                    assertTrue("not swept " + r + "," + c, Level.hasFlag(Level.cells[r][c], 64));
                    swept++;
                }
            }
        }
        // This guards against an empty grid passing the loop above trivially.
        assertTrue(swept > 0);
    }
}

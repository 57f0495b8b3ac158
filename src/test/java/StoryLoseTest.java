import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A lost level sweeps the board, then offers retry, map and main menu (menu03 screen 5). */
public class StoryLoseTest {
    /** Fires with the ceiling dropping after every shot (#9904) until the bubbles reach the bottom. */
    private static void loseByTheCeiling() throws Exception {
        // Gives up after 40 s and polls every 50 ms until phase 5, the loss.
        for (long end = System.currentTimeMillis() + 40000; Level.phase != 5; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no loss, phase " + Level.phase);
            }
            if (Level.phase == 7) {
                // Entered at phase 7, once before each shot, so the ceiling drops after every
                // shot.
                GameHarness.cheat("#9904");
            }
            // Fire is pressed at phase 7 to shoot and below phase 3 to get past the intros.
            if (Level.phase == 7 || Level.phase < 3) {
                GameHarness.press(GameHarness.FIRE);
            }
        }
    }

    private static void toLostMenu() throws Exception {
        StoryPlay.waitPhase(6);
        // Fire at phase 6 leads to the lost menu, scene 9 screen 5.
        StoryPlay.key(StoryPlay.FIRE, 9, 5);
    }

    @Test
    public void lostLevelRetriesGoesToTheMapOrToTheMainMenu() throws Exception {
        GameHarness.startToMainMenu();
        StoryPlay.newStoryToMap();
        StoryPlay.playSelected();
        StoryPlay.winRound();
        GameHarness.waitScene(8);
        loseByTheCeiling();
        toLostMenu();
        // retry (first item) plays the same round again from a zero score
        StoryPlay.key(StoryPlay.FIRE, "the retry", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() != 9; }
        });
        GameHarness.waitScene(8);
        assertEquals(0, Stage.getCurrentLevel());
        // The round won before is step 0, so the retry is step 1 of level 0.
        assertEquals(1, Stage.getCurrentStep());
        assertEquals(0, Level.score);
        // Brings the round back to phase 6 without playing it.
        GameHarness.cheat("#9903");
        toLostMenu();
        // map (second item): the planet panel of the level, nothing cleared
        StoryPlay.keyToItem(GameHarness.DOWN, 1);
        StoryPlay.key(StoryPlay.FIRE, "the map", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() != 9; }
        });
        StoryPlay.waitScreen(12, 6);
        assertEquals(0, Stage.getCurrentLevel());
        // Still only unlocked (8): a lost round does not clear the level.
        assertEquals(8, StoryPlay.saved(0));
        StoryPlay.playFromPanel();
        GameHarness.cheat("#9903");
        toLostMenu();
        // main menu (third item)
        StoryPlay.keyToItem(GameHarness.DOWN, 1);
        // The cursor goes one item at a time, each key held until it arrives.
        StoryPlay.keyToItem(GameHarness.DOWN, 2);
        StoryPlay.key(StoryPlay.FIRE, "the main menu", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() != 9; }
        });
        StoryPlay.waitScreen(5, 1);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** New story or continue, the film and pages, the map cursor, the planet panel. */
public class StoryStartTest {
    @Test
    public void newStoryPagesContinueMapAndPanelStartAMoon() throws Exception {
        GameHarness.startToMainMenu();
        // no progress yet: only "new story" (screen 7)
        StoryPlay.key(StoryPlay.FIRE, 5, 7);
        StoryPlay.key(StoryPlay.FIRE, 12, 0);
        assertFalse(Stage.isStarted());
        StoryPlay.key(StoryPlay.FIRE, 12, 1);
        StoryPlay.key(StoryPlay.FIRE, 12, 2);
        // past the first page the story is started and saved: levels 0 and 5 unlocked
        assertEquals(8, StoryPlay.saved(0));
        // Level 5 heads the second group of five on the map, so it opens together with level 0.
        assertEquals(8, StoryPlay.saved(5));
        // Level 1 stays locked until the planet of level 0 is cleared.
        assertEquals(0, StoryPlay.saved(1));
        StoryPlay.key(StoryPlay.FIRE, 12, 3);
        // back goes to the page before, and from the film to the main menu
        for (int screen = 2; screen >= 0; screen--) {
            StoryPlay.key(StoryPlay.BACK, 12, screen);
        }
        StoryPlay.key(StoryPlay.BACK, 5, 1);
        // with progress: continue (screen 6, first item) goes straight to the map
        StoryPlay.key(StoryPlay.FIRE, 5, 6);
        StoryPlay.key(StoryPlay.FIRE, 12, 3);
        // up from level 0 passes the locked levels 2 and 1: the selection stays on level 0
        StoryPlay.hold(GameHarness.UP, 1500);
        assertEquals(0, Stage.getCurrentLevel());
        // right, level 5 is the nearest unlocked one, and confirm snaps the cursor onto it
        StoryPlay.moveCursorTo(5, GameHarness.RIGHT);
        StoryPlay.key(StoryPlay.FIRE, 12, 6);
        assertEquals(5, Stage.getCurrentLevel());
        assertEquals(0, Stage.getCurrentStep());
        StoryPlay.key(StoryPlay.BACK, 12, 3);
        StoryPlay.key(StoryPlay.FIRE, 12, 6);
        // down to the moons, right picks moon 1, 2 and round again to 0; up is the planet
        int[] keys = {GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT,
            GameHarness.UP, GameHarness.DOWN, GameHarness.RIGHT};
        // These are the selection steps: the planet is step 0 and moons 0, 1 and 2 are steps 3, 5
        // and 7. Right from moon 2 (step 7) wraps to moon 0 (step 3).
        int[] steps = {3, 5, 7, 3, 0, 3, 5};
        for (int i = 0; i < keys.length; i++) {
            StoryPlay.keyToStep(keys[i], steps[i]);
        }
        StoryPlay.playFromPanel();
        assertEquals(5, Stage.getCurrentLevel());
        assertEquals(5, Stage.getCurrentStep());
        // moon 1 of level 5 has the step byte 0x21: level kind 2
        assertEquals(2, Level.levelMode);
    }
}

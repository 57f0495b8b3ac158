import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A story round as the player gets it, keys through the emulator. */
public class StoryLevelTest {
    @Test
    public void aRoundLoadsWithATipIntroducesItselfAimsFiresBouncesSticksAndPops() throws Exception {
        GameHarness.startToMainMenu();
        LevelRig.toStoryLoading();
        // the loading screen picks one of the six tips
        GameHarness.waitFor("a loading tip", new GameHarness.Check() { boolean ok() {
            try {
                int tip = ((Integer) GameHarness.field(MenuScreen.class, "loadingTip")).intValue();
                return GameScreen.getScene() == 6 && tip >= 1 && tip <= 6;
            } catch (Exception e) {
                return false;
            }
        } });
        // the versus intro (phase 0), then the round intro "Round 1"
        GameHarness.waitScene(8);
        // Fire is pressed until the versus intro gives way to phase 1.
        while (Level.phase == 0) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(1, Level.phase);
        assertTrue(BubbleGame.hasState());
        assertEquals(MenuScreen.build(null, 128, 0).toString(), GameHarness.field(BubbleGame.class, "hudLabelA").toString());
        LevelRig.toShot();

        // aim: left to the stop, a little right, up centres; right to the stop
        LevelRig.hold(GameHarness.LEFT, 1300);
        assertEquals(-106, Level.tilt);
        LevelRig.hold(GameHarness.RIGHT, 300);
        assertTrue(Level.tilt > -106 && Level.tilt < 0);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, Level.tilt);
        LevelRig.hold(GameHarness.RIGHT, 1300);
        assertEquals(106, Level.tilt);

        // fire a colour the round does not hold hard left: it flies, bounces off the wall and sticks
        LevelRig.hold(GameHarness.LEFT, 1300);
        int cells = LevelRig.liveCount();
        // Colour 6 is not in the round, so it cannot pop: exactly one 6 on the grid afterwards
        // shows the bubble stuck.
        Level.currentPiece[2] = 6;
        int[] xs = LevelRig.fireAndTrack();
        assertTrue(xs.length > 4);
        int min = Integer.MAX_VALUE, at = 0;
        // The last position is left out so that xs[at + 1] always exists.
        for (int i = 0; i < xs.length - 1; i++) {
            if (xs[i] < min) {
                min = xs[i];
                at = i;
            }
        }
        // closest to the left wall line (one radius in) without passing it, then back to the right
        assertTrue("closest to the wall " + min, min >= 2304 && min < 2304 + 7680);
        // Positions both before and after the minimum lie further right, which shows a bounce and
        // not a stop at the wall.
        assertTrue(xs[0] > min && xs[at + 1] > min);
        LevelRig.waitPhase(7);
        assertEquals(cells + 1, LevelRig.liveCount());
        int sixes = 0;
        for (int r = 0; r < 14; r++) {
            for (int c = 0; c < Level.cells[r].length; c++) {
                if (LevelRig.type(r, c) == 6) sixes++;
            }
        }
        assertEquals(1, sixes);

        // straight up under two 2s: three of a colour pop and the score rises
        LevelRig.clearGrid();
        // Row 0 holds colours 0 and 1 at columns 0 and 1 and two 2s at columns 6 and 7, under the
        // straight-up shot.
        LevelRig.put(0, 0, 0);
        LevelRig.put(0, 1, 1);
        LevelRig.put(0, 6, 2);
        LevelRig.put(0, 7, 2);
        LevelRig.refresh();
        Level.currentPiece[2] = 2;
        GameHarness.press(GameHarness.UP);
        // Score taken after aiming and before firing, so the rise counts only this shot.
        int score = Level.score;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the pop", new GameHarness.Check() { boolean ok() { return Level.phase == 7 && Level.score > 0; } });
        // Three bubbles pop for 300 points, leaving only the two at columns 0 and 1.
        assertEquals(score + 300, Level.score);
        assertFalse(LevelRig.live(0, 6) || LevelRig.live(0, 7));
        assertEquals(2, LevelRig.liveCount());
    }
}

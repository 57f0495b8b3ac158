import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pausing a story round and an arcade game, and every way out of the pause menu. */
public class PauseTest {
    @Test
    public void backAndPauseAppOpenThePauseMenuWhichResumesRestartsQuitsToTheMapOrTheMainMenu() throws Exception {
        GameHarness.startToMainMenu();
        LevelRig.toStoryLevel();

        // back (right softkey) opens the pause menu of a story round; the round stands still
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScene(9);
        assertEquals(1, MenuScreen.screen);
        // A drop timer unchanged over 300 ms shows the round stands still while paused.
        int timer = Level.dropTimer;
        Thread.sleep(300);
        assertEquals(timer, Level.dropTimer);
        // resume (item 0)
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(8);
        assertEquals(7, Level.phase);

        // restart (item 2): the round starts again from its intro with no score
        Level.score = 1234;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScene(9);
        choose(2);
        GameHarness.waitScene(8);
        assertEquals(0, Level.score);
        // The restart replays the intro, so the round is brought back to a shot before the next
        // pause.
        LevelRig.toShot();

        // quit to the map (item 3): back on the planet's panel
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScene(9);
        choose(3);
        GameHarness.waitScene(12);
        assertEquals(6, MenuScreen.screen);

        // main menu (item 4)
        GameHarness.press(GameHarness.FIRE);
        LevelRig.toShot();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScene(9);
        choose(4);
        GameHarness.waitScene(5);
        assertEquals(1, MenuScreen.screen);

        // the arcade pause menu is screen 2; resume goes back to the game
        LevelRig.toArcade();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScene(9);
        assertEquals(2, MenuScreen.screen);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(8);

        // the MIDlet paused by the system (pauseApp): the same menu; started again (startApp, on
        // the emulator's event thread as a device would call it) the menu works and resume goes
        // back to the game
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess(GameScreen.app);
        // Called through the emulator's MIDlet access, as the system would pause it.
        midlet.pauseApp();
        GameHarness.waitScene(9);
        assertEquals(2, MenuScreen.screen);
        Display.getDisplay(GameScreen.app).callSerially(new Runnable() { public void run() {
            try {
                midlet.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } });
        // State 2 after startApp means the game did not stay paused; the message names the pause
        // reasons left.
        Thread.sleep(500);
        assertEquals("startApp left the game paused, pause reasons " + GameHarness.field(Options.class, "pauseMask"),
            2, ((Integer) GameHarness.field(GameScreen.class, "state")).intValue());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(8);
    }

    /**
     * Counts downs from item 0, so this relies on the pause menu opening with the cursor on its
     * first item.
     */
    private static void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}

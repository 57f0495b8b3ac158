import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The options screen switches and saves its settings; a second start restores them. */
public class OptionsMenuTest {
    private static final int D = GameHarness.DOWN, FIRE = GameHarness.FIRE;

    private static void screen(final int s) throws Exception {
        GameHarness.waitFor("screen " + s, new GameHarness.Check() { boolean ok() { return MenuScreen.screen == s; } });
    }

    private static boolean vibration() throws Exception {
        return ((Boolean) GameHarness.field(Options.class, "vibrationOn")).booleanValue();
    }

    @Test
    public void optionsSwitchAndAreSavedInRmsMenuThenRestoredAtTheNextStart() throws Exception {
        GameHarness.startToMainMenu();
        // Taken before the restart, so the second start uses the same home and therefore the same
        // record stores.
        String home = System.getProperty("user.home");
        GameHarness.press(D);
        GameHarness.press(D);
        // Two downs from item 0 reach Options (item 2).
        GameHarness.press(FIRE);
        screen(2);
        // vars 0..2: music (on from the sound question), vibration, aim guide
        assertArrayEquals(new int[] {1, 0, 1}, new int[] {MenuScreen.vars[0], MenuScreen.vars[1], MenuScreen.vars[2]});

        GameHarness.press(FIRE);
        assertFalse(Options.isMusicOn());
        GameHarness.press(D);
        // On the vibration row right switches it, and on the aim guide row left switches it, so
        // either direction toggles.
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(vibration());
        GameHarness.press(D);
        GameHarness.press(GameHarness.LEFT);
        assertFalse(MenuScreen.isAimGuideOn());
        GameHarness.press(D);
        // Item 3 opens the language list (screen 9); the down below picks the second language and
        // fire returns to the options.
        GameHarness.press(FIRE);
        screen(9);
        GameHarness.press(D);
        GameHarness.press(FIRE);
        screen(2);
        assertEquals("de", MenuScreen.build(null, 69, 0).toString());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        screen(1);
        // The record is read after leaving the options with back, so it must already hold the
        // switched values.
        byte[] saved = GameHarness.record("rmsMenu");
        assertArrayEquals(new byte[] {1, 0, 1, 0}, new byte[] {saved[0], saved[1], saved[2], saved[3]});

        // the phone closes the MIDlet (no Exit), then it starts again with the same record stores
        Thread game = (Thread) GameHarness.field(GameScreen.class, "thread");
        MIDletBridge.getMIDletAccess(GameScreen.app).destroyApp(true);
        // Waits up to 5 s for the game thread to end so that no loop of the first run is left when
        // the MIDlet starts again.
        game.join(5000);
        GameScreen.app.notifyDestroyed();
        // the switches are statics that outlive the MIDlet in this JVM: set them against the saved values
        Options.setVibration(false);
        Options.setMusic(true);
        GameHarness.start(home);
        // the language question is skipped: straight to the sound question, in German
        GameHarness.waitFor("sound menu", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() == 1 && MenuScreen.screen == 1; }
        });
        assertEquals("de", MenuScreen.build(null, 69, 0).toString());
        assertTrue(vibration());
        assertFalse(Options.isMusicOn());
        assertFalse(MenuScreen.isAimGuideOn());
    }
}

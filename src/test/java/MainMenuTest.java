/*
 * Drives the game's main menu through the emulator harness, in one class whose tests run in name
 * order so each one inherits the state the previous one left. The class setup reaches the main
 * menu once. Each test waits for scene 5 with menu screen 1 before acting, and returns there
 * through the right softkey, so the next test finds the menu where it expects. The helpers wrap
 * the common waits: reaching the main menu, stepping the cursor to an item and firing, and waiting
 * for a menu screen number. The exit test sorts last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, help and about, more games, and sound and vibration, from one start. Every test
 * begins and ends on the main menu (screen 1, cursor 0: Story, Arcade, Options, High scores, Help,
 * About, More games, Exit); Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static final int D = GameHarness.DOWN, U = GameHarness.UP, FIRE = GameHarness.FIRE;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startToMainMenu();
    }

    private static void atMainMenu() throws Exception {
        GameHarness.waitFor("main menu", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() == 5 && MenuScreen.screen == 1; }
        });
    }

    /** Moves the main menu cursor to an item and confirms it with fire. */
    private static void openItem(int item) throws Exception {
        atMainMenu();
        // Steps toward the item one press at a time, down while the cursor is above it in the
        // list. The cap of 8 presses ends the loop if the cursor never moves, and the assertion
        // below then reports it.
        for (int i = 0; i < 8 && MenuScreen.getCursor() != item; i++) {
            GameHarness.press(MenuScreen.getCursor() < item ? D : U);
        }
        assertEquals(item, MenuScreen.getCursor());
        GameHarness.press(FIRE);
    }

    private static void screen(final int s) throws Exception {
        GameHarness.waitFor("screen " + s, new GameHarness.Check() { boolean ok() { return MenuScreen.screen == s; } });
    }

    private static void back() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        atMainMenu();
    }

    @Test
    public void a_upDownMoveTheCursorConfirmOpensBackReturns() throws Exception {
        atMainMenu();
        assertEquals(0, MenuScreen.getCursor());
        int[] keys = {D, D, U, U, U, D};
        // Expected cursor after each key, starting from 0: two downs reach 2, three ups reach 0
        // and then wrap to 7, and a down wraps back to 0.
        int[] cursor = {1, 2, 1, 0, 7, 0};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            assertEquals("after key " + i, cursor[i], MenuScreen.getCursor());
        }
        // Three downs put the cursor on item 3. The left softkey opens it like fire, giving screen
        // 3, and back returns with the cursor at 0.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(D);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        screen(3);
        back();
        assertEquals(0, MenuScreen.getCursor());
    }

    @Test
    public void b_helpIsSubstitutedAndPagedAboutShowsTheJarVersion() throws Exception {
        openItem(4);
        screen(4);
        String help = FontRenderer.build(98, null).toString();
        // The expected help text fills placeholders %0 to %6 in order, with strings 104 and 105
        // and then the digits listed. MenuScreen.build must produce exactly that text.
        String[] subs = {FontRenderer.build(104, null).toString(), FontRenderer.build(105, null).toString(), "2", "8", "4", "5", "6"};
        for (int i = 0; i < subs.length; i++) {
            help = help.replace("%" + i, subs[i]);
        }
        assertEquals(help, MenuScreen.build(null, 98, 0).toString());
        assertEquals(0, MenuScreen.vars[0]);
        // the second topic is longer than a page: down pages forward, up back
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, MenuScreen.vars[0]);
        GameHarness.press(D);
        // visibleLines, lineCount and scrollLine are read by reflection. Down scrolls one whole
        // page, so scrollLine equals the page size, and up returns it to 0.
        int page = ((Integer) GameHarness.field(MenuScreen.class, "visibleLines")).intValue();
        assertTrue(page > 0 && ((Integer) GameHarness.field(MenuScreen.class, "lineCount")).intValue() > page);
        assertEquals(page, ((Integer) GameHarness.field(MenuScreen.class, "scrollLine")).intValue());
        GameHarness.press(U);
        assertEquals(0, ((Integer) GameHarness.field(MenuScreen.class, "scrollLine")).intValue());
        back();

        openItem(5);
        screen(8);
        // The version comes from the built JAD and must match what the running MIDlet reports. The
        // about text 117 must contain %0, which is replaced by that version.
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream("target/bubbles.jad");
        jad.load(in);
        in.close();
        String version = jad.getProperty("MIDlet-Version");
        assertEquals(version, GameScreen.app.getAppProperty("MIDlet-Version"));
        String about = FontRenderer.build(117, null).toString();
        assertTrue(about, about.indexOf("%0") >= 0);
        assertEquals(about.replace("%0", version), MenuScreen.build(null, 117, 0).toString());
        back();
    }

    @Test
    public void c_moreGamesOpensTheStandInAndBackReturns() throws Exception {
        atMainMenu();
        // After item 6 opens scene 10, the one-second sleep checks that the scene stays until
        // back. Back then leaves the cursor on item 6.
        assertTrue(GameScreen.isMoreGamesReady());
        openItem(6);
        GameHarness.waitScene(10);
        Thread.sleep(1000);
        assertEquals("the more-games screen stays until back", 10, GameScreen.getScene());
        back();
        assertEquals(6, MenuScreen.getCursor());
    }

    @Test
    public void d_themeIsStartedInTheMenusAndKeepsPlaying() throws Exception {
        atMainMenu();
        assertTrue(Options.isMusicOn());
        assertTrue(Options.hasSound(0));
        // Music must be on and sound 0 loaded before the theme is expected to play. Opening and
        // leaving screen 3 must not stop it.
        GameHarness.waitFor("theme playing in the main menu", new GameHarness.Check() {
            boolean ok() { return Options.isPlaying(0); }
        });
        openItem(3);
        screen(3);
        back();
        assertTrue("theme still playing after a sub-screen", Options.isPlaying(0));
    }

    @Test
    public void e_exitSavesSettingsAndProgressThenQuits() throws Exception {
        // a story start makes progress to save: Story, New story, film, first page, second page
        openItem(0);
        // Story opens screen 7, and fire starts the film in scene 12. Two more fires show pages 1
        // and 2, and three right softkeys return to the main menu.
        screen(7);
        GameHarness.press(FIRE);
        GameHarness.waitFor("story film", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() == 12 && MenuScreen.screen == 0; }
        });
        GameHarness.press(FIRE);
        screen(1);
        GameHarness.press(FIRE);
        screen(2);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        atMainMenu();
        // Both stores are deleted first, so the records checked below can only come from the saves
        // made on exit.
        RecordStore.deleteRecordStore("rmsMenu");
        RecordStore.deleteRecordStore("rmsGame");
        openItem(7);
        // Exit is item 7. The wait ends once ProjectMain's screen field reads null. After that,
        // GameScreen.state must be 4, rmsMenu must hold 54 bytes and rmsGame more than 2.
        GameHarness.waitFor("the MIDlet destroyed", new GameHarness.Check() {
            boolean ok() {
                try {
                    return GameHarness.field(ProjectMain.class, "screen") == null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(4, ((Integer) GameHarness.field(GameScreen.class, "state")).intValue());
        assertEquals(54, GameHarness.record("rmsMenu").length);
        assertTrue(GameHarness.record("rmsGame").length > 2);
    }
}

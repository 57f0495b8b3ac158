/**
 * Steps through the story for the story tests, on top of GameHarness. Keys are held until their
 * effect shows: the game keeps only held keys, so a press and release that the loaded emulator
 * delivers within one frame would be lost.
 */
final class StoryPlay {
    static final int FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    private StoryPlay() {}

    /** Holds the key until the check holds, then lets it go. */
    static void key(int key, String what, GameHarness.Check done) throws Exception {
        // The key stays down until the check holds, and the finally releases it even on failure so
        // no key stays down for the next step.
        GameHarness.display().keyPressed(key);
        try {
            GameHarness.waitFor(what, done);
        } finally {
            GameHarness.display().keyReleased(key);
            // The pause lets the game take in the release before the next press.
            Thread.sleep(100);
        }
    }

    static void key(int key, final int scene, final int screen) throws Exception {
        key(key, "scene " + scene + " screen " + screen, onScreen(scene, screen));
    }

    /** A panel key: held until the level step is the one given. */
    static void keyToStep(int key, final int step) throws Exception {
        key(key, "step " + step, new GameHarness.Check() {
            boolean ok() { return Stage.getCurrentStep() == step; }
        });
    }

    /** A list key: held until the menu cursor is on the item given. */
    static void keyToItem(int key, final int item) throws Exception {
        key(key, "item " + item, new GameHarness.Check() {
            boolean ok() { return MenuScreen.getCursor() == item; }
        });
    }

    /** Types a cheat code such as "#9902"; quick presses, so keypad 2/6 barely move anything. */
    static GameHarness.Check onScreen(final int scene, final int screen) {
        // True only while both the scene and the menu screen match.
        return new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() == scene && MenuScreen.screen == screen; }
        };
    }

    static void waitScreen(int scene, int screen) throws Exception {
        GameHarness.waitFor("scene " + scene + " screen " + screen, onScreen(scene, screen));
    }

    static void waitPhase(final int phase) throws Exception {
        GameHarness.waitFor("level phase " + phase, new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() == 8 && Level.phase == phase; }
        });
    }

    /** From the main menu on a first start: story, new story, the film and both pages, the map. */
    static void newStoryToMap() throws Exception {
        // Each fire is held until the next screen shows: the story menu (5, 7), then scene 12
        // screens 0 to 3, ending on the map.
        key(FIRE, 5, 7);
        key(FIRE, 12, 0);
        key(FIRE, 12, 1);
        key(FIRE, 12, 2);
        key(FIRE, 12, 3);
    }

    /** On the map: confirm the planet under the cursor, then its panel, into the level. */
    static void playSelected() throws Exception {
        key(FIRE, 12, 6);
        playFromPanel();
    }

    static void playFromPanel() throws Exception {
        // Waits only for scene 12 to be left, since the load passes through other scenes before
        // the round (8).
        key(FIRE, "the level to load", new GameHarness.Check() {
            boolean ok() { return GameScreen.getScene() != 12; }
        });
        GameHarness.waitScene(8);
    }

    /** Wins the round being played, skipping the wait after it; returns once the round is left. */
    static void winRound() throws Exception {
        GameHarness.waitScene(8);
        // Read before the cheat, so a change of step afterwards marks the round as left.
        final int step = Stage.getCurrentStep();
        GameHarness.cheat("#9902");
        waitPhase(3);
        // Phase 3 comes first, and the pause gives the game time before fire skips the wait.
        Thread.sleep(600);
        key(FIRE, "the round to end", new GameHarness.Check() {
            // Either the level scene is left, or the next round started in the same scene.
            boolean ok() { return GameScreen.getScene() != 8 || Stage.getCurrentStep() != step; }
        });
    }

    /** The level byte of the rmsGame record: moons bits 0..2, unlocked 8, cleared 16. */
    static int saved(int level) throws Exception {
        // Level bytes follow the two leading bytes of the record.
        return GameHarness.record("rmsGame")[2 + level];
    }

    /**
     * Holds for a fixed time, unlike key(), which holds until an effect shows.
     */
    static void hold(int key, int ms) throws Exception {
        GameHarness.display().keyPressed(key);
        Thread.sleep(ms);
        GameHarness.display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds keys on the map until the cursor selects the level. */
    static void moveCursorTo(final int level, int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            // All keys are held together, so keys pressed together reach the level; the finally
            // releases them all.
            GameHarness.display().keyPressed(keys[i]);
        }
        try {
            GameHarness.waitFor("the cursor at level " + level, new GameHarness.Check() {
                boolean ok() { return Stage.getCurrentLevel() == level; }
            });
        } finally {
            for (int i = 0; i < keys.length; i++) {
                GameHarness.display().keyReleased(keys[i]);
            }
            Thread.sleep(150);
        }
    }
}

/** Test helper for level tests: ways into a level, keys, grid set-up and single shots driven through Level. */
final class LevelRig {
    private LevelRig() {}

    /** Main menu -> story (no story started yet) -> new story -> pages -> map -> panel -> round 1 of level 0, waiting for a shot. */
    static void toStoryLevel() throws Exception {
        toStoryLoading();
        toShot();
    }

    /** Main menu -> story -> new story -> pages -> map -> panel -> confirm: the loading scene 6. */
    static void toStoryLoading() throws Exception {
        // Each press waits for the next screen before the following one, so no press is lost in a
        // transition.
        GameHarness.press(GameHarness.FIRE);
        waitScreen(7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(12);
        for (int s = 1; s <= 3; s++) {
            GameHarness.press(GameHarness.FIRE);
            waitScreen(s);
        }
        GameHarness.press(GameHarness.FIRE);
        waitScreen(6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(6);
    }

    /** Main menu -> arcade, waiting for a shot. */
    static void toArcade() throws Exception {
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScene(6);
        toShot();
    }

    /** Waits for scene 8, skips the intros with fire (never in phase 2, so no shot leaks) and waits for phase 7. */
    static void toShot() throws Exception {
        GameHarness.waitScene(8);
        // The deadline is checked after the phase test, so a late phase 7 still passes.
        for (long end = System.currentTimeMillis() + 20000; Level.phase != 7; Thread.sleep(50)) {
            if (Level.phase < 2) {
                GameHarness.press(GameHarness.FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no phase 7, phase " + Level.phase);
            }
        }
    }

    static void waitScreen(final int screen) throws Exception {
        GameHarness.waitFor("screen " + screen, new GameHarness.Check() { boolean ok() { return MenuScreen.screen == screen; } });
    }

    static void waitPhase(final int phase) throws Exception {
        GameHarness.waitFor("phase " + phase, new GameHarness.Check() { boolean ok() { return Level.phase == phase; } });
    }

    /** Holds a key for ms milliseconds. */
    static void hold(int keyCode, int ms) throws Exception {
        org.microemu.DisplayAccess d = GameHarness.display();
        d.keyPressed(keyCode);
        Thread.sleep(ms);
        d.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Presses fire and records the x of the flying piece, as often as it can, until the flight ends. */
    static int[] fireAndTrack() throws Exception {
        org.microemu.DisplayAccess d = GameHarness.display();
        // Fire is held until the flight begins (phase 8), so the game cannot miss it.
        d.keyPressed(GameHarness.FIRE);
        waitPhase(8);
        d.keyReleased(GameHarness.FIRE);
        int[] xs = new int[1000];
        int n = 0;
        // Polls every 5 ms from this thread while the game loop runs on its own, so frames can be
        // missed. Only changes of x are kept, at most 1000.
        for (long end = System.currentTimeMillis() + 5000; Level.phase == 8 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            int[] piece = Level.flyingPiece;
            if (piece != null && n < xs.length && (n == 0 || xs[n - 1] != piece[0])) {
                xs[n++] = piece[0];
            }
        }
        int[] out = new int[n];
        System.arraycopy(xs, 0, out, 0, n);
        return out;
    }

    /** Types the cheat code #990n. */
    // ---- grid, for tests that drive Level themselves after GameScreen.pause(1) stopped the game loop

    static void clearGrid() {
        for (int r = 0; r < 14; r++) {
            for (int c = 0; c < Level.cells[r].length; c++) {
                // 14 rows, and rows differ in length.
                Level.resetCellAt(r, c);
            }
        }
    }

    static void put(int row, int col, int type) {
        // The slot is reset first so nothing from its previous bubble stays. Then the colour and
        // state 0 are set.
        Level.resetCellAt(row, col);
        int[] cell = Level.cells[row][col];
        cell[2] = type;
        Level.setCellState(cell, 0);
    }

    static int type(int row, int col) {
        return Level.cells[row][col][2];
    }

    /** Occupied and not popped, falling or lost. */
    static boolean live(int row, int col) {
        int[] cell = Level.cells[row][col];
        return cell[2] != -1 && !Level.hasFlag(cell, 8 | 32 | 2048);
    }

    static int liveCount() {
        int n = 0;
        for (int r = 0; r < 14; r++) {
            for (int c = 0; c < Level.cells[r].length; c++) {
                if (live(r, c)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The game's own bookkeeping after a grid change. */
    static void refresh() {
        // Call this after changing cells and before a shot so the game's row and colour
        // bookkeeping matches the grid.
        Level.computeVisibleRows();
        Level.countAvailableTypes();
    }

    /** Stops the game loop (state 3) so the test thread alone drives Level. */
    static void stopLoop() throws Exception {
        // The sleep lets the last loop frame finish. Keys are cleared so nothing held leaks into
        // the first update here.
        GameScreen.pause(1);
        Thread.sleep(300);
        Options.keys = 0;
    }

    /**
     * Fires a piece of the given colour at the given tilt through phase 7's own fire test and runs
     * Level.update until the shot has settled (phase 7 again, or a win or loss). Returns the x of
     * the flying piece after each frame.
     */
    static int[] shoot(int colour, int tilt) {
        Level.currentPiece[2] = colour;
        Level.setCellState(Level.currentPiece, 0);
        Level.tilt = tilt;
        // Fire is set for exactly one update and cleared before the flight, so it starts no second
        // shot.
        Options.keys = 16;
        Level.update();
        Options.keys = 0;
        if (Level.phase != 8) {
            throw new AssertionError("fire did not start a shot, phase " + Level.phase);
        }
        int[] xs = new int[400];
        int n = 0;
        // Phases 8 to 10 all count as the shot still settling. 1000 frames bound a shot that never
        // settles.
        for (int frame = 0; Level.phase == 8 || Level.phase == 9 || Level.phase == 10; frame++) {
            if (frame == 1000) {
                throw new AssertionError("shot does not settle, phase " + Level.phase);
            }
            Level.update();
            // x is recorded only while a piece flies, up to 400 frames.
            if (Level.flyingPiece != null && n < xs.length) {
                xs[n++] = Level.flyingPiece[0];
            }
        }
        int[] out = new int[n];
        System.arraycopy(xs, 0, out, 0, n);
        return out;
    }

    /** Runs n frames of Level. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // This runs on the test thread, so use it only after stopLoop.
            Level.update();
        }
    }
}

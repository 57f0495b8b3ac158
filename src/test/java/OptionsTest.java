/*
 * Unit checks on Options' static key, pause and random helpers, run without the emulator. Before
 * each test, init(null) resets the state and one needsRedraw call consumes the redraw flag. A key
 * reaches a frame in two steps: onKey records the press or release, and update copies it into the
 * keys bitmask. The tests therefore call update between key events to see what a frame would see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest {

    @Before
    public void reset() {
        Options.init(null);
        Options.needsRedraw();
    }

    @Test
    public void keysSetOnPressAndClearedOnRelease() {
        // Pairs of key code and bit: 50, 56, 52, 54, 53 give 4, 8, 1, 2, 16, and -6, -7, -8 give
        // 64, 128, 256. No code maps to bit 32, so all pressed is 511 without 32.
        int[][] map = {
            {50, 4}, {56, 8}, {52, 1}, {54, 2}, {53, 16},
            {-6, 64}, {-7, 128}, {-8, 256}
        };
        for (int i = 0; i < map.length; i++) {
            Options.onKey(map[i][0], true);
            Options.update();
            assertEquals("key " + map[i][0], map[i][1], Options.keys & map[i][1]);
        }
        assertEquals(511 & ~32, Options.keys);
        Options.onKey(50, false);
        Options.onKey(-6, false);
        Options.update();
        assertEquals(511 & ~32 & ~4 & ~64, Options.keys);
    }

    @Test
    public void tapBetweenFramesIsHeldForOneFrame() {
        Options.update();
        // The press and release both arrive between two updates, yet the next update still shows
        // bit 4, and the one after clears it.
        Options.onKey(50, true);
        Options.onKey(50, false);
        Options.update();
        assertEquals(4, Options.keys);
        Options.update();
        assertEquals(0, Options.keys);
    }

    @Test
    public void pressIsKeptWhenAFrameClearsKeysBeforeItIsTakenIn() {
        Options.update();
        Options.onKey(53, true);
        // a menu frame clears keys after reading them, while the press comes in on another thread
        Options.keys = 0;
        Options.update();
        assertEquals(16, Options.keys);
    }

    @Test
    public void unmappedKeyChangesNothing() {
        Options.onKey(53, true);
        Options.onKey(35, true);
        Options.onKey(35, false);
        Options.update();
        assertEquals(16, Options.keys);
    }

    @Test
    public void resumesOnlyWhenNoReasonIsLeft() {
        // Pause reasons stack: onResume returns true only once no reason remains. needsRedraw is
        // true once after that resume and false on the next call.
        assertTrue(Options.onPause(0));
        assertTrue(Options.onPause(1));
        assertFalse(Options.onResume(0));
        assertFalse(Options.needsRedraw());
        assertTrue(Options.onResume(1));
        assertTrue(Options.needsRedraw());
        assertFalse(Options.needsRedraw());
    }

    @Test
    public void resumeOfReasonNeverPausedKeepsOtherReason() {
        Options.onPause(3);
        assertFalse(Options.onResume(2));
        assertTrue(Options.onResume(3));
    }

    @Test
    public void isEnabledIsOneInN() {
        // A fixed seed keeps the count repeatable. 4000 calls to oneIn(4) should hit about 1000
        // times, so 800 to 1200 passes.
        MathUtil.randomSeed = 12345L;
        int hits = 0;
        for (int i = 0; i < 4000; i++) {
            assertTrue(Options.oneIn(1));
            if (Options.oneIn(4)) {
                hits++;
            }
        }
        assertTrue("hits " + hits, hits > 800 && hits < 1200);
    }
}

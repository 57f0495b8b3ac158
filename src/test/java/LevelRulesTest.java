import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Story rules of Level on grids set up in round 1 of level 0 (par 10 shots), with the game loop
 * stopped and Level driven through its own update and shot code.
 */
public class LevelRulesTest {
    @BeforeClass
    public static void startStoryLevel() throws Exception {
        GameHarness.startToMainMenu();
        LevelRig.toStoryLevel();
        // One MIDlet start serves every test here. The loop stays stopped so the tests alone drive
        // Level.
        LevelRig.stopLoop();
    }

    /** An empty grid under a ceiling at the top, as the level load leaves it, waiting for a shot. */
    @Before
    public void emptyGrid() {
        // A drop changes which rows are narrow. Scrolling until row 0 is narrow restores the
        // layout the level load gives.
        while (!Level.isNarrowRow(0)) {
            Level.scrollRows();
        }
        // Zeroed after the scrolling above.
        Level.scrollCount = 0;
        Level.scrollY = 0;
        LevelRig.clearGrid();
        Level.score = 0;
        Level.setPhase(7);
        // Full par for the round: 10 shots.
        Level.piecesToScroll = Level.piecesPerScroll();
    }

    @Test
    public void threeOfAColourPopTwoDoNotAndBubblesNoLongerHeldFall() {
        // a pair: the shot straight up sticks under (0,6) at (1,6) and makes two 2s
        LevelRig.put(0, 6, 2);
        LevelRig.put(0, 7, 3);
        LevelRig.refresh();
        // Tilt 0 fires straight up.
        LevelRig.shoot(2, 0);
        assertEquals(2, LevelRig.type(1, 6));
        assertTrue(LevelRig.live(0, 6) && LevelRig.live(1, 6) && LevelRig.live(0, 7));
        // A pair scores nothing.
        assertEquals(0, Level.score);

        // three 2s pop; (1,7) and (2,7) hung only from them and fall; (0,0),(0,1) stay
        LevelRig.clearGrid();
        LevelRig.put(0, 0, 3);
        LevelRig.put(0, 1, 4);
        LevelRig.put(0, 6, 2);
        LevelRig.put(0, 7, 2);
        LevelRig.put(1, 7, 4);
        LevelRig.put(2, 7, 5);
        LevelRig.refresh();
        LevelRig.shoot(2, 0);
        assertEquals(7, Level.phase);
        assertEquals(2, LevelRig.liveCount());
        assertTrue(LevelRig.live(0, 0) && LevelRig.live(0, 1));
        // 3 pops x 100, and 2 falling: 500 << (2 / 2)
        assertEquals(300 + 1000, Level.score);
    }

    @Test
    public void theBubbleBouncesOffBothWallsAlike() {
        for (int c = 0; c < 13; c++) {
            // Colours 3 and 4 alternate across row 0 so that no shot of 5 or 6 can join a group of
            // three.
            LevelRig.put(0, c, 3 + (c & 1));
        }
        LevelRig.refresh();
        // Mirror tilts, so the two paths should mirror each other.
        int[] left = LevelRig.shoot(5, -106);
        int[] right = LevelRig.shoot(6, 106);
        int[][] paths = {left, right};
        for (int p = 0; p < 2; p++) {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (int i = 0; i < paths[p].length; i++) {
                min = Math.min(min, paths[p][i]);
                max = Math.max(max, paths[p][i]);
            }
            // the centre never passes a wall line (one radius in) and both walls are reached
            assertTrue("path " + p + " min " + min, min >= 2304 && min < 2304 + 7680);
            assertTrue("path " + p + " max " + max, max <= 64256 && max > 64256 - 7680);
        }
        // the first bounce turns the piece back: left falls then rises, right rises then falls
        assertTrue(left[3] < left[2] && left[4] > left[3]);
        assertTrue(right[3] > right[2] && right[4] < right[3]);
        // mirror shots stick in mirror slots of row 1 (12 slots)
        int l = -1, r = -1;
        for (int c = 0; c < 12; c++) {
            if (LevelRig.type(1, c) == 5) l = c;
            if (LevelRig.type(1, c) == 6) r = c;
        }
        assertTrue("stuck at " + l + " and " + r, l >= 0 && r >= 0);
        // Slots 0 to 11 mirror as c and 11 - c.
        assertEquals(11, l + r);
    }

    @Test
    public void theCeilingDropsAfterTheParShotsAndBubblesAtTheLineLose() {
        LevelRig.put(0, 0, 3);
        LevelRig.put(0, 6, 4);
        LevelRig.refresh();
        // With two shots left, one shot leaves the last one and triggers the warning.
        Level.piecesToScroll = 2;
        LevelRig.shoot(5, 0);
        // one shot left: the strong shake
        assertEquals(1, Level.piecesToScroll);
        assertEquals(2, Level.getScrollWarning());
        int[][] top = Level.cells[0];
        LevelRig.shoot(6, 0);
        // the par shots are used: the ceiling and every row move down one row, par starts again
        assertEquals(7, Level.phase);
        // One drop adds 4434 to scrollY.
        assertEquals(4434, Level.scrollY);
        assertEquals(1, Level.scrollCount);
        assertSame(top, Level.cells[1]);
        assertEquals(3, LevelRig.type(1, 0));
        // Row 1's y is scrollY plus 2560.
        assertEquals(4434 + 2560, Level.cells[1][0][1]);
        for (int c = 0; c < Level.cells[0].length; c++) {
            assertFalse(LevelRig.live(0, c));
        }
        assertEquals(10, Level.piecesToScroll);

        // a chain down slot 0 to row 12: the next drop pushes it onto the line and the round is lost
        for (int row = 2; row <= 12; row++) {
            // Colours alternate so the slot 0 chain never holds three of a kind.
            LevelRig.put(row, 0, 3 + (row & 1));
        }
        LevelRig.refresh();
        Level.piecesToScroll = 1;
        // This is the last par shot: its drop pushes row 12 onto row 13, the line.
        LevelRig.shoot(0, 0);
        assertEquals(5, Level.phase);
        assertTrue(LevelRig.live(13, 0));
        // the losing sweep runs over every bubble, then the story round is lost (phase 6)
        for (int i = 0; i < 100 && Level.phase == 5; i++) {
            Level.update();
        }
        assertEquals(6, Level.phase);
        // (the drop moved the first row to row 2)
        assertTrue(Level.hasFlag(Level.cells[2][0], 64) && Level.hasFlag(Level.cells[13][0], 64));
    }

    @Test
    public void theLastShotShakesAndVibratesOnlyWhileVibrationIsOn() {
        final java.util.List<Integer> pulses = new java.util.ArrayList<Integer>();
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        // The proxy device records vibrate durations and forwards everything else to the real
        // device. It is restored in finally so later tests get the real one.
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {org.microemu.device.Device.class}, new java.lang.reflect.InvocationHandler() {
                public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                    if (m.getName().equals("vibrate")) {
                        pulses.add((Integer) a[0]);
                        return Boolean.TRUE;
                    }
                    return m.invoke(device, a);
                }
            }));
        try {
            LevelRig.put(0, 6, 4);
            LevelRig.refresh();
            // One shot left: the strong shake state.
            Level.piecesToScroll = 1;
            Options.setVibration(false);
            // 32 frames span two 16-frame pulse intervals.
            LevelRig.frames(32);
            assertEquals(0, pulses.size());
            Options.setVibration(true);
            LevelRig.frames(32);
            // a 150 ms pulse every 16 frames
            assertEquals(java.util.Arrays.asList(150, 150), pulses);
        } finally {
            org.microemu.device.DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void aShotStuckOnTheLineLoses() {
        // a chain straight down the middle to row 12; the shot sticks under it in row 13
        for (int row = 0; row <= 12; row++) {
            // The column alternates 6 and 5 with the row so that the chain stays joined down the
            // middle.
            LevelRig.put(row, (row & 1) == 0 ? 6 : 5, 3 + (row & 1));
        }
        LevelRig.refresh();
        LevelRig.shoot(0, 0);
        assertEquals(5, Level.phase);
        int stuck = 0;
        for (int c = 0; c < Level.cells[13].length; c++) {
            if (LevelRig.type(13, c) == 0) stuck++;
        }
        // Only the shot itself is colour 0 in row 13.
        assertEquals(1, stuck);
    }
}

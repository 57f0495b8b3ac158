/*
 * Tests for arcade rewards, board-clear bonus and level-up, run against the live game once it has
 * been taken to arcade mode with its loop stopped, so frames and shots advance only when a test
 * calls LevelRig. The class setup runs once for all tests, and the per-test setup rebuilds the
 * same starting grid and counters each time. Each test places pieces, refreshes, fires straight up
 * and checks the score, the reward state or the tilt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Arcade rewards of Level on grids set up in an arcade game (ceiling above row 2), with the game
 * loop stopped and Level driven through its own update and shot code. A piece fired straight up
 * sticks at (3,6), under (2,6) and (2,7).
 */
public class ArcadeRulesTest {
    @BeforeClass
    public static void startArcade() throws Exception {
        GameHarness.startToMainMenu();
        LevelRig.toArcade();
        LevelRig.stopLoop();
    }

    /** Level 0 of arcade, no reward, an empty grid holding only two anchors at the left of row 2. */
    @Before
    public void emptyGrid() {
        // Scrolls until row 0 is narrow, so every test starts from the same row layout whatever
        // earlier tests scrolled, which the fixed landing cell (3,6) relies on.
        while (!Level.isNarrowRow(0)) {
            Level.scrollRows();
        }
        Level.scrollCount = 2;
        Level.scrollY = 8868;
        LevelRig.clearGrid();
        LevelRig.put(2, 0, 5);
        LevelRig.put(2, 1, 6);
        Level.levelIndex = 0;
        Level.rewardPending = false;
        Level.rewardTimer = 0;
        Level.rewardKind = -1;
        Level.score = 0;
        LevelRig.refresh();
        // Phase 7 is also the phase a board clear must leave the game in, as the board-clear test
        // asserts.
        Level.setPhase(7);
        Level.piecesToLevelUp = 10;
        Level.piecesToScroll = Level.piecesPerScroll();
    }

    @Test
    public void aStarDrawsARewardThatLastsFiveShotsOrChangesTheShotsAtOnce() {
        LevelRig.put(2, 6, 7);
        LevelRig.put(2, 7, 3);
        LevelRig.refresh();
        // One less than now because the shot itself counts down one piece; kinds 1 and 2 are then
        // compared against this value.
        int before = Level.piecesToScroll - 1;
        LevelRig.shoot(2, 0);
        assertFalse(LevelRig.live(2, 6));
        assertFalse(Level.rewardPending);
        assertEquals(100, Level.score);
        int kind = Level.rewardKind;
        assertTrue("kind " + kind, kind >= 0 && kind < 5);
        // Kinds 1 and 2 change the scroll count at once and leave no running reward, while the
        // others run for five shots.
        if (kind == 1) {
            assertEquals(Math.max(before, Level.piecesPerScroll() * 2), Level.piecesToScroll);
            assertEquals(-1, Level.getRewardKind());
        } else if (kind == 2) {
            assertEquals(Math.min(before, Level.piecesPerScroll() / 2), Level.piecesToScroll);
            assertEquals(-1, Level.getRewardKind());
        } else {
            assertEquals(5, Level.rewardTimer);
            assertEquals(kind, Level.getRewardKind());
        }
    }

    @Test
    public void doubleScoreRewardDoublesPopsAndRunsOutAfterItsShots() {
        LevelRig.put(2, 6, 2);
        LevelRig.put(2, 7, 2);
        // The piece at (2,12) keeps the board from emptying, so no 50000 clear bonus enters the
        // score.
        LevelRig.put(2, 12, 4);
        LevelRig.refresh();
        Level.rewardKind = 0;
        Level.rewardTimer = 1;
        LevelRig.shoot(2, 0);
        // Three pieces popped at 100 each, doubled to 200 by the reward; timer 1 covers only this
        // shot, so the next shot scores 3 x 100.
        assertEquals(3 * 200, Level.score);
        assertEquals(-1, Level.getRewardKind());
        LevelRig.put(2, 6, 2);
        LevelRig.put(2, 7, 2);
        LevelRig.refresh();
        LevelRig.shoot(2, 0);
        assertEquals(3 * 200 + 3 * 100, Level.score);
    }

    @Test
    public void swingingAimRewardSweepsTheAimWithoutKeys() {
        Level.rewardKind = 4;
        Level.rewardTimer = 2;
        Level.tilt = 0;
        LevelRig.frames(3);
        // From tilt 0, three frames move the aim by 27, so 9 per frame, with no key held.
        assertEquals(27, Math.abs(Level.tilt));
        LevelRig.frames(30);
        assertTrue(Math.abs(Level.tilt) <= 106);
        Level.rewardTimer = 0;
        int tilt = Level.tilt;
        LevelRig.frames(3);
        assertEquals(tilt, Level.tilt);
    }

    @Test
    public void clearingTheBoardGivesFiftyThousandAndNewRows() {
        LevelRig.clearGrid();
        LevelRig.put(2, 6, 2);
        LevelRig.put(2, 7, 2);
        LevelRig.refresh();
        LevelRig.shoot(2, 0);
        assertEquals(7, Level.phase);
        // 300 for the three popped pieces plus 50000 for emptying the board.
        assertEquals(300 + 50000, Level.score);
        for (int row = 2; row <= 4; row++) {
            for (int c = 0; c < Level.cells[row].length; c++) {
                assertTrue("row " + row + " slot " + c, Level.cells[row][c][2] != -1);
            }
        }
    }

    @Test
    public void tenShotsRaiseTheLevelAndTheScoreMultiplier() {
        LevelRig.put(2, 6, 2);
        LevelRig.put(2, 7, 2);
        LevelRig.put(2, 12, 4);
        LevelRig.refresh();
        // With one piece left, this shot levels up: the counter resets to 10, and at level 1 the
        // next shot's three pops score 200 each.
        Level.piecesToLevelUp = 1;
        LevelRig.shoot(2, 0);
        assertEquals(300, Level.score);
        assertEquals(1, Level.levelIndex);
        assertEquals(10, Level.piecesToLevelUp);
        LevelRig.put(2, 6, 2);
        LevelRig.put(2, 7, 2);
        LevelRig.refresh();
        LevelRig.shoot(2, 0);
        assertEquals(300 + 3 * 200, Level.score);
    }
}

/*
 * Checks Stage's story progress rules against the bytes it saves in the rmsGame record. Each test
 * starts from empty in-memory record stores and freshly loaded level data, so nothing carries over
 * between tests. The win helper selects a level and step and completes it, and every progress
 * change here is made that way. In the expected arrays, byte 1 is the active flag and bytes 2 to
 * 11 are levels 0 to 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/**
 * Story progress through Stage's own methods and the rmsGame record (byte 1 active, then one
 * byte a level: moons bits 0..2, unlocked 8, cleared 16), with record stores in memory.
 * levelmetadata.bin: 10 levels linked 0->1->..->9.
 */
public class ProgressRulesTest {

    @Before
    public void freshStoresAndLevels() {
        GameHarness.recordStoresInMemory();
        ResourceReader.init(null);
        Stage.loadLevels(null);
    }

    private static byte[] record() {
        return ResourceReader.loadRecord("rmsGame");
    }

    private static void win(int level, int step) {
        Stage.selectLevel(level, step);
        Stage.completeCurrentStep();
    }

    @Test
    public void newStoryUnlocksTheFirstPlanetOfEachGroupAndIsSavedFromItsStart() {
        assertFalse(Stage.isStarted());
        assertFalse(Stage.saveProgress());
        assertNull(record());
        Stage.start();
        // A new story unlocks levels 0 and 5 (value 8 at bytes 2 and 7). Its label reads 0.0.
        assertArrayEquals(new byte[] {0, 1, 8, 0, 0, 0, 0, 8, 0, 0, 0, 0}, record());
        assertEquals("0.0", Stage.getProgressLabel().toString());
    }

    @Test
    public void onlyTheLastRoundClearsAndTheClearUnlocksTheLinkedLevel() {
        Stage.start();
        win(0, 0);
        win(0, 1);
        // Steps 0, 1 and 3 leave level 0 only unlocked. Step 2 then clears it (8|16) and unlocks
        // level 1 at byte 3.
        win(0, 3);
        assertEquals(8, record()[2]);
        assertEquals(0, record()[3]);
        win(0, 2);
        assertEquals(8 | 16, record()[2]);
        assertEquals(8, record()[3]);
        // moons: the second round of each (steps 4, 6, 8) marks moon 0, 1, 2
        win(0, 8);
        assertEquals(8 | 16 | 4, record()[2]);
        win(0, 4);
        win(0, 6);
        assertEquals(8 | 16 | 7, record()[2]);
        // Level 0 cleared with all three moons gives the label 10.0.
        assertEquals("10.0", Stage.getProgressLabel().toString());
        // the last level links past the end
        win(9, 2);
        // Level 9 still gets its cleared bit, with no following level to unlock.
        assertEquals(16, record()[11]);
    }

    @Test
    public void savedProgressIsLoadedAtTheNextStartAndANewStoryResetsIt() {
        Stage.start();
        win(5, 2);
        win(6, 5);
        win(6, 6);
        byte[] saved = record();
        // Reloading the levels reads the saved record back. The story then counts as started, and
        // saving rewrites identical bytes.
        Stage.loadLevels(null);
        assertTrue(Stage.isStarted());
        assertTrue(Stage.saveProgress());
        assertArrayEquals(saved, record());
        assertEquals("5.5", Stage.getProgressLabel().toString());
        // A reset followed by start gives exactly the new-story record again.
        Stage.resetProgress();
        Stage.start();
        assertArrayEquals(new byte[] {0, 1, 8, 0, 0, 0, 0, 8, 0, 0, 0, 0}, record());
    }

    @Test
    public void clearingEverythingAsksForTheEndingOnce() {
        Stage.start();
        // Steps 2, 4, 6 and 8 of every level clear all ten levels with all moons. The ending is
        // pending only after the very last win. After a reload, a further win does not raise it
        // again.
        for (int level = 0; level < 10; level++) {
            for (int step = 2; step <= 8; step += 2) {
                assertFalse(Stage.isEndingPending());
                win(level, step);
            }
        }
        assertTrue(Stage.isEndingPending());
        assertEquals("100.0", Stage.getProgressLabel().toString());
        Stage.loadLevels(null);
        assertFalse(Stage.isEndingPending());
        win(3, 2);
        assertFalse(Stage.isEndingPending());
    }
}

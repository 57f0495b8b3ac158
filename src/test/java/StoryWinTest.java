import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rounds, clearing a planet, saving and unlocking, the map, the completion and ending. */
public class StoryWinTest {
    /** The middle of a level's planet on the map as Stage draws it (levels 2 and 8 share a planet). */
    private static int[] planet(Image map, int level) {
        byte[] meta = ResourceReader.readBytes("/levelmetadata.bin");
        // The mask is needed because map bytes above 127, such as x 218, read as negative Java
        // bytes. Positions are scaled by 240/256: x byte 40 gives 40 + 37 = 77 on screen.
        int x = 40 + ((meta[1 + level * 7] & 0xFF) * 240 >> 8);
        int y = (meta[2 + level * 7] & 0xFF) * 240 >> 8;
        int[] rgb = new int[14 * 14];
        // This samples a 14x14 square centred on the planet, so the planet must lie at least 7
        // pixels inside the image.
        map.getRGB(rgb, 0, 14, x - 7, y - 7, 14, 14);
        return rgb;
    }

    private static Image map() {
        Image image = Image.createImage(320, 240);
        Stage.render(image.getGraphics());
        return image;
    }

    @Test
    public void roundsClearAPlanetClearingEverythingEndsTheStoryANewOneStartsOver() throws Exception {
        GameHarness.startToMainMenu();
        StoryPlay.newStoryToMap();
        StoryPlay.playSelected();
        StoryPlay.winRound();
        GameHarness.waitScene(8);
        assertEquals(1, Stage.getCurrentStep());
        assertEquals(8, StoryPlay.saved(0));
        StoryPlay.winRound();
        GameHarness.waitScene(8);
        assertEquals(2, Stage.getCurrentStep());
        StoryPlay.winRound();
        // the third round clears the planet: saved, level 1 unlocked, back on the panel
        StoryPlay.waitScreen(12, 6);
        assertEquals(0, Stage.getCurrentLevel());
        // Clearing all three rounds adds 16 to the 8 that level 0 got when the story started.
        assertEquals(8 | 16, StoryPlay.saved(0));
        assertEquals(8, StoryPlay.saved(1));
        StoryPlay.key(StoryPlay.BACK, 12, 3);
        // #9906 clears every level and moon but the planet of level 8
        GameHarness.cheat("#9906");
        Image map = map();
        assertFalse("level 2 is drawn cleared, level 8 not",
            Arrays.equals(planet(map, 2), planet(map, 8)));
        StoryPlay.moveCursorTo(8, GameHarness.RIGHT, GameHarness.UP);
        StoryPlay.playSelected();
        StoryPlay.winRound();
        StoryPlay.winRound();
        StoryPlay.winRound();
        // everything cleared: the completion flash, then the ending
        StoryPlay.waitScreen(12, 4);
        StoryPlay.waitScreen(12, 5);
        for (int level = 0; level < 10; level++) {
            // After the last planet, every level holds both flags and also the low three bits.
            assertEquals("level " + level, 8 | 16 | 7, StoryPlay.saved(level));
        }
        StoryPlay.key(StoryPlay.FIRE, 12, 3);
        StoryPlay.moveCursorTo(6, GameHarness.DOWN);
        map = map();
        // Level 8 now uses the same cleared frame as level 2, so the two samples match exactly.
        assertArrayEquals("level 8 is drawn cleared like level 2", planet(map, 2), planet(map, 8));
        // a new story from the main menu (screen 6, second item) starts over
        StoryPlay.key(StoryPlay.BACK, 5, 1);
        StoryPlay.key(StoryPlay.FIRE, 5, 6);
        StoryPlay.keyToItem(GameHarness.DOWN, 1);
        StoryPlay.key(StoryPlay.FIRE, 12, 0);
        StoryPlay.key(StoryPlay.FIRE, 12, 1);
        StoryPlay.key(StoryPlay.FIRE, 12, 2);
        // A new story resets progress to the same state as a first start: only levels 0 and 5
        // open, and the rest are zeroed.
        assertEquals(8, StoryPlay.saved(0));
        assertEquals(0, StoryPlay.saved(1));
        assertEquals(0, StoryPlay.saved(8));
    }
}

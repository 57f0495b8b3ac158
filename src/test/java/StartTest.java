import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartGoesThroughLanguageSoundAndLogosToTheMainMenu() throws Exception {
        GameHarness.startToMainMenu();
        // /moregames is shipped, so the main menu is screen 1, the one with "More games".
        assertEquals(1, MenuScreen.screen);
        // The arctangent table built from /atan.bin is kept: segment 1 starts at the file's byte 2.
        assertEquals(ResourceReader.readBytes("/atan.bin")[2], MathUtil.atanTable[64]);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartGoesThroughLanguageSoundAndLogosToTheMainMenu() throws Exception {
        GameHarness.startToMainMenu();
        // /moregames is shipped, so the main menu is screen 1, the one with "More games".
        assertEquals(1, MenuScreen.screen);
    }
}

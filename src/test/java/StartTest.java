/*
 * Checks the screens Phone.start passed on the way to the main menu and the menu it ends on. Then
 * it lets the game's own thread run for a second and counts the frames played.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void logoTitleAndLoadingBarLeadToTheMainMenu() throws Exception
    {
        Phone.start();
        // Screens 80 and 81 must come before main menu 0, with loading finished.
        assertEquals("80 81 0 ", Phone.startScreens.toString());
        assertEquals(0, GameController.screenId);
        assertFalse(ImageFrames.loading);
        assertEquals("QUICK RACE", Phone.title());
        assertEquals("LOADING", MenuEntry.commonStrings[24]);
        assertTrue(GameController.pilotsImage.getHeight() >= 4);
    }

    @Test
    public void theGameLoopKeepsToItsFrameBudget() throws Exception
    {
        Phone.start();
        int first = PngCanvas.frameCount;
        GameController.paused = false;
        Thread.sleep(1000);
        GameController.paused = true;
        Thread.sleep(200);
        int played = PngCanvas.frameCount - first;
        // At most 1000 / 71 = 14 frames, plus 3 of slack, may pass in one second.
        assertTrue("frames in a second: " + played, played > 0 && played <= 1000 / 71 + 3);
    }
}

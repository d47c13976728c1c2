/*
 * Pages through help with LEFT and RIGHT, turns the debug keys on with five presses of #, then
 * uses them in a race started from the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest
{
    @Test
    public void pagesBackAndTheDebugKeys() throws Exception
    {
        Phone.start();
        Phone.open(4, 64);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameController.pageIndex);
        // From page 1, two LEFT presses must leave page 0, and five RIGHT presses must end on the
        // last page.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, GameController.pageIndex);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(MenuEntry.stringTables.length - 1, GameController.pageIndex);
        assertFalse(RaceView.debugKeys);
        Phone.press(Phone.HASH, Phone.HASH, Phone.HASH, Phone.HASH, Phone.HASH);
        assertTrue(RaceView.debugKeys);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(0);
        Phone.frames(3);
        assertEquals("BACK from help stays on the main menu", 0, GameController.screenId);

        // With debug keys on, * starts a race of 20 cars, key 7 must move the player at least a
        // third of the lap, and key 8 leads to screen 77.
        Phone.press(Phone.STAR);
        Phone.until(70);
        assertEquals(20, RaceView.racerCount);
        Phone.frames(70);
        int segment = RaceView.player.segment;
        Phone.press('7');
        // Adding segmentCount before the modulo keeps the distance positive across the lap line,
        // e.g. from segment 190 to 10 of 200 gives (10 - 190 + 200) % 200 = 20.
        int skipped = (RaceView.player.segment - segment + RaceView.segmentCount) % RaceView.segmentCount;
        assertTrue("skipped " + skipped, skipped >= RaceView.segmentCount / 3);
        Phone.press('8');
        Phone.until(77);
    }
}

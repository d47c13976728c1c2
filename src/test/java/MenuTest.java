/*
 * Checks main-menu cursor movement and the soft keys, then a yes/no panel on the options screen
 * that changes its slot only on the confirming key.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest
{
    @Test
    public void upDownSelectAndSoftKeys() throws Exception
    {
        Phone.start();
        // UP on the first entry stays there instead of wrapping to the bottom.
        Phone.press(Phone.UP);
        assertEquals("QUICK RACE", Phone.title());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("PRACTICE", Phone.title());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("the soft-key label is not a menu line", "ABOUT", Phone.title());
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        // FIRE on the first entry opens screen 1, the right soft key goes back to screen 0, and
        // the left soft key opens screen 1 again on NEW RACE.
        Phone.press(Phone.FIRE);
        Phone.until(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(1);
        assertEquals("NEW RACE", Phone.title());
    }

    @Test
    public void aYesNoPanelActsOnlyOnYes() throws Exception
    {
        Phone.start();
        Phone.open(3, 3);
        // Slot 11 is set to 4 so the reset shows. The right soft key closes the panel and keeps 4,
        // while FIRE then FIRE opens and confirms it, writing 20.
        MenuEntry.savedValues[11] = 4;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("RESET KEYS", Phone.title());
        Phone.press(Phone.FIRE);
        assertNotNull(GameController.selectedItem);
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(GameController.selectedItem);
        assertEquals(4, MenuEntry.savedValues[11]);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertNull(GameController.selectedItem);
        assertEquals(20, MenuEntry.savedValues[11]);
        assertEquals(3, GameController.screenId);
    }
}

/*
 * Changes the option rows with LEFT and RIGHT and checks the slots they write. Leaving must save
 * every slot to the fastest1_119 record, and a practice race must then use the chosen view and the
 * accelerate setting.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest
{
    @Test
    public void optionsChangeTheirSlotsAndAreSaved() throws Exception
    {
        Phone.start();
        assertEquals(2, MenuEntry.savedValues[0]);
        Phone.open(3, 3);
        // The first RIGHT wraps slot 0 from its start value 2 to 0.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        assertEquals("VIEW", Phone.title());
        int[] expected = { 0, 1, 0, 1, 0, 0, 0, 2 };
        for (int slot = 0; slot < expected.length; slot++)
        {
            if (slot != 2 && slot != 5 && slot != 6)
            {
                assertEquals("slot " + slot, expected[slot], MenuEntry.savedValues[slot]);
            }
        }
        assertEquals(1, MenuEntry.savedValues[53]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(0);
        int[] saved = new int[MenuEntry.savedValues.length];
        // The read buffer is as long as savedValues, so the whole array must come back unchanged.
        assertTrue(GameController.readRecordInts("fastest1_119", saved));
        assertArrayEquals(MenuEntry.savedValues, saved);

        Phone.open(2, 2);
        Phone.press(Phone.FIRE);
        Phone.until(70);
        assertTrue("view", RaceView.cockpitView);
        Phone.frames(70);
        // With slot 1 set, no button is held while no key is pressed, not even bit 4, which is
        // added otherwise.
        assertEquals("auto-accelerate off", 0, GameController.buttonMask);
    }
}

/*
 * Sets three saved slots, exits through the right soft key on the main menu, and checks that the
 * game loop stopped and the fastest1_119 record store exists. Loading the records again must
 * restore every slot.
 */
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class RecordsTest
{
    @Test
    public void exitSavesTheRecordsAndTheNextStartRestoresThem() throws Exception
    {
        Phone.start();
        assertEquals("keys set at the first start", 20, MenuEntry.savedValues[11]);
        MenuEntry.savedValues[4] = 3;
        MenuEntry.savedValues[9] = 2;
        MenuEntry.savedValues[25] = 18;
        int[] before = MenuEntry.savedValues.clone();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(51);
        assertFalse(PngCanvas.running);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("fastest1_119"));

        // Zeroing the array first proves that the values come back from the store.
        Arrays.fill(MenuEntry.savedValues, 0);
        GameController.loadSavedRecords();
        assertArrayEquals(before, MenuEntry.savedValues);
    }
}

/*
 * Captures five new driving keys on screen 52, refusing one that is already taken, and checks the
 * key bits saved in slots 11 to 15. It then starts a practice race and reads the button mask that
 * each new key gives.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class KeySetupTest
{
    @Test
    public void fiveKeysAreCapturedATakenKeyRefusedAndTheyDrive() throws Exception
    {
        Phone.start();
        Phone.open(3, 3);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("KEYS", Phone.title());
        Phone.press(Phone.FIRE);
        Phone.until(52);
        // UP and FIRE are taken first. The second UP and SOFT_LEFT are not counted, so '2' becomes
        // the third key.
        Phone.press(Phone.UP, Phone.FIRE, Phone.UP, Phone.SOFT_LEFT, '2');
        assertEquals(52, GameController.screenId);
        assertEquals(3, GameController.keysAssigned);
        Phone.press('4', '6');
        Phone.until(3);
        // The five captured keys must be stored in slots 11 to 15 in this order.
        assertArrayEquals(new int[] { 4, 16, 2048, 8192, 32768 }, java.util.Arrays.copyOfRange(MenuEntry.savedValues, 11, 16));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.open(2, 2);
        Phone.press(Phone.FIRE);
        Phone.until(70);
        Phone.frames(70);
        Phone.down(Phone.RIGHT);
        Phone.frame();
        // RIGHT is no longer bound, so only bit 4, which buttonsToMask adds for auto-accelerate,
        // is set.
        assertEquals("the old right key does nothing", 4, GameController.buttonMask);
        Phone.up(Phone.RIGHT);
        Phone.down('2');
        Phone.frames(10);
        // '2', FIRE and '6' each add their own bit to 4: bits 2, 1 and 8. The test expects '6' to
        // slow the car.
        assertEquals(4 | 2, GameController.buttonMask);
        assertTrue(RaceView.player.lateral > -3840);
        Phone.up('2');
        Phone.down(Phone.FIRE);
        Phone.frame();
        assertEquals(4 | 1, GameController.buttonMask);
        Phone.up(Phone.FIRE);
        int speed = RaceView.player.speed;
        Phone.down('6');
        Phone.frames(5);
        assertEquals(4 | 8, GameController.buttonMask);
        assertTrue(RaceView.player.speed < speed);
    }
}

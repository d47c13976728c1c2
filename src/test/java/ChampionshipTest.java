/*
 * Plays a whole championship through the menus, with a qualifying lap and a race on every track,
 * and checks the saved slots for team choice, round and points. Slot 9 holds the round. It turns
 * to 100 once the final ranking shows. After round one the menus of screen 6 are visited and a new
 * championship is refused. At the end a finished championship must be replaced without any prompt,
 * leaving round 1 and no points.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ChampionshipTest
{
    /**
     * Sums slots 20 to 39. The test expects every round to add 39 in all, so after round 3 the sum
     * must be 117.
     */
    private static int points()
    {
        int sum = 0;
        for (int i = 20; i < 40; i++)
        {
            sum += MenuEntry.savedValues[i];
        }
        return sum;
    }

    /**
     * Drives up to 5000 frames, waits for screen 77 and leaves it with the right soft key.
     */
    private static void race()
    {
        Phone.drive(5000);
        Phone.until(77);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void teamDriverRacesPointsStandingsAndFinalRanking() throws Exception
    {
        Phone.start();
        Phone.open(1, 4);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.until(14);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until(6);
        assertEquals(2, MenuEntry.savedValues[40]);
        assertEquals("second driver of team 2", 5, MenuEntry.savedValues[51]);
        for (int round = 1; round <= RaceView.trackCount; round++)
        {
            Phone.until(6);
            assertEquals(round, MenuEntry.savedValues[9]);
            Phone.press(Phone.FIRE);
            Phone.until(11);
            // Slot 6 counts the rounds already run, one less than the round in slot 9.
            assertEquals(round - 1, MenuEntry.savedValues[6]);
            Phone.press(Phone.FIRE);
            Phone.until(70);
            // Each round first runs a qualifying lap in gameMode 1, then the race in gameMode 0.
            assertEquals("qualifying lap", 1, RaceView.gameMode);
            race();
            Phone.until(70);
            assertEquals(0, RaceView.gameMode);
            assertEquals(5, RaceView.player.startIndex);
            // carsAhead is read on entry and again one frame later, and the two must match, so the
            // grid keeps the qualifying order.
            int grid = RaceView.player.carsAhead;
            Phone.frame();
            assertEquals("starts from the qualifying place", grid, RaceView.player.carsAhead);
            race();
            assertEquals(39 * round, points());
            // After round one only: the second entry of screen 6 leads to screens 12 and 13, and
            // the third to 7. The fourth asks before starting over, and refusing it must keep
            // round 2.
            if (round == 1)
            {
                Phone.until(6);
                Phone.press(Phone.DOWN, Phone.FIRE);
                Phone.until(12);
                Phone.press(Phone.FIRE);
                Phone.until(13);
                Phone.press(Phone.SOFT_RIGHT);
                Phone.until(6);
                Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
                Phone.until(7);
                Phone.press(Phone.SOFT_RIGHT);
                Phone.until(6);
                Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
                assertNotNull("a running championship asks first", GameController.selectedItem);
                Phone.press(Phone.SOFT_RIGHT);
                assertEquals(2, MenuEntry.savedValues[9]);
                // Brings the cursor back to the first entry so the next round's FIRE starts the
                // race.
                Phone.press(Phone.UP, Phone.UP, Phone.UP);
            }
        }
        Phone.until(78);
        assertEquals(100, MenuEntry.savedValues[9]);
        Phone.frames(5);
        Phone.press(Phone.FIRE);
        Phone.until(0);

        // Menu entry 1 now opens screen 6 rather than screen 4.
        Phone.open(1, 6);
        Phone.press(Phone.FIRE);
        assertNotNull("next race after the last asks for a new one", GameController.selectedItem);
        Phone.press(Phone.SOFT_RIGHT);
        // The fourth entry now starts a new championship without asking, resetting the round to 1
        // and the points to 0.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertNull("a finished championship is replaced at once", GameController.selectedItem);
        Phone.until(4);
        assertEquals(1, MenuEntry.savedValues[9]);
        assertEquals(0, points());
    }
}

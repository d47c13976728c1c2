/*
 * Races alone in practice mode and checks that completing every lap neither finishes the player
 * nor ends the race. It then checks that the pause screen continues the race and quits to the main
 * menu after a confirmation.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PracticeTest
{
    @Test
    public void aloneOnTheTrackPauseContinueQuit() throws Exception
    {
        Phone.start();
        Phone.open(2, 2);
        Phone.press(Phone.FIRE);
        Phone.until(70);
        assertEquals(1, RaceView.racerCount);
        assertEquals(2, RaceView.gameMode);
        // Steers one frame at a time until the lap count is reached.
        while (RaceView.player.laps < RaceView.lapCount)
        {
            Phone.drive(1);
        }
        assertEquals("nobody finishes a practice", -1, RaceView.player.finishPlace);
        Phone.drive(100);
        assertEquals(70, GameController.screenId);

        // Either soft key opens pause screen 22, whose first entry, CONTINUE, goes back to the
        // race.
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(22);
        assertEquals("CONTINUE", Phone.title());
        Phone.press(Phone.FIRE);
        Phone.until(70);
        int segment = RaceView.player.segment;
        Phone.drive(20);
        assertTrue(RaceView.player.segment != segment);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(22);
        // The third entry asks first. The second FIRE confirms and returns to the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertNotNull(GameController.selectedItem);
        Phone.press(Phone.FIRE);
        Phone.until(0);
    }
}

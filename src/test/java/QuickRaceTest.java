import org.junit.Test;

import static org.junit.Assert.*;

public class QuickRaceTest
{
    @Test
    public void teamTrackLastPlaceRaceResultsAndBack() throws Exception
    {
        Phone.start();
        Phone.open(0, 1);
        Phone.press(Phone.FIRE);
        Phone.until(15);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until(8);
        Phone.press(Phone.RIGHT);
        Phone.frames(3);
        assertEquals(1, RaceView.trackIndex);
        assertTrue(RaceView.minimapWidth <= 62 && RaceView.minimapImage.getWidth2() == RaceView.minimapWidth);
        Phone.press(Phone.FIRE);
        Phone.until(9);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("LAST PLACE", Phone.title());
        Phone.press(Phone.FIRE);
        Phone.until(70);
        assertEquals(20, RaceView.racerCount);
        assertEquals(3, RaceView.lapCount);
        assertEquals("team 1, first driver", 2, RaceView.player.startIndex);
        Phone.frame();
        assertEquals(19, RaceView.player.carsAhead);

        Phone.drive(5000);
        Phone.until(77);
        assertTrue(RaceView.player.finishPlace >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(8);
        assertEquals("TRACK", Phone.title());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(0);
    }
}

/*
 * Sets up a quick race through the team, track and grid screens and checks the minimap and the
 * starting place. It drives to the end and steps back to screen 1 with the right soft key. A
 * second race with team 2 then checks that each team's colour is in its car images and on the
 * drawn screen, and leaves through the pause menu.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;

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
        // RIGHT on screen 8 selects track 1 and rebuilds the minimap, whose image must match
        // minimapWidth and be at most 62 pixels wide.
        Phone.press(Phone.RIGHT);
        Phone.frames(3);
        assertEquals(1, RaceView.trackIndex);
        assertTrue(RaceView.minimapWidth <= 62 && RaceView.minimapImage.getWidth() == RaceView.minimapWidth);
        Phone.press(Phone.FIRE);
        Phone.until(9);
        // The third grid entry, LAST PLACE, must put the player behind all 19 other cars once a
        // frame has run.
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

        Phone.press(Phone.FIRE);
        Phone.until(15);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until(8);
        Phone.press(Phone.FIRE);
        Phone.until(9);
        Phone.press(Phone.FIRE);
        Phone.until(70);
        assertEquals("team 2, first driver", 4, RaceView.player.startIndex);
        // The top-left pixel of each team's first car frame is sampled: team 1 keeps F0F0F0 and
        // team 2 takes 0050FF.
        assertEquals("team 1's cars keep their colour", 0xF0F0F0, colourOf(RaceView.carImages[1].frames[0], 0, 0));
        assertEquals("team 2's cars take theirs", 0x0050FF, colourOf(RaceView.carImages[2].frames[0], 0, 0));
        // Renders a frame into a fresh 128 by 128 image and scans row 110 for team 2's colour.
        Image screen = Image.createImage(128, 128);
        GameController.screenGraphics = screen.getGraphics();
        GameController.updateAndRender();
        int[] row = new int[128];
        screen.getRGB(row, 0, 128, 0, 110, 128, 1);
        assertTrue("the player's car takes team 2's colour", Arrays.stream(row).anyMatch(p -> (p & 0xFFFFFF) == 0x0050FF));
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(10);
        // On screen 10 the third entry asks first, and the second FIRE confirms, returning to
        // screen 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.until(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(0);
    }

    /**
     * Reads one pixel and masks off the alpha byte, so colours compare as 0xRRGGBB.
     */
    private static int colourOf(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}

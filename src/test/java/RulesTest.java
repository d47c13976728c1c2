/*
 * Checks the game's helpers directly. It covers angles on a 256-step turn, wrapped differences,
 * scaled square roots and the sine table, and records packed three bytes per value. It also covers
 * text measuring, padding and time format, option wrapping and key-to-button mapping, and
 * championship ranks. Last come decoded images, a hand-built paletted image and the image pool.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest
{
    @Test
    public void anglesDifferencesAndSquareRoots() throws Exception
    {
        Phone.start();
        // A full turn is 256 steps with 0 along +x. The vertical axes come out at 63 and 193, and
        // (0, 0) gives 0.
        assertEquals(0, GameController.angleOf(256, 0));
        assertEquals(128, GameController.angleOf(-256, 0));
        assertEquals(63, GameController.angleOf(0, 256));
        assertEquals(193, GameController.angleOf(0, -256));
        // With a third argument these compare as doubles, so one step either way passes.
        assertEquals(32, GameController.angleOf(181, 181), 1);
        assertEquals(160, GameController.angleOf(-181, -181), 1);
        assertEquals(224, GameController.angleOf(181, -181), 1);
        assertEquals(0, GameController.angleOf(0, 0));
        // wrappedDiff is the signed shortest step from the first angle to the second: 250 to 5 is
        // 256 - 250 + 5 = 11, the reverse is -11, and half a turn gives +128.
        assertEquals(11, GameController.wrappedDiff(250, 5));
        assertEquals(-11, GameController.wrappedDiff(5, 250));
        assertEquals(-10, GameController.wrappedDiff(20, 10));
        assertEquals(128, GameController.wrappedDiff(0, 128));
        // The root comes back scaled by 16, so 1 gives 16 and 100 gives 10 * 16 = 160.
        assertEquals(0, GameController.integerSqrt(0));
        assertEquals(16, GameController.integerSqrt(1));
        assertEquals(160, GameController.integerSqrt(100));
        // Sine values are scaled by 1024, and index 256 repeats index 0.
        assertEquals(1024, GameController.sinTable[64]);
        assertEquals(-1024, GameController.sinTable[192]);
        assertEquals(GameController.sinTable[0], GameController.sinTable[256]);
    }

    @Test
    public void recordsPackThreeBytesAValue() throws Exception
    {
        Phone.start();
        // Only the low 24 bits of each value survive, so 0x1000001 reads back as 1. A store that
        // does not exist reads as false.
        GameController.writeRecordInts("rules", new int[] { 1, 256, 65538, 0xFFFFFF, 0x1000001 });
        int[] read = new int[6];
        assertTrue(GameController.readRecordInts("rules", read));
        assertArrayEquals(new int[] { 1, 256, 65538, 0xFFFFFF, 1, 0 }, read);
        assertFalse(GameController.readRecordInts("none", read));
    }

    @Test
    public void textMeasuresPadsAndFormatsTimes() throws Exception
    {
        Phone.start();
        // Glyph widths 3, 4 and 5 for A, B and C, with spacing 1. Each character counts its width
        // plus 1, so "AC" is 3+1 + 5+1 = 10. A space counts 4 with no spacing, a character not in
        // "ABC" counts 4+1, and measuring stops at the first '|'.
        TextBlock font = new TextBlock(new byte[] { 3, 4, 5 }, "ABC", 1);
        assertEquals(2 + 3 + 5, font.measure("AC"));
        assertEquals(4, font.spaceWidth);
        assertEquals("unknown characters are as wide as drawn", 3 + 1 + 4 + 1, font.measure("AZ"));
        assertEquals("a space takes no spacing", 3 + 1 + 4 + 5 + 1, font.measure("A C"));
        assertEquals("the aligned first line", 3 + 1, font.measure("A|CC"));
        String longText = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
        // The 72-character line is first drawn with the game's own font, and this font must still
        // measure it as 72 times 3+1.
        GameController.textFont.drawText(Image.createImage(128, 8).getGraphics(), longText, 0, 0, 0);
        assertEquals(72 * 4, font.measure(longText));
        // set("") empties the buffer before each appendPadded, which adds leading zeros up to the
        // width but never cuts digits.
        font.set("");
        assertEquals("007", font.appendPadded(7, 3).toString());
        font.set("");
        assertEquals("no digit is cut", "1234", font.appendPadded(1234, 2).toString());
        font.set("");
        assertEquals("00", font.appendPadded(0, 2).toString());
        // 61234 ms is written after the prefix as 1 minute, 1 second and 234 milliseconds.
        assertEquals("T01:01:234", RaceView.formatTime(font, "T", 61234).toString());
    }

    @Test
    public void optionsWrapAndKeysMapToButtons() throws Exception
    {
        Phone.start();
        // The first option has three values: cycling down from 0 wraps to 2, and up from 2 wraps
        // back to 0.
        MenuEntry sound = GameController.menuTables[3][0];
        sound.setValue(0);
        sound.cycle(-1);
        assertEquals(2, MenuEntry.savedValues[0]);
        sound.cycle(1);
        assertEquals(0, sound.getValue());

        // Until slot 1 is set below, bit 4 is always added: no keys give 4, key 1 adds button 1,
        // and the '9' key adds 16.
        assertEquals("auto-accelerate", 4, GameController.buttonsToMask(0));
        assertEquals(4 | 1, GameController.buttonsToMask(1));
        assertEquals(4 | 16, GameController.buttonsToMask(262144));
        // With slot 1 at 1 nothing is added, key 16 gives the accelerate bit 4 and the other bits
        // pass through, while a running countdown blocks every key.
        MenuEntry.savedValues[1] = 1;
        assertEquals(0, GameController.buttonsToMask(0));
        assertEquals("fire accelerates", 4, GameController.buttonsToMask(16));
        assertEquals(8 | 2, GameController.buttonsToMask(8 | 2));
        RaceView.countdown = 100;
        assertEquals("no keys before the start", 0, GameController.buttonsToMask(4));
        RaceView.countdown = 0;

        // Only the lowest bit that is a game key counts, so 2048 | 4096 | 2097152 gives 2048, and
        // the three soft-key, * and # bits alone give 0.
        assertEquals(1, GameController.lowestBitValue(1 | 2));
        assertEquals(8, GameController.lowestBitValue(8 | 512));
        assertEquals(2048, GameController.lowestBitValue(2048 | 4096 | 2097152));
        assertEquals("soft keys, * and # are not game keys", 0, GameController.lowestBitValue(2097152 | 524288 | 1048576));
        assertEquals("9", GameController.keyNameOf(262144));
    }

    @Test
    public void standingsRankDriversAndTeamsByPoints() throws Exception
    {
        Phone.start();
        // Driver 3, the player's per slot 51, has 12 points against 20 and 15, so ranks 2 counting
        // from 0. With team 1 in slot 40 the team totals are 12, 20 and 15, again rank 2. Driver
        // 2's 30 points then lift team 1 to 42, rank 0.
        MenuEntry.savedValues[9] = 1;
        for (int i = 0; i < 10; i++)
        {
            MenuEntry.savedValues[40 + i] = i;
        }
        MenuEntry.savedValues[51] = 3;
        MenuEntry.savedValues[20 + 3] = 12;
        MenuEntry.savedValues[20 + 5] = 20;
        MenuEntry.savedValues[20 + 0] = 15;
        GameController.setScreen(6);
        assertEquals(2, GameController.findDriverRank());
        MenuEntry.savedValues[40] = 1;
        MenuEntry.savedValues[41] = 0;
        GameController.setScreen(6);
        assertEquals("team 1 has 12, behind 20 and 15", 2, GameController.findTeamRank());
        MenuEntry.savedValues[20 + 2] = 30;
        assertEquals(0, GameController.findTeamRank());
    }

    @Test
    public void packedImagesDecodeToPngs() throws Exception
    {
        Phone.start();
        // Interface images and the minimap of track 2 must be immutable, decoded images, and that
        // minimap is 29 pixels high.
        assertFalse(GameController.scrollArrows.frames[1].isMutable());
        assertFalse(GameController.progressBar.frames[0].isMutable());
        assertFalse(GameController.startMarker.image.isMutable());
        RaceView.loadTrack(2);
        RaceView.buildMinimap();
        assertFalse(RaceView.minimapImage.image.isMutable());
        assertEquals(29, RaceView.minimapImage.getHeight());

        // Builds a 3 by 2 image from a two-colour palette and checks every pixel, alpha included,
        // row by row.
        PngCanvas.beginImage(3, 2, 2, false);
        PngCanvas.setPaletteEntry(0, 0x0000FF);
        PngCanvas.setPaletteEntry(1, 0xFF0000);
        PngCanvas.fillAll(1);
        PngCanvas.fillRegion(2, 0, 1, 2, 0);
        int[] rgb = new int[6];
        PngCanvas.buildImage().getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertArrayEquals("a region leaves the pixels left of it", new int[] { 0xFF0000FF, 0xFF0000FF, 0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFFFF0000 }, rgb);

        // Takes 40 frame sets without releasing any, so the 40th must still be in use. All are
        // released afterwards so the pool is free again for the tests that follow.
        ImageFrames[] held = new ImageFrames[40];
        for (int i = 0; i < held.length; i++)
        {
            held[i] = ImageFrames.createFrames(1);
        }
        assertFalse("the pool grows past its 32 slots", held[39].isFree());
        for (ImageFrames frames : held)
        {
            frames.release();
        }
    }
}

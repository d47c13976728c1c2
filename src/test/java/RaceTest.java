/*
 * Drives races started through the quick-race menus. The first test covers start lights,
 * countdown, steering, braking, changing places, a pit stop and the first lap. The second empties
 * the player's tank and checks that the player is placed last and that no finishing place repeats.
 * The third adds a second player and checks that the race waits until both are out.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class RaceTest
{
    /**
     * FIRE on screens 15 and 8 keeps the first team and track, and the second grid entry is chosen
     * on screen 9.
     */
    private static void startRandomGrid() throws Exception
    {
        openGridMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until(70);
    }

    private static void openGridMenu() throws Exception
    {
        Phone.start();
        Phone.open(0, 1);
        Phone.press(Phone.FIRE);
        Phone.until(15);
        Phone.press(Phone.FIRE);
        Phone.until(8);
        Phone.press(Phone.FIRE);
        Phone.until(9);
    }

    @Test
    public void lightsSteeringBrakePitStopAndLaps() throws Exception
    {
        startRandomGrid();
        Racer car = RaceView.player;
        // The start lights must come from decoded image data, which gives immutable images.
        assertFalse(RaceView.startLights.frames[0].isMutable());
        // UP is held through the countdown. Speed must stay 0 until it ends and be above 0 after
        // 20 more frames.
        Phone.down(Phone.UP);
        while (RaceView.countdown > 0)
        {
            assertEquals(0, car.speed);
            Phone.frame();
        }
        Phone.frames(20);
        Phone.up(Phone.UP);
        assertTrue(car.speed > 0);
        int lateral = car.lateral;
        // RIGHT held for 8 frames must raise lateral, and DOWN held for 5 frames must lower speed.
        Phone.down(Phone.RIGHT);
        Phone.frames(8);
        Phone.up(Phone.RIGHT);
        assertTrue(car.lateral > lateral);
        int speed = car.speed;
        Phone.down(Phone.DOWN);
        Phone.frames(5);
        Phone.up(Phone.DOWN);
        assertTrue(car.speed < speed);

        // Records carsAhead every frame until segment segmentCount - 10. More than one value means
        // the order changed.
        Set<Integer> places = new HashSet<Integer>();
        while (car.segment != RaceView.segmentCount - 10)
        {
            Phone.drive(1);
            places.add(car.carsAhead);
        }
        assertTrue("places change: " + places, places.size() > 1);
        int fuel = car.fuel;
        assertTrue(fuel < 1600);
        // Key '9' pits the car with fuel below 1600. In pitState 2 it stands still and refuels to
        // at least 1600, state 3 marks it pitted, and driving on brings it back to state 0.
        Phone.press('9');
        Phone.frame();
        assertEquals(2, car.pitState);
        assertEquals(0, car.speed);
        while (car.pitState == 2)
        {
            Phone.frame();
        }
        assertEquals(3, car.pitState);
        assertTrue(car.fuel >= 1600);
        assertTrue(car.pitted);
        while (car.pitState != 0)
        {
            Phone.drive(1);
        }
        // Reaching lap 1 must clear pitted.
        while (car.laps == 0)
        {
            Phone.drive(1);
        }
        assertEquals(1, car.laps);
        assertFalse("a new lap opens the pit again", car.pitted);
    }

    @Test
    public void runningOutOfFuelRetiresTheCarLastAndPlacesStayUnique() throws Exception
    {
        startRandomGrid();
        Phone.frames(70);
        // Setting fuel to 2 empties the tank within 3 frames. The player then takes the last place
        // and the race is marked finished.
        RaceView.player.fuel = 2;
        Phone.frames(3);
        assertTrue(RaceView.player.outOfFuel);
        assertEquals(RaceView.racerCount - 1, RaceView.player.finishPlace);
        assertTrue(RaceView.raceFinished);
        // Walks back from the last racer to the last one with controlType 0 and puts it in its
        // final lap at segment 5. It must still cross the line after the race is over without
        // taking the player's place.
        Racer last = RaceView.racers[RaceView.racerCount - 1];
        for (int i = RaceView.racerCount - 1; last.controlType != 0; i--)
        {
            last = RaceView.racers[i];
        }
        last.laps = RaceView.lapCount - 1;
        last.beforeStart = false;
        last.segment = 5;
        Phone.until(77);
        assertEquals(RaceView.racerCount - 1, RaceView.player.finishPlace);
        assertEquals("crossed the line after the end", RaceView.lapCount, last.laps);
        // Each finishPlace indexes placed, so a repeated place fails, and a place outside 0 to
        // racerCount - 1 throws.
        boolean[] placed = new boolean[RaceView.racerCount];
        for (int i = 0; i < RaceView.racerCount; i++)
        {
            int place = RaceView.racers[i].finishPlace;
            assertFalse("place " + place + " given twice", placed[place]);
            placed[place] = true;
        }
    }

    @Test
    public void aSecondPlayerDrivesWithItsKeysAndTheRaceWaitsForIt() throws Exception
    {
        openGridMenu();
        // These statics outlive the test, so finally turns the two-player settings back off for
        // the tests that share the game.
        GameController.twoPlayers = true;
        RaceView.secondPlayerSlot = 0;
        try
        {
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.until(70);
            Racer second = RaceView.secondPlayer;
            assertEquals(2, second.controlType);
            assertNotSame(RaceView.player, second);
            // Bit 4 is the accelerate button in buttonsToMask, so the second racer must be moving
            // after 70 frames.
            GameController.player2Keys = 4;
            Phone.frames(70);
            assertTrue(second.speed > 0);
            // The player's empty tank alone must not end the race. The second one's must.
            RaceView.player.fuel = 2;
            Phone.frames(3);
            assertTrue(RaceView.player.outOfFuel);
            assertFalse("the second player still races", RaceView.raceFinished);
            second.fuel = 2;
            Phone.frames(3);
            assertTrue(RaceView.raceFinished);
        }
        finally
        {
            GameController.twoPlayers = false;
            GameController.player2Keys = 0;
        }
    }
}

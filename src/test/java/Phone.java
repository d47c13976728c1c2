/*
 * Drives the game from the tests. start boots it once and records the screens seen on the way to
 * the main menu. After that the game advances only through frame, so each test controls time
 * exactly. The key helpers call the game's keyPressed and keyReleased, and until, open and drive
 * build on them and fail the test when a screen is not reached. All state is static and start
 * returns early once graphics is set, so every test in a JVM shares one running game and finds it
 * where the last test left it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/*
 * Test helper: starts MainMidlet once in MicroEmulator's headless runner,
 * then pauses the game's own thread and plays its frames from the test,
 * the way PngCanvas.run plays them, with the game's own keys.
 */
public class Phone
{
    /**
     * Negative codes for the arrows, fire and soft keys are passed straight to keyPressed. STAR
     * and HASH are the character codes of * and #.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, HASH = 35;
    /**
     * Screen ids seen during start, each followed by a space, appended whenever the id changes.
     */
    public static final StringBuffer startScreens = new StringBuffer();
    /**
     * Null until start has finished. Every frame then draws into it.
     */
    private static Graphics graphics;

    public static synchronized void start() throws Exception
    {
        if (graphics != null)
        {
            return;
        }
        // The headless runner runs on a daemon thread so it does not keep the JVM alive.
        Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MainMidlet" }));
        host.setDaemon(true);
        host.start();
        // Waits up to 20 seconds for the game object to exist and for screen 80 to show.
        long end = System.currentTimeMillis() + 20000;
        while (MainMidlet.game == null || GameController.screenId != 80)
        {
            if (System.currentTimeMillis() > end)
            {
                fail("the MIDlet did not start");
            }
            Thread.sleep(5);
        }
        // Pausing the game's own loop, then sleeping, gives that thread time to see the pause
        // before the test plays frames itself.
        GameController.paused = true;
        Thread.sleep(300);
        graphics = Image.createImage(128, 128).getGraphics();
        int last = -1;
        // Plays at most 1000 frames until screen 0 shows without animating, recording each screen
        // change.
        for (int n = 0; n < 1000 && (GameController.screenId != 0 || GameController.isAnimating()); n++)
        {
            if (GameController.screenId != last)
            {
                last = GameController.screenId;
                startScreens.append(last).append(' ');
            }
            frame();
        }
        until(0);
    }

    /** One pass of the game loop in PngCanvas.run. */
    public static void frame()
    {
        // Pending actions are handled on every pass. Race update, drawing, frame budget and blink
        // flip run only while no images are loading.
        GameController.handlePendingAction();
        if (!ImageFrames.loading)
        {
            GameController.updateRaceScreen();
            GameController.screenGraphics = graphics;
            GameController.updateAndRender();
            PngCanvas.frameBudget = 71;
            PngCanvas.blinkState = !PngCanvas.blinkState;
        }
    }

    public static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            frame();
        }
    }

    /** Plays frames until the screen shows and its animation has ended. */
    public static void until(int screen)
    {
        for (int n = 0; n < 20000; n++)
        {
            // A screen counts as reached only when it shows, is not animating and no action is
            // pending. One more frame is played before returning.
            if (GameController.screenId == screen && !GameController.isAnimating() && GameController.pendingAction == 0)
            {
                frame();
                return;
            }
            frame();
        }
        // After 20000 frames the test fails, naming the current screen, the selected entry's title
        // when a menu exists, and the round in slot 9.
        fail("screen " + screen + " not reached; at " + GameController.screenId + " " + (GameController.menuItems == null ? "" : title()) + " round " + MenuEntry.savedValues[9]);
    }

    public static void press(int... keys)
    {
        for (int key : keys)
        {
            // Every key gets a press, a frame, a release and a frame, so the game sees it held for
            // exactly one frame.
            MainMidlet.game.keyPressed(key);
            frame();
            MainMidlet.game.keyReleased(key);
            frame();
        }
    }

    /**
     * down and up send one key edge without playing a frame, for keys held across many frames.
     */
    public static void down(int key)
    {
        MainMidlet.game.keyPressed(key);
    }

    public static void up(int key)
    {
        MainMidlet.game.keyReleased(key);
    }

    /** Goes back to the main menu, selects the entry at index and waits for its screen. */
    public static void open(int index, int screen)
    {
        // Only asks for the main menu when elsewhere, then waits for it to settle.
        if (GameController.screenId != 0)
        {
            GameController.requestScreen(0);
        }
        until(0);
        // index counts DOWN presses from wherever the cursor is on arrival.
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
        press(FIRE);
        until(screen);
    }

    /** Drives for the given frames, steering back to the middle of the road. */
    public static void drive(int count)
    {
        // Stops early once the screen is no longer 70.
        for (int i = 0; i < count && GameController.screenId == 70; i++)
        {
            Racer car = RaceView.player;
            int angle = car.relativeAngle;
            int key = 0;
            // Beyond 1000 either side it steers back toward the middle unless the angle already
            // points that way by 16 or more. Near the middle it straightens once the angle is off
            // by more than 3. E.g. lateral 1500 with angle 10 presses LEFT, and with angle 20
            // presses nothing.
            if (car.lateral > 1000)
            {
                key = angle < 16 ? LEFT : 0;
            }
            else if (car.lateral < -1000)
            {
                key = angle > -16 ? RIGHT : 0;
            }
            else
            {
                key = angle < -3 ? LEFT : angle > 3 ? RIGHT : 0;
            }
            if (key != 0)
            {
                down(key);
            }
            frame();
            // Both steering keys are released after every frame, so no key stays held into the
            // next decision.
            up(LEFT);
            up(RIGHT);
        }
    }

    public static String title()
    {
        // menuItems must not be null when this is called.
        return GameController.menuItems[GameController.selectedIndex].title;
    }
}

/*
 * Runs the menus and screen flow of a racing game on a 128x128 canvas. In updateAndRender it
 * advances the current transition, draws the screen chosen by screenId, overlays the menu, reads
 * input and then paints wipe bars on top. Screen changes go through requestScreen, which stores
 * nextScreenId and starts a slide or bar animation; updateAnim calls setScreen once that
 * animation's first half ends, and setScreen loads the screen's menu table and does per-screen
 * setup such as building a race grid. Settings, key bindings and season points all live in
 * MenuEntry.savedValues, which is saved as a record of 3 bytes per value. Slow work such as
 * loading assets or a track is queued in pendingAction and run by handlePendingAction, and seeded
 * random and fixed-point angle helpers close the class.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameController extends PngCanvas
{
    /**
     * Graphics target shared by every draw method here; it must be set before any of them runs.
     */
    public static Graphics screenGraphics;
    /**
     * Bit set of pressed keys, where bit n is the key that keyNameOf names keyNames[n]: 1 LEFT, 2
     * RIGHT, 4 UP, 8 DOWN, 16 FIRE, and bits 21 and 22 (together 6291456) MENU 1 and MENU 2.
     * Handlers reset it to 0 once they act, so one press is not handled twice.
     */
    public static int keyState;
    /**
     * Compact driving input that buttonsToMask builds on the race screen, with bits 1, 2, 4, 8 and
     * 16 taken from the five key bindings.
     */
    public static int buttonMask;
    public static boolean twoPlayers;
    public static int player2Keys;
    public static int pendingLevel;
    public static ImageFrames titleImage;
    public static ImageFrames logoImage;
    public static ImageFrames background;
    public static ImageFrames spareImage;
    public static ImageFrames backgroundLayer;
    public static ImageFrames scrollArrows;
    public static ImageFrames pageArrows;
    public static ImageFrames optionIcon;
    public static ImageFrames pilotsImage;
    public static int pilotFrameWidth;
    public static int pilotFrameHeight;
    public static ImageFrames progressBar;
    public static ImageFrames startMarker;
    private static final byte[] iconWidths = { 9, 4, 9, 9, 11, 9, 10, 10, 10, 9 };
    /**
     * Widths of the 11 glyphs of numberFont, in the order of its character string "0123456789:"
     * given in loadAssets.
     */
    private static final byte[] numberFontWidths = { 7, 2, 7, 6, 7, 6, 7, 6, 7, 7, 4 };
    /**
     * 43 widths, one for each of the 43 characters of textFont's character string in loadAssets,
     * in the same order.
     */
    private static final byte[] mainFontWidths = { 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 5, 6, 6, 5, 7, 6, 6, 5, 6, 3, 6, 6, 5, 6, 6, 6, 6, 5, 5, 4 };
    public static TextBlock defaultFont;
    public static TextBlock textFont;
    public static TextBlock numberFont;
    public static TextBlock smallFont;
    public static int elapsedTicks = 0;
    public static String statusText = "";
    public static int stepCounter = 0;
    /**
     * Current screen: ids below 23 index menuTables, and higher ids are full-screen states such as
     * 70 (race), 77 (results), 78 (final standings), 80 (logo) and 81 (title).
     */
    public static int screenId = -1;
    public static int previousScreenId = -1;
    /**
     * Screen that setScreen switches to when the first half of the current transition ends.
     */
    public static int nextScreenId = -1;
    /**
     * Menu entry whose panel is open; while it is non-null, input runs its confirm or cancel
     * action instead of moving the selection.
     */
    public static MenuEntry selectedItem = null;
    /**
     * Number of bindings entered so far on key setup screen 52; at 5 the bindings are saved and
     * the screen is left.
     */
    public static int keysAssigned;
    public static int selectedIndex = 0;
    public static int listLength;
    public static int savedSelection;
    /**
     * 0 after screen 8 opens, 1 after screen 6 (prepareResults awards points only then), 2 after
     * screen 2, which also reseeds gameRandom with a fixed value.
     */
    public static int gameMode;
    public static boolean buttonsLocked;
    /**
     * Entries of the current menu: menuTables[screenId] for ids below 23, otherwise null.
     */
    public static MenuEntry[] menuItems;
    public static MenuEntry[][] menuTables;
    /**
     * Slide offsets; all 16 are reset, but only element 0 is ever read.
     */
    private static int[] itemOffsets = new int[16];
    /**
     * Widths of the 8 vertical wipe bars, spaced 20 pixels apart; 20 fills a slot.
     */
    private static int[] barHeights = new int[8];
    /**
     * Transition state: 0 idle, 1 offset eases from -128 toward 0, 2 offset eases from 0 toward
     * 128, 3 bars grow, 4 bars shrink.
     */
    private static int animState;
    /**
     * How many bars, counted from the left, take part in the current step; one more joins on each
     * frame.
     */
    private static int visibleBars;
    private static int itemCount;
    private static int elapsedTime;
    /**
     * Milliseconds left in the current transition; every transition starts with 1000.
     */
    private static int timeRemaining;
    public static int currentMenu = -1;
    /**
     * Set when no saved record could be read, and passed to MenuEntry.loadEntries in loadAssets.
     */
    private static boolean resetRecords = false;
    /**
     * Screen y of the first results row; it starts at 128, below the screen, and falls as the list
     * scrolls up.
     */
    public static int scrollOffset;
    /**
     * Points by finishing place: index 0, the winner, gets 10. Places beyond index 8 are clamped
     * to index 8 and so score 0.
     */
    public static final byte[] placePoints = { 10, 8, 6, 5, 4, 3, 2, 1, 0 };
    /**
     * Zero-based standings of the team and of the driver that prepareRanking looks up, or -1 when
     * the lookup fails.
     */
    public static int teamRank;
    public static int driverRank;
    /**
     * Results row layout, derived from the pilot sheet height in prepareResults.
     */
    private static int rowHeight;
    private static int rowSpacing;
    private static int visibleRows;
    /**
     * Milliseconds left on the logo screen, or the hold time of the title screen.
     */
    public static int splashTimer;
    /**
     * Lap count indexed by the option in savedValues[4]; option 2 gives 5 laps.
     */
    public static final int[] lapCounts = { 2, 3, 5, 7 };
    /**
     * teamOrder lists team ids, with the first one fixed by buildOrder or screen 6. slotOrder
     * lists driver slots (team*2 and team*2+1) used to build the grid. sortedByScore and rankOrder
     * hold the sorted lists made by findTeamRank and findDriverRank for the tables.
     */
    private static int[] teamOrder = new int[RaceView.TEAM_STATS.length];
    private static int[] slotOrder = new int[RaceView.TEAM_STATS.length * 2];
    private static int[] sortedByScore = new int[RaceView.TEAM_STATS.length];
    private static int[] rankOrder = new int[RaceView.TEAM_STATS.length * 2];
    /**
     * Deferred job for handlePendingAction: 1 loads assets, 2 starts the race, 5 loads the
     * selected track, 0 means nothing is queued.
     */
    public static int pendingAction = 0;
    public static int pageIndex;
    /**
     * Counts presses of bit 20 (1048576) on the help screen; at 5 drawHelp turns on
     * RaceView.debugKeys.
     */
    public static int cheatCounter;
    /**
     * Key name for each bit index, looked up through keyNameOf.
     */
    public static final String[] keyNames = { "LEFT", "RIGHT", "UP", "DOWN", "FIRE", "A", "B", "C", "D", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "S", "P", "MENU 1", "MENU 2", "MENU 3" };
    /**
     * gameRandom feeds nextRandom and can be reseeded to repeat a sequence; uiRandom is separate,
     * so uiRandomRange never advances gameRandom.
     */
    private static Random gameRandom = new Random();
    private static Random uiRandom = new Random();
    private static int randomCalls;
    public static int[] trackScores = new int[3];
    public static int[] trackTimes = new int[3];
    public static int[] trackLaps = new int[3];
    /**
     * Tables read from the /s resource by loadTables; atanTable is indexed by a 0..256 ratio in
     * angleOf.
     */
    public static short[] sinTable;
    public static short[] atanTable;

    /**
     * Stops any transition at once; animOffset then returns 0 and drawBars draws nothing.
     */
    public static final void resetAnim()
    {
        for (int i = 0; i < itemOffsets.length; ++i)
        {
            itemOffsets[i] = 0;
        }
        animState = 0;
        timeRemaining = 0;
    }

    /**
     * First half of a wipe: the bars start at width 0 and widen toward 20 over 1000 ms; when the
     * time is up, updateAnim switches screen and starts the shrink.
     */
    public static final void startBarGrow()
    {
        animState = 3;
        timeRemaining = 1000;
        visibleBars = 0;
        elapsedTime = 0;
        for (int i = 0; i < 8; ++i)
        {
            barHeights[i] = 0;
        }
    }

    /**
     * Second half of a wipe: every bar starts full at 20 and halves on each frame, uncovering the
     * new screen.
     */
    public static final void startBarShrink()
    {
        animState = 4;
        timeRemaining = 1000;
        visibleBars = 0;
        elapsedTime = 0;
        for (int i = 0; i < 8; ++i)
        {
            barHeights[i] = 20;
        }
    }

    /**
     * Starts state 1: the offset starts at -128, a full screen to the left, and halves toward 0 on
     * each frame. itemCount falls back to 6 when no menu is loaded.
     */
    public static final void startSlideOut()
    {
        animState = 1;
        timeRemaining = 1000;
        visibleBars = 0;
        elapsedTime = 0;
        itemCount = ((menuItems == null) ? 6 : menuItems.length);
        for (int i = 0; i < itemOffsets.length; ++i)
        {
            itemOffsets[i] = -128;
        }
    }

    /**
     * Starts state 2: the offset moves from 0 toward 128, carrying the content off to the right;
     * at timeout updateAnim switches screen and starts state 1.
     */
    public static final void startSlideIn()
    {
        animState = 2;
        timeRemaining = 1000;
        itemCount = ((menuItems == null) ? 6 : menuItems.length);
        visibleBars = itemCount - 1;
        elapsedTime = 0;
        for (int i = 0; i < itemOffsets.length; ++i)
        {
            itemOffsets[i] = 0;
        }
    }

    /**
     * Paints black bars only in states 3 and 4. Bar i sits at x = 20*i and is its width plus 2
     * wide, so full bars (22 wide) overlap their 20-pixel slots and cover the whole 128-pixel
     * width.
     */
    public static final void drawBars()
    {
        switch (animState)
        {
            case 3:
            case 4:
                screenGraphics.setColor(0);
                int i = 0;
                int x = 0;
                while (i < 8)
                {
                    int h = barHeights[i];
                    if (h > 0)
                    {
                        screenGraphics.fillRect(x, 0, h + 2, 128);
                    }
                    ++i;
                    x += 20;
                }
                break;
        }
    }

    /**
     * Advances the transition by deltaMs and returns true while it still runs. Each step moves
     * half the remaining distance with integer division: state 2 goes 0, 64, 96, 112 and stalls at
     * 127 because (128-127)/2 is 0, and state 3 grows bars 0, 10, 15, 17, 18, 19. The end is
     * decided by elapsed time, not by reaching the target.
     */
    public static final boolean updateAnim(int deltaMs)
    {
        if (animState == 0)
        {
            return false;
        }
        elapsedTime += deltaMs;
        switch (animState)
        {
            case 1:
                // Goes -128, -64, ..., -1 and then 0, since -1/2 truncates to 0.
                itemOffsets[0] /= 2;
                break;
            case 2:
                itemOffsets[0] += (128 - itemOffsets[0]) / 2;
                break;
            case 3:
                // Bars join one per frame from the left, so the wipe sweeps from left to right.
                visibleBars = Math.min(8, visibleBars + 1);
                for (int i = 0; i < visibleBars; ++i)
                {
                    barHeights[i] += (20 - barHeights[i]) / 2;
                }
                break;
            case 4:
                visibleBars = Math.min(8, visibleBars + 1);
                for (int i = 0; i < visibleBars; ++i)
                {
                    barHeights[i] /= 2;
                }
                break;
        }
        timeRemaining -= deltaMs;
        // Only the first halves (states 2 and 3) chain on: they switch to nextScreenId while the
        // old content is covered or moved off, then start the matching second half. States 1 and 4
        // simply end.
        if (timeRemaining < 0)
        {
            timeRemaining = 0;
            if (animState == 2)
            {
                animState = 0;
                setScreen(nextScreenId);
                startSlideOut();
                return false;
            }
            if (animState == 3)
            {
                animState = 0;
                setScreen(nextScreenId);
                startBarShrink();
                return false;
            }
            animState = 0;
            return false;
        }
        return true;
    }

    /**
     * index is not used: every item gets the same offset, itemOffsets[0], or 0 when no transition
     * runs.
     */
    public static final int animOffset(int index)
    {
        return ((animState == 0) ? 0 : itemOffsets[0]);
    }

    public static final boolean isAnimating()
    {
        return animState != 0;
    }

    public static final void onFrameEnd()
    {
    }

    /**
     * Loads the menu sprites and the pilot and background images only while their marker fields
     * (progressBar, pilotsImage) are null, so later calls skip the loading. Each group of loads is
     * wrapped in ImageFrames flag calls.
     */
    public static final void loadMenuAssets()
    {
        ImageFrames.collect(RaceView.loadStage == 0 ? 0 : 2);
        onFrameEnd();
        if (progressBar == null)
        {
            ImageFrames.setFlags(0);
            // The packed /menu data stays open while the five createFromOffset and createSingle
            // calls read from it, and is released right after them.
            PngCanvas.loadData("/menu");
            scrollArrows = ImageFrames.createFromOffset(1, 2, 1, 0);
            pageArrows = ImageFrames.createFromOffset(2, 2, 1, 0);
            optionIcon = ImageFrames.createFromOffset(3, 2, 1, 0);
            progressBar = ImageFrames.createFromOffset(4, 1, 2, 0);
            startMarker = ImageFrames.createSingle(5, 0);
            PngCanvas.releaseData();
        }
        if (pilotsImage != null)
        {
            return;
        }
        ImageFrames.setFlags(0);
        backgroundLayer = ImageFrames.createFromResource("/back2.png");
        background = backgroundLayer;
        pilotsImage = ImageFrames.createFromResource("/pilots.png");
        // Frame size assumes a sheet 10 frames wide and 4 high; drawPilot uses pilotFrameWidth
        // when it shifts a mirrored pilot.
        pilotFrameWidth = pilotsImage.getWidth() / 10;
        pilotFrameHeight = pilotsImage.getHeight() / 4;
        ImageFrames.clearFlags();
    }

    /**
     * Default key bindings in savedValues[11..15], the slots buttonsToMask reads. Slot 11 holds 20
     * (bits 4 and 16), so either key sets output bit 4; slot 12 holds 1, slot 13 holds 2, slot 15
     * holds 8 and slot 14 holds bit 18.
     */
    public static final void applyDefaults()
    {
        MenuEntry.savedValues[11] = 20;
        MenuEntry.savedValues[15] = 8;
        MenuEntry.savedValues[12] = 1;
        MenuEntry.savedValues[13] = 2;
        MenuEntry.savedValues[14] = 262144;
    }

    /**
     * When no record can be read, savedValues keeps its current contents, the default bindings are
     * applied and resetRecords is set for loadEntries.
     */
    public static final void loadSavedRecords()
    {
        if (!readRecordInts("fastest1_119", MenuEntry.savedValues))
        {
            resetRecords = true;
            applyDefaults();
        }
    }

    public static final void saveRecords()
    {
        writeRecordInts("fastest1_119", MenuEntry.savedValues);
    }

    /**
     * Startup order: the tables first (angleOf needs atanTable), then the saved values, then the
     * logo screen, which requestScreen switches to directly because screenId is still -1.
     */
    public static final void initGame()
    {
        loadTables();
        loadSavedRecords();
        requestScreen(80);
    }

    /**
     * Resets the clip to the full 128x128 screen before filling with black, so an earlier partial
     * clip cannot limit the fill.
     */
    public static final void clearScreen()
    {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Runs when screen 78 opens: it computes both ranks from the current points and sets
     * savedValues[9] to 100, the value that isUnlocked's group 4 requires.
     */
    public static final void prepareRanking()
    {
        loadMenuAssets();
        menuItems = null;
        driverRank = findDriverRank();
        teamRank = findTeamRank();
        MenuEntry.savedValues[9] = 100;
    }

    /**
     * Shows the final driver and team places. The suffix string is chosen by (rank+1) % 10: driver
     * rank 0 gives 1 and string 19, rank 11 gives 12 % 10 = 2 and string 20, and rank 9 gives 0
     * and string 22.
     */
    public static final void drawFinalStandings()
    {
        clearScreen();
        if (background != null)
        {
            background.drawAtCenter(screenGraphics);
        }
        int offset = animOffset(0);
        textFont.drawText(screenGraphics, MenuEntry.commonStrings[18], offset + 64, 12, 1);
        drawPilot(RaceView.player.startIndex, offset + 51, 25, false);
        switch ((driverRank + 1) % 10)
        {
            case 1:
                textFont.set(MenuEntry.commonStrings[19]);
                break;
            case 2:
                textFont.set(MenuEntry.commonStrings[20]);
                break;
            case 3:
                textFont.set(MenuEntry.commonStrings[21]);
                break;
            default:
                textFont.set(MenuEntry.commonStrings[22]);
                break;
        }
        int x = offset + 38;
        // The number is drawn in smallFont, then the suffix in textFont starts 3 pixels past the
        // number's measured width.
        smallFont.set("").append(driverRank + 1);
        smallFont.drawBuffer(screenGraphics, x, 70, 32);
        int next = x + (smallFont.measureBuffer() + 3);
        textFont.drawBuffer(screenGraphics, next, 70, 32);
        textFont.set(MenuEntry.commonStrings[23]).append(" ").append(RaceView.TEAM_CODES[RaceView.player.startIndex / 2]);
        textFont.drawBuffer(screenGraphics, 64, 92, 3);
        textFont.set("").append(teamRank + 1);
        switch ((teamRank + 1) % 10)
        {
            case 1:
                textFont.append(MenuEntry.commonStrings[19]);
                break;
            case 2:
                textFont.append(MenuEntry.commonStrings[20]);
                break;
            case 3:
                textFont.append(MenuEntry.commonStrings[21]);
                break;
            default:
                textFont.append(MenuEntry.commonStrings[22]);
                break;
        }
        textFont.drawBuffer(screenGraphics, 64, 102, 3);
        onHudEnd();
        // Any key leaves for screen 0; frameIndex and keyState are cleared so the same press is
        // not seen again.
        if (keyState != 0)
        {
            requestScreen(0);
            frameIndex = 0;
            keyState = 0;
        }
    }

    /**
     * Runs when screen 77 opens. With this class's gameMode 1 and RaceView.gameMode 0, racer i of
     * RaceView.racers earns placePoints for place i into savedValues[20 + startIndex]; the race
     * counter savedValues[9] then rises and the player's best lap is added to savedValues[55].
     */
    public static final void prepareResults()
    {
        loadMenuAssets();
        menuItems = null;
        scrollOffset = 128;
        if (gameMode == 1 && RaceView.gameMode == 0)
        {
            for (int i = 0; i < RaceView.racerCount; ++i)
            {
                Racer r = RaceView.racers[i];
                MenuEntry.savedValues[20 + r.startIndex] += placePoints[Math.min(i, placePoints.length - 1)];
            }
            MenuEntry.savedValues[9]++;
            MenuEntry.savedValues[55] += RaceView.player.bestLap;
        }
        // Row height is a quarter of the pilot sheet and spacing a third: a 64-pixel sheet gives
        // 16-pixel rows every 21 pixels and 128/21 + 2 = 8 visible rows, the extra two covering
        // partly shown rows.
        rowHeight = pilotsImage.getHeight() / 4;
        rowSpacing = pilotsImage.getHeight() / 3;
        visibleRows = 128 / rowSpacing + 2;
        for (int i = 0; i < RaceView.racerCount; ++i)
        {
            Racer r = RaceView.racers[i];
            // Racers out of fuel show a best lap of 0. A racer with no lap gets a time behind the
            // player's: racer 3 with a player best of 60000 gets 61500 plus 0..499.
            if (r.outOfFuel)
            {
                r.bestLap = 0;
            }
            else if (r.bestLap == 0)
            {
                r.bestLap = RaceView.player.bestLap + 500 * i + nextRandomBelow(500);
            }
        }
    }

    /**
     * mirrored only moves x left by one frame width so the frame ends at x instead of starting
     * there; the tile call gets the same other arguments either way.
     */
    public static final void drawPilot(int index, int x, int y, boolean mirrored)
    {
        pilotsImage.drawTile(screenGraphics, index, 5, 4, x - (mirrored ? pilotFrameWidth : 0), y);
    }

    /**
     * Draws the results rows that fit on screen, then scrolls. The first row comes from
     * scrollOffset: with rowSpacing 21 and scrollOffset -50, row 50/21 = 2 is first and is drawn
     * at y = -50 + 42 = -8.
     */
    public static final void drawRaceResults()
    {
        int y = Math.max(0, -scrollOffset / rowSpacing);
        int y2 = scrollOffset + y * rowSpacing;
        int count = Math.min(RaceView.racerCount - y, visibleRows);
        int x = 23;
        clearScreen();
        if (background != null)
        {
            background.drawAtCenter(screenGraphics);
        }
        int place = y;
        while (place < y + count)
        {
            Racer car = null;
            // Looks up the racer whose finishPlace equals this row's place.
            for (int j = 0; j < RaceView.racerCount; ++j)
            {
                car = RaceView.racers[j];
                if (car.finishPlace == place)
                {
                    break;
                }
            }
            if (car != null)
            {
                // The player's row gets a blue band behind it.
                if (car == RaceView.player)
                {
                    screenGraphics.setColor(64, 64, 255);
                    screenGraphics.fillRect(0, y2, 128, rowHeight);
                }
                drawPilot(car.startIndex, x, y2, false);
                smallFont.set("").append(place + 1);
                smallFont.drawBuffer(screenGraphics, 2, y2, 0);
                String name = RaceView.DRIVER_NAMES[car.startIndex / 2][car.startIndex & 1];
                String team = RaceView.TEAM_CODES[car.startIndex / 2];
                textFont.set(name).append("|BEST:");
                RaceView.formatTime(textFont, null, car.bestLap);
                if (gameMode == 1)
                {
                    byte pts = placePoints[Math.min(place, placePoints.length - 1)];
                    textFont.append("|").append(pts).append(' ').append(MenuEntry.commonStrings[10]);
                }
                textFont.append("|").append(team);
                textFont.drawBuffer(screenGraphics, x + 32, y2, 0);
            }
            ++place;
            y2 += rowSpacing;
        }
        onHudEnd();
        // UP pushes the list back down, capped at 128; FIRE scrolls up by half of frameBudget per
        // frame, and otherwise the list drifts up by a 32nd of it.
        if ((keyState & 4) != 0)
        {
            scrollOffset = Math.min(128, scrollOffset + (frameBudget >> 1));
        }
        else
        {
            scrollOffset -= (keyState & 16) != 0 ? frameBudget >> 1 : frameBudget >> 5;
        }
        // Leaves once every row has scrolled off (count reaches 0) or on bit 21 or 22, going to
        // 59, which setScreen resolves through pickResultScreen.
        if (!isAnimating() && (count == 0 || (keyState & 6291456) != 0))
        {
            frameIndex = 0;
            keyState = 0;
            requestScreen(59);
        }
    }

    /**
     * The logo shows for 1500 ms; pendingAction is cleared so no queued job runs during it.
     */
    public static final void initLogo()
    {
        logoImage = ImageFrames.createFromResource("/logo.png");
        splashTimer = 1500;
        pendingAction = 0;
    }

    /**
     * Counts down by frameBudget each frame. Once the count drops below 0, the image is released
     * and the title is requested; this switches directly because screen 80 uses no transition.
     */
    public static final void drawLogo()
    {
        clearScreen();
        if (logoImage == null)
        {
            return;
        }
        logoImage.drawAtCenter(screenGraphics);
        splashTimer -= frameBudget;
        if (splashTimer < 0)
        {
            logoImage.release();
            logoImage = null;
            requestScreen(81);
        }
    }

    /**
     * Hold time is 2000 ms minus the time taken to load the title image, and at least 1: a 300 ms
     * load leaves 1700 ms.
     */
    public static final void initTitle()
    {
        int start = (int) System.currentTimeMillis();
        titleImage = ImageFrames.createFromResource("/title.png");
        splashTimer = Math.max(1, 2000 - (int) System.currentTimeMillis() + start);
        menuItems = null;
        startSlideOut();
    }

    /**
     * Once loadAssets has created pilotsImage and the slide has finished, moves to screen 0
     * through a bar wipe, since requestScreen wipes when leaving 81. When the hold time ends it
     * queues pendingAction 1, so loading begins only after the title has been shown.
     */
    public static final void drawTitle()
    {
        if (pilotsImage != null && animState == 0)
        {
            requestScreen(0);
            return;
        }
        if (titleImage == null)
        {
            return;
        }
        titleImage.drawCentered(screenGraphics, animOffset(5) + 64, 64);
        if (splashTimer > 0)
        {
            splashTimer -= frameBudget;
            if (splashTimer <= 0)
            {
                splashTimer = 0;
                pendingAction = 1;
            }
        }
    }

    /**
     * savedValues[0] picks the mode: 0 disables sound, 1 starts sound 0 looping if nothing is
     * playing, 2 stops playback when sound 0 is the current one.
     */
    public static final void updateSound()
    {
        Sound.setEnabled(MenuEntry.savedValues[0] != 0);
        if (MenuEntry.savedValues[0] == 1)
        {
            if (!Sound.isPlaying())
            {
                Sound.play(0, true);
            }
        }
        else if (MenuEntry.savedValues[0] == 2 && Sound.getCurrent() == 0)
        {
            Sound.stop();
        }
    }

    /**
     * Runs as pending action 1. Between beginLoad and endLoad, ImageFrames.loading makes
     * updateAndRender draw only the progress bar. The title image is released here, so drawTitle
     * draws nothing after this, and loadEntries receives resetRecords.
     */
    public static final void loadAssets()
    {
        ImageFrames.setFlags(0);
        ImageFrames.beginLoad(35);
        ImageFrames.tickProgress();
        titleImage.release();
        titleImage = null;
        Sound.getCount(1, 5);
        textFont = new TextBlock(mainFontWidths, "ABC\u00c7DEFGHI\u0130JKLMNO\u00d6PQRS\u015eTU\u00dcVWXYZ0123456789/.", -1);
        defaultFont = textFont;
        ImageFrames hudFrames = ImageFrames.createFromResource("/hud1.png");
        numberFont = new TextBlock(numberFontWidths, "0123456789:", -1);
        ImageFrames menuFrames = ImageFrames.createFromResource("/menu2.png");
        textFont.setImage(menuFrames);
        numberFont.setImage(hudFrames);
        // smallFont and numberFont are the same object, as are defaultFont and textFont, so set or
        // append on one changes the other's buffer.
        smallFont = numberFont;
        MenuEntry.loadMessages("/text");
        menuTables = MenuEntry.loadEntries("/menus", resetRecords);
        loadMenuAssets();
        ImageFrames.endLoad();
        updateSound();
    }

    public static final void onGameStart()
    {
    }

    /**
     * Sum of team t's two driver slots, savedValues[20 + 2t] and savedValues[21 + 2t]; team 3
     * reads 26 and 27.
     */
    public static final int getTeamScore(int teamId)
    {
        int slot = teamId * 2;
        return MenuEntry.savedValues[20 + slot] + MenuEntry.savedValues[20 + slot + 1];
    }

    /**
     * Fills rankOrder with the two driver slots of each team in teamOrder. It sorts the first
     * listLength entries by points (savedValues[20 + slot]) from highest to lowest with a pairwise
     * exchange sort, then returns the index of the slot held in savedValues[51], or -1.
     * drawScoreTable reads rankOrder afterwards.
     */
    public static final int findDriverRank()
    {
        for (int i = 0; i < listLength; ++i)
        {
            int slot = teamOrder[i / 2] * 2;
            rankOrder[i] = slot + (i & 1);
        }
        for (int i = 0; i < listLength - 1; ++i)
        {
            for (int j = i + 1; j < listLength; ++j)
            {
                int a = rankOrder[i];
                int b = rankOrder[j];
                if (MenuEntry.savedValues[20 + a] < MenuEntry.savedValues[20 + b])
                {
                    rankOrder[i] = b;
                    rankOrder[j] = a;
                }
            }
        }
        // Scans from the end; the post-decrement test returns -1 only after index 0 has been
        // compared.
        int i = listLength;
        do
        {
            if (i-- <= 0)
            {
                return -1;
            }
        }
        while (rankOrder[i] != MenuEntry.savedValues[51]);
        return i;
    }

    /**
     * Copies teamOrder, sorts its first listLength/2 teams by getTeamScore from highest to lowest,
     * and returns the position teamOrder[0] ends up in, or -1. drawRankTable reads the sorted
     * copy.
     */
    public static final int findTeamRank()
    {
        for (int i = 0; i < teamOrder.length; ++i)
        {
            sortedByScore[i] = teamOrder[i];
        }
        for (int i = 0; i < listLength / 2 - 1; ++i)
        {
            for (int j = i + 1; j < listLength / 2; ++j)
            {
                int a = sortedByScore[i];
                int b = sortedByScore[j];
                if (getTeamScore(a) < getTeamScore(b))
                {
                    sortedByScore[i] = b;
                    sortedByScore[j] = a;
                }
            }
        }
        int i = listLength / 2;
        do
        {
            if (i-- <= 0)
            {
                return -1;
            }
        }
        while (sortedByScore[i] != teamOrder[0]);
        return i;
    }

    public static final void onHudEnd()
    {
    }

    /**
     * Falls back to a black full screen when the background is missing or released.
     */
    public static void drawBackground()
    {
        if (background != null && !background.isFree())
        {
            background.drawAtCenter(screenGraphics);
        }
        else
        {
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
        }
    }

    public static final void drawBackgroundOnly()
    {
        drawBackground();
    }

    /**
     * Does nothing without a menu. MenuEntry.offsetX is a shared static that render reads, so it
     * is set before each item: 0 when idle, the transition offset otherwise. The up arrow shows
     * when an entry exists above, and an open entry's panel is drawn last, over the list.
     */
    public static final void drawMenu()
    {
        if (menuItems == null)
        {
            return;
        }
        if (animState == 0)
        {
            MenuEntry.offsetX = 0;
        }
        int x = 64 + animOffset(0);
        if (selectedIndex > 0)
        {
            scrollArrows.drawFrameCentered(screenGraphics, 0, x, 102);
        }
        // The down arrow shows only when the selection is not the last entry and the next entry's
        // isSelectable() is false.
        if (selectedIndex < menuItems.length - 1 && (selectedIndex + 1 >= menuItems.length || !menuItems[selectedIndex + 1].isSelectable()))
        {
            scrollArrows.drawFrameCentered(screenGraphics, 1, x, 115);
        }
        for (int i = 0; i < menuItems.length; ++i)
        {
            if (animState != 0)
            {
                MenuEntry.offsetX = animOffset(i);
            }
            menuItems[i].render(screenGraphics, i == selectedIndex ? 1 : 0);
        }
        if (selectedItem != null)
        {
            selectedItem.drawPanel(screenGraphics);
        }
    }

    /**
     * Frame 0 is clipped to the filled share and frame 1 to the rest: at 40% of a 100-pixel bar,
     * x..x+39 show frame 0 and x+40..x+99 show frame 1. The clip goes back to the full screen
     * before the label is drawn above the bar.
     */
    public static final void drawProgressBar(Graphics g)
    {
        ImageFrames bar = progressBar;
        if (bar == null || bar.isFree() || g == null)
        {
            return;
        }
        int barWidth = bar.getFrameWidth(0);
        int barHeight = bar.getFrameHeight(0);
        int x = (128 - barWidth) / 2;
        int y = 128 - bar.getFrameHeight(0) - 3;
        int filled = ImageFrames.getProgressPercent() * barWidth / 100;
        g.setClip(x, y, filled, barHeight);
        bar.drawFrame(g, 0, x, y);
        g.setClip(x + filled, y, barWidth - filled, barHeight);
        bar.drawFrame(g, 1, x, y);
        g.setClip(0, 0, 128, 128);
        textFont.drawText(g, MenuEntry.commonStrings[24], 64, y - 2, 33);
    }

    /**
     * Runs the queued job and then clears it; 0 returns early, and any other unlisted value is
     * simply cleared.
     */
    public static final void handlePendingAction()
    {
        switch (pendingAction)
        {
            case 1:
                loadAssets();
                break;
            case 2:
                RaceView.startRace();
                break;
            case 5:
                RaceView.trackIndex = MenuEntry.savedValues[6];
                RaceView.loadTrack(RaceView.trackIndex);
                RaceView.buildMinimap();
                break;
            case 0:
                return;
        }
        pendingAction = 0;
    }

    public static final void updateRaceScreen()
    {
        if (screenId == 70)
        {
            RaceView.updateRace();
        }
    }

    /**
     * Order matters: advance the transition, draw the screen, draw the menu over it (except on 51,
     * 52, 70 and 77), handle input, then paint wipe bars over everything.
     */
    public static final void updateAndRender()
    {
        if (ImageFrames.loading)
        {
            drawProgressBar(screenGraphics);
            return;
        }
        updateAnim(frameBudget);
        switch (screenId)
        {
            case 0:
                drawBackground();
                // With debug keys on, bit 19 (524288) jumps straight to a rainy 20-car, 3-lap race
                // on the selected track through screen 73.
                if (RaceView.debugKeys && (keyState & 524288) != 0)
                {
                    frameIndex = 0;
                    keyState = 0;
                    gameMode = 0;
                    RaceView.racerCount = 20;
                    RaceView.lapCount = 3;
                    RaceView.raining = true;
                    listLength = 20;
                    buildOrder(0);
                    savedSelection = MenuEntry.savedValues[5];
                    RaceView.trackIndex = MenuEntry.savedValues[6];
                    RaceView.loadTrack(RaceView.trackIndex);
                    RaceView.buildMinimap();
                    requestScreen(73);
                }
                break;
            case 1:
                drawBackground();
                break;
            case 2:
                drawBackground();
                break;
            case 3:
                Sound.setEnabled(MenuEntry.savedValues[0] != 0);
                drawBackgroundOnly();
                updateSound();
                break;
            case 4:
                drawBackgroundOnly();
                drawPilotPair(40);
                // Runs on every frame of screen 4: buildOrder redraws the rival teams around the
                // team in savedValues[40], and the new order is copied to savedValues[40..].
                listLength = RaceView.TEAM_CODES.length * 2;
                buildOrder(MenuEntry.savedValues[40]);
                for (int i = 0; i < listLength / 2; ++i)
                {
                    MenuEntry.savedValues[40 + i] = teamOrder[i];
                }
                break;
            case 5:
                drawBackgroundOnly();
                break;
            case 6:
                drawBackground();
                int offset = animState == 0 ? 0 : animOffset(0);
                drawPilot(MenuEntry.savedValues[51], offset + 64, 12, true);
                break;
            case 7:
                drawBackgroundOnly();
                drawRankTable();
                break;
            case 8:
                // listLength covers every driver here; drawMinimapAt may queue a track load
                // instead of drawing on this frame.
                listLength = RaceView.TEAM_STATS.length * 2;
                savedSelection = MenuEntry.savedValues[5];
                drawBackgroundOnly();
                drawMinimapAt(19);
                break;
            case 9:
                drawBackgroundOnly();
                break;
            case 10:
                drawBackground();
                break;
            case 11:
                listLength = RaceView.TEAM_CODES.length * 2;
                savedSelection = MenuEntry.savedValues[40];
                drawBackgroundOnly();
                drawTrackHint();
                break;
            case 12:
            case 13:
                drawBackgroundOnly();
                drawScoreTable(screenId - 12);
                break;
            case 14:
                drawBackgroundOnly();
                drawDriverSelect();
                break;
            case 15:
                drawBackgroundOnly();
                drawPilotPair(5);
                break;
            case 22:
                drawBackground();
                break;
            case 51:
                saveRecords();
                PngCanvas.running = false;
                break;
            case 52:
                drawBackgroundOnly();
                // Key setup ends after five bindings: save them, restore the screen that opened
                // setup as current, then open screen 3 so that screen becomes previousScreenId.
                if (keysAssigned == 5)
                {
                    saveRecords();
                    screenId = previousScreenId;
                    setScreen(3);
                }
                else
                {
                    drawKeyPrompt();
                }
                break;
            case 64:
                drawBackgroundOnly();
                drawHelp();
                break;
            case 70:
                RaceView.render(screenGraphics);
                break;
            case 77:
                drawRaceResults();
                break;
            case 78:
                drawFinalStandings();
                break;
            case 80:
                drawLogo();
                break;
            case 81:
                drawTitle();
                break;
        }
        switch (screenId)
        {
            case 51:
            case 52:
            case 70:
            case 77:
                break;
            default:
                drawMenu();
                break;
        }
        handleInput();
        drawBars();
    }

    /**
     * keysAssigned 0..4 selects label strings 11..15; any other count shows an empty label.
     */
    public static final void drawKeyPrompt()
    {
        String label = "";
        if (keysAssigned == 0)
        {
            label = MenuEntry.commonStrings[11];
        }
        else if (keysAssigned == 1)
        {
            label = MenuEntry.commonStrings[12];
        }
        else if (keysAssigned == 2)
        {
            label = MenuEntry.commonStrings[13];
        }
        else if (keysAssigned == 3)
        {
            label = MenuEntry.commonStrings[14];
        }
        else if (keysAssigned == 4)
        {
            label = MenuEntry.commonStrings[15];
        }
        textFont.drawText(screenGraphics, MenuEntry.commonStrings[16], 64, 51, 1);
        textFont.drawText(screenGraphics, label, 64, 76, 1);
    }

    /**
     * Shows page pageIndex of MenuEntry.stringTables, one line every 6 pixels, with an arrow
     * toward each page that exists. Input is ignored while a transition runs.
     */
    public static final void drawHelp()
    {
        int x = animOffset(0);
        int i = 0;
        int y = 19;
        int textX = x + 12;
        int count = MenuEntry.stringTables[pageIndex].length;
        int maxPage = MenuEntry.stringTables.length - 1;
        textFont.drawText(screenGraphics, MenuEntry.commonStrings[17], x + 64, 4, 1);
        for (; i < count; ++i)
        {
            defaultFont.drawText(screenGraphics, MenuEntry.stringTables[pageIndex][i], textX, y, 0);
            y += 6;
        }
        if (pageIndex != 0)
        {
            pageArrows.drawFrame(screenGraphics, 0, x + 6, 112);
        }
        if (pageIndex != maxPage)
        {
            pageArrows.drawFrame(screenGraphics, 1, x + 121 - pageArrows.getFrameWidth(0), 112);
        }
        if (cheatCounter >= 5)
        {
            RaceView.debugKeys = true;
            textFont.drawText(screenGraphics, "CHEAT", 64, 128, 33);
        }
        if (isAnimating())
        {
            return;
        }
        if ((keyState & 1) != 0)
        {
            frameIndex = 0;
            keyState = 0;
            if (--pageIndex < 0)
            {
                pageIndex = 0;
            }
        }
        // RIGHT stops at the last page, because ++pageIndex >= maxPage clamps to maxPage.
        if ((keyState & 2) != 0)
        {
            frameIndex = 0;
            keyState = 0;
            if (++pageIndex >= maxPage)
            {
                pageIndex = maxPage;
            }
        }
        // FIRE or bit 21 or 22 returns to screen 0.
        if ((keyState & 16) != 0 || (keyState & 6291456) != 0)
        {
            keyState = 0;
            requestScreen(0);
        }
        // Bit 20 counts toward the cheat; the check above turns on debug keys on a later frame
        // once the count reaches 5.
        if ((keyState & 1048576) != 0)
        {
            frameIndex = 0;
            keyState = 0;
            cheatCounter++;
        }
    }

    /**
     * Returns false and queues pending action 5 when the selected track (savedValues[6]) differs
     * from the loaded one and no job is queued. Otherwise it draws the loaded minimap centred and
     * clipped to its size, and returns true.
     */
    public static final boolean drawMinimapAt(int y)
    {
        if (pendingAction == 0 && MenuEntry.savedValues[6] != RaceView.trackIndex)
        {
            pendingAction = 5;
            return false;
        }
        int x = 64 - RaceView.minimapWidth / 2 + animOffset(0);
        screenGraphics.setClip(x, y, RaceView.minimapWidth, RaceView.minimapHeight);
        RaceView.minimapImage.draw(screenGraphics, x, y);
        screenGraphics.setClip(0, 0, 128, 128);
        return true;
    }

    /**
     * The hint index is the race counter minus 1, so savedValues[9] = 1 reads hints[0]. The text
     * is skipped on frames where the minimap was not drawn.
     */
    public static final void drawTrackHint()
    {
        boolean ready = drawMinimapAt(6);
        if (!ready)
        {
            return;
        }
        textFont.set(MenuEntry.hints[MenuEntry.savedValues[9] - 1]);
        int x = animOffset(0) + 64;
        int y = 6 + RaceView.minimapImage.getHeight() + 1;
        textFont.drawBuffer(screenGraphics, x, y, 1);
    }

    /**
     * Puts firstSlot first in teamOrder and fills the rest of the first listLength/2 entries with
     * distinct random teams, tracked in the used bit mask. slotOrder gets both driver slots of
     * each team, except entries 0 and 1, which take the pair from savedValues[51] and [52].
     * listLength/2 must not exceed TEAM_STATS.length, or the rejection loop never finds a free
     * team.
     */
    public static final void buildOrder(int firstSlot)
    {
        teamOrder[0] = firstSlot;
        slotOrder[0] = MenuEntry.savedValues[51];
        slotOrder[1] = MenuEntry.savedValues[52];
        int used = 1 << firstSlot;
        for (int i = 1; i < listLength / 2; ++i)
        {
            int slot;
            do
            {
                slot = nextRandomBelow(RaceView.TEAM_STATS.length);
            }
            while ((used & 1 << slot) != 0);
            teamOrder[i] = slot;
            slotOrder[2 * i + 0] = slot * 2 + 0;
            slotOrder[2 * i + 1] = slot * 2 + 1;
            used |= 1 << slot;
        }
    }

    /**
     * Draws both pilots of the team held at savedValues[optionIndex], slots 2t and 2t+1, side by
     * side under a heading.
     */
    public static final void drawPilotPair(int optionIndex)
    {
        int teamId = MenuEntry.savedValues[optionIndex];
        int x = animOffset(0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[0], x + 64, 4, 1);
        screenGraphics.setColor(16777215);
        drawPilot(teamId * 2 + 0, x + 25, 25, false);
        drawPilot(teamId * 2 + 1, x + 76, 25, false);
    }

    /**
     * On every frame it writes the driver pair for the team in savedValues[40] to savedValues[51]
     * and [52], swapped when savedValues[54] is 1 (team 4 then gives 9 and 8). It also relabels
     * the first menu entry with that team's driver names and draws the first driver, so menuItems
     * must be this screen's table.
     */
    public static final void drawDriverSelect()
    {
        int x = animOffset(0);
        int teamId = MenuEntry.savedValues[40];
        int swap = MenuEntry.savedValues[54];
        int first = teamId * 2;
        int second = first + 1;
        if (swap == 1)
        {
            first++;
            second--;
        }
        MenuEntry.savedValues[51] = first;
        MenuEntry.savedValues[52] = second;
        menuItems[0].title = MenuEntry.commonStrings[1];
        menuItems[0].options[0] = RaceView.DRIVER_NAMES[teamId][0];
        menuItems[0].options[1] = RaceView.DRIVER_NAMES[teamId][1];
        pilotsImage.drawTile(screenGraphics, first, 5, 4, x + 51, 25);
    }

    /**
     * Lists teams in the order left by findTeamRank, highlighting the team in savedValues[40]: one
     * 6-pixel row per team with place, code and points aligned at x+115.
     */
    public static final void drawRankTable()
    {
        int x = animOffset(0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[7], x + 7, 6, 0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[9], x + 28, 6, 0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[10], x + 115, 6, 8);
        int y = 19;
        for (int i = 0; i < listLength / 2; ++i)
        {
            int teamId = sortedByScore[i];
            if (teamId == MenuEntry.savedValues[40])
            {
                screenGraphics.setColor(64, 64, 255);
                screenGraphics.fillRect(x, y, 128, 6);
            }
            defaultFont.set("").append(i + 1);
            defaultFont.drawBuffer(screenGraphics, x + 7, y, 0);
            int score = getTeamScore(teamId);
            defaultFont.drawText(screenGraphics, RaceView.TEAM_CODES[teamId], x + 28, y, 0);
            defaultFont.set("").append(score);
            defaultFont.drawBuffer(screenGraphics, x + 115, y, 8);
            y += 6;
        }
    }

    /**
     * Ten drivers per page from rankOrder, which findDriverRank fills: page 1 with listLength 20
     * shows indices 10..19. The parameter hides the pageIndex field.
     */
    public static final void drawScoreTable(int pageIndex)
    {
        int x = animOffset(0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[7], x + 7, 6, 0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[8], x + 28, 6, 0);
        defaultFont.drawText(screenGraphics, MenuEntry.commonStrings[10], x + 115, 6, 8);
        int end = Math.min(10 * (pageIndex + 1), listLength);
        int y = 19;
        for (int i = 10 * pageIndex; i < end; ++i)
        {
            int driverId = rankOrder[i];
            if (driverId == MenuEntry.savedValues[51])
            {
                screenGraphics.setColor(64, 64, 255);
                screenGraphics.fillRect(x, y, 128, 6);
            }
            defaultFont.set("").append(i + 1);
            defaultFont.drawBuffer(screenGraphics, x + 7, y, 0);
            int score = MenuEntry.savedValues[20 + driverId];
            defaultFont.drawText(screenGraphics, RaceView.DRIVER_NAMES[driverId >> 1][driverId & 1], x + 28, y, 0);
            defaultFont.set("").append(score);
            defaultFont.drawBuffer(screenGraphics, x + 115, y, 8);
            y += 6;
        }
    }

    /**
     * Returns record 1 of the named store, or null when the store is absent or any RMS call
     * throws.
     */
    public static final byte[] readRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Overwrites record 1 of an existing store. If opening it or setting record 1 throws, it opens
     * the store with creation allowed and adds the data as a new record; it returns false if that
     * path fails too.
     */
    public static final boolean writeRecord(String name, byte[] data)
    {
        try
        {
            RecordStore store;
            try
            {
                store = RecordStore.openRecordStore(name, false);
                store.setRecord(1, data, 0, data.length);
            }
            catch (Exception e)
            {
                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    // Each value is stored as 3 little-endian bytes.
    public static final boolean readRecordInts(String name, int[] dest)
    {
        // Returns false only when no record was read, leaving dest untouched. Values past the end
        // of a shorter record become 0, and only the low 24 bits come back, so a negative value
        // reads back as 0..16777215.
        byte[] data = readRecord(name);
        if (data != null)
        {
            int off = 0;
            int i = 0;
            while (i < dest.length)
            {
                int val = 0;
                if (off + 3 <= data.length)
                {
                    // Each byte is masked with 0xFF so Java's signed bytes combine as 0..255.
                    val = (data[off + 0] & 0xFF) << 0 | (data[off + 1] & 0xFF) << 8 | (data[off + 2] & 0xFF) << 16;
                }
                dest[i] = val;
                ++i;
                off += 3;
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps the low 24 bits of each value, low byte first: 262144 is written as 00 00 04.
     */
    public static final void writeRecordInts(String name, int[] src)
    {
        byte[] buf = new byte[src.length * 3];
        for (int off = 0; off < buf.length; off += 3)
        {
            int val = src[off / 3];
            buf[off + 0] = (byte)(val & 0xFF);
            buf[off + 1] = (byte)((val >> 8) & 0xFF);
            buf[off + 2] = (byte)((val >> 16) & 0xFF);
        }
        writeRecord(name, buf);
    }

    /**
     * Bit 0 of flags is ignored. Group 2 needs a race counter (savedValues[9]) that is neither 0
     * nor 100, group 4 needs exactly 100, and every other group passes.
     */
    public static final boolean isUnlocked(int flags)
    {
        int group = flags & ~1;
        if (group == 2)
        {
            return MenuEntry.savedValues[9] != 0 && MenuEntry.savedValues[9] != 100;
        }
        if (group == 4)
        {
            return MenuEntry.savedValues[9] == 100;
        }
        return true;
    }

    /**
     * Index of the lowest set bit; a mask of 0 also returns 0, the same as bit 0, so keyNameOf(0)
     * gives keyNames[0].
     */
    public static final int lowestBitIndex(int mask)
    {
        int i = 0;
        int bit = 1;
        while (i < 32)
        {
            if ((mask & bit) != 0)
            {
                return i;
            }
            ++i;
            bit <<= 1;
        }
        return 0;
    }

    public static final String keyNameOf(int mask)
    {
        return keyNames[lowestBitIndex(mask)];
    }

    /**
     * Picks one key from a mask, preferring bits 0..4 (31) over bits 9..18 (523776); 0x204 yields
     * 4. Any other key yields 0, so screen 52 cannot bind it.
     */
    public static final int lowestBitValue(int mask)
    {
        int lowPad = mask & 31;
        if (lowPad != 0)
        {
            return 1 << lowestBitIndex(lowPad);
        }
        int digitKeys = mask & 523776;
        if (digitKeys != 0)
        {
            return 1 << lowestBitIndex(digitKeys);
        }
        return 0;
    }

    /**
     * Maps raw keys through the five bindings: slot 12 sets 1, 13 sets 2, 11 sets 4, 15 sets 8 and
     * 14 sets 16. With the defaults, FIRE (16) matches slot 11's 20 and yields 4. savedValues[1] =
     * 0 forces bit 4 on, and the result is 0 while RaceView.countdown is non-zero.
     */
    public static final int buttonsToMask(int raw)
    {
        int bit = 0;
        if ((raw & MenuEntry.savedValues[12]) != 0)
        {
            bit |= 1;
        }
        if ((raw & MenuEntry.savedValues[13]) != 0)
        {
            bit |= 2;
        }
        if ((raw & MenuEntry.savedValues[11]) != 0)
        {
            bit |= 4;
        }
        if ((raw & MenuEntry.savedValues[15]) != 0)
        {
            bit |= 8;
        }
        if ((raw & MenuEntry.savedValues[14]) != 0)
        {
            bit |= 16;
        }
        int result = bit | ((MenuEntry.savedValues[1] == 0) ? 4 : 0);
        return (RaceView.countdown == 0) ? result : 0;
    }

    /**
     * Chooses the screen after results, in this order: 78 when gameMode is 1 and savedValues[9]
     * has passed RaceView.trackCount, 75 for RaceView mode 1, then by gameMode 0 to 8, 1 to a save
     * and 6, 2 to 20, else 0. setScreen uses it for 59 and applyMenuAction for action 13.
     */
    public static final int pickResultScreen()
    {
        int nextScreen;
        if (MenuEntry.savedValues[9] > RaceView.trackCount && gameMode == 1)
        {
            nextScreen = 78;
        }
        else if (RaceView.gameMode == 1)
        {
            nextScreen = 75;
        }
        else if (gameMode == 0)
        {
            nextScreen = 8;
        }
        else if (gameMode == 1)
        {
            saveRecords();
            nextScreen = 6;
        }
        else if (gameMode == 2)
        {
            nextScreen = 20;
        }
        else
        {
            nextScreen = 0;
        }
        return nextScreen;
    }

    /**
     * Clamps to both ends of the list. When the candidate's isSelectable() is true the index
     * becomes cand - 1, so moving down from 2 stays at 2 and moving up from 2 lands on 0;
     * otherwise it lands on the candidate.
     */
    public static final void moveSelection(int dir)
    {
        frameIndex = 0;
        keyState = 0;
        int cand = selectedIndex + dir;
        if (cand < 0)
        {
            selectedIndex = 0;
            return;
        }
        if (cand >= menuItems.length)
        {
            selectedIndex = menuItems.length - 1;
            return;
        }
        if (menuItems[cand].isSelectable())
        {
            selectedIndex = cand - 1;
        }
        else
        {
            selectedIndex = cand;
        }
    }

    /**
     * Ignored during transitions. Screen 52 records bindings, screen 70 handles pause and driving
     * input, and every other screen drives its menu.
     */
    public static final void handleInput()
    {
        if (animState != 0)
        {
            return;
        }
        switch (screenId)
        {
            case 52:
                int mask = lowestBitValue(keyState);
                if (mask != 0)
                {
                    frameIndex = 0;
                    keyState = 0;
                    // A key already bound to an earlier slot is ignored, keeping the bindings
                    // distinct.
                    for (int i = 0; i < keysAssigned; ++i)
                    {
                        if (MenuEntry.savedValues[11 + i] == mask)
                        {
                            return;
                        }
                    }
                    MenuEntry.savedValues[11 + keysAssigned] = mask;
                    keysAssigned++;
                }
                return;
            case 70:
                // Bit 21 or 22 pauses: screen 22 in gameMode 2, otherwise screen 10.
                if ((keyState & 6291456) != 0)
                {
                    frameIndex = 0;
                    keyState = 0;
                    if (gameMode == 2)
                    {
                        setScreen(22);
                    }
                    else
                    {
                        setScreen(10);
                    }
                }
                if (!buttonsLocked)
                {
                    buttonMask = buttonsToMask(keyState);
                }
                return;
            default:
                if (menuItems == null)
                {
                    return;
                }
                if (selectedItem == null)
                {
                    // Bits 21 and 22 are shortcuts. Bit 22 (4194304) selects the last entry; bit
                    // 21 alone selects the second-to-last when its isSelectable() is true.
                    // keyState then becomes 16 so the FIRE branch below activates that entry on
                    // the same frame.
                    if ((keyState & 6291456) != 0)
                    {
                        if ((keyState & 4194304) != 0)
                        {
                            selectedIndex = menuItems.length - 1;
                        }
                        else if (menuItems.length > 1 && menuItems[menuItems.length - 2].isSelectable())
                        {
                            selectedIndex = menuItems.length - 2;
                        }
                        keyState = 16;
                    }
                    MenuEntry target = menuItems[selectedIndex];
                    if ((keyState & 4) != 0)
                    {
                        moveSelection(-1);
                    }
                    else if ((keyState & 8) != 0)
                    {
                        moveSelection(1);
                    }
                    else if ((keyState & 16) != 0)
                    {
                        frameIndex = 0;
                        keyState = 0;
                        // An entry that opens a panel opens it only when isUnlocked passes; a
                        // locked one, like any entry without a panel, requests its targetScreen.
                        if (target.opensPanel())
                        {
                            if (isUnlocked(target.flags))
                            {
                                selectedItem = target;
                            }
                            else
                            {
                                requestScreen(target.targetScreen);
                            }
                        }
                        else
                        {
                            requestScreen(target.targetScreen);
                        }
                    }
                    else if ((keyState & 1) != 0 && target.isOption())
                    {
                        frameIndex = 0;
                        keyState = 0;
                        target.cycle(-1);
                    }
                    else if ((keyState & 2) != 0 && target.isOption())
                    {
                        frameIndex = 0;
                        keyState = 0;
                        target.cycle(1);
                    }
                }
                else if ((keyState & 2097152) != 0 || (keyState & 16) != 0)
                {
                    applyMenuAction(selectedItem.confirmAction);
                    frameIndex = 0;
                    keyState = 0;
                }
                else if ((keyState & 4194304) != 0)
                {
                    applyMenuAction(selectedItem.cancelAction);
                    frameIndex = 0;
                    keyState = 0;
                }
                return;
        }
    }

    /**
     * Negative ids are ignored. Leaving the first group of screens switches at once, leaving the
     * second group starts a bar wipe, and any other screen starts a slide; in the animated cases
     * updateAnim calls setScreen(nextScreenId) later.
     */
    public static final void requestScreen(int screenIndex)
    {
        if (screenIndex < 0)
        {
            return;
        }
        nextScreenId = screenIndex;
        switch (screenId)
        {
            case -1:
            case 2:
            case 19:
            case 52:
            case 55:
            case 56:
            case 57:
            case 76:
            case 80:
                setScreen(screenIndex);
                return;
            case 9:
            case 11:
            case 59:
            case 70:
            case 77:
            case 78:
            case 81:
                startBarGrow();
                return;
        }
        startSlideIn();
    }

    /**
     * Stops any transition and may redirect the target. 6 becomes 4 when savedValues[9] is 0; 50
     * and 54 go back to the previous screen's menu, 50 saving first; 52 enters key setup without
     * touching previousScreenId; 59 becomes pickResultScreen's choice. Exceptions in this step are
     * swallowed. Afterwards it records the previous screen, loads the menu table for ids below 23
     * and runs the new screen's setup.
     */
    public static final void setScreen(int screenIndex)
    {
        if (screenIndex < 0)
        {
            return;
        }
        resetAnim();
        try
        {
            switch (screenIndex)
            {
                case 6:
                    if (MenuEntry.savedValues[9] == 0)
                    {
                        screenIndex = 4;
                    }
                    break;
                case 50:
                case 54:
                    if (screenIndex == 50)
                    {
                        saveRecords();
                    }
                    screenId = previousScreenId;
                    menuItems = menuTables[screenId];
                    selectedIndex = 0;
                    return;
                case 52:
                    screenId = screenIndex;
                    keysAssigned = 0;
                    return;
                case 59:
                    screenId = pickResultScreen();
                    screenIndex = screenId;
                    break;
            }
        }
        catch (Exception ignored)
        {
        }
        previousScreenId = screenId;
        screenId = screenIndex;
        selectedIndex = 0;
        if (screenId < 23)
        {
            // Screens 3, 10 and 22 keep the images already loaded; the other menu screens make
            // sure the menu assets exist.
            if (screenId != 3 && screenId != 10 && screenId != 22)
            {
                loadMenuAssets();
            }
            menuItems = menuTables[screenId];
        }
        else
        {
            menuItems = null;
        }
        updateSound();
        switch (screenId)
        {
            case 0:
                onGameStart();
                break;
            case 2:
                gameMode = 2;
                // The fixed seed gives the same gameRandom sequence each time screen 2 opens.
                seedRandom(-1426137394);
                break;
            case 4:
                // Starts over: all driver points and the summed best lap go to 0, and the race
                // counter goes back to 1.
                RaceView.loadStage = 0;
                for (int i = 0; i < RaceView.TEAM_STATS.length * 2; ++i)
                {
                    MenuEntry.savedValues[20 + i] = 0;
                }
                MenuEntry.savedValues[9] = 1;
                MenuEntry.savedValues[55] = 0;
                break;
            case 6:
                gameMode = 1;
                listLength = RaceView.TEAM_CODES.length * 2;
                // Restores the team order saved in savedValues[40..]; slots 0 and 1 then take the
                // chosen driver pair.
                for (int i = 0; i < listLength / 2; ++i)
                {
                    teamOrder[i] = MenuEntry.savedValues[40 + i];
                    slotOrder[2 * i + 0] = teamOrder[i] * 2 + 0;
                    slotOrder[2 * i + 1] = teamOrder[i] * 2 + 1;
                }
                slotOrder[0] = MenuEntry.savedValues[51];
                slotOrder[1] = MenuEntry.savedValues[52];
                break;
            case 7:
                findTeamRank();
                break;
            case 8:
                RaceView.loadStage = 0;
                MenuEntry.savedValues[6] = 0;
                RaceView.trackIndex = -1;
                gameMode = 0;
                break;
            case 9:
                // This grid keeps first drivers in slotOrder[0..half-1] and second drivers in
                // slotOrder[half..], with the team in savedValues[5] first: team 3 with listLength
                // 20 puts slot 6 at 0 and slot 7 at 10.
                int firstSlot = MenuEntry.savedValues[5];
                int half = listLength / 2;
                slotOrder[0] = firstSlot * 2;
                slotOrder[half] = firstSlot * 2 + 1;
                int used = 1 << firstSlot;
                for (int i = 1; i < half; ++i)
                {
                    int slot;
                    do
                    {
                        slot = nextRandomBelow(RaceView.TEAM_STATS.length);
                    }
                    while ((used & 1 << slot) != 0);
                    slotOrder[i] = slot * 2 + 0;
                    slotOrder[i + half] = slot * 2 + 1;
                    used |= 1 << slot;
                }
                break;
            case 10:
                menuItems = menuTables[10];
                // The third entry's title depends on whether RaceView.gameMode is 2.
                menuItems[2].title = RaceView.gameMode == 2 ? MenuEntry.commonStrings[31] : MenuEntry.commonStrings[30];
                break;
            case 11:
                // Selects the track for the next race (counter minus 1) and marks no track as
                // loaded, so drawMinimapAt queues a load.
                MenuEntry.savedValues[6] = MenuEntry.savedValues[9] - 1;
                RaceView.trackIndex = -1;
                break;
            case 12:
            case 13:
                findDriverRank();
                break;
            case 14:
                MenuEntry.savedValues[54] = 0;
                onFrameEnd();
                break;
            case 15:
                RaceView.loadStage = 0;
                break;
            case 64:
                pageIndex = 0;
                cheatCounter = 0;
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                // Setups 71..75 build the grid and then fall through into case 70, which queues
                // the race start.
                RaceView.clearGrid();
                if (screenId == 74)
                {
                    RaceView.addPlayerCar(savedSelection);
                    RaceView.lapCount = 1;
                    RaceView.raining = (nextRandom() & 1) != 0;
                }
                else
                {
                    // At most 20 cars. The player's place is random for 72, carsAhead from the
                    // last race for 75, and last otherwise.
                    listLength = Math.min(20, listLength);
                    int playerPlace;
                    if (screenId == 72)
                    {
                        playerPlace = nextRandomBelow(listLength);
                    }
                    else if (screenId == 75)
                    {
                        playerPlace = RaceView.player.carsAhead;
                    }
                    else
                    {
                        playerPlace = listLength - 1;
                    }
                    // taken starts with bit 0 set, and the search below begins at slot 0, so it
                    // always draws at least one random slot. Rivals fill every place except the
                    // player's, using listLength - 1 slots.
                    int taken = 1;
                    int slotIndex = 1;
                    for (int place = 0; place < listLength; ++place)
                    {
                        if (place == playerPlace)
                        {
                            RaceView.addPlayerCar(slotOrder[0]);
                            continue;
                        }
                        // Pick a random grid slot not yet taken (slot 0 is the player's).
                        int slot;
                        for (slot = 0; (taken & 1 << slot) != 0; slot = nextRandomBelow(listLength))
                        {
                        }
                        taken |= 1 << slot;
                        RaceView.addCar(slotOrder[slot]);
                    }
                    // Laps are 1 for 71, otherwise lapCounts[savedValues[4]]. For rain,
                    // savedValues[7] = 0 is random, 1 gives 2 - 1 = 1 (raining) and 2 gives 0
                    // (dry).
                    RaceView.lapCount = screenId == 71 ? 1 : lapCounts[MenuEntry.savedValues[4]];
                    int lightsRand = MenuEntry.savedValues[7] == 0 ? nextRandom() & 1 : 2 - MenuEntry.savedValues[7];
                    RaceView.raining = lightsRand != 0;
                }
                RaceView.gameMode = screenId == 74 ? 2 : (screenId == 71 ? 1 : 0);
                // loadStage moves to 1 only for a points race whose stage is still 0.
                if (RaceView.loadStage == 0 && gameMode == 1 && screenId != 71 && screenId != 74)
                {
                    RaceView.loadStage = 1;
                }
                // The race screen id replaces the setup id, and with no break the code continues
                // into case 70, queuing the race start.
                screenId = 70;
            case 70:
                pendingAction = 2;
                break;
            case 76:
                // Returns to the race screen without queuing a new race start.
                screenId = 70;
                break;
            case 77:
                prepareResults();
                break;
            case 78:
                prepareRanking();
                break;
            case 80:
                initLogo();
                break;
            case 81:
                initTitle();
                break;
        }
    }

    /**
     * Runs a panel's confirm or cancel code, and every path ends with selectedItem cleared,
     * closing the panel. Action 10 goes back according to gameMode, 13 follows pickResultScreen,
     * and 8 clears the running flag.
     */
    public static final void applyMenuAction(int action)
    {
        switch (action)
        {
            case 1:
                applyDefaults();
                saveRecords();
                break;
            case 2:
                requestScreen(6);
                break;
            case 6:
                requestScreen(0);
                break;
            case 7:
                saveRecords();
                break;
            case 8:
                PngCanvas.running = false;
                break;
            case 9:
                requestScreen(4);
                break;
            case 10:
                if (gameMode == 0)
                {
                    requestScreen(1);
                }
                else if (gameMode == 1)
                {
                    requestScreen(6);
                }
                else
                {
                    requestScreen(0);
                }
                break;
            case 11:
                saveRecords();
                requestScreen(0);
                break;
            case 13:
                requestScreen(pickResultScreen());
                break;
        }
        selectedItem = null;
    }

    public static void seedRandom(int seed)
    {
        // Reseeding also resets the count of draws taken.
        gameRandom.setSeed(seed);
        randomCalls = 0;
    }

    public static int uiRandomRange(int min, int max)
    {
        // Inclusive range from uiRandom: a 16-bit draw modulo (max - min + 1), so min 1 and max 6
        // gives 1..6.
        return min + (uiRandom.nextInt() & 65535) % (max + 1 - min);
    }

    public static int nextRandom()
    {
        // Keeps the low 16 bits, so the result is always 0..65535 and % by a positive bound never
        // goes negative.
        int val = gameRandom.nextInt() & 65535;
        ++randomCalls;
        return val;
    }

    public static int nextRandomBelow(int bound)
    {
        // bound must be positive; 0 throws ArithmeticException.
        return nextRandom() % bound;
    }

    public static int randomRange(int min, int max)
    {
        // Inclusive: randomRange(3, 5) is 3 + r % 3, which is 3..5.
        return min + nextRandom() % (max + 1 - min);
    }

    public static int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    // Returns an angle in the range 0..255 for the vector (dx, dy).
    public static int angleOf(int dx, int dy)
    {
        // integerSqrt returns about 16 times the root, so shifting the squared length down 8 bits
        // first makes len about the vector's length: dx 30, dy 40 gives 2500 >> 8 = 9 and a result
        // of 48 (the exact length is 50). dx*dx + dy*dy must fit in an int.
        int len = integerSqrt((dx * dx + dy * dy) >> 8);
        if (len == 0)
        {
            return 0;
        }
        // ratio is |dx| times 256 over the length, normally 0..256, and indexes atanTable; the
        // looked-up value is divided by 4.
        int ratio = Math.abs((dx << 8) / len);
        int base = atanTable[ratio] >> 2;
        // Quadrants on a 256-step circle: with dy >= 0 the result is base or 128 - base, and with
        // dy < 0 it is 256 - base or 128 + base, depending on the sign of dx.
        if (dy >= 0)
        {
            if (dx >= 0)
            {
                return base;
            }
            return 128 - base;
        }
        if (dx >= 0)
        {
            return 256 - base;
        }
        return 128 + base;
    }

    // Fixed-point square root by Newton iteration.
    public static int integerSqrt(int n)
    {
        long r = n;
        // Iterates toward the root of n << 8, which is 16 times sqrt(n); + binds tighter than >>,
        // so each step is (r + x/r) / 2. For n = 4 the steps are 130, 68, 41, 32, 32, 32. Six
        // fixed steps starting from n itself give approximate results for large n.
        long x = r << 8;
        if (r == 0L)
        {
            return 0;
        }
        r = r + x / r >> 1;
        r = r + x / r >> 1;
        r = r + x / r >> 1;
        r = r + x / r >> 1;
        r = r + x / r >> 1;
        r = r + x / r >> 1;
        return (int)r;
    }

    public static final int signOf(int value)
    {
        if (value < 0)
        {
            return -1;
        }
        if (value > 0)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Signed shortest step from a to b on a 256-step circle, within -128..128: a 10 and b 50 give
     * 40; a 10 and b 250 give a diff of 240, so the short way is 16 and the result is -16; a 250
     * and b 10 give +16.
     */
    public static int wrappedDiff(int a, int b)
    {
        int diff = a > b ? a - b : b - a;
        if (diff <= 128)
        {
            return b > a ? diff : -diff;
        }
        int comp = 256 - diff;
        return b > a ? -comp : comp;
    }

    /**
     * Reads /s in sequence: one int that is skipped, then the sin table as a 16-bit count followed
     * by signed shorts, then the atan table as a count followed by signed bytes widened to short.
     */
    public static final void loadTables()
    {
        PngCanvas.openResource("/s");
        PngCanvas.readInt();
        int sinLen = PngCanvas.readUnsignedShort();
        int i = 0;
        sinTable = new short[sinLen];
        for (i = 0; i < sinLen; ++i)
        {
            sinTable[i] = PngCanvas.readShort();
        }
        int atanLen = PngCanvas.readUnsignedShort();
        atanTable = new short[atanLen];
        for (i = 0; i < atanLen; ++i)
        {
            atanTable[i] = (short) PngCanvas.readByte();
        }
        PngCanvas.closeResource();
    }
}

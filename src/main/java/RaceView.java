/*
 * Runs one race on a 128x128 screen. startRace reads the track and builds roadside scenery, a
 * minimap image and a staggered starting grid. Each frame, updateRace feeds input to every racer,
 * re-sorts the racers by distance and advances hints, the start countdown and the finish timer.
 * render then draws sky, road, scenery, racers, rain, minimap and HUD in that fixed order.
 * drawRoad leaves its projected slices in roadSpans and cameraDepth, and roadSpanAt reads them
 * back and sets fogLevel and spanX for drawScenery, so the road must be drawn first in each frame.
 * Track positions are fixed point: one segment is 2000 units shifted left by 8, so 512000 per
 * segment.
 */
import javax.microedition.lcdui.Graphics;

public class RaceView {
	/**
	 * Subtracted from the road's centre line in drawRoad, so it shifts the whole road sideways on
	 * screen.
	 */
	public static int cameraOffset;
	/**
	 * Milliseconds for the current frame, copied from PngCanvas.frameBudget at the start of
	 * updateRace and used by every timer here.
	 */
	public static int frameTime;
	/**
	 * Filled by loadTrack with multiples of 15 between -60 and 60. Its length of 256 also sizes
	 * trackPoints and scenery, so segmentCount must not exceed 256.
	 */
	public static byte[] segmentSlopes = new byte[256];
	public static int segmentCount;
	public static int lapCount;
	public static int racerCount;
	/**
	 * Value 1 makes startRace set timeTrial. Value 2 hides the lap/position box, the rival dots on
	 * the minimap and the pit prompt.
	 */
	public static int gameMode = 0;
	/**
	 * 0 makes startRace collect with argument 0, any other value with 2. Car images are loaded
	 * only below 2, and stage 1 moves to 2 once a race has started.
	 */
	public static int loadStage;
	/**
	 * First position number handed to unfinished racers in sortRacers; startRace sets it to 0.
	 */
	public static int finishedCount;
	public static int retiredCount;
	public static boolean timeTrial = false;
	public static boolean debugKeys = false;
	public static Racer player;
	public static Racer secondPlayer;
	/**
	 * Filled from Racer.pool by startRace, then sorted in place by distance every frame, so an
	 * index is a race position, not a grid slot.
	 */
	public static Racer[] racers = new Racer[20];
	public static ImageFrames fuelIcon;
	public static ImageFrames overlayImage;
	public static ImageFrames startLights;
	public static ImageFrames pitSigns;
	public static ImageFrames hintSigns;
	public static ImageFrames[] carImages = new ImageFrames[10];
	public static String message;
	/**
	 * Milliseconds left for the current hint; refilled to 2500 while its condition still holds.
	 */
	private static int hintTimer;
	/**
	 * 0 means no hint, 1 and 2 are turn warnings picked by the sign of upcomingTurn, 3 is the
	 * finished or out-of-fuel message and 4 is the pit prompt.
	 */
	private static int hintType;
	/**
	 * Player distance after which a turn hint (type 1 or 2) is dropped.
	 */
	private static int hintEndProgress;
	/**
	 * Start sequence time in milliseconds, 4200 at the start; while it is positive updateHints
	 * does nothing but count it down.
	 */
	public static int countdown;
	/**
	 * Set to 3000 when the race ends and counted down afterwards; once it goes below zero,
	 * updateRace requests screen 77.
	 */
	public static int finishTimer;
	public static boolean raceFinished;
	/**
	 * Drawn with a random index, so type 1 comes up twice as often as 0 (nothing).
	 */
	private static final byte[] SCENERY_CHOICES = new byte[] { 1, 1, 0 };
	private static int mapWidth;
	private static int mapSize;
	private static int mapHeight;
	/**
	 * 8.8 fixed-point factor, 6400 / mapSize, which scales a track coordinate of mapSize to about
	 * 25 pixels: with mapSize 200 the factor is 32, and 200 * 32 >> 8 = 25.
	 */
	private static int mapScale;
	public static int minimapWidth;
	public static int minimapHeight;
	public static ImageFrames minimapImage;
	/**
	 * Map coordinates of each segment's start point, one x,y pair per segment.
	 */
	private static short[][] trackPoints = new short[segmentSlopes.length][2];
	private static int horizonY;
	public static boolean raining;
	public static int trackStyle;
	public static int groundColor;
	public static int trackFlags;
	public static int trackIndex = 0;
	public static int trackCount = 4;
	private static ImageFrames backgroundImage;
	/**
	 * Number of random rain streaks drawn per frame while raining is set.
	 */
	private static int rainDrops = 7;
	// one byte per segment: low nibble left side, high nibble right side
	private static byte[] scenery = new byte[segmentSlopes.length];
	// pairs of (first frame, frame count) per scenery type
	private static int[] envFrames;
	/**
	 * Number of scenery entries; buildScenery sets it to segmentCount.
	 */
	private static int sceneryLength;
	private static ImageFrames envImages;
	public static final String[] TEAM_CODES = { "FER", "BAR", "REN", "BMW", "MCL", "SAU", "RBL", "TOY", "JOR",
			"MIN" };
	public static final String[][] DRIVER_NAMES = { { "L. SCHWARZ", "P. MEDEIROS" }, { "U. WARREN", "Y. YAMAMOTO" },
			{ "L. GARCIA", "K RUSSO" }, { "A. WILLIAMS", "K. GERHARD" }, { "H. ANDERSEN", "H. VERDUGO" },
			{ "R. DAVID", "Y. CHAVES" }, { "G. JOHNSON", "O. KRAMER" }, { "S. RICCI", "D. SCHWARZ" },
			{ "N. MOHNANI ", "C. PACHECO" }, { "H. VISSER ", "R. SMIT" } };
	public static final byte[][] TEAM_STATS = { { 0, 5, 4, 4, 4, 5, 5 }, { 1, 3, 4, 3, 4, 3, 4 },
			{ 2, 4, 4, 3, 5, 3, 4 }, { 3, 4, 4, 3, 3, 3, 4 }, { 4, 3, 3, 4, 4, 3, 5 }, { 5, 3, 3, 4, 3, 3, 4 },
			{ 6, 3, 4, 3, 3, 3, 3 }, { 7, 4, 3, 3, 3, 3, 3 }, { 8, 4, 4, 4, 2, 2, 2 }, { 9, 3, 3, 3, 3, 3, 1 } };
	public static int[] gridCars = new int[20];
	/**
	 * One row per trackIndex. Column 0 becomes trackStyle, column 1 the ground RGB colour and
	 * column 2 trackFlags.
	 */
	private static final int[][] TRACK_STYLES = { { 0, 2129952, 0, 0 }, { 2, 2150432, 0, 0 }, { 0, 2129952, 0, 0 },
			{ 2, 2150432, 0, 0 }, { 0, 4235328, 0, 0 }, { 1, 4235328, 0, 0 }, { 2, 4235328, 0, 0 },
			{ 1, 4235328, 0, 0 }, { 2, 4235328, 0, 0 }, { 1, 2150432, 0, 0 }, { 0, 2129952, 0, 0 },
			{ 2, 2150432, 0, 0 }, { 0, 2129952, 0, 0 }, { 0, 4235328, 0, 0 }, { 2, 4235328, 0, 0 },
			{ 0, 2129952, 0, 0 }, { 1, 4235328, 0, 0 }, { 0, 2129952, 0, 0 }, { 1, 4235328, 0, 0 },
			{ 1, 2150432, 0, 0 } };
	/**
	 * Grid slot of the first player, set by addPlayerCar and read by startRace. startRace then
	 * sets it back to -1, so each race needs a new addPlayerCar call.
	 */
	public static int playerSlot = -1;
	public static int secondPlayerSlot = -1;
	/**
	 * Projection scales set by setCockpitView, larger in cockpit view; projectX uses the first,
	 * projectY the second.
	 */
	private static long projectionX;
	private static long projectionY;
	/**
	 * Lowest screen row that road slices are filled down to; in cockpit view it is raised by half
	 * the overlay frame height.
	 */
	private static int viewBottom;
	public static boolean cockpitView = false;
	// screen spans of the visible road slices: left, right, y
	private static short[][] roadSpans = new short[12][3];
	/**
	 * Depth of the first road slice in the last drawRoad call (zero or negative); roadSpanAt
	 * subtracts it to line positions up with the slices.
	 */
	private static int cameraDepth;
	/**
	 * Output of roadSpanAt: the screen x for the lateral position passed to it.
	 */
	public static int spanX;
	/**
	 * Output of roadSpanAt: 256 at 51 units behind and falling linearly to 0 at 819 units ahead.
	 * envFrame and the structure shading read it.
	 */
	public static int fogLevel;
	static final short MAX_FUEL = 1600;
	/**
	 * 160, a tenth of a full tank; below this the fuel bar blinks.
	 */
	private static final int LOW_FUEL = MAX_FUEL / 10;

	public static final void execute() {
	}

	/**
	 * Loads the HUD images once, using fuelIcon as the loaded flag; the data is opened and
	 * released even when nothing is read.
	 */
	private static final void loadHud() {
		PngCanvas.loadData("/hud");
		if (fuelIcon != null) {
			PngCanvas.releaseData();
			return;
		}
		startLights = ImageFrames.createFromOffset(7, 2, 1, 0);
		pitSigns = ImageFrames.createFromOffset(8, 2, 1, 0);
		hintSigns = ImageFrames.createFromOffset(9, 3, 1, 0);
		fuelIcon = ImageFrames.createSingle(12, 0);
		PngCanvas.releaseData();
	}

	/**
	 * Formats as minutes:seconds:milliseconds with fixed widths. For example, 83456 gives ms 456,
	 * seconds 23 and minutes 1, so "01:23:456". Minutes wrap at 60, and with a null prefix the
	 * buffer is not reset here.
	 */
	public static final StringBuffer formatTime(final TextBlock font, final String prefix, final int millis) {
		final int ms = millis % 1000;
		final int seconds = millis / 1000 % 60;
		final int minutes = millis / 60000 % 60;
		if (prefix != null) {
			font.set(prefix);
		}
		font.appendPadded(minutes, 2).append(':');
		font.appendPadded(seconds, 2).append(':');
		return font.appendPadded(ms, 3);
	}

	/**
	 * Sums the heading change over the three segment joins that start three segments ahead of the
	 * given one, wrapping at the lap end. Callers treat a total beyond ±60 as a sharp turn.
	 */
	public static final int curvatureAhead(final int segment) {
		int index = (segment + 3) % segmentCount;
		int total = 0;
		for (int n = 0; n < 3; n++) {
			final int next = (index + 1) % segmentCount;
			total += GameController.wrappedDiff(segmentAngle(index), segmentAngle(next));
			index = next;
		}
		return total;
	}

	/**
	 * Maps the curvature to -1, 0 or 1 using the ±60 threshold; the curvature is taken from the
	 * player's current segment.
	 */
	public static final int upcomingTurn(final int segment) {
		final int curve = curvatureAhead(player.segment);
		if (curve < -60) {
			return -1;
		}
		if (curve > 60) {
			return 1;
		}
		return 0;
	}

	/**
	 * Runs after updateRacers each frame. The early return during the countdown keeps hints, the
	 * pit prompt and the finish logic idle until the lights are done.
	 */
	private static final void updateHints() {
		final boolean hintsEnabled = MenuEntry.savedValues[3] == 0;
		if (countdown > 0) {
			countdown = Math.max(0, countdown - frameTime);
			return;
		}
		if (player.finishPlace < 0 && !player.outOfFuel) {
			// The pit prompt covers the segments from 13 to 3 before the lap end, only if the
			// player has not pitted this race and is not already in a pit state.
			if (hintsEnabled && player.segment >= segmentCount - 13 && player.segment <= segmentCount - 3
					&& player.finishPlace < 0 && player.pitState == 0 && !player.pitted && gameMode != 2
					&& !timeTrial) {
				hintType = 4;
				hintTimer = 2500;
				// Only the first human player can answer the prompt here; pressing bit 0x10 clears
				// keyState and starts the pit sequence with pitState 1.
				if (player.controlType == 1 && (GameController.buttonMask & 0x10) != 0) {
					GameController.keyState = 0;
					player.pitState = 1;
				}
			}
		} else {
			hintType = 3;
			hintTimer = 2500;
			message = player.outOfFuel ? MenuEntry.commonStrings[26] : MenuEntry.commonStrings[25];
			if (!raceFinished) {
				// In two-player mode the race ends only when the second player has also finished;
				// after that the 3000 ms finish timer runs down by frameTime per frame.
				if (!GameController.twoPlayers || secondPlayer.finishPlace >= 0) {
					raceFinished = true;
					finishTimer = 3000;
				}
			} else {
				finishTimer -= frameTime;
			}
		}
		// Turn hints never replace hint types 3 or 4. A new direction sets the end 2560000 units
		// ahead, which is 2560000 / 512000 = 5 segments.
		if (hintsEnabled && hintType <= 2) {
			final int turn = upcomingTurn(player.segment);
			if (turn != 0) {
				final int type = turn < 0 ? 1 : 2;
				if (type != hintType) {
					hintEndProgress = player.distance + 2560000;
					hintType = type;
				}
			}
		}
		// A turn hint's timer is held at 2500 until the player passes hintEndProgress, then the
		// hint is cleared at once.
		if (hintType == 1 || hintType == 2) {
			if (player.distance > hintEndProgress) {
				hintType = 0;
				hintTimer = 0;
			} else {
				hintTimer = 2500;
			}
		}
		// Hint types 3 and 4 expire 2500 ms after their condition last refilled the timer.
		if (hintType != 0) {
			hintTimer -= frameTime;
			if (hintTimer < 0) {
				hintType = 0;
				hintTimer = 0;
			}
		}
	}

	/**
	 * Draws the lap/position box, the fuel bar and the speed box. It then draws at most one of
	 * these, in order of priority: start lights, pit sign or hint.
	 */
	private static final void drawHud(final Graphics graphics) {
		if (gameMode != 2 && !timeTrial) {
			final int x = GameController.defaultFont.lineHeight >> 1;
			final int y = x;
			final int width = 36;
			final int height = GameController.defaultFont.lineHeight * 5;
			graphics.setColor(7368816);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0);
			graphics.drawRect(0, 0, width, height);
			// The lap shown is capped at lapCount, so it does not read past the total after the
			// last lap; the position is carsAhead + 1.
			GameController.defaultFont.set("LAP|").append(Math.min(lapCount, player.laps + 1)).append('/').append(lapCount)
					.append('|').append("POS|").append(player.carsAhead + 1).append('/').append(racerCount);
			GameController.defaultFont.drawBuffer(graphics, x, y, 0);
		}
		final int barWidth = 30;
		final int barHeight = 5;
		int barX;
		int barY;
		if (cockpitView) {
			// Cockpit view puts the bar at the top right under the minimap; otherwise it sits at
			// the bottom left.
			barX = 128 - barWidth - 2 - fuelIcon.getWidth() - 2;
			barY = minimapImage.getHeight() + 5;
		} else {
			barX = 3;
			barY = 128 - barHeight - 3;
		}
		fuelIcon.draw(graphics, barX, barY - 3);
		final int fillX = barX + (fuelIcon.getWidth() + 2);
		// Filled width is proportional to fuel: 800 fuel gives 800 * 30 / 1600 = 15 of the 30
		// pixels.
		final int filled = player.fuel * barWidth / MAX_FUEL;
		graphics.setColor(15736864);
		graphics.fillRect(fillX, barY, filled, barHeight);
		graphics.setColor(15790320);
		graphics.fillRect(fillX + filled, barY, barWidth - filled, barHeight);
		if (player.fuel < LOW_FUEL && PngCanvas.blinkState) {
			graphics.setColor(255, 255, 255);
			graphics.drawRect(fillX, barY, barWidth, barHeight);
		}
		final int speedWidth = GameController.smallFont.spaceWidth * 5;
		final int speedHeight = GameController.smallFont.lineHeight * 2 + 2;
		final int speedX = cockpitView ? 128 - speedWidth : 128 - speedWidth - 4;
		final int speedY = 128 - speedHeight;
		graphics.setColor(0);
		graphics.fillRect(speedX, speedY, speedWidth, speedHeight);
		GameController.smallFont.set("").append(player.speed / 10).append("|KM/H");
		GameController.smallFont.drawBuffer(graphics, speedX + 1, speedY + 1, 0);
		if (countdown > 0) {
			// One light comes on every 600 ms. At countdown 4200 the result is (4200 - 4200 - 1) /
			// 600 = 0, so no light; at 3000 it is 1; at 600 it is 5, all lit; in the last 600 ms
			// it is 6 and all go dark.
			final int lit = (4200 - countdown - 1) / 600;
			int lightX = 42;
			final int lightY = 64;
			for (int n = 0; n < 5; n++) {
				final int frame = lit == 6 ? 0 : n < lit ? 1 : 0;
				startLights.drawFrame(graphics, frame, lightX, lightY);
				lightX += startLights.getFrameWidth(0);
			}
		} else if (player.pitState != 0) {
			// Only pit states 2 and 3 have a sign; other non-zero states show nothing but still
			// hide the hints.
			switch (player.pitState) {
			case 2:
				pitSigns.drawFrameBottomCentered(graphics, 0, 64, 64);
				break;
			case 3:
				pitSigns.drawFrameBottomCentered(graphics, 1, 64, 64);
				break;
			default:
				break;
			}
		} else if (hintType != 0) {
			switch (hintType) {
			case 1:
				if (PngCanvas.blinkState) {
					hintSigns.drawFrame(graphics, 0, 64, 64);
				}
				break;
			case 2:
				if (PngCanvas.blinkState) {
					hintSigns.drawFrame(graphics, 1, 64, 64);
				}
				break;
			case 3:
				if (!player.outOfFuel) {
					if (PngCanvas.blinkState) {
						hintSigns.drawFrame(graphics, 2, 64, 64);
					}
					GameController.defaultFont.drawText(graphics, message, 64, 64 + hintSigns.getFrameHeight(0) / 2 + 2, 1);
				} else {
					GameController.defaultFont.drawText(graphics, MenuEntry.commonStrings[26], 64, 64, 1);
					GameController.defaultFont.drawText(graphics, MenuEntry.commonStrings[27], 64, 64 + GameController.defaultFont.lineHeight, 1);
				}
				break;
			case 4:
				// The pit prompt text shows on the blink phase opposite to the turn and finish
				// signs.
				if (PngCanvas.blinkState) {
					break;
				}
				GameController.defaultFont.set(MenuEntry.commonStrings[28]).append(GameController.keyNameOf(MenuEntry.savedValues[14]));
				GameController.defaultFont.drawBuffer(graphics, 64, 64 - GameController.defaultFont.lineHeight, 1);
				GameController.defaultFont.drawText(graphics, MenuEntry.commonStrings[29], 64, 64, 1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the track count from the header, seeks to entry track + 1 and reads the segment count
	 * and map sizes, then one x, y and slope per segment. The slope byte is divided by 15
	 * (truncating), clamped to ±4 and scaled back: 70 becomes 60, 29 becomes 15 and -100 becomes
	 * -60.
	 */
	public static final void loadTrack(final int track) {
		PngCanvas.loadData("/maps");
		trackCount = PngCanvas.readUnsignedShort();
		PngCanvas.seekIndex(track + 1);
		segmentCount = PngCanvas.readUnsignedShort();
		mapWidth = PngCanvas.readUnsignedShort();
		mapSize = PngCanvas.readUnsignedShort();
		mapHeight = PngCanvas.readUnsignedShort();
		for (int n = 0; n < segmentCount; n++) {
			trackPoints[n][0] = (short) PngCanvas.readUnsignedShort();
			trackPoints[n][1] = (short) PngCanvas.readUnsignedShort();
			byte slope = (byte) ((byte) PngCanvas.readByte() / 15);
			if (slope > 4) {
				slope = 4;
			} else if (slope < -4) {
				slope = -4;
			}
			segmentSlopes[n] = (byte) (slope * 15);
		}
		PngCanvas.releaseData();
	}

	/**
	 * Builds the layout from start to end. Six empty entries come first, then a type 9 gate at
	 * entry 6 (the point where drawStartMarker draws). Random scenery with curve signs runs up to
	 * 13 segments before the end, then pairs of 0x80 and 0, then random entries to the end.
	 */
	private static final boolean buildScenery() {
		int pos = 0;
		final int start = 6;
		// Writes two entries per pass; because start is even, it stops exactly at entry 6.
		while (pos < start) {
			scenery[pos++] = 0;
			scenery[pos++] = 0;
		}
		scenery[pos] = 9;
		pos++;
		final int end = segmentCount - 13;
		sceneryLength = segmentCount;
		while (pos < end) {
			final int curve = curvatureAhead(pos);
			// Before a sharp turn, two random entries are followed by up to five sign entries. 32
			// puts type 2 in the high nibble only; 34 puts it in both nibbles.
			if (curve > 60 || curve < -60) {
				final int sign = curve > 60 ? 32 : 34;
				scenery[pos++] = (byte) (SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length]
						| SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length] << 4);
				scenery[pos++] = (byte) (SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length]
						| SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length] << 4);
				final int signEnd = Math.min(pos + 2 + 3, end);
				while (pos < signEnd) {
					scenery[pos++] = (byte) sign;
				}
			}
			// The masked roll is in 0..63, and the four values 33 to 36 give type 10: a 1 in 16
			// chance per entry.
			final int roll = GameController.nextRandom() & 0x3f;
			if (roll > 32 && roll < 37) {
				scenery[pos++] = 10;
			} else {
				scenery[pos++] = (byte) (SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length]
						| SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length] << 4);
			}
		}
		final int finishEnd = segmentCount - 3 + 1;
		while (pos < finishEnd) {
			// -128 is 0x80: the low nibble is 0 and the high nibble is 8, so a type 8 structure on
			// the second side only.
			scenery[pos++] = -128;
			scenery[pos++] = 0;
		}
		for (; pos < sceneryLength; pos++) {
			scenery[pos] = (byte) (SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length]
					| SCENERY_CHOICES[GameController.nextRandom() % SCENERY_CHOICES.length] << 4);
		}
		return true;
	}

	/**
	 * Scales the track points by mapScale and draws the closed outline into a 3-colour buffer.
	 * Each join gets a colour-1 line offset by one pixel, then a colour-2 line over it. The width
	 * is capped at 58 plus a 4-pixel margin.
	 */
	public static final void buildMinimap() {
		final int maxWidth = 58;
		mapScale = 6400 / mapSize;
		minimapWidth = Math.min(maxWidth, mapWidth * mapScale >> 8) + 4;
		minimapHeight = 29;
		// Releases the previous race's minimap before it is replaced.
		if (minimapImage != null) {
			minimapImage.release();
		}
		PngCanvas.beginImage(minimapWidth, minimapHeight, 3, true);
		PngCanvas.setPaletteEntry(0, 16711935);
		PngCanvas.setPaletteEntry(1, 0);
		PngCanvas.setPaletteEntry(2, 16777215);
		PngCanvas.fillAll(0);
		int x0 = trackPoints[0][0] * mapScale >> 8;
		int y0 = trackPoints[0][1] * mapScale >> 8;
		// Runs to segmentCount inclusive; n % segmentCount makes the last line return to point 0
		// and close the loop.
		for (int n = 1; n <= segmentCount; n++) {
			final int x1 = trackPoints[n % segmentCount][0] * mapScale >> 8;
			final int y1 = trackPoints[n % segmentCount][1] * mapScale >> 8;
			PngCanvas.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1, 1);
			PngCanvas.drawLine(x0, y0, x1, y1, 2);
			x0 = x1;
			y0 = y1;
		}
		minimapImage = ImageFrames.createFromBuffer();
	}

	/**
	 * Draws a 4x4 square around the segment's scaled point, using the same top-right origin as
	 * drawMinimap.
	 */
	private static final void drawMinimapDot(final Graphics graphics, final int segment) {
		graphics.fillRect(128 - minimapWidth - 1 + (trackPoints[segment][0] * mapScale >> 8) - 2,
				(trackPoints[segment][1] * mapScale >> 8) - 1 - 1, 4, 4);
	}

	public static final void drawStartMarker(final Graphics graphics, final int x, final int y) {
		GameController.startMarker.draw(graphics, x + (trackPoints[6][0] * mapScale >> 8),
				y + (trackPoints[6][1] * mapScale >> 8));
	}

	private static final void drawMinimap(final Graphics graphics) {
		final int x = 128 - minimapWidth - 1;
		final int y = 1;
		// Clipped to the minimap rectangle, then reset to the full screen so the marker and dots
		// can spill past its edge.
		graphics.setClip(x, y, minimapWidth, minimapHeight);
		minimapImage.draw(graphics, x, y);
		graphics.setClip(0, 0, 128, 128);
		drawStartMarker(graphics, 128 - minimapWidth - 3, -2);
		if (!timeTrial && gameMode != 2) {
			graphics.setColor(16711680);
			for (int n = 0; n < racerCount; n++) {
				final Racer racer = racers[n];
				if (racer != player && racer != secondPlayer) {
					drawMinimapDot(graphics, racer.segment);
				}
			}
		}
		// Drawn in order red rivals, blue second player, then the white player, so the player's
		// dot is always on top.
		if (secondPlayer != null) {
			graphics.setColor(255);
			drawMinimapDot(graphics, secondPlayer.segment);
		}
		graphics.setColor(16777215);
		drawMinimapDot(graphics, player.segment);
	}

	private static final void releaseBackground() {
		backgroundImage = null;
	}

	private static final void drawSky(final Graphics graphics) {
		// This clip is left in place; drawRoad sets the full-screen clip again before drawing.
		graphics.setClip(0, 0, 128, 72);
		graphics.setColor(raining ? 5279984 : 4243680);
		graphics.fillRect(0, 0, 128, 72);
	}

	/**
	 * Runs once per program, with envFrames as the loaded flag. It records each group's first
	 * frame and frame count, then loads all frames in sequence into envImages.
	 */
	private static final void loadEnvironment() {
		if (envFrames != null) {
			return;
		}
		PngCanvas.loadData("/env");
		PngCanvas.seekIndex(0);
		final int groups = PngCanvas.readUnsignedShort();
		int total = 0;
		envFrames = new int[groups * 2];
		for (int n = 0; n < groups; n++) {
			final int frames = PngCanvas.readUnsignedShort();
			envFrames[2 * n + 0] = total;
			envFrames[2 * n + 1] = frames;
			total += frames;
		}
		envImages = ImageFrames.createFrames(total);
		for (int n = 0; n < total; n++) {
			ImageFrames.addFrame(envImages, n, n + 1, 0);
		}
		PngCanvas.releaseData();
	}

	// fills a rectangle given in 1/256 of the span width, relative to the span
	private static final void fillSpanRect(final Graphics graphics, final int left, final int top, final int width,
			final int height, final short[] span) {
		// Example: a span from 20 to 84 is 64 pixels wide, so left 240 gives x = 20 + 60 = 80 and
		// width 90 gives 22. A negative height draws upwards from the point instead of down.
		final int spanWidth = span[1] - span[0];
		final int x = span[0] + (spanWidth * left >> 8);
		final int w = spanWidth * width >> 8;
		final int y = span[2] + (spanWidth * top >> 8);
		final int h = spanWidth * height >> 8;
		if (h < 0) {
			graphics.fillRect(x, y + h, w, -h);
		} else {
			graphics.fillRect(x, y, w, h);
		}
	}

	/**
	 * Takes a 1-based type and picks a frame within its group from fogLevel. fogLevel 256 gives
	 * the group's first frame and 0 its last; with three frames and fogLevel 128, 128 * 3 >> 8 = 1
	 * picks the middle one.
	 */
	private static final int envFrame(int type) {
		type--;
		final int frames = envFrames[2 * type + 1];
		int frame = (256 - fogLevel) * frames >> 8;
		if (frame < 0) {
			frame = 0;
		} else if (frame >= frames) {
			frame = frames - 1;
		}
		return envFrames[2 * type] + frame;
	}

	/**
	 * Walks three scenery entries from three segments ahead of the player back towards the player,
	 * so nearer items are drawn over farther ones. Each roadSpanAt call also sets the fogLevel
	 * used by envFrame.
	 */
	private static final void drawScenery(final Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		int segment = (player.getPosition() >> 8) / 2000;
		int remaining = 3;
		segment += 3;
		int index = segment % sceneryLength;
		while (remaining-- > 0) {
			final short[] span = roadSpanAt(2000 * index << 8, 0);
			if (span == null) {
				continue;
			}
			for (int side = 0; side < 2; side++) {
				int item = scenery[index];
				if (side != 0) {
					// The second side uses the high nibble; the & 0xf below removes the sign bits
					// left by the shift of a negative byte.
					item >>= 4;
				}
				int type = item & 0xf;
				if (type >= 1) {
					// Types 8 and 9 are built from rectangles shaded by nearness (fogLevel - 1).
					// They are skipped once fogLevel reaches 230, that is, when the segment is
					// very close.
					if (type >= 8 && fogLevel < 230) {
						graphics.setClip(0, 0, 128, 128);
						final int shade = GameController.clamp(fogLevel - 1, 0, 255);
						if (type == 8) {
							graphics.setColor(0);
							fillSpanRect(graphics, 240, -240, 90, 235, span);
							fillSpanRect(graphics, 150, -260, 120, 70, span);
							setShadedColor(graphics, 8421504, shade);
							fillSpanRect(graphics, 266, 0, 190, -256, span);
							fillSpanRect(graphics, 138, -310, 318, 70, span);
						} else if (type == 9) {
							setShadedColor(graphics, 8421504, shade);
							fillSpanRect(graphics, -200, 0, 25, -300, span);
							fillSpanRect(graphics, 430, 0, 25, -300, span);
							graphics.setColor(0);
							fillSpanRect(graphics, -200, -300, 640, 100, span);
						}
					}
					// Type 8 has no sprite, so it ends here after its rectangles.
					if (type == 8) {
						type = 0;
					}
					if (type > 0 && type < 8) {
						final int frame = envFrame(type);
						int x;
						if (type == 0) {
							x = side == 0 ? (int) span[0] : (int) span[1];
						} else {
							// Sprites stand outside the road, one frame width beyond the road edge
							// on their side.
							x = side == 0 ? span[0] - envImages.getFrameWidth(frame)
									: span[1] + envImages.getFrameWidth(frame);
						}
						final short y = span[2];
						envImages.drawFrameBottomCentered(graphics, frame, x, y);
					}
				}
			}
			// Steps back one entry with wrap-around, so index 0 is followed by the last entry.
			index = (index - 1 + sceneryLength) % sceneryLength;
		}
	}

	public static final void clearGrid() {
		racerCount = 0;
	}

	public static final void addCar(final int car) {
		// Grid order is starting order. car / 2 is used as the team index for images, so two car
		// numbers share each team; at most 20 calls fit in gridCars.
		gridCars[racerCount++] = car;
	}

	public static final void addPlayerCar(final int car) {
		playerSlot = racerCount;
		gridCars[racerCount++] = car;
	}

	/**
	 * Order matters. loadTrack must come before buildScenery (curvature, segmentCount) and
	 * buildMinimap (trackPoints, mapSize), and playerSlot and secondPlayerSlot are read before
	 * being reset to -1.
	 */
	public static final void startRace() {
		ImageFrames.beginLoad(60);
		ImageFrames.tickProgress();
		ImageFrames.collect(loadStage == 0 ? 0 : 2);
		ImageFrames.setFlags(0);
		loadHud();
		loadEnvironment();
		execute();
		releaseBackground();
		ImageFrames.setFlags(1);
		loadTrack(trackIndex);
		buildScenery();
		timeTrial = gameMode == 1;
		ImageFrames.setFlags(0);
		buildMinimap();
		ImageFrames.setFlags(1);
		System.arraycopy(Racer.pool, 0, racers, 0, 20);
		if (loadStage < 2) {
			if (loadStage == 1) {
				ImageFrames.setFlags(2);
			}
			// Car images are read only when the player's team has none yet; in two-player mode the
			// second player's team is loaded too. Other teams use the fallback below.
			final int team = gridCars[playerSlot] / 2;
			if (carImages[team] == null) {
				PngCanvas.loadData("/carO");
				ImageFrames.selectOffset(team);
				carImages[team] = ImageFrames.createFrames(10);
				for (int n = 0; n < 10; n++) {
					ImageFrames.addFrame(carImages[team], n, 10 + n, 0);
				}
				ImageFrames.resetOffset();
				int loaded = 1;
				if (GameController.twoPlayers) {
					final int secondTeam = gridCars[secondPlayerSlot] / 2;
					ImageFrames.selectOffset(secondTeam);
					carImages[secondTeam] = ImageFrames.createFrames(10);
					for (int n = 0; n < 10; n++) {
						ImageFrames.addFrame(carImages[secondTeam], n, 10 + n, 0);
					}
					ImageFrames.resetOffset();
					loaded = 2;
				}
				for (int slot = 0; slot < racerCount; slot++) {
					if (loaded < 1) {
						final int otherTeam = gridCars[slot] / 2;
						if (carImages[otherTeam] == null) {
							ImageFrames.selectOffset(otherTeam);
							carImages[otherTeam] = ImageFrames.createFrames(10);
							for (int n = 0; n < 10; n++) {
								ImageFrames.addFrame(carImages[otherTeam], n, 10 + n, 0);
							}
							ImageFrames.resetOffset();
							loaded++;
						}
					}
				}
				PngCanvas.releaseData();
			}
		}
		// teams without own images share the player's car images
		final ImageFrames fallback = carImages[gridCars[playerSlot] / 2];
		int slot = 0;
		// gridRow counts down, so slot 0 starts furthest forward. With 20 cars, slot 0 gets 64 *
		// 20 = 1280 and the last slot 64, and even and odd slots alternate lateral -128 and 128.
		// In time trial everyone starts at 0.
		int gridRow = racerCount - 1;
		while (slot < racerCount) {
			final int car = gridCars[slot];
			final Racer racer = racers[slot];
			if (timeTrial) {
				racer.reset(0, 0);
			} else {
				racer.reset(64 * (gridRow + 1), (slot & 1) == 0 ? -128 : 128);
			}
			racer.setSprite(carImages[car / 2] != null ? carImages[car / 2] : fallback);
			racer.setStartPosition(car, slot == playerSlot || slot == secondPlayerSlot);
			slot++;
			gridRow--;
		}
		player = racers[playerSlot];
		player.loadCarFrames(gridCars[playerSlot] / 2);
		player.controlType = 1;
		secondPlayer = GameController.twoPlayers ? racers[secondPlayerSlot] : null;
		if (secondPlayer != null) {
			secondPlayer.controlType = 2;
		}
		playerSlot = -1;
		secondPlayerSlot = -1;
		raceFinished = false;
		// 4200 ms is seven 600 ms light steps: five lights come on, then all are lit and then all
		// dark.
		countdown = 4200;
		finishTimer = 0;
		hintTimer = 0;
		hintType = 0;
		retiredCount = 0;
		finishedCount = 0;
		trackStyle = TRACK_STYLES[trackIndex][0];
		groundColor = TRACK_STYLES[trackIndex][1];
		trackFlags = TRACK_STYLES[trackIndex][2];
		applyViewMode();
		if (loadStage == 1) {
			loadStage = 2;
		}
		ImageFrames.clearFlags();
		ImageFrames.endLoad();
	}

	/**
	 * Exchange sort, largest distance first: at most 190 comparisons for 20 racers. Racers that
	 * have finished keep their finishPlace; the others are numbered in sorted order from
	 * finishedCount. Once raceFinished is set, each unfinished racer's current position is frozen
	 * as its finishPlace.
	 */
	private static final void sortRacers() {
		for (int n = 0; n < racerCount - 1; n++) {
			for (int m = n + 1; m < racerCount; m++) {
				final Racer first = racers[n];
				final Racer second = racers[m];
				if (first.distance < second.distance) {
					racers[n] = second;
					racers[m] = first;
				}
			}
		}
		int nextPosition = finishedCount;
		if (raceFinished) {
			for (int n = 0; n < racerCount; n++) {
				final Racer racer = racers[n];
				if (racer.finishPlace < 0) {
					racer.carsAhead = nextPosition++;
					racer.finishPlace = racer.carsAhead;
				} else {
					racer.carsAhead = racer.finishPlace;
				}
			}
		} else {
			for (int n = 0; n < racerCount; n++) {
				final Racer racer = racers[n];
				if (racer.finishPlace < 0) {
					racer.carsAhead = nextPosition++;
				} else {
					racer.carsAhead = racer.finishPlace;
				}
			}
		}
	}

	/**
	 * Human racers get the current key masks by controlType and every other racer gets 0. All
	 * racers move before the single sort, so positions reflect the whole frame.
	 */
	private static final void updateRacers() {
		for (int n = 0; n < racerCount; n++) {
			final Racer racer = racers[n];
			if (racer.controlType == 1) {
				racer.keys = GameController.buttonMask;
			} else if (racer.controlType == 2) {
				racer.keys = GameController.player2Keys;
			} else {
				racer.keys = 0;
			}
			racer.update(frameTime);
		}
		sortRacers();
	}

	/**
	 * Scans from last place forwards and enables at most four on-screen rivals, so cars further
	 * back in the order get the slots first. The player is always painted; in time trial only the
	 * player is drawn.
	 */
	private static final void drawRacers(final Graphics graphics) {
		int visibleSlots = 4;
		if (!timeTrial) {
			int n = racerCount;
			while (n-- > 0) {
				final Racer racer = racers[n];
				if (racer != player) {
					if (racer.isOnScreen()) {
						racer.enabled = visibleSlots > 0;
						visibleSlots--;
					} else {
						racer.enabled = false;
					}
				}
			}
		}
		for (int n = 0; n < racerCount; n++) {
			final Racer racer = racers[n];
			if (racer == player) {
				racer.paint(graphics);
			} else if (!timeTrial) {
				racer.paintIfVisible(graphics);
			}
		}
	}

	public static final void updateRace() {
		if (GameController.pendingAction != 0) {
			return;
		}
		// All timing this frame uses this value, so updateRacers and updateHints advance by the
		// same step.
		frameTime = PngCanvas.frameBudget;
		updateRacers();
		updateHints();
		if (debugKeys) {
			// Debug key bits: 0x20000 ends the race and opens screen 77; 0x10000 moves the players
			// a third of a lap ahead in segments.
			if ((GameController.keyState & 0x20000) != 0) {
				GameController.frameIndex = 0;
				GameController.keyState = 0;
				raceFinished = true;
				GameController.requestScreen(77);
			}
			if ((GameController.keyState & 0x10000) != 0) {
				GameController.frameIndex = 0;
				GameController.keyState = 0;
				final int skip = segmentCount / 3;
				player.distance += skip;
				player.segment += skip;
				player.segment %= segmentCount;
				if (GameController.twoPlayers) {
					secondPlayer.distance += skip;
					secondPlayer.segment += skip;
					secondPlayer.segment %= segmentCount;
				}
			}
		}
		// While not pitting, the view follows saved setting 53. Otherwise key bit 0x100000 flips
		// that setting and applies it.
		if (player.pitState == 0 && (MenuEntry.savedValues[53] == 1) != cockpitView) {
			applyViewMode();
		} else if ((GameController.keyState & 0x100000) != 0) {
			MenuEntry.savedValues[53] ^= 1;
			applyViewMode();
			GameController.keyState = 0;
		}
		// Leaves for screen 77 only after the finish timer has run out and no animation is
		// playing.
		if (finishTimer < 0 && !GameController.isAnimating()) {
			GameController.requestScreen(77);
		}
	}

	public static final void render(final Graphics graphics) {
		if (GameController.pendingAction != 0) {
			return;
		}
		drawSky(graphics);
		drawRoad(graphics);
		drawScenery(graphics);
		drawRacers(graphics);
		if (raining) {
			// Graphics.setColor with an int ignores the high byte, so -1 is white.
			graphics.setColor(-1);
			for (int n = 0; n < rainDrops; n++) {
				final int x = GameController.randomRange(0, 128);
				final int y = GameController.randomRange(0, 128);
				graphics.drawLine(x, y, x - 3, y + 6);
			}
		}
		drawMinimap(graphics);
		drawHud(graphics);
	}

	/**
	 * Cockpit view uses scales 89600 and 20480 against 65536 and 16384, about 1.37 and 1.25 times
	 * larger, and shortens the road area to clear the overlay.
	 */
	public static final void setCockpitView(final boolean enabled) {
		cockpitView = enabled;
		if (cockpitView) {
			viewBottom = 128 - (overlayImage != null ? overlayImage.getFrameHeight(0) / 2 : 0);
			projectionX = 89600L;
			projectionY = 20480L;
		} else {
			viewBottom = 128;
			projectionX = 65536L;
			projectionY = 16384L;
		}
		horizonY = 0;
	}

	public static final void applyViewMode() {
		setCockpitView(MenuEntry.savedValues[53] == 1);
	}

	public static final int projectX(final int x, final int depth) {
		// Screen x in 1/256 pixels, with 16384 adding the centre column 64. x = 0 maps to 64 at
		// any depth, and at depth 65535 lateral offsets are halved.
		return (int) (projectionX * x / (1 + depth + 65536) + 16384L >> 8);
	}

	public static final int projectY(final int depth) {
		// Depth 0 gives row 128 and depth 65535 gives about row 96. Very large depths approach row
		// 64 (row 48 in cockpit view), and negative depths fall below the screen.
		return (int) (-projectionY * depth / (1 + depth + 65536)) + 32768 >> 8;
	}

	// quadratic Bezier with t in 1/256 steps
	private static final int bezier(final int p0, final int p1, final int p2, final int t) {
		// t runs from 0 to 256. The middle weight uses >> 7 for the factor 2. At t = 128 the
		// weights are 64, 128 and 64, so the result is p0/4 + p1/2 + p2/4.
		final long tSquared = t * t >> 8;
		final long inverse = 256 - t;
		return (int) (p0 * (inverse * inverse >> 8) + p1 * (t * inverse >> 7) + p2 * tSquared >> 8);
	}

	private static final void setShadedColor(final Graphics graphics, final int color, final int level) {
		// Scales each channel by level / 256: 0x808080 at level 128 becomes (64, 64, 64). The
		// clamps matter for levels above 256.
		final int blue = color & 0xff;
		final int green = color >> 8 & 0xff;
		int red = (color >> 16 & 0xff) * level >> 8;
		int shadedGreen = green * level >> 8;
		int shadedBlue = blue * level >> 8;
		if (red > 255) {
			red = 255;
		}
		if (shadedGreen > 255) {
			shadedGreen = 255;
		}
		if (shadedBlue > 255) {
			shadedBlue = 255;
		}
		graphics.setColor(red, shadedGreen, shadedBlue);
	}

	/**
	 * Projects three segments as four slices each, filling all 12 roadSpans entries. Each
	 * segment's bend is its heading difference from the player times 500 << 8 / 40, that is 3200
	 * units per angle step, against a road width of 128000. The first two slices use t = 128 and
	 * 192 of the previous bend's curve and the last two use t = 0 and 64 of the next.
	 */
	private static final void drawRoad(final Graphics graphics) {
		int horizon = 0;
		int segment = player.getSegment();
		int prevCurve = (GameController.wrappedDiff(player.heading >> 4, segmentAngle(segment - 1)) * 500 << 8) / 40;
		int curve = (GameController.wrappedDiff(player.heading >> 4, segmentAngle(segment + 0)) * 500 << 8) / 40;
		int nextCurve = (GameController.wrappedDiff(player.heading >> 4, segmentAngle(segment + 1)) * 500 << 8) / 40;
		int center = -64000 - (player.getSegmentOffset() * curve >> 8) - cameraOffset;
		int prevCenter = center - prevCurve;
		int nextCenter = center + curve;
		final int step = 128000;
		int depth = -(player.getSegmentOffset() * 2000);
		final int segmentsDrawn = 3;
		cameraDepth = depth;
		graphics.setClip(0, 0, 128, 128);
		for (int n = 0; n < segmentsDrawn; n++) {
			int lastY = projectY(depth);
			int part = 0;
			while (part < 4) {
				int left;
				if (part < 2) {
					left = bezier(prevCenter + prevCurve / 2, center, center + curve / 2, 128 + (part << 6));
				} else {
					left = bezier(center + curve / 2, nextCenter, nextCenter + nextCurve / 2, part - 2 << 6);
				}
				final int right = left + 128000;
				final int screenLeft = projectX(left, depth);
				final int screenRight = projectX(right, depth);
				horizon = projectY(depth + step);
				final short[] span = roadSpans[(n << 2) + part];
				// Slices that are flipped or outside the short range are marked with -32768 and
				// 32767; roadSpanAt skips entries that start with -32768.
				if (screenLeft <= screenRight && screenLeft >= -32768 && screenRight <= 32767) {
					span[0] = (short) screenLeft;
					span[1] = (short) screenRight;
					span[2] = (short) horizon;
				} else {
					span[0] = -32768;
					span[1] = 32767;
				}
				// A slice is filled only if it reaches down to the previous slice's top line.
				if (screenLeft <= screenRight && horizon <= lastY) {
					// Shade grows by 6 per slice of depth from 160, so farther slices are lighter.
					// Above 255 the road turns white and setShadedColor clamps the ground colour.
					int shade = depth / step * 3 + 80 << 1;
					int roadColor;
					if (shade < 0) {
						roadColor = 0;
						shade = 0;
					} else if (shade > 255) {
						roadColor = 16777215;
					} else {
						roadColor = shade | shade << 8 | shade << 16;
					}
					final int top = Math.max(0, horizon);
					final int bottom = Math.min(viewBottom, lastY);
					final int roadWidth = screenRight - screenLeft;
					final int height = bottom - top;
					if (height > 0) {
						graphics.setColor(roadColor);
						graphics.fillRect(screenLeft, horizon, roadWidth, height);
						setShadedColor(graphics, groundColor, shade);
						if (screenLeft > 0) {
							graphics.fillRect(0, horizon, screenLeft, height);
						}
						if (screenRight < 128) {
							graphics.fillRect(screenRight, horizon, 128 - screenRight, height);
						}
					}
				}
				part++;
				lastY = horizon;
				depth += step;
			}
			// Shifts the three-segment curve window forward one segment and reads the bend of the
			// segment after it.
			segment++;
			segment %= segmentCount;
			prevCenter = center;
			center = nextCenter;
			nextCenter += nextCurve;
			prevCurve = curve;
			curve = nextCurve;
			nextCurve = (GameController.wrappedDiff(player.heading >> 4, segmentAngle(segment + 1)) * 500 << 8) / 40;
		}
		horizonY = Math.max(horizonY, horizon);
	}

	public static final int segmentAngle(int segment) {
		// Wraps at most one lap either way, which covers the -1 and +1 offsets drawRoad passes.
		if (segment < 0) {
			segment += segmentCount;
		} else if (segment >= segmentCount) {
			segment -= segmentCount;
		}
		final int next = (segment + 1) % segmentCount;
		// Angle of the vector to the next segment point, with both components shifted left 4
		// before GameController.angleOf.
		return GameController.angleOf(trackPoints[next][0] - trackPoints[segment][0] << 4,
				trackPoints[next][1] - trackPoints[segment][1] << 4);
	}

	public static final short[] roadSpanAt(final int position, final int lateral) {
		final int distance = trackDistance(player.getPosition(), position);
		// Each slice is 128000 deep, which is 64 of these 2000-unit steps. relative << 2 >> 8
		// divides by 64 to pick a slice: relative 200 gives slice 3.
		final int relative = (distance - cameraDepth) / 2000;
		final int segments = distance / 2000;
		if (segments <= 819 && segments >= -51) {
			fogLevel = 256 - (segments + 51 << 8) / 870;
			int index;
			// Walks forward past slices marked off-screen; returns null if none is left.
			for (index = GameController.clamp(relative << 2 >> 8, 0, 11); index < 12
					&& roadSpans[index][0] == -32768; index++) {
			}
			if (index >= 12) {
				return null;
			}
			final short[] span = roadSpans[index];
			// Lateral -256 is the span's left edge, 0 its middle and 256 its right edge: for a
			// span from 20 to 84, lateral 0 gives 20 + (64 * 256 >> 9) = 52.
			spanX = span[0] + ((span[1] - span[0]) * (lateral + 256) >> 9);
			return span;
		}
		return null;
	}

	// signed shortest distance along the closed track
	public static final int trackDistance(final int from, final int to) {
		// With 100 segments the lap is 51200000. From 1000000 to 50000000 the direct gap exceeds
		// half a lap, so the result is the wrapped -2200000: the target is behind, across the
		// line.
		final int diff = from > to ? from - to : to - from;
		final int length = segmentCount * 2000 << 8;
		if (diff <= length >> 1) {
			return to > from ? diff : -diff;
		}
		final int wrapped = length - diff;
		return to > from ? -wrapped : wrapped;
	}
}

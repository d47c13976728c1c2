/*
 * Loads menu screens from a packed data resource and draws their entries on a 128-pixel-wide
 * screen. loadMessages must fill the static messages table first, because loadEntries and its read
 * helpers resolve every string by index into it. loadEntries then fills the static string tables
 * and builds one MenuEntry array per section, choosing which fields to read by each entry's kind.
 * Kind 1 and 3 entries draw a title, kind 2 entries pick among options whose value lives in the
 * shared savedValues array or in the entry itself, and kind 3 entries also carry the texts
 * drawPanel shows. render dispatches drawing by kind, and every screen-relative draw is shifted
 * horizontally by the static offsetX.
 */
import javax.microedition.lcdui.Graphics;

public class MenuEntry {
	/**
	 * Entry type from the data: 1 and 3 are drawn by drawTitled, 2 by drawOptions; any other value
	 * ends loading.
	 */
	private int kind;
	/**
	 * Option values shared by every entry with a non-negative slot, indexed by slot, so entries
	 * with the same slot share one value; slots must be below 90.
	 */
	public static int[] savedValues = new int[90];
	private int selected;
	public String title;
	public int posX;
	public int posY;
	public int style;
	public int targetScreen;
	public int flags;
	public int slot;
	public int extentA;
	public int other;
	public int scale;
	public int range;
	
	public String[] options;

	public int secondX;
	public int secondY;
	public int stepSize;
	public int scaleX;
	public int amount;
	public int cancelAction;
	public static int offsetX;
	public int limit;
	

	public static String[][] stringTables;
    public static String[] commonStrings;
    public static String[] messages;
	public static String[] hints;
	
	public int confirmAction;
		public String[] captions;
	public String subtitle;
	
	public boolean isOption() {
		return ( kind == 2 );
	}

	public boolean opensPanel() {
		return ( kind == 3 );
	}
	
	/**
	 * Needs bit 0 of flags set and kind 1 or 3, so option pickers never qualify even with the bit
	 * set.
	 */
	public boolean isSelectable() {
		return ((flags & 1) == 1 ) && 
			( kind == 1 || kind == 3 );
	}

	/**
	 * Kinds other than 1, 2 and 3 draw nothing; i is passed on, and zero suppresses the boxed
	 * drawings.
	 */
	public void render(Graphics graphics, int i) {
		
		switch(kind) {
		case 2: 
			drawOptions( graphics, i );
			break;
		case 3:
		case 1:
			drawTitled( graphics, i );
			break;
		}
	}

	// Coordinates are stored in thousandths of the 128-pixel screen.
	private static final int readX() {
		return 128 * PngCanvas.readShort() / 1000 - 1;
	}

	private static final int readY() {
		return 128 * PngCanvas.readShort() / 1000 - 1 ;
	}

	/**
	 * Same scaling as readX but offset by +2 instead of -1: a stored 500 gives 64 + 2 = 66, where
	 * readX gives 63.
	 */
	private static final int readX2() {
		return 128 * PngCanvas.readShort() / 1000 + 2 ;
	}

	private static final int readY2() {
		return 128 * PngCanvas.readShort() / 1000 + 2 ;
	}

	private static final String readString() {
		int index = PngCanvas.readUnsignedShort();
		return messages[index];
	}

	/**
	 * The array is read through a reference: the next unsigned short, doubled, goes to
	 * pushPosition, then a count and that many message indices are read before popPosition.
	 */
	private static final String[] readStringArray() {
		
		PngCanvas.pushPosition(PngCanvas.readUnsignedShort() * 2);
		int i = PngCanvas.readUnsignedShort();
		String[] strings = new String[i];
		for (int j = 0; j < i; j++)
			strings[j] = readString();
		PngCanvas.popPosition();
		return strings;
	}

	
	/**
	 * Skips the leading int, then reads a count and that many strings, replacing any earlier
	 * table.
	 */
	public static final void loadMessages(String dataname) {
		PngCanvas.openResource(dataname);
		PngCanvas.readInt();
		int count = PngCanvas.readInt();
		messages = new String[count];
		for (int i = 0; i < count; i++)
			messages[i] = PngCanvas.readString();
		PngCanvas.closeResource();
	}

	
	public static final MenuEntry[][] loadEntries(String dataname,
						      boolean useSaved) {
		MenuEntry[][] sections = null;
		PngCanvas.loadData(dataname);
		int count = PngCanvas.readUnsignedShort();
		stringTables = new String[count][];
		for (int i = 0; i < count; i++)
			stringTables[i] = readStringArray();
		commonStrings = readStringArray();
		hints = readStringArray();
		int sectionCount = PngCanvas.readUnsignedShort();
		sections = new MenuEntry[sectionCount][];
		for (int i = 0; i < sectionCount; i++) {
			int entryCount = PngCanvas.readUnsignedShort();
			sections[i] = new MenuEntry[entryCount];
			for (int j = 0; j < entryCount; j++) {
				MenuEntry entry = new MenuEntry();
				// The kind is stored negated as a 16-bit value: 65535 casts to short -1 and
				// becomes kind 1.
				entry.kind = -(short) PngCanvas.readUnsignedShort();
				switch (entry.kind) {
				case 1:
					entry.title = readString();
					entry.posX = readX();
					entry.posY = readY();
					entry.style = PngCanvas.readShort();
					entry.targetScreen = PngCanvas.readShort();
					entry.flags = PngCanvas.readShort();
					break;
				case 2:
					entry.title = readString();
					entry.posX = readX();
					entry.posY = readY();
					entry.style = PngCanvas.readShort();
					entry.targetScreen = PngCanvas.readShort();
					entry.secondX = readX();
					entry.secondY = readY();
					entry.options = readStringArray();
					// Held in a local and applied only after slot is read below, because setValue
					// picks its target by slot.
					int initialValue = PngCanvas.readShort();
					entry.stepSize = PngCanvas.readShort();
					entry.slot = PngCanvas.readShort();
					entry.extentA = readX();
					entry.other = readX();
					entry.range = PngCanvas.readShort();
					entry.flags = PngCanvas.readShort();
					// Without useSaved the value is left untouched, so an existing savedValues
					// entry keeps its value.
					if (useSaved)
						entry.setValue(initialValue);
					break;
				case 3:
					entry.title = readString();
					entry.posX = readX();
					entry.posY = readY();
					entry.style = PngCanvas.readShort();
					entry.targetScreen = PngCanvas.readShort();
					entry.amount = readX();
					entry.limit = readY();
					entry.scale = readX2();
					entry.scaleX = readY2();
					entry.subtitle = readString();
					entry.captions = readStringArray();
					entry.confirmAction = PngCanvas.readShort();
					entry.cancelAction = PngCanvas.readShort();
					entry.flags = PngCanvas.readShort();
					break;
				// An unknown kind ends loading at once: the data is still released, the rest of
				// this section stays null and later sections stay null.
				default:
					PngCanvas.releaseData();
					return sections;
				}
				sections[i][j] = entry;
			}
			// One progress tick per fully loaded section.
			ImageFrames.tickProgress();
		}
		PngCanvas.releaseData();
		return sections;
	}

	public void drawTitled(Graphics graphics, int i) {
		// With bit 0 set the title sits at the screen bottom, left-aligned, or right-aligned when
		// style is 8.
		if ((flags & 1) == 1) {
			graphics.setColor(16756736);
			int x;
			int anchor;
			if (style != 8) {
				x = offsetX;
				anchor = 36;
			} else {
				x = 128 + offsetX;
				anchor = 40;
			}
			GameController.textFont.drawText(graphics, title, x, 128, anchor);
		} else {
			if (i == 0)
				return;
			// Box is at least 91 wide and centred: a title measuring 100 gives width 104 and left
			// offsetX + 12.
			int width = Math.max(91, 4 + GameController.textFont.measure(title));
			int left = offsetX + (128 - width) / 2;
			graphics.setColor(16711680);
			graphics.fillRect(left, 77, width, 16);
			graphics.setColor(0);
			graphics.drawRect(left, 77, width, 16);
			GameController.textFont.drawText(graphics, title, offsetX + 64, 85, 3);
		}
	}

	public void cycle(int i) {
		// Adding options.length keeps the sum non-negative when stepping back: value 0 with 3
		// options and i = -1 gives (0 - 1 + 3) % 3 = 2.
		setValue((getValue() + i + options.length) % options.length);
	}

	public int getValue() {
		return slot >= 0 ? savedValues[slot] : selected;
	}

	public void setValue(int i) {
		if (slot >= 0)
			savedValues[slot] = i;
		else
			selected = i;
	}

	public void drawOptions(Graphics graphics, int i) {
		if (i == 0)
			return;
		graphics.setColor(16711680);
		graphics.fillRect(offsetX + 18, 77, 91, 16);
		graphics.setColor(0);
		graphics.drawRect(offsetX + 18, 77, 91, 16);
		GameController.pageArrows.drawFrameCentered(graphics, 0, offsetX + 8, 85);
		GameController.pageArrows.drawFrameCentered(graphics, 1, offsetX + 128 - 8, 85);
		GameController.textFont.drawText(graphics, title, offsetX + 64, 69, 3);
		GameController.textFont.drawText(graphics, options[getValue()], offsetX + 64, 85, 3);
	}

	public void drawPanel(Graphics graphics) {
		if (GameController.backgroundLayer != null)
			GameController.backgroundLayer.drawAtCenter(graphics);
		else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
		}
		graphics.setColor(16777215);
		graphics.fillRect(8, 18, 112, 92);
		graphics.setColor(0);
		graphics.fillRect(10, 20, 108, 88);
		// The bottom strip is as tall as spareImage when present, otherwise one text line plus 2.
		int i = (GameController.spareImage == null ? 2 + GameController.textFont.lineHeight
			 : GameController.spareImage.getHeight());
		graphics.setColor(0);
		graphics.fillRect(0, 128 - i, 128, i);
		GameController.textFont.drawText(graphics, subtitle, 25, 25, 0);
		// captions needs at least two elements: the first is drawn bottom-left, the second
		// bottom-right.
		GameController.textFont.drawText(graphics, captions[0], 0, 128, 36);
		GameController.textFont.drawText(graphics, captions[1], 128, 128, 40);
	}
}

/*
 * Keeps a growable pool of image holders, each holding one Image or an array of frame Images, and
 * fills them by decoding indexed-colour records through PngCanvas, whose shared read cursor and
 * PNG buffer every decoder uses. A decode seeks PngCanvas to an indexed record and reads a
 * four-short header. It sets up the PNG buffer, takes the palette from the record or from an
 * offset chosen by selectOffset, copies pixel rows in, optionally mirrors, flips or rotates them,
 * and builds an Image. Progress counters, advanced after built images and bracketed by beginLoad
 * and endLoad, let a loading screen redraw during long loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrames
{
	public Image image;
	/** Sprite sheet frame array. */
	public Image[]	frames;
	/**
	 * Copied from pendingFlags when allocSlot hands the slot out.
	 */
	private int		frameFlags;
	private boolean inUse;
	/**
	 * Position in PngCanvas.resourceData of a shared palette; only values above zero are used, so
	 * -1 makes each image read its own palette.
	 */
	private static int	paletteOffset	= -1;
	public static boolean loading	= false;
	public static boolean cancelled	= false;
	private static int	totalSteps;
	private static int	progress;
	/**
	 * Stamped onto every slot allocSlot hands out until clearFlags resets it.
	 */
	private static int	pendingFlags	= 0;
	/**
	 * Built with 32 entries on the first allocSlot call and grown by one when all are in use;
	 * released entries are reused.
	 */
	private static ImageFrames	pool[];
	
	private ImageFrames()
	{
	}
	
	public final int getFrameWidth(int index)
	{
		return frames[index].getWidth();
	}
	
	public final int getFrameHeight(int index)
	{
		return frames[index].getHeight();
	}
	
	public final int getWidth()
	{
		return image.getWidth();
	}
	
	public final int getHeight()
	{
		return image.getHeight();
	}
	
	public int getFrameCount()
	{
		return frames.length;
	}
	
	/**
	 * Estimates two bytes per pixel over the image and every non-null frame: a 16×16 image plus
	 * four 8×8 frames gives (256 + 256) × 2 = 1024.
	 */
	public final int getMemoryUsage()
	{
		int total = 0;
		if(image != null)
			total += image.getWidth() * image.getHeight();
		if(frames != null)
			for(int idx = 0; idx < frames.length; ++idx)
			{
				Image frame = frames[idx];
				if(frame != null)
					total += frame.getWidth() * frame.getHeight();
			}
		return total * 2;
	}
	
	public final boolean isFree()
	{
		return !inUse;
	}
	
	/**
	 * Clearing each entry before dropping the array also empties it for any other holder of the
	 * same array.
	 */
	public final void release()
	{
		inUse = false;
		image = null;
		if(frames == null)
			return;
		for(int i = 0; i < frames.length; ++i)
			frames[i] = null;
		frames = null;
	}
	
	public final void draw(Graphics graphics, int x, int y)
	{
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner; every
		// draw method here uses it.
		graphics.drawImage(image, x, y, 20);
	}
	
	public final void drawFrame(Graphics graphics, int frame, int x, int y)
	{
		graphics.drawImage(frames[frame], x, y, 20);
	}
	
	public final void drawAtCenter(Graphics graphics)
	{
		drawCentered(graphics, 64, 64);
	}
	
	public final void drawCentered(Graphics graphics, int x, int y)
	{
		graphics.drawImage(image, x - (image.getWidth() >> 1),
			y - (image.getHeight() >> 1), 20);
	}
	
	public final void drawFrameCentered(Graphics graphics, int frame, int x,
		int y)
	{
		Image frameImage = frames[frame];
		graphics.drawImage(frameImage,
			x - (frameImage.getWidth() >> 1),
			y - (frameImage.getHeight() >> 1), 20);
	}
	
	public final void drawFrameBottomCentered(Graphics graphics, int frame,
		int x, int y)
	{
		Image frameImage = frames[frame];
		// Subtracting the full height puts the frame's bottom edge on y, centred on x.
		graphics.drawImage(frameImage, x - (frameImage.getWidth() >> 1),
			y - frameImage.getHeight(), 20);
	}
	
	public final void drawClipped(Graphics graphics, int x, int y, int offsetX,
		int offsetY, int width, int height)
	{
		// Shows the width×height region of the image starting at (offsetX, offsetY) at (x, y); the
		// clip is then set to the fixed 128×128 area, not to its earlier value.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - offsetX, y - offsetY, 20);
		graphics.setClip(0, 0, 128, 128);
	}
	
	public final void drawTile(Graphics graphics, int index, int tilesX,
		int tilesY, int x, int y)
	{
		// Tiles are numbered row by row: a 64×32 image with tilesX 4 and tilesY 2 has 16×16 tiles,
		// and index 5 gives offX 16, offY 16.
		int tileW = image.getWidth() / tilesX;
		int tileH = image.getHeight() / tilesY;
		int offX = index % tilesX * tileW;
		int offY = index / tilesX * tileH;
		// clipRect intersects with the current clip, so an existing clip still limits the tile.
		graphics.clipRect(x, y, tileW, tileH);
		graphics.drawImage(image, x - offX, y - offY, 20);
		graphics.setClip(0, 0, 128, 128);
	}
	
	public static final void selectOffset(int offset)
	{
		// Needs PngCanvas.resourceData loaded, since seekIndex reads its table from there.
		PngCanvas.seekIndex(offset);
		paletteOffset = PngCanvas.readPos;
	}
	
	public static final void resetOffset()
	{
		paletteOffset = -1;
	}
	
	public static final ImageFrames createFrames(int count)
	{
		ImageFrames entry = allocSlot();
		entry.frames = new Image[count];
		return entry;
	}
	
	public static final ImageFrames createFromBuffer()
	{
		ImageFrames entry = allocSlot();
		// Builds from whatever PngCanvas currently holds, so beginImage and the pixel writes must
		// come first.
		entry.image = PngCanvas.buildImage();
		tickProgress();
		return entry;
	}
	
	public static final ImageFrames createFromResource(String name)
	{
		ImageFrames entry = allocSlot();
		try
		{
			entry.image = Image.createImage(name);
		}
		catch(Exception ex)
		{
			// A failed load hands the slot back and returns null instead of throwing.
			entry.release();
			return null;
		}
		tickProgress();
		return entry;
	}
	
	public static final ImageFrames createFromOffset(int offset, int tilesX,
		int tilesY, int flags)
	{
		PngCanvas.seekIndex(offset);
		return createGrid(tilesX, tilesY, flags);
	}
	
	public static final ImageFrames createSingle(int offset, int flags)
	{
		ImageFrames entry = allocSlot();
		PngCanvas.seekIndex(offset);
		entry.image = decodeSingle(flags);
		return entry;
	}
	
	public static final void addFrame(ImageFrames entry, int slot, int offset, int flags)
	{
		PngCanvas.seekIndex(offset);
		entry.frames[slot] = decodeSingle(flags);
	}
	
	private static final ImageFrames createGrid(int tilesX, int tilesY, int flags)
	{
		ImageFrames entry = allocSlot();
		entry.frames = new Image[tilesX * tilesY];
		decodeFrames(entry, 0, tilesX, tilesY, flags);
		return entry;
	}
	
	private static final void decodeFrames(ImageFrames entry, int startSlot, int tilesX, int tilesY, int flags)
	{
		// Each record starts with four little-endian shorts: width, height, palette entry count
		// and a flag word.
		int width = PngCanvas.readUnsignedShort();
		int height = PngCanvas.readUnsignedShort();
		int paletteEntries = PngCanvas.readUnsignedShort();
		int flagWord = PngCanvas.readUnsignedShort();
		// Bit 0 marks pre-compressed data, which cannot be sliced, so every frame stays null.
		if((flagWord & 1) == 1)
			return;
		int frameW = width / tilesX;
		int frameH = height / tilesY;
		PngCanvas.beginImage(frameW, frameH, paletteEntries, (flagWord & 2) == 0);
		// A shared palette replaces the record's own, whose bytes are skipped so the cursor
		// reaches the pixels.
		if(paletteOffset > 0)
		{
			PngCanvas.setPalette(PngCanvas.resourceData, paletteOffset);
			PngCanvas.skipBytes(paletteEntries * 3);
		}
		else
			PngCanvas.writePaletteCrc();
		byte[] bytes;
		int offset;
		// In memory, tiles are read straight from resourceData; from a stream the whole
		// width×height block is read into a temporary array first.
		if(PngCanvas.resourceData != null)
		{
			bytes = PngCanvas.resourceData;
			offset = PngCanvas.readPos;
		}
		else
		{
			offset = 0;
			bytes = new byte[width * height];
			PngCanvas.readFully(bytes);
		}
		int slot = startSlot;
		for(int ty = 0; ty < tilesY; ++ty)
		{
			for(int tx = 0; tx < tilesX; ++tx)
			{
				// One byte per pixel: with width 32 and 8×8 frames, tile (2, 1) starts at offset +
				// 8 × 32 + 16 = offset + 272.
				int pos = offset + ty * frameH * width + tx * frameW;
				int rowsLeft = frameH;
				while(rowsLeft-- > 0)
				{
					PngCanvas.setRow(bytes, pos, frameH - rowsLeft - 1);
					pos += width;
				}
				// Bit 8192 mirrors each row and bit 16384 flips rows, both in the PNG buffer
				// before buildImage.
				if((flags & 8192) != 0)
					PngCanvas.mirrorRows();
				if((flags & 16384) != 0)
					PngCanvas.flipVertical();
				entry.frames[slot] = PngCanvas.buildImage();
				tickProgress();
				++slot;
			}
		}
		if(bytes != PngCanvas.resourceData)
		{
			bytes = null;
			System.gc();
		}
	}
	
	private static final Image decodeSingle(int flags)
	{
		int width = PngCanvas.readUnsignedShort();
		int height = PngCanvas.readUnsignedShort();
		int paletteEntries = PngCanvas.readUnsignedShort();
		int flagWord = PngCanvas.readUnsignedShort();
		// bit 0: pixel data is stored as a ready-made IDAT chunk
		boolean compressed = (flagWord & 1) == 1;
		// Transforms need raw rows, so a compressed record with any flags gives null.
		if(compressed && flags != 0)
			return null;
		PngCanvas.beginImage(width, height, paletteEntries, (flagWord & 2) == 0);
		if(paletteOffset > 0)
		{
			PngCanvas.setPalette(PngCanvas.resourceData, paletteOffset);
			PngCanvas.skipBytes(paletteEntries * 3);
		}
		else
			PngCanvas.writePaletteCrc();
		if(compressed)
		{
			PngCanvas.writeIdat(PngCanvas.readInt());
			return PngCanvas.buildImage();
		}
		for(int row = 0; row < height; ++row)
			PngCanvas.setRowNoFilter(row);
		// Rotation runs before mirroring and flipping, so those act on the swapped dimensions.
		if((flags & 511) == 90)
			PngCanvas.rotateImage();
		if((flags & 8192) != 0)
			PngCanvas.mirrorRows();
		if((flags & 16384) != 0)
			PngCanvas.flipVertical();
		tickProgress();
		return PngCanvas.buildImage();
	}
	
	/* Static / progress / memory */
	
	public static final void beginLoad(int steps)
	{
		loading = true;
		totalSteps = steps;
		progress = 0;
		cancelled = false;
	}
	
	public static final void endLoad()
	{
		loading = false;
		cancelled = false;
		progress = totalSteps;
	}
	
	public static final void tickProgress()
	{
		if(!loading)
			return;
		// Redraws synchronously, since the game loop skips drawing while loading is set.
		progress = Math.min(totalSteps, progress + 1);
		GameController.updateRaceScreen();
		MainMidlet.game.repaint();
		MainMidlet.game.serviceRepaints();
	}
	
	public static final int getProgressPercent()
	{
		// Integer percent: 3 of 12 steps gives 25; throws ArithmeticException while totalSteps is
		// zero.
		return progress * 100 / totalSteps;
	}
	
	public static final void setFlags(int flags)
	{
		pendingFlags = flags;
	}
	
	public static final void clearFlags()
	{
		pendingFlags = 0;
	}
	
	public static final int getMemoryTotal()
	{
		int total = 0;
		for(int i = 0; i < pool.length; ++i)
			total += pool[i].getMemoryUsage();
		return total;
	}
	
	public static final void collect(int threshold)
	{
		if(pool == null)
			return;
		System.gc();
		GameController.tick();
	}
	
	private static final ImageFrames allocSlot()
	{
		// The first call creates all 32 slots and returns slot 0.
		if(pool == null)
		{
			pool = new ImageFrames[32];
			for(int i = 0; i < 32; ++i)
				pool[i] = new ImageFrames();
			pool[0].frameFlags = pendingFlags;
			pool[0].inUse = true;
			return pool[0];
		}
		if(getMemoryTotal() >= 81920)
			;
		// Reuses the first free slot, clearing leftover references and stamping pendingFlags.
		for(int i = 0; i < pool.length; ++i)
		{
			ImageFrames entry = pool[i];
			if(!entry.inUse)
			{
				entry.image = null;
				entry.frames = null;
				entry.frameFlags = pendingFlags;
				entry.inUse = true;
				return entry;
			}
		}
		// every slot is in use: grow the pool by one
		ImageFrames[] grown = new ImageFrames[pool.length + 1];
		System.arraycopy(pool, 0, grown, 0, pool.length);
		grown[pool.length] = new ImageFrames();
		pool = grown;
		// The rescan finds the newly added last slot free.
		return allocSlot();
	}
}

/*
 * Runs the game thread and key input for the canvas, and also turns indexed pixel data into
 * complete PNG files in memory for Image.createImage. Reads go through one shared cursor over
 * either a fully loaded byte array or an open stream, with every multi-byte value little-endian.
 * beginImage lays out signature, header, palette and a stored deflate block in one 4096-byte
 * buffer; pixels and palette are then written or transformed in place, and buildImage fills in
 * checksums and the end chunk before creating the Image. Only one image can be under construction
 * at a time, since all of this state is static.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PngCanvas extends Canvas implements Runnable, CommandListener
{
	public static Command	leftCommand	= new Command(" ", Command.ITEM, 10);
	public static Command	rightCommand	= new Command("  ", Command.ITEM, 10);
	public static int		frameIndex;
	public static Thread	gameThread;
	public static volatile boolean	paused;
	public static volatile boolean	running;
	public static long		frameStartTime;
	public static int		frameBudget;
	public static int		lastFrameDuration;
	public static boolean	blinkState;
	public static int		frameCount;
	public static Runtime	runtime	= Runtime.getRuntime();
	public static InputStream	resourceStream;
	public static byte[]	resourceData;
	public static int		readPos;
	public static int		savedPos;
	/**
	 * Holds the whole PNG under construction, so every image built must fit in 4096 bytes.
	 */
	private static byte[]	pixelBuffer	= new byte[4096];
	private static int		writePos;
	private static int		rowStart;
	private static int		paletteSize;
	private static int		imgWidth;
	private static int		imgHeight;
	private static int		totalSize;
	private static int		rawSize;
	/**
	 * Set when the palette changes so buildImage recomputes the palette CRC.
	 */
	private static boolean	dirty;
	private static boolean	idatWritten;
	private static boolean	transparent	= true;
	private static final byte[]	pngSignature	= new byte[]
		{-119, 80, 78, 71, 13, 10, 26, 10};
	private static final byte[]	ihdrFields	= new byte[]
		{8, 3, 0, 0, 0};
	private static final byte[]	idatPrefix	= new byte[]
		{73, 68, 65, 84, 120, -38, 1};
	private static final byte[]	trnsChunk	= new byte[]
		{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	private static final byte[]	iendChunk	= new byte[]
		{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	public static int[] crcTable;
	
	public void commandAction(Command command, Displayable displayable)
	{
		// Replaces the whole key state rather than adding to it; leftCommand gives the same flag
		// as soft key -6 in keyToFlag, any other command that of -7.
		GameController.keyState = command == leftCommand ? 2097152
			: 4194304;
	}
	
	public void run()
	{
		tick();
		running = true;
		GameController.initGame();
		tick();
		addCommand(leftCommand);
		addCommand(rightCommand);
		setCommandListener(this);
		// While paused the loop only yields; while ImageFrames.loading is set it runs pending
		// actions but neither draws nor sleeps, leaving drawing to ImageFrames.tickProgress.
		while(running)
		{
			if(paused)
			{
				Thread.yield();
			}
			else
			{
				GameController.handlePendingAction();
				if(!ImageFrames.loading)
				{
					frameStartTime = System.currentTimeMillis();
					GameController.updateRaceScreen();
					MainMidlet.game.repaint();
					MainMidlet.game.serviceRepaints();
					lastFrameDuration = (int)(System
						.currentTimeMillis() - frameStartTime);
					frameBudget = 71;
					try
					{
						// Aims at 71 ms per frame but sleeps at least 10 ms: a 30 ms frame sleeps
						// 41 ms, a 65 ms frame sleeps 10.
						Thread.sleep(Math.max(10, frameBudget - lastFrameDuration));
					}
					catch(Exception ex)
					{
					}
					blinkState = !blinkState;
					++frameCount;
				}
			}
		}
		try
		{
			MainMidlet.instance.notifyDestroyed();
			MainMidlet.instance.destroyApp(true);
		}
		catch(Exception ex1)
		{
		}
	}
	
	public void paint(Graphics graphics)
	{
		GameController.screenGraphics = graphics;
		GameController.updateAndRender();
	}
	
	public int keyToFlag(int keyCode)
	{
		int flags = 0;
		
		// Soft keys -7 and -6 return their flag alone; other keys combine a game-action bit with a
		// bit for the key code itself.
		switch(keyCode)
		{
			case -7:
				return 4194304;
			
			case -6:
				return 2097152;
			
			default:
				// Game actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) map to bits 4, 1, 2,
				// 8 and 16.
				switch(getGameAction(keyCode))
				{
					case 1:
						flags = 4;
						break;
					
					case 2:
						flags = 1;
						break;
					
					case 5:
						flags = 2;
						break;
					
					case 6:
						flags = 8;
						break;
					
					case 8:
						flags = 16;
						break;
				}
				
				// Codes 48 to 57 are the digit keys 0 to 9, mapped in order to bits 512 up to
				// 262144; 35 and 42 are # and *.
				switch(keyCode)
				{
					case 0:
						return 0;
					
					default:
						break;
					
					case 35:
						flags |= 1048576;
						break;
					
					case 42:
						flags |= 524288;
						break;
					
					case 48:
						flags |= 512;
						break;
					
					case 49:
						flags |= 1024;
						break;
					
					case 50:
						flags |= 2048;
						break;
					
					case 51:
						flags |= 4096;
						break;
					
					case 52:
						flags |= 8192;
						break;
					
					case 53:
						flags |= 16384;
						break;
					
					case 54:
						flags |= 32768;
						break;
					
					case 55:
						flags |= 65536;
						break;
					
					case 56:
						flags |= 131072;
						break;
					
					case 57:
						flags |= 262144;
				}
				
				return flags;
		}
	}
	
	public void keyPressed(int keyCode)
	{
		GameController.keyState |= keyToFlag(keyCode);
	}
	
	public void keyReleased(int keyCode)
	{
		// soft key flags are not cleared on release
		int flags = keyToFlag(keyCode) & -6291457;
		GameController.keyState &= ~flags;
	}
	
	public static void tick()
	{
	}
	
	public static void seekIndex(int index)
	{
		// Reads the little-endian 16-bit entry at slot index of the table at the start of
		// resourceData and doubles it into a byte offset: bytes 16 and 0 give readPos 32.
		readPos = ((resourceData[2 * index] & 255)
			| (resourceData[2 * index + 1] & 255) << 8) * 2;
	}
	
	public static boolean openResource(String path)
	{
		resourceStream = MainMidlet.instance.getClass().getResourceAsStream(path);
		if(resourceStream == null)
			return false;
		// Dropping in-memory data switches every read method to the stream.
		resourceData = null;
		System.gc();
		return true;
	}
	
	public static void closeResource()
	{
		try
		{
			resourceStream.close();
			resourceStream = null;
			resourceData = null;
			System.gc();
		}
		catch(Exception ex)
		{
		}
	}
	
	public static void loadData(String path)
	{
		System.gc();
		readPos = 0;
		// openResource clears resourceData, so loadBytes reads from the stream; the result then
		// becomes the in-memory source.
		resourceData = loadBytes(path);
	}
	
	public static void releaseData()
	{
		resourceData = null;
		System.gc();
	}
	
	public static void skipBytes(int count)
	{
		if(resourceData != null)
			readPos += count;
		else
			try
			{
				resourceStream.skip(count);
			}
			catch(Exception ex)
			{
			}
	}
	
	public static void pushPosition(int pos)
	{
		// Saves one position only; a second push overwrites the first.
		savedPos = readPos;
		readPos = pos;
	}
	
	public static void popPosition()
	{
		readPos = savedPos;
		savedPos = 0;
	}
	
	public static int readByte()
	{
		if(resourceData != null)
			return resourceData[readPos++] & 255;
		try
		{
			return resourceStream.read() & 255;
		}
		catch(Exception ex)
		{
			return -1;
		}
	}
	
	public static short readShort()
	{
		// Sign-extends, so 0xFFFF becomes -1.
		return (short)readUnsignedShort();
	}
	
	public static int readUnsignedShort()
	{
		if(resourceData != null)
		{
			int value = resourceData[readPos] & 255
				| (resourceData[readPos + 1] & 255) << 8;
			readPos += 2;
			return value;
		}
		try
		{
			return (resourceStream.read() & 255)
				| (resourceStream.read() & 255) << 8;
		}
		catch(Exception ex)
		{
			return -1;
		}
	}
	
	public static int readInt()
	{
		if(resourceData != null)
		{
			int b0 = resourceData[readPos + 0] & 255;
			int b1 = resourceData[readPos + 1] & 255;
			int b2 = resourceData[readPos + 2] & 255;
			int b3 = resourceData[readPos + 3] & 255;
			readPos += 4;
			return b0 | (b1 << 8 | b2 << 16 | b3 << 24);
		}
		try
		{
			return (resourceStream.read() & 255)
				| ((resourceStream.read() & 255) << 8
				| (resourceStream.read() & 255) << 16
				| (resourceStream.read() & 255) << 24);
		}
		catch(Exception ex)
		{
			return -1;
		}
	}
	
	public static String readString()
	{
		// One length byte then that many bytes, decoded with the platform default charset, so at
		// most 255 bytes.
		int length = readByte();
		if(length == 0)
			return "";
		byte[] bytes = new byte[length];
		readFully(bytes);
		return new String(bytes);
	}
	
	public static void readFully(byte[] buf)
	{
		readBytes(buf, 0, buf.length);
	}
	
	public static void readBytes(byte[] buf, int offset, int length)
	{
		if(resourceData != null)
		{
			System.arraycopy(resourceData, readPos, buf, offset, length);
			readPos += length;
		}
		else
			try
			{
				int read;
				// InputStream.read may return fewer bytes than asked, so this loops until length
				// is met or the stream ends.
				while(length > 0 && (read = resourceStream
					.read(buf, offset, length)) > 0)
				{
					offset += read;
					length -= read;
				}
			}
			catch(Exception ex)
			{
			}
	}
	
	public static byte[] loadBytes(String path)
	{
		openResource(path);
		// The resource begins with its own little-endian 4-byte length.
		int size = readInt();
		byte[] bytes = new byte[size];
		readBytes(bytes, 0, size);
		closeResource();
		return bytes;
	}
	
	public static final int adler32(byte[] data, int offset, int length)
	{
		// Adler-32 as in the zlib trailer: both sums stay below 65521, with s2 in the high half.
		int s1 = 1;
		int s2 = 0;
		int end = length + offset;
		for(int idx = offset; idx < end; ++idx)
		{
			s1 = (s1 + (data[idx] & 255)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		return s2 << 16 | s1;
	}
	
	private static void writeBytes(byte[] data)
	{
		for(int i = 0; i < data.length; ++i)
			pixelBuffer[writePos++] = data[i];
	}
	
	private static void writeInt(int value)
	{
		// Big-endian, as PNG requires for lengths, sizes and checksums.
		pixelBuffer[writePos + 3] = (byte)(value >>> 0);
		pixelBuffer[writePos + 2] = (byte)(value >>> 8);
		pixelBuffer[writePos + 1] = (byte)(value >>> 16);
		pixelBuffer[writePos + 0] = (byte)(value >>> 24);
		writePos += 4;
	}
	
	private static void writeShort(int value)
	{
		// Little-endian, as deflate requires for a stored block's length and its complement.
		pixelBuffer[writePos + 0] = (byte)(value >>> 0);
		pixelBuffer[writePos + 1] = (byte)(value >>> 8);
		writePos += 2;
	}
	
	private static void writeAscii(String str)
	{
		int length = str.length();
		for(int i = 0; i < length; ++i)
			pixelBuffer[writePos++] = (byte)str.charAt(i);
	}
	
	/**
	 * Writes the PNG signature, IHDR, PLTE, optional tRNS and the header of
	 * an uncompressed (stored) deflate block into the buffer.
	 */
	public static final void beginImage(int width, int height,
		int paletteEntries, boolean withTransparency)
	{
		imgWidth = width;
		imgHeight = height;
		paletteSize = paletteEntries * 3;
		// Each row is a filter byte plus width pixels, so rawSize = (width + 1) × height.
		rawSize = (width + 1) * height;
		dirty = true;
		idatWritten = false;
		transparent = withTransparency;
		// 93 fixed bytes with transparency, 13 fewer without: a 16×16 image with 16 colours gives
		// 93 + 48 + 272 = 413.
		totalSize = 93 + paletteSize + rawSize
			- (transparent ? 0 : trnsChunk.length);
		writePos = 0;
		writeBytes(pngSignature);
		writeInt(13);
		writeAscii("IHDR");
		writeInt(width);
		writeInt(height);
		writeBytes(ihdrFields);
		// After the 8-byte signature and 4-byte length, the header type sits at 12; its CRC covers
		// the type and 13 data bytes, 17 in all.
		writeInt(crc32(pixelBuffer, 12, 17));
		writeInt(paletteSize);
		writeAscii("PLTE");
		// Leaves room for palette data at 41 and its CRC, filled later by writePaletteCrc,
		// setPalette or buildImage.
		writePos += paletteSize + 4;
		if(transparent)
			writeBytes(trnsChunk);
		writeInt(rawSize + 11);
		writeBytes(idatPrefix);
		writeShort(rawSize);
		// Stored block length and its ones' complement, which deflate checks against each other.
		writeShort(~rawSize);
		// Row r's filter byte is at rowStart + r × (imgWidth + 1).
		rowStart = writePos;
	}
	
	public static final void writePaletteCrc()
	{
		// The palette type sits at 37 and its data at 41, so the CRC covers 4 + paletteSize bytes.
		readBytes(pixelBuffer, 41, paletteSize);
		writePos = 41 + paletteSize;
		writeInt(crc32(pixelBuffer, 37, paletteSize + 4));
	}
	
	public static final void setPalette(byte[] palette, int offset)
	{
		// Copies at most paletteSize bytes, fewer if the source array ends first.
		int length = Math.min(paletteSize, palette.length - offset);
		System.arraycopy(palette, offset, pixelBuffer, 41, length);
		dirty = true;
	}
	
	public static final void setPaletteEntry(int index, int color)
	{
		// The lowest byte of color goes to the first of the entry's three bytes.
		int offset = index * 3 + 41;
		pixelBuffer[offset + 0] = (byte)(color >> 0 & 255);
		pixelBuffer[offset + 1] = (byte)(color >> 8 & 255);
		pixelBuffer[offset + 2] = (byte)(color >> 16 & 255);
		dirty = true;
	}
	
	public static final void setRow(byte[] pixels, int offset, int row)
	{
		int writeIdx = rowStart + row * imgWidth + row;
		// Filter byte 0 stores the row unfiltered.
		pixelBuffer[writeIdx] = 0;
		System.arraycopy(pixels, offset, pixelBuffer, writeIdx + 1, imgWidth);
	}
	
	public static final void setRowNoFilter(int row)
	{
		int writeIdx = rowStart + row * imgWidth + row;
		pixelBuffer[writeIdx] = 0;
		readBytes(pixelBuffer, writeIdx + 1, imgWidth);
	}
	
	/** Copies an already compressed IDAT payload (with its CRC) from the resource. */
	public static final void writeIdat(int chunkLength)
	{
		idatWritten = true;
		// Places the chunk right after the palette CRC and optional transparency chunk, replacing
		// the stored block; its CRC comes from the resource with the data, followed by the end
		// chunk.
		writePos = 41 + paletteSize + 4
			+ (transparent ? trnsChunk.length : 0);
		writeInt(chunkLength);
		writeAscii("IDAT");
		readBytes(pixelBuffer, writePos, chunkLength + 4);
		writePos += chunkLength + 4;
		writeBytes(iendChunk);
		// idatWritten makes buildImage skip the stored block's checksums.
		totalSize = writePos;
	}
	
	public static final void mirrorRows()
	{
		// Reverses pixels 1..imgWidth of each row, skipping the filter byte: width 4 swaps 1 with
		// 4 and 2 with 3, then stops as the ends meet.
		int idx = rowStart;
		for(int row = 0; row < imgHeight; ++row)
		{
			int idx2 = imgWidth;
			for(int i = 1; i < idx2; ++i)
			{
				byte temp = pixelBuffer[idx + i];
				pixelBuffer[idx + i] = pixelBuffer[idx + idx2];
				pixelBuffer[idx + idx2] = temp;
				--idx2;
			}
			idx += imgWidth + 1;
		}
	}
	
	public static final void flipVertical()
	{
		int rowSize = imgWidth + 1;
		int idx1 = rowStart;
		// Swaps the first and last rows' pixels, moving inward until they meet; the middle row of
		// an odd height stays put.
		for(int idx2 = rowStart + rowSize * imgHeight - rowSize; idx1 < idx2; idx2 -= rowSize)
		{
			for(int i = 1; i < rowSize; ++i)
			{
				byte temp = pixelBuffer[idx1 + i];
				pixelBuffer[idx1 + i] = pixelBuffer[idx2 + i];
				pixelBuffer[idx2 + i] = temp;
			}
			idx1 += rowSize;
		}
	}
	
	public static final void rotateImage()
	{
		// The pixel at column c of row r moves to row c, column r; the new filter bytes are the
		// fresh array's zeros.
		int newWidth = imgHeight;
		int newHeight = imgWidth;
		rawSize = newWidth * newHeight + newHeight;
		byte[] rotated = new byte[rawSize];
		int readIdx = rowStart;
		// each target row starts with a zero filter byte, so columns begin at 1
		for(int x = imgHeight, writeIdx = 1; x-- > 0; ++writeIdx)
		{
			++readIdx;
			for(int y = newHeight, targetIdx = writeIdx; y-- > 0; targetIdx += newWidth + 1)
				rotated[targetIdx] = pixelBuffer[readIdx++];
		}
		System.arraycopy(rotated, 0, pixelBuffer, rowStart, rawSize);
		// rowStart − 15 is the chunk length field ahead of the prefix and two stored lengths,
		// rewritten for the new size.
		writePos = rowStart - 4 - idatPrefix.length - 4;
		writeInt(rawSize + 11);
		writeBytes(idatPrefix);
		writeShort(rawSize);
		writeShort(~rawSize);
		// Offset 16 is the header's width field; its CRC is recomputed for the swapped dimensions.
		writePos = 16;
		writeInt(newWidth);
		writeInt(newHeight);
		writeBytes(ihdrFields);
		writeInt(crc32(pixelBuffer, 12, 17));
		imgWidth = newWidth;
		imgHeight = newHeight;
		totalSize = 93 + paletteSize + rawSize
			- (transparent ? 0 : trnsChunk.length);
		rotated = null;
		System.gc();
	}
	
	public static void setPixel(int x, int y, byte value)
	{
		// Out-of-range coordinates are ignored.
		boolean inBounds = x >= 0 && x < imgWidth && y >= 0 && y < imgHeight;
		if(inBounds)
			pixelBuffer[rowStart + imgWidth * y + y + x + 1] = value;
	}
	
	public static void fillAll(int value)
	{
		fillRegion(0, 0, imgWidth, imgHeight, value);
	}
	
	public static void fillRegion(int x, int y, int w, int h, int value)
	{
		byte pixel = (byte)value;
		while(h-- > 0)
		{
			int idx = rowStart + y * imgWidth + y + x;
			++y;
			// idx − x is the row's filter byte; after the post-increment idx points at column x.
			pixelBuffer[idx++ - x] = 0;
			int count = w;
			while(count-- > 0)
				pixelBuffer[idx++] = pixel;
		}
	}
	
	public static void drawLine(int x1, int y1, int x2, int y2, int value)
	{
		// Other lines step one pixel along the longer axis and move the other in 8.8 fixed point,
		// truncating: (0, 0) to (4, 2) gives step 128 and y values 0, 0, 1, 1, 2.
		int dx = x2 - x1;
		int dy = y2 - y1;
		byte pixel = (byte)value;
		if(dx == 0)
		{
			if(dy == 0)
				setPixel(x1, y1, pixel);
			else
			{
				if(y1 > y2)
				{
					// XOR swap so the loop always runs upward.
					y1 = y1 ^ y2;
					y2 = y1 ^ y2;
					y1 = y1 ^ y2;
				}
				for(; y1 <= y2; ++y1)
					setPixel(x1, y1, pixel);
			}
		}
		else if(dy == 0)
		{
			if(x1 > x2)
			{
				x1 = x1 ^ x2;
				x2 = x1 ^ x2;
				x1 = x1 ^ x2;
			}
			for(; x1 <= x2; ++x1)
				setPixel(x1, y1, pixel);
		}
		else
		{
			int step;
			int i;
			if(Math.abs(dx) > Math.abs(dy))
			{
				if(dx < 0)
				{
					// Swaps both endpoints so x increases; the sign of the y change stays in step.
					x1 = x1 ^ x2;
					x2 = x1 ^ x2;
					x1 = x1 ^ x2;
					y1 = y1 ^ y2;
					y2 = y1 ^ y2;
					y1 = y1 ^ y2;
					dx = -dx;
				}
				step = (y2 - y1 << 8) / dx;
				for(i = y1 << 8; x1 <= x2; i += step)
				{
					setPixel(x1, i >> 8, pixel);
					++x1;
				}
			}
			else
			{
				if(dy < 0)
				{
					x1 = x1 ^ x2;
					x2 = x1 ^ x2;
					x1 = x1 ^ x2;
					y1 = y1 ^ y2;
					y2 = y1 ^ y2;
					y1 = y1 ^ y2;
					dy = -dy;
				}
				step = (x2 - x1 << 8) / dy;
				for(i = x1 << 8; y1 <= y2; i += step)
				{
					setPixel(i >> 8, y1, pixel);
					++y1;
				}
			}
		}
	}
	
	public static final Image buildImage()
	{
		if(dirty)
		{
			// The palette CRC follows the data at 41 + paletteSize and covers the type at 37
			// onward.
			writePos = 41 + paletteSize;
			writeInt(crc32(pixelBuffer, 37, paletteSize + 4));
		}
		if(!idatWritten)
		{
			writePos = rowStart + rawSize;
			// The Adler-32 follows the rows; the chunk CRC then covers the 11 bytes before
			// rowStart, the rows and those 4 Adler bytes.
			writeInt(adler32(pixelBuffer, rowStart, rawSize));
			writeInt(crc32(pixelBuffer, rowStart - 11, 15 + rawSize));
			writeBytes(iendChunk);
		}
		Image image;
		try
		{
			image = Image.createImage(pixelBuffer, 0, totalSize);
		}
		catch(IllegalArgumentException ex)
		{
			// If the platform rejects the bytes, a blank mutable image of the same size is
			// returned instead of an error.
			image = Image.createImage(imgWidth, imgHeight);
		}
		return image;
	}
	
	private static final int crcByte(int value)
	{
		// One table entry: eight right shifts, XORing in the constant whenever the low bit was
		// set.
		int crc = value & 255;
		for(int bit = 8; bit-- > 0;)
			if((crc & 1) != 0)
				crc = crc >>> 1 ^ -306674912;
			else
				crc >>>= 1;
		return crc;
	}
	
	public static final int crc32(byte[] data, int offset, int length)
	{
		// Starts from all ones and returns the complement, so an empty range gives 0.
		int crc = -1;
		// The 256-entry table is built on the first call and shared by later calls.
		if(crcTable == null)
		{
			crcTable = new int[256];
			for(int i = 256; i-- > 0;)
				crcTable[i] = crcByte(i);
		}
		int end = length + offset;
		for(int i = offset; i < end; ++i)
		{
			int b = data[i] & 255;
			crc = crc >>> 8 ^ crcTable[b ^ crc & 255];
		}
		return ~crc;
	}
}

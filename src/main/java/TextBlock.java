/*
 * Renders bitmap-font text from a strip image in which each character has its own width, and
 * builds strings in one reusable StringBuffer. init turns the width table into x offsets into the
 * strip, setImage supplies the strip and line height, and drawBuffer walks the buffer glyph by
 * glyph, aligning by anchor bits and breaking lines at '|'. The char scratch array and its count
 * are static, so all instances share them and measureBuffer reads whatever measure or drawBuffer
 * copied last.
 */
import javax.microedition.lcdui.Graphics;

public class TextBlock {
   /**
    * Reused by set, append and drawText; drawText overwrites it, so text built with set or append
    * must be drawn with drawBuffer before any drawText call.
    */
   private StringBuffer buffer = new StringBuffer(64);
   private int spacing;
   private ImageFrames glyphImage;
   private byte[] widths;
   private int[] offsets;
   private static char[] chars = new char[64];
   private static int charCount;
   public int spaceWidth;
   public int lineHeight;
   public String characters;

   public String toString() {
      return this.buffer.toString();
   }

   public StringBuffer set(String string) {
      this.buffer.setLength(0);
      this.buffer.append(string);
      return this.buffer;
   }

   // Appends i, left-padded with zeros to the given number of digits.
   public StringBuffer appendPadded(int i, int digits) {
      // Subtracts the digit count of i, then appends that many zeros: i = 7 with digits = 3 leaves
      // 2, giving "007"; values of 10000 or more count as five digits.
      for (digits -= (i < 10 ? 1 : (i < 100 ? 2
				   : (i < 1000 ? 3
				      : i < 10000 ? 4 : 5)));
	   digits-- > 0; this.buffer.append('0')) {
         /* empty */
      }
      this.buffer.append(i);
      return this.buffer;
   }

   public StringBuffer append(String string) {
      this.buffer.append(string);
      return this.buffer;
   }

   public TextBlock(byte[] glyphWidths, String glyphChars, int glyphSpacing) {
      this.init(glyphWidths, glyphChars, glyphSpacing);
   }

   /**
    * Must be called before drawing; lineHeight comes from the strip's height.
    */
   public void setImage(ImageFrames imageframes) {
      this.glyphImage = imageframes;
      this.lineHeight = this.glyphImage.getHeight();
   }

   public void init(byte[] glyphWidths, String glyphChars, int glyphSpacing) {
      this.characters = glyphChars;
      this.spacing = glyphSpacing;
      this.widths = glyphWidths;
      // Offsets are running sums of widths: widths {3, 5, 4} give offsets {0, 3, 8} and spaceWidth
      // 12 / 3 = 4.
      this.offsets = new int[this.widths.length];
      int offset = 0;
      for (int index = 0; index < this.widths.length; index++) {
         this.offsets[index] = offset;
         offset += this.widths[index];
      }
      // average glyph width, used for spaces and unknown characters
      this.spaceWidth = offset / this.widths.length;
   }

   public int measure(String string) {
      charCount = string.length();
      if (charCount > chars.length)
         chars = new char[charCount];
      string.getChars(0, charCount, chars, 0);
      return this.measureBuffer();
   }

   // Width of the characters currently copied into the shared char buffer,
   // up to the first line break: the line that drawBuffer aligns.
   public int measureBuffer() {
      int i = 0;
      for (int index = 0; index < charCount && chars[index] != '|'; index++) {
         int glyph = this.characters.indexOf(chars[index]);
         // Spacing is added after known and unknown glyphs but not after spaces, the same advance
         // drawBuffer uses, so the measured width matches the drawn one.
         i += chars[index] == ' ' ? this.spaceWidth : (glyph >= 0 ? this.widths[glyph] : this.spaceWidth) + this.spacing;
      }
      return i;
   }

   public void drawText(Graphics graphics, String string, int i, int y, int anchor) {
      this.set(string);
      this.drawBuffer(graphics, i, y, anchor);
   }

   // Draws the buffer contents; '|' starts a new line.
   public void drawBuffer(Graphics graphics, int i, int y, int anchor) {
      int startX = i;
      charCount = this.buffer.length();
      if (charCount > chars.length)
         chars = new char[charCount];
      this.buffer.getChars(0, charCount, chars, 0);
      // Bit 0x8 right-aligns and bit 0x1 centres horizontally, both by the first line's width; bit
      // 0x20 puts y at the bottom and bit 0x2 centres vertically on one line.
      if ((anchor & 0x8) != 0)
         i -= this.measureBuffer();
      else if ((anchor & 0x1) != 0)
         i -= this.measureBuffer() / 2;
      if ((anchor & 0x20) != 0)
	y -= this.lineHeight;
      else if ((anchor & 0x2) != 0)
	y -= this.lineHeight / 2;
      for (int index = 0; index < charCount; index++) {
         char c = chars[index];
         if (c == ' ')
            i += this.spaceWidth;
         else if (c == '|') {
            // Each new line restarts at the x passed in, not at the aligned x.
            i = startX;
            y += this.lineHeight;
         } else {
            int glyph = this.characters.indexOf(c);
            int width = glyph < 0 ? this.spaceWidth : this.widths[glyph];
            // Characters missing from the font draw nothing but still advance by spaceWidth plus
            // spacing.
            if (glyph >= 0) {
               this.glyphImage.drawClipped(graphics, i, y, this.offsets[glyph], 0,
                                width, this.lineHeight);
            }
            i += width + this.spacing;
         }
      }
      // Resets the clip to the full 128 by 128 area once all glyphs are drawn.
      graphics.setClip(0, 0, 128, 128);
   }
}

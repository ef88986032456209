/*
 * Draws text in a stroke font, and raw stroke data, either as a whole string through the static
 * drawString or bit by bit through an instance whose drawSteps draws a limited number of pixel
 * steps per call. loadFont must run first, because it fills the static glyph and width tables that
 * every lookup, measure and draw reads. Each glyph byte packs a pen-down flag in bit 7, a
 * direction index into dxTable/dyTable in bits 4-6 and a run length in bits 0-3. Line mode scales
 * every point by 3/2.
 */
import javax.microedition.lcdui.Graphics;

public final class VectorTextRenderer
{
  public String text = null;
  public int textIndex = 0;
  public byte[] stream = null;
  public int streamPos;
  public int curX;
  public int curY;
  /**
   * In scaled mode curX/curY are unscaled offsets from originX/originY, and lastX/lastY is the
   * previous scaled point, where the next line starts.
   */
  public int lastX;
  public int lastY;
  public int originX;
  public int originY;
  /**
   * direction, runLength and penDown hold the current run, so a run cut off by the step budget
   * resumes on the next drawSteps call.
   */
  public int direction;
  public int runLength;
  public int color;
  public boolean penDown;
  private static int firstChar;
  private static int lastChar;
  private static int headerFlags;
  public byte[] vectorData;
  public int vectorLength;
  /**
   * Pen state shared by the static drawString path; drawGlyph carries it from one glyph to the
   * next.
   */
  private static int penX;
  private static int penY;
  private static int lineStartX;
  private static int lineStartY;
  private static byte[][] glyphs;
  private static short[] glyphWidths;
  /**
   * Direction index 0-7 maps to the eight neighbours: up-left, up, up-right, left, right,
   * down-left, down, down-right, with y growing downward.
   */
  private static final int[] dxTable = {-1, 0, 1, -1, 1, -1, 0, 1 };
  private static final int[] dyTable = {-1, -1, -1, 0, 0, 1, 1, 1 };
  public boolean scaled;
  
  
  public VectorTextRenderer(boolean lineMode)
  {
    this.text = null;
    this.scaled = lineMode;
  }
  
  public VectorTextRenderer(String text, int posX, int posY, int color)
  {
    setText(text, posX, posY, color);
    this.scaled = false;
  }
  
  public static final void loadFont()
  {
    byte[] data = SketchGame.readResource("font.vec");
    firstChar = data[0];
    lastChar = data[1] & 0xFF;
    headerFlags = data[2];
    int pos = 3;
    // "VEC" magic: extended header with a 16-bit character range
    if ((firstChar == 86) && (lastChar == 69) && (headerFlags == 67))
    {
      // Extended header: 16-bit little-endian first and last codes at bytes 4-7 and flags at byte
      // 8, with byte 3 skipped.
      firstChar = (data[4] & 0xFF) + (data[5] & 0xFF) * 256;
      lastChar = (data[6] & 0xFF) + (data[7] & 0xFF) * 256;
      headerFlags = data[8];
      pos = 9;
    }
    // The max turns a range whose last code is below its first into zero glyphs.
    int totalChars = Math.max(lastChar - firstChar + 1, 0);
    // Codes from 1040 on are folded down by 912 into the glyph table
    int numGlyphs = totalChars < 1040 ? totalChars : totalChars - 912;
    glyphs = new byte[numGlyphs][];
    glyphWidths = new short[numGlyphs];
    for (int i = 0; i < totalChars; i++)
    {
      // Lengths under 128 take one byte; with bit 7 set, the low 7 bits and the next byte form a
      // 15-bit length, so 0x81 0x20 gives 288.
      int glyphLen = data[(pos++)] & 0xFF;
      if ((glyphLen & 0x80) != 0)
      {
        glyphLen &= 0x7F;
        glyphLen = (glyphLen << 8 | data[(pos++)] & 0xFF);
      }
      int idx;
      // The index is folded like a code, so i = 1040 lands at 128; folded indices at or past
      // numGlyphs are dropped, and zero-length entries stay null.
      if ((glyphLen > 0) && ((idx = i >= 1040 ? i - 912 : i) < numGlyphs))
      {
        glyphs[idx] = new byte[glyphLen];
        System.arraycopy(data, pos, glyphs[idx], 0, glyphLen);
        glyphWidths[idx] = computeWidth(glyphs[idx]);
      }
      // Advancing past dropped glyphs as well keeps the read position on the next length prefix.
      pos += glyphLen;
    }
  }
  
  public static final byte[] getGlyph(int charCode)
  {
    charCode = charCode >= 1040 ? charCode - 912 : charCode;
    int idx;
    if (((idx = charCode - firstChar) >= 0) && (idx < glyphs.length)) {
      return glyphs[idx];
    }
    return null;
  }
  
  /**
   * Counts consecutive loaded glyphs starting at charCode and stops at the first gap or the end of
   * the table; a code outside the table gives 0.
   */
  public static final int countGlyphRun(int charCode)
  {
    int count = 0;
    charCode = charCode >= 1040 ? charCode - 912 : charCode;
    for (int idx = charCode - firstChar; (idx >= 0) && (idx < glyphs.length); idx++) {
      if (glyphs[idx] != null) {
        count++;
      } else {
        return count;
      }
    }
    return count;
  }
  
  /**
   * Net horizontal travel of every stroke, pen-up moves included: bytes moving right 3 and then
   * right 2 give 5.
   */
  private static final short computeWidth(byte[] glyph)
  {
    short width = 0;
    for (int i = 0; i < glyph.length; i++)
    {
      int dir = glyph[i] >> 4 & 0x7;
      int len = glyph[i] & 0xF;
      width = (short)(width + dxTable[dir] * len);
    }
    return width;
  }
  
  /**
   * Returns {width, height} of the box around all pen positions, origin included, counting both
   * end pixels, so right 4 then down 3 gives {5, 4}; returns null when the code has no glyph.
   */
  public static final int[] glyphBounds(int charCode)
  {
    charCode = charCode >= 1040 ? charCode - 912 : charCode;
    byte[] glyph;
    int[] result;
    if ((glyph = getGlyph(charCode)) != null)
    {
      result = new int[2];
      int px = 0;
      int py = 0;
      int minX = 0;
      int minY = 0;
      int maxX = 0;
      int maxY = 0;
      for (int i = 0; i < glyph.length; i++)
      {
        int dir = glyph[i] >> 4 & 0x7;
        int len = glyph[i] & 0xF;
        px += dxTable[dir] * len;
        py += dyTable[dir] * len;
        minX = Math.min(minX, px);
        minY = Math.min(minY, py);
        maxX = Math.max(maxX, px);
        maxY = Math.max(maxY, py);
      }
      result[0] = (maxX - minX + 1);
      result[1] = (maxY - minY + 1);
      return result;
    }
    return null;
  }
  
  /**
   * Strokes one glyph from the shared pen position, in the space translated by drawString.
   */
  private static final void drawGlyph(Graphics g, char ch, boolean lineMode)
  {
    ch = (char)(ch >= 1040 ? ch - 912 : ch);
    int scaledX = 0;
    int scaledY = 0;
    int idx;
    if (((idx = ch - firstChar) >= 0) && (idx < glyphs.length))
    {
      byte[] glyph;
      if ((glyph = glyphs[idx]) == null) {
        return;
      }
      for (int j = 0; j < glyph.length; j++)
      {
        int dir = glyph[j] >> 4 & 0x7;
        int len = glyph[j] & 0xF;
        int nx = penX + dxTable[dir] * len;
        int ny = penY + dyTable[dir] * len;
        if (lineMode)
        {
          // Each endpoint is scaled from the unscaled pen position instead of adding scaled
          // deltas, so rounding does not build up: a pen x of 3 maps to 4, and 5 maps to 7.
          scaledX = nx * 3 / 2;
          scaledY = ny * 3 / 2;
        }
        // High bit marks a visible stroke
        if ((glyph[j] & 0x80) != 0)
        {
          if (lineMode) {
            g.drawLine(lineStartX, lineStartY, scaledX, scaledY);
          } else {
            g.drawLine(penX, penY, nx, ny);
          }
        }
        penX = nx;
        penY = ny;
        if (lineMode)
        {
          lineStartX = scaledX;
          lineStartY = scaledY;
        }
      }
      // Stepping back one column makes neighbouring glyphs share their edge column, which matches
      // the minus one in charWidth.
      penX -= 1;
    }
  }
  
  public static final void drawString(Graphics g, String text, int posX, int posY, int anchor, boolean lineMode)
  {
    // HCENTER centres on posX and RIGHT right-aligns; line mode uses the 3/2-scaled width.
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
    {
      int width = lineMode ? stringWidth(text) : rawStringWidth(text);
      if ((anchor & Graphics.HCENTER) != 0) {
        posX -= width / 2;
      } else {
        posX -= width;
      }
    }
    if (lineMode)
    {
      // Every string starts both pens at the translated origin.
      lineStartX = (lineStartY = penX = penY = 0);
    }
    else
    {
      penX = (penY = 0);
    }
    // Glyphs are drawn around (0,0), and the translation is undone afterwards so the caller's
    // Graphics origin is left as it was.
    g.translate(posX, posY);
    for (int pos = 0; pos < text.length(); pos++) {
      drawGlyph(g, text.charAt(pos), lineMode);
    }
    g.translate(-posX, -posY);
  }
  
  public static final int charWidth(char ch)
  {
    int idx;
    if ((idx = (ch = (char)(ch >= 1040 ? ch - 912 : ch)) - firstChar) >= 0) {
      if ((idx < glyphWidths.length) && (glyphs[idx] != null)) {
        // One is taken off for the column shared with the next glyph; codes with no glyph measure
        // 0.
        return glyphWidths[idx] - 1;
      }
    }
    return 0;
  }
  
  public static final int stringWidth(String s)
  {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      width += charWidth(s.charAt(i));
    }
    // The summed widths are scaled once, as line mode draws them, so 10 becomes 15.
    width = width * 3 / 2;
    return width;
  }
  
  public static final int rawStringWidth(String s)
  {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      width += charWidth(s.charAt(i));
    }
    return width;
  }
  
  public final void setText(String txt, int posX, int posY, int color)
  {
    this.color = color;
    this.text = txt;
    this.textIndex = 0;
    this.runLength = 0;
    // Scaled mode keeps positions relative to originX/originY so the 3/2 scaling does not move the
    // origin; otherwise positions are absolute.
    if (this.scaled)
    {
      this.curX = (this.lastX = 0);
      this.curY = (this.lastY = 0);
      this.originX = posX;
      this.originY = posY;
    }
    else
    {
      this.curX = posX;
      this.curY = posY;
    }
    // Clearing stream makes the next drawSteps fetch the first glyph of the new text.
    this.stream = null;
    this.vectorData = null;
  }
  
  public final void setVectorData(byte[] data, int length, int posX, int posY, int color)
  {
    // Passing null text makes drawSteps take the raw vector branch; only the first length bytes of
    // data are read.
    setText(null, posX, posY, color);
    this.vectorData = data;
    this.stream = data;
    this.streamPos = 0;
    this.vectorLength = length;
  }
  
  public final boolean draw(Graphics g, int steps)
  {
    return drawSteps(g, steps, true);
  }
  
  /**
   * Draws up to steps pixels of pen-down movement, resuming where the previous call stopped, while
   * pen-up moves cost nothing. Returns true while more remains and false once the text or data
   * runs out or none was set. turnWheels chooses whether each drawn run is reported to
   * SketchGame.turnWheels.
   */
  public final boolean drawSteps(Graphics g, int steps, boolean turnWheels)
  {
    if ((this.text == null) && (this.vectorData == null)) {
      return false;
    }
    g.setColor(this.color);
    int remaining = steps;
    // A steps value of 0 or less draws nothing and returns true.
    while (remaining > 0)
    {
      if (text != null)
      {
        if (this.runLength <= 0) {
          if ((this.stream == null) || (this.streamPos >= this.stream.length))
          {
            char ch;
            int idx;
            // Skips characters that have no glyph, and running out of text ends the drawing.
            do
            {
              if (this.textIndex >= this.text.length()) {
                return false;
              }
              if ((idx = (ch = this.text.charAt(this.textIndex++)) - firstChar) >= 1040) {
                idx -= 912;
              }
            } while ((idx < 0) || (idx >= glyphs.length) || (glyphs[idx] == null));
            // Overlaps glyphs by one column, but not before the first glyph.
            if (this.stream != null) {
              this.curX -= 1;
            }
            this.stream = glyphs[idx];
            this.streamPos = 0;
          }
          int code = this.stream[(this.streamPos++)];
          this.penDown = ((code & 0x80) != 0);
          this.direction = (code >> 4 & 0x7);
          this.runLength = (code & 0xF);
        }
      }
      else
      {
        if (this.vectorData == null) {
          return false;
        }
        // Raw vector data: 3-bit direction, 5-bit run length, always drawn
        if (this.runLength <= 0)
        {
          if (this.streamPos >= this.vectorLength) {
            return false;
          }
          // For example, 0x43 gives direction 2 (up-right) and a run of 3 + 1 = 4, so runs range
          // from 1 to 32.
          int code = this.stream[(this.streamPos++)];
          this.penDown = true;
          this.direction = (code >> 5 & 0x7);
          this.runLength = ((code & 0x1F) + 1);
        }
      }
      // A run longer than the budget is split: with a run of 5 and 3 steps left, 3 pixels are
      // drawn and runLength keeps 2 for the next call.
      int step = Math.min(remaining, this.runLength);
      int newX = this.curX + dxTable[this.direction] * step;
      int newY = this.curY + dyTable[this.direction] * step;
      int scaledX;
      int scaledY;
      if (this.scaled)
      {
        scaledX = newX * 3 / 2;
        scaledY = newY * 3 / 2;
        if (this.penDown)
        {
          g.translate(this.originX, this.originY);
          g.drawLine(this.lastX, this.lastY, scaledX, scaledY);
          g.translate(-this.originX, -this.originY);
        }
      }
      else
      {
        if (this.penDown)
        {
          g.drawLine(this.curX, this.curY, newX, newY);
        }
        scaledX = 0;
        scaledY = 0;
      }
      if (this.penDown)
      {
        remaining -= step;
        if (turnWheels) {
          // Passes the unit direction once per drawn segment, not once per pixel.
          SketchGame.turnWheels(dxTable[this.direction], dyTable[this.direction]);
        }
      }
      this.curX = newX;
      this.curY = newY;
      if (this.scaled)
      {
        this.lastX = scaledX;
        this.lastY = scaledY;
      }
      this.runLength -= step;
    }
    return true;
  }
}

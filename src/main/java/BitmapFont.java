/*
 * Draws text from one bitmap image in which each glyph is a rectangle given by source x, source y,
 * width and height. setCharSet maps characters to glyph rows; measuring and drawing look
 * characters up through indexOf, treat space and tab as fixed-width gaps, give unmapped characters
 * no width, and stop at NUL, newline or carriage return. Drawing measures the run, places a pen by
 * MIDP anchor bits, then draws each glyph clipped to its rectangle and advances by its width plus
 * spacing, restoring the caller's clip afterwards.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  public final int height;
  public int spaceWidth;
  public int spacing;
  public int baseline;
  private Image image;
  private short[][] glyphs;
  /**
   * Maps each character to its glyph row; empty until setCharSet runs, so before that only space
   * and tab are recognised.
   */
  private Hashtable charIndex;
  /**
   * Pen position set by alignPen and advanced while drawing.
   */
  private int cursorX;
  private int cursorY;

  public BitmapFont(Image img, short[][] glyphData, int charSpacing, int spaceWidth)
  {
    this.charIndex = new Hashtable();

    // Line height is taken from the first glyph's height.
    this.height = glyphData[0][3];
    this.spacing = charSpacing;
    this.image = img;
    this.spaceWidth = spaceWidth;
    this.glyphs = glyphData;
  }

  /**
   * A repeated character keeps the last index given for it.
   */
  public final void setCharSet(char[] characters)
  {
    for (int i = 0; i < characters.length; i++)
      this.charIndex.put(new Character(characters[i]), new Integer(i));
  }

  /**
   * Returns Integer.MIN_VALUE for space or tab, -1 for unmapped characters, otherwise the glyph
   * row.
   */
  private int indexOf(char ch)
  {
    if ((ch == ' ') || (ch == '\t'))
      return Integer.MIN_VALUE;

    Integer j = (Integer)this.charIndex.get(new Character(ch));

    return j != null ? j.intValue() : -1;
  }

  public final int getTextWidth(String s)
  {
    return measureText(s, 0, s.length());
  }

  private int measureText(String s, int offset, int len) {
    int i = 0;
    int tail = offset + len;
    for (int j = offset; j < tail; j++)
    {
      char c = s.charAt(j);
      if ((c == 0) || (c == '\n') || (c == '\r'))
        break;
      int index = indexOf(c);
      if (index != -1)
        if (index != Integer.MIN_VALUE)
          i += this.glyphs[index][2] + this.spacing;
        else
          i += this.spaceWidth + this.spacing;
    }
    // Trailing spacing is removed: widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12; an empty run
    // gives -spacing.
    return i - this.spacing;
  }

  public final int measureChars(char[] chars, int offset, int len) {
    int i = 0;
    int tail = offset + len;
    for (int j = offset; j < tail; j++)
    {
      if ((chars[j] == 0) || (chars[j] == '\n') || (chars[j] == '\r'))
        break;
      int index = indexOf(chars[j]);
      if (index != -1)
        if (index != Integer.MIN_VALUE)
          i += this.glyphs[index][2] + this.spacing;
        else
          i += this.spaceWidth + this.spacing;
    }
    return i - this.spacing;
  }

  /**
   * Unmapped characters report spaceWidth here, although measuring and drawing give them no width.
   */
  public final int getCharWidth(char c)
  {
    int i = indexOf(c);
    return (i == -1) || (i == Integer.MIN_VALUE) ? this.spaceWidth : this.glyphs[i][2];
  }

  private int drawGlyph(Graphics g, char c, int x, int y, int anchor)
  {
    int i = indexOf(c);
    // Returning -spacing cancels the spacing the caller adds, so an unmapped character takes no
    // room.
    if (i == -1)
      return -this.spacing;
    if (i == Integer.MIN_VALUE)
      return this.spaceWidth;
    short[] glyph = this.glyphs[i];

    // clipRect only intersects, so callers reset the clip before each glyph.
    g.clipRect(x, y, glyph[2], glyph[3]);
    g.drawImage(this.image, x - glyph[0], y - glyph[1], anchor);

    return glyph[2];
  }

  private void alignPen(int x, int y, int width, int anchor)
  {
    // Anchor bits are MIDP's Graphics constants (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32
    // BOTTOM, 64 BASELINE); 0 behaves as TOP | LEFT, and a coordinate with no matching bit keeps
    // its earlier value.
    if ((anchor == 0) || (((anchor & 0x10) != 0) && ((anchor & 0x4) != 0))) {
      this.cursorX = x;
      this.cursorY = y;
      return;
    }if ((anchor & 0x4) != 0)
      this.cursorX = x;
    else if ((anchor & 0x1) != 0)
      this.cursorX = (x - width / 2);
    else if ((anchor & 0x8) != 0) {
      this.cursorX = (x - width);
    }
    // For BASELINE, height 12 and baseline 2 put the pen top at y - 10.
    if ((anchor & 0x10) != 0)
      this.cursorY = y;
    else if ((anchor & 0x20) != 0)
      this.cursorY = (y - this.height);
    else if ((anchor & 0x2) != 0)
      this.cursorY = (y - this.height / 2);
    else if ((anchor & 0x40) != 0)
      this.cursorY = (y - this.height + this.baseline);
  }

  private void drawTextRange(Graphics g, String s, int offset, int len, int x, int y, int anchor)
  {
    int oldClipX = g.getClipX(); int oldClipY = g.getClipY(); int oldClipW = g.getClipWidth(); int oldClipH = g.getClipHeight();

    int end = offset + len;
    // The whole run is measured first so horizontal alignment uses its full width.
    int totalW = measureText(s, offset, len);
    alignPen(x, y, totalW, anchor);

    for (int i = offset; i < end; i++)
    {
      char c = s.charAt(i);
      if ((c == 0) || (c == '\n') || (c == '\r'))
        break;
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
      this.cursorX += drawGlyph(g, c, this.cursorX, this.cursorY, 20) + this.spacing;
    }
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }

  /**
   * Works like drawTextRange over a char array; measureChars stops at the same NUL, newline or
   * carriage return, so alignment matches what is drawn.
   */
  public final void drawChars(Graphics g, char[] chars, int offset, int len, int x, int y, int anchor)
  {
    int oldClipX = g.getClipX(); int oldClipY = g.getClipY(); int oldClipW = g.getClipWidth(); int oldClipH = g.getClipHeight();

    int end = offset + len;
    int totalW = measureChars(chars, offset, len);
    alignPen(x, y, totalW, anchor);
    for (int i = offset; i < end; i++)
    {
      if ((chars[i] == 0) || (chars[i] == '\n') || (chars[i] == '\r'))
        break;
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
      this.cursorX += drawGlyph(g, chars[i], this.cursorX, this.cursorY, 20) + this.spacing;
    }
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }

  /**
   * Draws the whole string at one anchor point; text after the first newline or carriage return is
   * not drawn.
   */
  public final void drawText(Graphics g, String s, int x, int y, int anchor)
  {
    int oldClipX = g.getClipX(); int oldClipY = g.getClipY(); int oldClipW = g.getClipWidth(); int oldClipH = g.getClipHeight();

    drawTextRange(g, s, 0, s.length(), x, y, anchor);
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
}

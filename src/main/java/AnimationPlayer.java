/*
 * Plays frame-based animations described by an Animation's packed arrays and draws each frame's
 * parts onto a MIDP Graphics. setSequence picks an animation and moves to its first frame.
 * nextFrame, called once per tick, counts the frame's duration, advances or loops, and passes each
 * new frame's movement to setPosition. paintFrame walks the current frame's parts and hands each
 * to paintPart, which dispatches to the image, line, arc, rect or round-rect painters. Every
 * painter mirrors coordinates by getFlip and then adds getOffsetX and getOffsetY, all supplied by
 * the subclass; until setSequence runs, frameId and frameCount are 0.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimationPlayer
{
  private Animation data;

  /**
   * Index of the current animation; animFrames holds a pair of first and last frame-entry indexes
   * for each animation.
   */
  public int animIndex;

  public int frameIndex;

  public int frameCount;

  /**
   * Frame to jump back to after the last frame; a negative value stops playback and calls
   * onAnimationEnd instead.
   */
  public int loopIndex;

  /**
   * Ticks spent on the current frame, compared against the frame's duration in nextFrame.
   */
  private int frameTick;

  /**
   * Frame id of the current frame entry; selects this frame's part range in framePartRanges.
   */
  private int frameId;

  /**
   * Reused result buffer for findMarkerPoint holding x, y, width and height; each call overwrites
   * the array it returned before.
   */
  private int[] drawParams = new int[4];

  public AnimationPlayer(Animation animation) {
    this.data = animation;
  }

  public final void setSequence(int index) {
    this.animIndex = index;
    int i = this.animIndex << 1;
    // Both ends of the pair are included, e.g. a pair of 10 and 13 gives 4 frames.
    this.frameCount = this.data.animFrames[(i + 1)] - this.data.animFrames[i] + 1;

    setFrame(0);
  }

  public final void setFrame(int index) {
    this.frameIndex = index;
    this.frameTick = 0;
    // each frame entry holds 4 values: frame id, duration, dx, dy
    int i = this.data.animFrames[(this.animIndex << 1)] + index;
    this.frameId = this.data.frames[(i << 2)];
  }

  public final int countMarkers()
  {
    int i = 0;
    int m = this.data.framePartRanges[(this.frameId << 1)];
    int n = this.data.framePartRanges[((this.frameId << 1) + 1)];
    while (m < n)
    {
      // skip index, x and y; the fourth value is the part type
      m += 3;
      // Type 15 marks a marker part; paintPart has no case for it, so markers are counted and
      // located but never drawn.
      if ((byte)this.data.frameParts[(m++)] == 15) {
        i++;
      }
    }
    return i;
  }

  /**
   * Returns the bounds of the i-th marker (zero-based) in this frame, mirrored by the flip, or
   * null when the frame has fewer markers; the part's index selects a width and height pair in
   * markerSizes.
   */
  public final int[] findMarkerPoint(int i)
  {
    int n = -1;
    int m = this.data.framePartRanges[(this.frameId << 1)];
    int i1 = this.data.framePartRanges[((this.frameId << 1) + 1)];
    while (m < i1)
    {
      int j = this.data.frameParts[(m++)];
      int k = this.data.frameParts[(m++)];
      int l = this.data.frameParts[(m++)];
      if ((byte)this.data.frameParts[(m++)] == 15) {
        if (++n == i)
        {
          i = j << 1;
          this.drawParams[2] = this.data.markerSizes[i];
          this.drawParams[3] = this.data.markerSizes[(i + 1)];
          switch (getFlip())
          {
          case 1:
            // Mirroring keeps the box over the same area: x 5 with width 10 becomes -15 under a
            // horizontal flip, so the box spans -15 to -5.
            k = -k - this.drawParams[2];
            break;
          case 2:
            l = -l - this.drawParams[3];
          }

          this.drawParams[0] = k;
          this.drawParams[1] = l;
          return this.drawParams;
        }

      }

    }

    return null;
  }

  /**
   * A frame is left on the call that finds frameTick equal to its duration; setFrame zeroes the
   * tick, but this method sets it to 1 after advancing, so a frame reached here is left one call
   * sooner than one set by setSequence or setFrame.
   */
  public final void nextFrame()
  {
    int i = this.data.animFrames[(this.animIndex << 1)] + this.frameIndex;
    if (this.frameTick < this.data.frames[((i << 2) + 1)]) {
      this.frameTick += 1;
      return;
    }
    if (this.frameIndex >= this.frameCount - 1)
    {
      if (this.loopIndex < 0) {
        onAnimationEnd();
        return;
      }

      // Setting frameIndex to loopIndex - 1 lets the setFrame(frameIndex + 1) below land on
      // loopIndex.
      this.frameIndex = (this.loopIndex - 1);
    }
    setFrame(this.frameIndex + 1);

    // Movement comes from the frame just entered, with dx or dy negated to match the flip.
    int j = this.data.animFrames[(this.animIndex << 1)] + this.frameIndex;
    short dx = this.data.frames[((j << 2) + 2)];
    short dy = this.data.frames[((j << 2) + 3)];

    setPosition(getFlip() == 1 ? -dx : 
      dx, getFlip() == 2 ? -dy : 
      dy);
    this.frameTick += 1;
  }

  /**
   * The clip is restored after every part because paintImage narrows it with clipRect, which only
   * intersects.
   */
  public final void paintFrame(Graphics g)
  {
    int i = this.data.framePartRanges[(this.frameId << 1)];
    int j = this.data.framePartRanges[((this.frameId << 1) + 1)];
    int l = g.getClipX();
    int m = g.getClipY();
    int i1 = g.getClipWidth();
    int i2 = g.getClipHeight();
    while (i < j)
    {
      int index = this.data.frameParts[(i++)];
      int x = this.data.frameParts[(i++)];
      int y = this.data.frameParts[(i++)];
      paintPart(g, x, y, index, (byte)this.data.frameParts[(i++)]);

      g.setClip(l, m, i1, i2);
    }
  }

  public final void paintPart(Graphics g, int x, int y, int index, byte combineType)
  {
    int i;
    if ((combineType & 0x1) == 0) {
      // An even type is an image part: bits 3 to 7 select the image set and bits 1 and 2 give the
      // part's own flip, e.g. 0x0A gives set 1 and flip 1.
      paintImage(g, x, y, (byte)((combineType & 0xF8) >> 3), index, (byte)((combineType & 0x7) >> 1));

      return;
    }
    // Odd types select a primitive; the pairs 1/3, 7/9 and 11/13 are outline and filled, and any
    // other odd type, such as marker type 15, draws nothing.
    switch (combineType)
    {
    case 5:
      // Lines take 3 values per entry (end x, end y, color), rects 3 (width, height, color), arcs
      // and round rects 5 each.
      i = (index = index * 3) + 1;
      int k = i + 1;
      paintLine(g, x, y, this.data.lines[index], this.data.lines[i], this.data.lines[k]);
      break;
    case 1:
    case 3:
      i = (index = index * 5) + 1;
      k = i + 1;int i1 = k + 1;int j = i1 + 1;
      paintArc(g, x, y, this.data.arcs[index], this.data.arcs[i], this.data.arcs[k], this.data.arcs[i1], this.data.arcs[j], 
        combineType == 3);
      break;
    case 7:
    case 9:
      i = (index = index * 3) + 1;
      k = i + 1;
      paintRect(g, x, y, this.data.rects[index], this.data.rects[i], this.data.rects[k], combineType == 9);

      break;
    case 11:
    case 13:
      i = (index = index * 5) + 1;
      k = i + 1;i1 = k + 1;j = i1 + 1;
      paintRoundRect(g, x, y, this.data.roundRects[index], this.data.roundRects[i], this.data.roundRects[k], this.data.roundRects[i1], this.data.roundRects[j], combineType == 13);
    }
  }

  /**
   * Draws module index of image set c by clipping to the module's on-screen box and drawing the
   * whole source image shifted so the module's area lands inside it; modules holds source x,
   * source y, width and height per module.
   */
  public final void paintImage(Graphics g, int x, int y, byte c, int index, byte flp)
  {
    int i = index << 2;
    int k = this.data.modules[(i++)];
    int l = this.data.modules[(i++)];
    int i1 = this.data.modules[(i++)];
    int j1 = this.data.modules[i];
    int l1 = getFlip();
    byte f2;
    // The part's flip and the player's flip combine: equal flips cancel to none, a single nonzero
    // flip is used as is, and two different nonzero flips print a message and draw nothing.
    if (flp != l1) { if (flp != 0) if (l1 != 0)
      {
        System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
        return; }
      f2 = (byte)(flp + l1);
    } else {
      f2 = 0;
    }
    if (l1 == 1)
      x = -x - i1;
    else if (l1 == 2) {
      y = -y - j1;
    }
    if (this.data.splitImages)
    {
      // Split sets hold images per module, indexed relative to the set's first module in
      // moduleOffsets.
      Image img = ((Image[][])this.data.images.elementAt(c))[(index - this.data.moduleOffsets[c])][0];
      x += getOffsetX();
      y += getOffsetY();
      g.clipRect(x, y, i1, j1);
      DirectGraphics dg;
      switch (f2)
      {
      case 0:
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(img, x - k, y - l, 20);
        break;
      case 1:
        dg = DirectUtils.getDirectGraphics(g);
        // In a horizontally flipped image the module starts at image width minus its right edge,
        // e.g. width 100, source x 10 and module width 20 give 70.
        dg.drawImage(img, x - (img.getWidth() - (k + i1)), y - l, 20, DirectGraphics.FLIP_HORIZONTAL);
        break;
      case 2:
        dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x - k, y - (img.getHeight() - (l + j1)), 20, DirectGraphics.FLIP_VERTICAL);
      }

    }
    else
    {
      Image img = ((Image[])this.data.images.elementAt(c))[0];
      x += getOffsetX();
      y += getOffsetY();
      g.clipRect(x, y, i1, j1);
      DirectGraphics dg;
      switch (f2)
      {
      case 0:
        g.drawImage(img, x - k, y - l, 20);
        break;
      case 1:
        dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x - (img.getWidth() - (k + i1)), y - l, 20, DirectGraphics.FLIP_HORIZONTAL);
        break;
      case 2:
        dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x - k, y - (img.getHeight() - (l + j1)), 20, DirectGraphics.FLIP_VERTICAL);
      }

    }

  }

  public final void paintArc(Graphics g, int x, int y, int w, int h, int sa, int sw, int rgb, boolean filled)
  {
    switch (getFlip())
    {
    case 1:
      x = -x - w;
      break;
    case 2:
      y = -y - h;
    }

    x += getOffsetX();
    y += getOffsetY();
    g.setColor(rgb);
    if (filled) g.fillArc(x, y, w, h, sa, sw); else
      g.drawArc(x, y, w, h, sa, sw);
  }

  /**
   * Lines mirror by negating both endpoints, with no width to subtract as the box shapes do.
   */
  public final void paintLine(Graphics g, int x1, int y1, int x2, int y2, int rgb)
  {
    switch (getFlip())
    {
    case 1:
      x1 = -x1;
      x2 = -x2;
      break;
    case 2:
      y1 = -y1;
      y2 = -y2;
    }

    x1 += getOffsetX();
    x2 += getOffsetX();
    y1 += getOffsetY();
    y2 += getOffsetY();
    g.setColor(rgb);
    g.drawLine(x1, y1, x2, y2);
  }

  public final void paintRect(Graphics g, int x, int y, int w, int h, int rgb, boolean filled)
  {
    g.setColor(rgb);
    switch (getFlip())
    {
    case 1:
      x = -x - w;
      break;
    case 2:
      y = -y - h;
    }

    x += getOffsetX();
    y += getOffsetY();
    if (filled) g.fillRect(x, y, w, h); else
      g.drawRect(x, y, w, h);
  }

  public final void paintRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah, int rgb, boolean filled)
  {
    switch (getFlip())
    {
    case 1:
      x = -x - w;
      break;
    case 2:
      y = -y - h;
    }

    x += getOffsetX();
    y += getOffsetY();
    g.setColor(rgb);
    if (filled) g.fillRoundRect(x, y, w, h, aw, ah); else
      g.drawRoundRect(x, y, w, h, aw, ah);
  }

  /**
   * Screen position of the animation origin, added after mirroring so flips turn around that
   * origin.
   */
  public abstract int getOffsetX();

  public abstract int getOffsetY();

  /**
   * Receives each new frame's movement from nextFrame, already negated for the flip.
   */
  public abstract void setPosition(int x, int y);

  /**
   * Read by the painters as 0 for none, 1 for horizontal and 2 for vertical.
   */
  public abstract byte getFlip();

  /**
   * Called by nextFrame on the last frame when loopIndex is negative; frameTick is not reset, so
   * each later nextFrame call calls it again until the sequence or frame changes.
   */
  public abstract void onAnimationEnd();
}

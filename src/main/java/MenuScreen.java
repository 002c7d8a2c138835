/*
 * Draws the game's menu and text screens on a MIDP canvas. These include framed panels with an
 * optional title and star row, soft-key bars, a sound and volume options menu, a list checked
 * against gameState.language, a scrolling item list with detail pages, digit boxes and sliding
 * bottom banners. Strings come from the lines array by numeric id, and long text is first wrapped
 * by wrapText or wrapTextAt into the fixed pageText buffers, then drawn by drawWrappedText. Paint
 * methods share mutable layout fields (cursorY, topY, bottomY, itemX and the two-slot marquee
 * arrays), and clip saving uses one set of static fields, so saves do not nest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all layout and scroll state as instance fields that the paint methods both read and
 * overwrite, so results depend on which paint method ran last.
 */
public abstract class MenuScreen extends Screen {
    private int maxPages = 1;
    /**
     * Wrapped text buffers: per page, up to 100 rows of 60 chars, each row ended by a 0 char;
     * setPageCount reallocates these together with maxPages and pageLineCounts.
     */
    private char[][][] pageText = new char[maxPages][100][60];
    /**
     * Rows per page as returned by wrapChars; a value of 0 or less makes drawWrappedText draw
     * nothing for that page.
     */
    private int[] pageLineCounts = new int[maxPages];
    public BitmapFont font = null;
    public BitmapFont selectedFont = null; 
    public BitmapFont titleFont = null;
    public BitmapFont digitFont = null;
    public Widget header = null;
    public GameState gameState = null;
    public final int[] selectKeys = {'i'};
    public byte state = 0;
    public int alpha = 255;
    public final int cacheLimit = FixedMath.div(262144, 655360);
    /**
     * String table indexed by the numeric ids passed around this class (titles, soft keys, menu
     * rows, items); every drawLine, measureLine and layoutItem call indexes into it.
     */
    public String[] lines = null;
    public Image frameImage = null;
    public Image backgroundImage = null;
    public final int[] actionKeys = {6, 'D'};
    /**
     * One shared slot for saveClip and restoreClip, so a second saveClip before restoreClip
     * overwrites the first.
     */
    public static int savedClipX = 0;
    public static int savedClipY = 0;
    public static int savedClipWidth = 0;
    public static int savedClipHeight = 0;
    public int cursorY = 0;
    /**
     * Loaded by the constructor: 21 is the star, 22 and 23 the left and right arrows, and 24 and
     * 25 the top and bottom scroll markers fetched at paint time.
     */
    private int[] imageIds = {21, 24, 25, 22, 23};
    private Image starImage = null;
    private Image leftArrow = null;
    private Image rightArrow = null;
    public int[] mainMenuIds = {69, 61, 70};
    public int[] optionMenuIds = {61, 70, 54, 68};
    public int[] shortMenuIds = {61, 70};
    /**
     * Starts as the same array object as shortMenuIds; paintMenu draws whichever array is assigned
     * here.
     */
    public int[] activeMenuIds = shortMenuIds;
    public int labelWidth = 64;
    public int[] tabIds = {112, 114, 116, 113, 115, 117};
    public int[] itemIds = {186, 188, 192, 194, 196, 198, 200, 204, 206, 209};
    /**
     * Filled by updateVisibleIds through filterVisibleIds; the detail list shows visibleCount of
     * these ids starting at scrollStart.
     */
    public int[] visibleIds;
    private int segmentWidth = 6;
    private int barAreaWidth = 0;
    private int barX = 0;
    private int maxLabelWidth = 0;
    private int barWidth = 0;
    private int valueWidth = 0;
    private int valueAreaWidth = 0;
    /**
     * In the detail list this is the position inside the visible window (the item is
     * visibleIds[selectedIndex + scrollStart]); in the menus it indexes activeMenuIds or tabIds
     * directly.
     */
    public int selectedIndex = 0;
    /**
     * Chooses what paintByState draws: 0 is the menu, 1 the list, 2 or 3 centered text; any other
     * value, including the initial -1, draws nothing.
     */
    public int viewState = -1;
    /**
     * 0 makes paintDetail draw the item list; any other value shows the page of the selected item.
     */
    public int subState = -1;
    /**
     * Pixel offset of the page text, changed by one font height per scroll step; paintPage draws
     * the text that far above the window top.
     */
    public int scrollOffsetY = 0;
    public int scrollOffset = 0;
    public int lineCount = 0;
    /**
     * Largest scrollIndex that scroll allows when extraLines is 0; recomputed by
     * updateScrollRange.
     */
    public int maxScroll = 0;
    public int scrollIndex = 0;
    private int lastY = 0;
    public int visibleCount;
    public int scrollStart = 0;
    public int sliderX = getWidth() >> 1;
    public int touchOffset = 0;
    /**
     * Marquee state for slots 0 and 1. scrollPx is the leftward offset of a too-wide label (0 or
     * negative), valueX the x of its trailing copy, itemWidth its measured width and timeLeft the
     * pause before advanceScroll restarts it.
     */
    private int[] scrollPx = new int[2];
    private int[] valueX = new int[2];
    private int itemX;
    private int[] itemWidth = new int[2];
    private int focusWidth = 0;
    /**
     * Countdown per slot, reduced by decayTimer and reset to 1500 by advanceScroll.
     */
    private int[] timeLeft = {1500, 1500}; 
    private int topY = 0;
    private int bottomY = 0;
    private int scrollAreaHeight = 0;

    /**
     * Loads all five ids in imageIds, then caches three of them; ids 24 and 25 are fetched again
     * each time they are painted.
     */
    public MenuScreen() {
        AssetCache.loadImages(imageIds, false);
        starImage = AssetCache.getImage(21);
        leftArrow = AssetCache.getImage(22);
        rightArrow = AssetCache.getImage(23);
    }

    /**
     * Copies the current clip into the static slot so restoreClip can put it back later.
     */
    public static void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }


    /**
     * Resets the clip to the full screen before filling it black, so the fill is not cut short by
     * an earlier clip, then draws the header.
     */
    public final void clearAndPaintHeader(Graphics g) {
        g.setColor(0);
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        paintHeader(g);
    }

    public final void paintHeader(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int minDimension = Math.min(width, height);
        // The panel side is three quarters of the smaller screen side: on 240x320, 120 + 60 = 180.
        int panelWidth = (minDimension >> 1) + (minDimension >> 2); 
        
        if (header != null) {
            // Subtraction binds tighter than the shift, so this is (width - panelWidth) / 2: (240
            // - 180) >> 1 = 30.
            int panelX = width - panelWidth >> 1;
            int panelY = height - panelWidth >> 1;
            drawPanel(g, panelX, panelY, panelWidth, panelWidth);
            
            // Centers the header widget on the screen, which is also the center of the square
            // panel.
            int headerY = height - header.getHeight() >> 1;
            header.setPosition(getWidth() - header.getWidth() >> 1, headerY);
            header.paint(g);
            
            // Anchor 17 is HCENTER | TOP, so lines[0] hangs centered just under the header.
            if (font != null && lines != null) {
                drawLine(g, 0, font, getWidth() >> 1, headerY + header.getHeight(), 17);
            }
        }
    }

    public static void drawString(Graphics g, String text, BitmapFont font, int x, int y, int anchor) {
        font.drawText(g, text, x, y, anchor);
    }

    public final void drawLine(Graphics g, int lineIndex, BitmapFont font, int x, int y, int anchor) {
        font.drawText(g, this.lines[lineIndex], x, y, anchor);
    }

    public final void drawAt(Graphics g, BitmapFont font, int lineSpacing, int x, int y, int anchor) {
        drawWrappedText(g, 0, font, lineSpacing, x, y, anchor);
    }

    /**
     * Draws the rows that wrapChars stored for pageIndex, starting at y and stepping lineSpacing
     * per row. An out-of-range page, or a row count of 0 or less, draws nothing.
     */
    public final void drawWrappedText(Graphics g, int pageIndex, BitmapFont font, int lineSpacing, int x, int y, int anchor) {
        if (pageIndex >= this.maxPages || pageIndex < 0 || this.pageLineCounts[pageIndex] <= 0) {
            return;
        }
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        int currentY = y;
        int clipTop = g.getClipY();
        int clipHeightVal = g.getClipHeight();
        int lineHeight = font.height;
        int viewTop = clipTop;
        int viewBottom = clipTop + clipHeightVal;
        
        // only lines overlapping the clip area are drawn; stops once below it
        for (int i = 0; i < this.pageLineCounts[pageIndex]; i++) {
            // Example with the clip spanning y 100 to 200 and a 12 px font: a row at 90 draws (102
            // > 100 and 78 < 200), but a row at 215 does not (203 is not below 200).
            if (currentY + lineHeight > viewTop && currentY - lineHeight < viewBottom) {
                font.drawChars(g, this.pageText[pageIndex][i], 0, 60, x, currentY, anchor);
            }
            // Rows go top to bottom, so once one lies fully below the clip no later row can be
            // visible.
            if (currentY - lineHeight > viewBottom) {
                return;
            }
            currentY += lineSpacing;
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Positions the widget by the top-left corner that alignPoint computes from the anchor, then
     * paints it there.
     */
    public final void drawWidget(Graphics g, Widget widget, int x, int y, int anchor) {
        int[] position = alignPoint(x, y, widget.getWidth(), widget.getHeight(), anchor);
        widget.setPosition(position[0], position[1]);
        widget.paint(g);
    }

    /**
     * Turns an anchored point into a top-left corner using the MIDP Graphics bits: HCENTER (1) and
     * RIGHT (8) shift x, VCENTER (2) and BOTTOM (32) shift y, and LEFT or TOP leave it. Example: x
     * 100, width 40 and anchor 3 give x 80; y 50 with height 20 gives 40.
     */
    public static int[] alignPoint(int x, int y, int width, int height, int anchor) {
        int[] result = new int[2];
        result[0] = x;
        result[1] = y;
        
        if ((anchor & 1) != 0) {
            result[0] -= width >> 1;
        } else if ((anchor & 8) != 0) {
            result[0] -= width;
        }
        
        if ((anchor & 2) != 0) {
            result[1] -= height >> 1;
        } else if ((anchor & 32) != 0) {
            result[1] -= height;
        }
        
        return result;
    }

    /**
     * Wraps lines[lineIndex] into page 0 through wrapText, which first cuts the buffers back to
     * one page.
     */
    public final int layoutItem(int lineIndex, BitmapFont font, int maxWidth) {
        return wrapText(this.lines[lineIndex], font, maxWidth);
    }

    public final int layoutItemAt(int lineIndex, int pageIndex, BitmapFont font, int maxWidth) {
        return wrapTextAt(this.lines[lineIndex], pageIndex, font, maxWidth);
    }

    public final int measureLine(int index, BitmapFont font) {
        return measureString(this.lines[index], font);
    }

    public static int measureString(String text, BitmapFont font) {
        return font.getTextWidth(text);
    }

    /**
     * Collapses the buffers to one page, reallocating only if there were more, then wraps the
     * whole string into page 0 and returns the row count stored there.
     */
    public final int wrapText(String text, BitmapFont font, int maxWidth) {
        setPageCount(1);
        this.pageLineCounts[0] = wrapChars(text.toCharArray(), 0, 0, text.length(), font, maxWidth, 0);
        return this.pageLineCounts[0];
    }

    public final int wrapTextAt(String text, int pageIndex, BitmapFont font, int maxWidth) {
        // An out-of-range page marks page 0 with -1, so getLineCount also reports -1 and
        // drawWrappedText skips page 0.
        if (pageIndex >= this.maxPages || pageIndex < 0) {
            this.pageLineCounts[0] = -1;
            return -1;
        }
        this.pageLineCounts[pageIndex] = wrapChars(text.toCharArray(), pageIndex, 0, text.length(), font, maxWidth, 0);
        return this.pageLineCounts[pageIndex];
    }

    // Splits the text into lines no wider than maxWidth, breaking at '|', ' ', '-' or '/'.
    private int wrapChars(char[] chars, int pageIndex, int start, int length, BitmapFont font, int maxWidth, int startLine) {
        boolean hasMoreContent, forceBreak;
        // Rows are written at startLine + currentLine; rows at index 100 or beyond are neither
        // stored nor counted.
        int currentLine = 0;
        int lineStart = start;
        int measuredWidth = 0;
        int lineEnd = 0;
        
        do {
            int breakCount = 0;
            int nextSpacePos = lineStart;
            
            // Scans forward one char at a time, measuring the text from lineStart up to but not
            // including nextSpacePos, and remembers the last break point that still fit.
            for (forceBreak = false; nextSpacePos < start + length; ++nextSpacePos) {
                int chunkWidth = font.measureChars(chars, lineStart, nextSpacePos - lineStart);
                if (chunkWidth <= maxWidth) {
                    // Only break characters and the final character are candidates; any other char
                    // just extends the chunk.
                    if (chars[nextSpacePos] != '|' && chars[nextSpacePos] != ' ' && chars[nextSpacePos] != '-' && nextSpacePos != start + length - 1 && chars[nextSpacePos] != '/') continue;
                    measuredWidth = chunkWidth;
                    lineEnd = nextSpacePos;
                    ++breakCount;
                    // A '-' or '/' stays on the current line, and so does the final character, so
                    // its width is added and lineEnd moves past it; a space or '|' is left out of
                    // the line.
                    if (chars[nextSpacePos] == '-' || nextSpacePos == start + length - 1 || chars[nextSpacePos] == '/') {
                        measuredWidth += font.getCharWidth(chars[nextSpacePos]);
                        ++lineEnd;
                    }
                    // '|' ends the line right here even if more text would fit.
                    if (chars[nextSpacePos] == '|') break;
                    continue;
                } else if (breakCount == 0) {
                    chunkWidth = font.measureChars(chars, lineStart, --nextSpacePos - lineStart);
                    measuredWidth = chunkWidth;
                    lineEnd = nextSpacePos;
                    forceBreak = true;
                    break;
                }
                // Too wide after at least one break point, so the last recorded break is kept.
                break;
            }
            
            // A recorded break means another pass follows. A '|' at the start of a line leaves
            // measuredWidth 0, so the second test keeps the loop going for that empty line.
            // Otherwise the rest of the text becomes the final row.
            if (measuredWidth != 0 || lineEnd < start + length - 1 && chars[lineEnd] == '|') {
                hasMoreContent = true;
            } else {
                font.measureChars(chars, lineStart, start + length - lineStart);
                lineEnd = start + length;
                hasMoreContent = false;
            }
            
            int charIndex = 0;
            int sourceIndex = lineStart;
            // A row holds at most 60 chars, including the 0 terminator written after the copy.
            if (startLine + currentLine < 100) {
                while (sourceIndex < lineEnd) {
                    this.pageText[pageIndex][startLine + currentLine][charIndex++] = chars[sourceIndex++];
                }
                this.pageText[pageIndex][startLine + currentLine++][charIndex] = 0;
            }
            
            // The next row skips the break char (space or '|'). After a '-', a '/' or a forced
            // cut, lineEnd already points at the first unplaced char, so the decrement keeps that
            // char.
            lineStart = lineEnd + 1;
            if (lineEnd > start && (chars[lineEnd - 1] == '-' || chars[lineEnd - 1] == '/' || forceBreak)) {
                --lineStart;
            }
            
            measuredWidth = 0;
            lineEnd = lineStart;
        } while (hasMoreContent);
        
        // Example: for "ab cd" with room for all of it, the first pass records the space and then
        // the final 'd' (lineEnd 5) and stores row 0 as "ab cd". The next pass finds nothing left
        // and stores an empty row 1, so currentLine is 2 and 1 is returned. Empty text stores one
        // empty row and returns 0.
        return currentLine - 1;
    }

    /**
     * Rows on page 0, or -1 after a failed wrapTextAt.
     */
    public final int getLineCount() {
        return this.pageLineCounts[0];
    }

    public final int getLineCountAt(int index) {
        if (index >= this.maxPages || index < 0) {
            return -1;
        }
        return this.pageLineCounts[index];
    }

    /**
     * Sums every page, so a -1 left by a failed wrapTextAt lowers the total by one.
     */
    public final int getTotalLines() {
        int total = 0;
        for (int i = 0; i < this.pageLineCounts.length; i++) {
            total += this.pageLineCounts[i];
        }
        return total;
    }

    public final void paintMainText(Graphics g) {
        drawDim(g, this.alpha, 0);
    }

    
    /**
     * One and a half font heights, e.g. a 12 px font gives 18; used as the soft-key bar height and
     * subtracted from panel heights.
     */
    public final int getRowHeight() {
        return this.font.height + (this.font.height >> 1);
    }

    
    /**
     * Id 0 means no label on that side; the labels sit one sixteenth of the width in from each
     * edge, vertically centered in the bar.
     */
    public final void paintSoftKeys(Graphics g, int leftSoftKey, int rightSoftKey) {
        int rowHeight = getRowHeight();
        paintBottomBar(g, rowHeight);
        int barMidY = getHeight() - (rowHeight >> 1);
        
        if (leftSoftKey != 0) {
            drawLine(g, leftSoftKey, this.font, getWidth() >> 4, barMidY, Graphics.VCENTER | Graphics.LEFT);
        }
        
        if (rightSoftKey != 0) {
            drawLine(g, rightSoftKey, this.font, getWidth() - (getWidth() >> 4), barMidY, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Draws a bar barHeight tall at the bottom: a 1 px amber line, a 1 px blue line, then the dark
     * fill.
     */
    private void paintBottomBar(Graphics g, int barHeight) {
        int height = getHeight();
        int width = getWidth();
        
        g.setColor(0xff, 0xc0, 0x00);
        g.fillRect(0, height - barHeight, width, 1);
        g.setColor(0x2b, 0x48, 0x8d);
        g.fillRect(0, height - barHeight + 1, width, 1);
        g.setColor(0x1a, 0x2b, 0x52);
        g.fillRect(0, height - barHeight + 2, width, barHeight - 2);
    }

    public final void paintCentered(Graphics g) {
        // Centers the page-0 text block in the content panel below the panel's top padding; the
        // text must already be wrapped (wrapText or layoutItem), since getLineCount reads page 0.
        int y = layoutBody(g) + ((getContentHeight() >> 1) - (getLineCount() * this.font.height >> 1));
        int x = getWidth() >> 1;
        drawAt(g, this.font, this.font.height + 2, x, y, 3);
    }

    /**
     * Reallocates only when the count changes and is positive. New buffers start with every count
     * at 0, while an equal count keeps the existing text.
     */
    public final void setPageCount(int newMax) {
        if (newMax != this.maxPages && newMax > 0) {
            this.maxPages = newMax;
            this.pageLineCounts = new int[this.maxPages];
            this.pageText = new char[this.maxPages][100][60];
        }
    }

    
    /**
     * Lays out the options menu: labels start at barX, and rows 70 and 61 add the volume bar or
     * the sound on/off value to their right.
     */
    private void paintMenu(Graphics g) {
        int height = getHeight();
        int rowHeight = getRowHeight();
        int limitHeight = height - rowHeight;
        // labelWidth (64) is passed as the title id, so the header shows lines[64] and the star
        // row; the first row sits two star heights below.
        int y = drawPanelFull(g, this.labelWidth, getContentX(), 0, getContentWidth(), limitHeight);
        this.cursorY = y + this.starImage.getHeight() * 2;
        // Reset on each paint so the shrinking loop below always starts from 5 px segments.
        this.segmentWidth = 5;
        
        this.maxLabelWidth = maxWidth(this.activeMenuIds);
        this.barAreaWidth = this.segmentWidth * 10;
        // The bar row is ten segments plus two and a half arrow widths; barX centers the labels,
        // the bar and one more arrow width inside the content area.
        this.barWidth = this.barAreaWidth + this.leftArrow.getWidth() * 2 + (this.leftArrow.getWidth() >> 1);
        this.barX = getContentX() + (getContentWidth() >> 1) - (this.maxLabelWidth + this.barWidth + this.leftArrow.getWidth() >> 1);
        
        this.valueWidth = measureLine(getSoundText(), this.font);
        this.valueAreaWidth = this.valueWidth + this.leftArrow.getWidth() * 4;
        
        // shrink the volume bar until the row fits inside the panel
        while (this.maxLabelWidth + this.barWidth + this.leftArrow.getWidth() >= getContentWidth() - getPadding() * 2) {
            // Each step takes 1 px off every segment, or 10 px off the bar, and also drops the
            // half-arrow gap from barWidth.
            this.segmentWidth--;
            this.barAreaWidth = this.segmentWidth * 10;
            this.barWidth = this.barAreaWidth + this.leftArrow.getWidth() * 2;
            this.barX = getContentX() + (getContentWidth() >> 1) - (this.maxLabelWidth + this.barWidth + this.leftArrow.getWidth() >> 1);
        }
        
        for (int i = 0; i < this.activeMenuIds.length; i++) {
            // The selected row gets a highlight strip one font height tall, centered on cursorY,
            // and its label uses selectedFont.
            if (i == this.selectedIndex) {
                int highlightX = getContentX() + getPadding();
                int highlightY = this.cursorY - (this.font.height >> 1);
                int highlightW = getContentWidth() - getPadding() * 2;
                g.setColor(1875456);
                g.fillRect(highlightX, highlightY, highlightW, this.font.height);
                drawLine(g, this.activeMenuIds[i], this.selectedFont, this.barX, this.cursorY, Graphics.VCENTER | Graphics.LEFT);
            } else {
                drawLine(g, this.activeMenuIds[i], this.font, this.barX, this.cursorY, Graphics.VCENTER | Graphics.LEFT);
            }
            
            if (this.activeMenuIds[i] == 70) {
                paintSlider(g, this.cursorY);
            }
            
            if (this.activeMenuIds[i] == 61) {
                // The value group is the left arrow, one arrow-width gap, the text, another gap
                // and the right arrow, which is the text plus four arrow widths (valueAreaWidth);
                // it is centered on the middle of the bar span.
                int arrowX = this.barX + this.maxLabelWidth + this.leftArrow.getWidth() + (this.barWidth >> 1) - (this.valueAreaWidth >> 1);
                int arrowRightX = arrowX + this.leftArrow.getWidth() + this.leftArrow.getWidth();
                int iconX = arrowRightX + this.valueWidth + this.leftArrow.getWidth();
                
                g.drawImage(this.leftArrow, arrowX, this.cursorY, Graphics.VCENTER | Graphics.LEFT);
                drawLine(g, getSoundText(), this.font, arrowRightX, this.cursorY, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(this.rightArrow, iconX, this.cursorY, Graphics.VCENTER | Graphics.LEFT);
            }
            
            // The row pitch is height/32 plus half a font height plus 1; e.g. a 320 px screen and
            // a 12 px font give 10 + 6 + 1 = 17.
            this.cursorY += (height >> 5) + (this.font.height >> 1) + 1;
        }
        
        // When paintByState calls this, it paints the soft keys again afterwards, so its own
        // choice is what stays on screen.
        if (this.selectedIndex == 0) {
            paintSoftKeys(g, 87, 88);
        } else {
            paintSoftKeys(g, 0, 88);
        }
    }

    /**
     * Draws arrows on both sides of ten segments; a segment is filled amber while its index is
     * below volume / 10, so volume 45 fills 4 and the rest stay grey.
     */
    public final void paintSlider(Graphics g, int centerY) {
        int arrowX = this.barX + this.maxLabelWidth + this.leftArrow.getWidth();
        int barStartX = arrowX + this.leftArrow.getWidth() + (this.leftArrow.getWidth() >> 1);
        int arrowRightX = barStartX + this.barAreaWidth + (this.leftArrow.getWidth() >> 1);
        
        g.drawImage(this.rightArrow, arrowRightX, centerY, Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(this.leftArrow, arrowX, centerY, Graphics.VCENTER | Graphics.LEFT);
        
        for (int i = 0; i < 10; i++) {
            if (i >= this.gameState.volume / 10) {
                g.setColor(0, 0, 0);
                g.fillRect(barStartX + i * this.segmentWidth, centerY - 5, this.segmentWidth, 10);
                g.setColor(100, 100, 100);
                g.fillRect(barStartX + i * this.segmentWidth + 1, centerY - 4, this.segmentWidth - 2, 8);
            } else {
                g.setColor(0, 0, 0);
                g.fillRect(barStartX + i * this.segmentWidth, centerY - 5, this.segmentWidth, 10);
                g.setColor(255, 191, 0);
                g.fillRect(barStartX + i * this.segmentWidth + 1, centerY - 4, this.segmentWidth - 2, 8);
            }
        }
    }

    public final int getSoundText() {
        return this.gameState.soundEnabled ? 84 : 85;
    }

    public final int layoutBody(Graphics g) {
        // Draws the untitled content panel and returns the y just inside it (top plus padding).
        return layoutBodyAt(g, -1);
    }

    public final int layoutBodyAt(Graphics g, int titleIndex) {
        int width = getContentWidth();
        int height = getContentHeight();
        return drawPanelFull(g, titleIndex, getContentX(), getTopOffset(), width, height);
    }

    public final int getContentWidth() {
        // supportsPointer returns true, so the width is seven eighths of the screen: 240 gives
        // 210.
        if (supportsPointer()) {
            return getWidth() - (getWidth() >> 3);
        }
        return getWidth() - (getWidth() >> 2) - (getWidth() >> 3) + this.font.height;
    }

    public final int getContentHeight() {
        return getHeight() - getRowHeight();
    }

    public final int getContentX() {
        // The shift applies after the subtraction: (240 - 210) >> 1 = 15, which centers the
        // content area.
        return getWidth() - getContentWidth() >> 1;
    }

    public static int getTopOffset() {
        return 0;
    }

    public static int getPadding() {
        return 3;
    }

    public final int drawPanel(Graphics g, int x, int y, int width, int height) {
        return drawPanelFull(g, -1, x, y, width, height);
    }

    /**
     * Draws a black frame with three nested blue-toned rectangles, each inset 1 px, and returns
     * the y where content may begin, also stored in lastY. Its own saveClip overwrites whatever a
     * caller saved.
     */
    public final int drawPanelFull(Graphics g, int title, int x, int y, int width, int height) {
        saveClip(g);
        
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, height);
        g.setColor(36, 61, 120);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(43, 73, 141);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(26, 43, 82);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        
        int padding = getPadding();
        // A negative title draws only the frame and returns y plus padding.
        if (title >= 0) {
            int lineHeight = this.selectedFont.height;
            int titleX = x + (width - ((this.starImage.getWidth() + 3) * 6 - 3) >> 1);
            // The title's center line sits the padding plus three quarters of the selectedFont
            // height below the top, used with a VCENTER anchor.
            int baseY = y + padding + (lineHeight >> 1) + (lineHeight >> 2);
            
            this.itemWidth[0] = measureLine(title, this.font);
            
            int textAnchor;
            // Titles wider than the inner width are left-aligned at the padding and
            // marquee-scrolled by scrollPx[0]; narrower ones are centered on the screen.
            if (this.itemWidth[0] > getContentWidth() - padding * 2) {
                textAnchor = Graphics.VCENTER | Graphics.LEFT;
                this.itemX = getContentX() + padding;
            } else {
                textAnchor = Graphics.HCENTER | Graphics.VCENTER;
                this.itemX = getWidth() >> 1;
            }
            
            // Clips horizontally to the panel interior so a scrolling title does not spill over
            // the frame.
            g.setClip(x + padding, y, width - padding * 2, height);
            
            // a title wider than the panel scrolls, with a second copy following it
            if (this.itemWidth[0] > getContentWidth() - padding * 2) {
                // The trailing copy is offset from the first by contentX + contentWidth + half the
                // title width, and moves left with it as scrollPx[0] falls.
                this.valueX[0] = getContentX() + getContentWidth() + this.itemX + (this.itemWidth[0] >> 1) + this.scrollPx[0];
                drawLine(g, title, this.selectedFont, this.itemX + this.scrollPx[0], baseY, textAnchor);
                if (this.scrollPx[0] < this.itemWidth[0] >> 1) {
                    drawLine(g, title, this.selectedFont, this.valueX[0], baseY, textAnchor);
                }
            } else {
                drawLine(g, title, this.selectedFont, this.itemX, baseY, textAnchor);
            }
            
            // Restores the clip saved at the top of this method, so the stars and the caller are
            // not cut by the title clip.
            restoreClip(g);
            // Moves down one and three quarters title heights to the star row; the y returned lies
            // below the stars.
            baseY += lineHeight + (lineHeight >> 1) + (lineHeight >> 2);
            
            // Six star images in a row, 3 px apart.
            for (int i = 0; i < 6; i++) {
                g.drawImage(this.starImage, titleX, baseY, Graphics.TOP | Graphics.LEFT);
                titleX += this.starImage.getWidth() + 3;
            }
            
            baseY += this.starImage.getHeight();
            this.lastY = baseY;
            return baseY;
        }
        
        this.lastY = y + getPadding();
        return this.lastY;
    }

    public static void drawProgressBar(Graphics g, int x, int y, int totalWidth, int progress) {
        // Fills totalWidth * progress / 100 pixels (6553600 is 100 << 16 for the fixed-point
        // division), e.g. 200 px at 30 gives 60, and the rest is grey. The bar is 4 px tall: 2 px
        // light and 1 px dark in each part, then a black line.
        int filledWidth = FixedMath.div(totalWidth * progress << 16, 6553600) >> 16;
        
        g.setColor(0x00ffc000);
        g.fillRect(x, y, filledWidth, 2);
        g.setColor(0x00cf4c00);
        g.fillRect(x, y + 2, filledWidth, 1);
        g.setColor(0x00535353);
        g.fillRect(x + filledWidth, y, totalWidth - filledWidth, 2);
        g.setColor(0x001b1b1b);
        g.fillRect(x + filledWidth, y + 2, totalWidth - filledWidth, 1);
        g.setColor(0, 0, 0);
        g.fillRect(x, y + 3, totalWidth, 1);
    }

    public final void paintList(Graphics g) {
        paintRows(g);
    }

    /**
     * Draws the list panel titled by id 69, then centers the tabIds rows in the space left below
     * its star row.
     */
    public final void paintRows(Graphics g) {
        int contentHeight = getHeight() - getRowHeight();
        int panelBottom = drawPanelFull(g, 69, getContentX(), 0, getContentWidth(), contentHeight);
        int contentStartY = 0; 
        int panelHeight = panelBottom - contentStartY;
        int padding = getPadding();
        // contentStartY is 0, so panelHeight is just the y returned by the panel.
        int availableHeight = contentHeight - panelHeight - padding * 2;
        // The block height used for centering is estimated with titleFont, while the rows
        // themselves step by font.height + 1.
        int totalRowHeight = this.tabIds.length * (this.titleFont.height + 1);
        this.cursorY = panelBottom + (availableHeight >> 1) - (totalRowHeight >> 1);
        
        for (int i = 0; i < this.tabIds.length; i++) {
            if (i == this.selectedIndex) {
                g.setColor(1875456);
                g.fillRect(getContentX() + getPadding(), this.cursorY, getContentWidth() - getPadding() * 2, this.font.height);
                drawLine(g, this.tabIds[i], this.selectedFont, getWidth() >> 1, this.cursorY, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawLine(g, this.tabIds[i], this.font, getWidth() >> 1, this.cursorY, Graphics.HCENTER | Graphics.TOP);
            }
            this.cursorY += this.font.height + 1;
        }
    }

    
    /**
     * The left soft key (87) is hidden when the selected option is the sound (61) or volume (70)
     * row, or when the selected list entry equals gameState.language; the centered-text states use
     * ids 90 and 91.
     */
    public final void paintByState(Graphics g) {
        if (this.viewState == 0) {
            paintMenu(g);
            if (this.activeMenuIds[this.selectedIndex] == 61 || this.activeMenuIds[this.selectedIndex] == 70) {
                paintSoftKeys(g, 0, 88);
            } else {
                paintSoftKeys(g, 87, 88);
            }
        } else if (this.viewState == 1) {
            paintList(g);
            if (this.selectedIndex == this.gameState.language) {
                paintSoftKeys(g, 0, 88);
            } else {
                paintSoftKeys(g, 87, 88);
            }
        } else if (this.viewState == 2 || this.viewState == 3) {
            paintCentered(g);
            paintSoftKeys(g, 90, 91);
        }
    }

    /**
     * subState picks the mode: 0 draws the scrollable item list, and any other value draws the
     * page of the selected item through paintPage.
     */
    public final void paintDetail(Graphics g) {
        saveClip(g);
        
        if (this.subState == 0) {
            paintSoftKeys(g, 87, 88);
            int contentHeight = getHeight() - getRowHeight();
            this.cursorY = drawPanelFull(g, 66, getContentX(), 0, getContentWidth(), contentHeight);
            g.setColor(255, 255, 0);
            this.cursorY += this.starImage.getHeight();
            
            int topImgHeight = AssetCache.getImage(24).getHeight();
            // topY must be set before updateVisibleIds runs, because that method uses it to
            // compute visibleCount.
            this.topY = this.cursorY + (topImgHeight >> 1);
            updateVisibleIds();
            
            // Scroll markers appear only when the list is longer than the window: 24 at the top if
            // scrolled down, 25 at the bottom if more items follow.
            if (this.visibleCount < this.visibleIds.length) {
                if (this.scrollStart > 0) {
                    g.drawImage(AssetCache.getImage(24), getWidth() >> 1, this.topY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (this.scrollStart < this.visibleIds.length - this.visibleCount) {
                    g.drawImage(AssetCache.getImage(25), getWidth() >> 1, this.bottomY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            
            // The window holds whole rows centered between topY and bottomY; the clip below cuts
            // anything outside it.
            int visibleLines = computeVisibleLines(this.topY, this.bottomY);
            int listHeight = visibleLines * this.font.height;
            int listY = this.topY + (this.bottomY - this.topY >> 1) - (listHeight >> 1);
            this.cursorY = listY;
            
            g.setClip(getContentX() + getPadding(), listY, getContentWidth() - getPadding() * 2, listHeight);
            
            for (int i = 0; i < this.visibleCount; i++) {
                // Each drawn item is offset by scrollStart, while selectedIndex is compared with
                // the window position i.
                this.itemWidth[0] = measureLine(this.visibleIds[i + this.scrollStart], this.font);
                
                int textAnchor;
                if (this.itemWidth[0] > getContentWidth() - getPadding() * 2) {
                    textAnchor = Graphics.TOP | Graphics.LEFT;
                    this.itemX = getContentX() + getPadding();
                } else {
                    textAnchor = Graphics.HCENTER | Graphics.TOP;
                    this.itemX = getWidth() >> 1;
                }
                
                if (i == this.selectedIndex) {
                	g.setColor(1875456);
                	g.fillRect(getContentX() + getPadding(), this.cursorY, getContentWidth() - getPadding() * 2, this.font.height);
                	
                	this.focusWidth = measureLine(this.visibleIds[i + this.scrollStart], this.font);
                	
                	// A selected label wider than the inner width marquees with scrollPx[0] and a
                	// trailing copy, the same way as a long panel title.
                	if (this.focusWidth > getContentWidth() - getPadding() * 2) {
                		this.valueX[0] = getContentX() + getContentWidth() + this.itemX + (this.focusWidth >> 1) + this.scrollPx[0];
                		drawLine(g, this.visibleIds[i + this.scrollStart], this.selectedFont, this.itemX + this.scrollPx[0], this.cursorY, textAnchor);
                		
                		if (this.scrollPx[0] < this.focusWidth >> 1) {
                			drawLine(g, this.visibleIds[i + this.scrollStart], this.selectedFont, this.valueX[0], this.cursorY, textAnchor);
                		}
                	} else {
                		drawLine(g, this.visibleIds[i + this.scrollStart], this.selectedFont, this.itemX, this.cursorY, textAnchor);
                	}
                } else {
                	drawLine(g, this.visibleIds[i + this.scrollStart], this.font, this.itemX, this.cursorY, textAnchor);
                }
                this.cursorY += this.font.height;
            }
        } else {
            int pageId = this.visibleIds[this.selectedIndex + this.scrollStart];
            paintPage(g, pageId);
        }
        
        restoreClip(g);
        // Leaves itemWidth[0] holding the selected row's width (focusWidth) rather than the last
        // row measured in the loop, so advanceScroll(0) and getScrollLimit(0) work on the focused
        // label.
        this.itemWidth[0] = this.focusWidth;
    }

    
    /**
     * Shows the wrapped text under a panel titled pageId, between scroll markers, shifted up by
     * scrollOffsetY; drawWrappedText skips rows outside the clip window.
     */
    public final void paintPage(Graphics g, int pageId) {
        saveClip(g);
        paintSoftKeys(g, 0, 88);
        int panelHeight = getHeight() - getRowHeight();
        this.topY = drawPanelFull(g, pageId, getContentX(), 0, getContentWidth(), panelHeight) + this.starImage.getHeight();
        
        if (this.scrollIndex > 0) {
            g.drawImage(AssetCache.getImage(24), getWidth() >> 1, this.topY, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // Recomputes maxScroll from the total wrapped rows and the topY and bottomY fields as they
        // stand at this point.
        updateScrollRange();
        int bottomImgHeight = AssetCache.getImage(25).getHeight();
        this.bottomY = getHeight() - getRowHeight() - bottomImgHeight * 2;
        
        if (this.scrollIndex < this.maxScroll) {
            g.drawImage(AssetCache.getImage(25), getWidth() >> 1, this.bottomY, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        int visibleLines = computeVisibleLines(this.topY, this.bottomY);
        this.scrollAreaHeight = visibleLines * this.font.height;
        int listY = this.topY + (this.bottomY - this.topY >> 1) - (this.scrollAreaHeight >> 1);
        // Example: after three downward scroll steps with a 12 px font, the text starts 36 px
        // above the window top.
        int textY = listY - this.scrollOffsetY;
        
        g.setClip(getContentX(), listY, getContentWidth(), this.scrollAreaHeight);
        drawAt(g, this.font, this.font.height, getWidth() >> 1, textY, Graphics.HCENTER | Graphics.TOP);
        
        restoreClip(g);
    }

    /**
     * maxScroll is the total rows minus the rows that fit, floored at 0; e.g. 30 rows with 17
     * fitting gives 13.
     */
    public final void updateScrollRange() {
        this.lineCount = getTotalLines();
        int visibleLines = (this.bottomY - this.topY - AssetCache.getImage(25).getHeight() * 2) / this.font.height;
        this.maxScroll = this.lineCount - visibleLines;
        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }
    }

    public final void updateScrollRange(int top, int bottom) {
        this.lineCount = getTotalLines();
        int visibleLines = (bottom - top - AssetCache.getImage(25).getHeight() * 2) / this.font.height;
        this.maxScroll = this.lineCount - visibleLines;
        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }
    }

    /**
     * Counts the rows that fit between top and bottom after leaving room for two marker heights,
     * e.g. top 60, bottom 280, 8 px markers and a 12 px font give (220 - 16) / 12 = 17. It also
     * refreshes lineCount.
     */
    public final int computeVisibleLines(int top, int bottom) {
        this.lineCount = getTotalLines();
        return (bottom - top - AssetCache.getImage(25).getHeight() * 2) / this.font.height;
    }

    public final void scroll(boolean up) {
        scroll(up, 0);
    }

    /**
     * Moves the page text one font height per call, bounded by 0 and maxScroll + extraLines; at
     * either bound nothing changes. paintPage reads scrollOffsetY, and scrollOffset changes in
     * step with it.
     */
    public final void scroll(boolean up, int extraLines) {
        if (up) {
            if (this.scrollIndex > 0) {
                this.scrollOffsetY -= this.font.height;
                this.scrollOffset -= this.font.height;
                this.scrollIndex--;
                return;
            }
        } else if (this.scrollIndex < this.maxScroll + extraLines) {
            this.scrollOffsetY += this.font.height;
            this.scrollOffset += this.font.height;
            this.scrollIndex++;
        }
    }

    /**
     * Draws frameImage anchored at (x, y), clipped to its bounds, with the value centered inside
     * it in digitFont; nothing happens without a frame image.
     */
    public final void paintImageBox(Graphics g, int x, int y, int value, int anchor) {
        if (this.frameImage != null) {
            saveClip(g);
            int frameWidth = this.frameImage.getWidth();
            int frameHeight = this.frameImage.getHeight();
            int[] coords = alignPoint(x, y, frameWidth, frameHeight, anchor);
            
            g.setClip(coords[0], coords[1] + 0, frameWidth, frameHeight);
            g.drawImage(this.frameImage, coords[0], coords[1] + 0, Graphics.TOP | Graphics.LEFT);
            
            // zero-pad the value to five digits
            StringBuffer sb = new StringBuffer(String.valueOf(value));
            // Values of five or more digits get no padding and are not cut: 42 becomes 00042, and
            // 123456 stays as it is.
            int padding = 5 - sb.length();
            
            for (int i = 0; i < padding; i++) {
                // insert(0, 0) inserts the int 0 as the text "0".
                sb.insert(0, 0);
            }
            
            String numStr = sb.toString();
            int digitWidth = measureString(numStr, this.digitFont);
            // Centers the digits between the frame's left and right insets from
            // GameTables.frameInsets.
            int textX = coords[0] + GameTables.frameInsets[0] + (frameWidth - GameTables.frameInsets[0] - GameTables.frameInsets[1] >> 1);
            int textY = coords[1] + (frameHeight >> 1) + 0;
            
            drawString(g, sb.toString(), this.digitFont, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
            restoreClip(g);
        }
    }

    /**
     * Rebuilds the filtered id list and bottomY, then fits visibleCount between topY and bottomY,
     * capped at the list length.
     */
    private void updateVisibleIds() {
        this.visibleIds = filterVisibleIds();
        int bottomImgHeight = AssetCache.getImage(25).getHeight();
        this.bottomY = getHeight() - getRowHeight() - bottomImgHeight * 2;
        this.visibleCount = (this.bottomY - this.topY - AssetCache.getImage(25).getHeight() * 2) / this.font.height;
        if (this.visibleCount > this.visibleIds.length) {
            this.visibleCount = this.visibleIds.length;
        }
    }

    /**
     * Moves the selection inside the window first and scrolls the window only at its edges. With 5
     * ids and 3 visible, pressing down at index 2 raises scrollStart, up to at most 2.
     */
    public final void moveSelection(boolean up) {
        if (up) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else if (this.scrollStart > 0) {
                this.scrollStart--;
            }
        }
        
        if (!up) {
            if (this.selectedIndex < this.visibleCount - 1) {
                this.selectedIndex++;
            } else if (this.scrollStart < this.visibleIds.length - this.visibleCount) {
                this.scrollStart++;
            }
        }
    }

    /**
     * Leaves scrollStart unchanged.
     */
    public final void resetSelection() {
        this.selectedIndex = 0;
    }

    /**
     * Draws a label in the given font. If it is wider than the inner width, it is left-aligned and
     * offset by scrollPx[slot]; the width is always measured with this.font, whatever font is
     * passed.
     */
    public final void drawSelectable(Graphics g, int lineIndex, int y, BitmapFont font, int slot) {
        this.itemWidth[slot] = measureLine(lineIndex, this.font);
        
        int textAnchor;
        if (this.itemWidth[slot] > getContentWidth() - getPadding() * 2) {
            textAnchor = Graphics.TOP | Graphics.LEFT;
            this.itemX = getContentX() + getPadding();
        } else {
            textAnchor = Graphics.HCENTER | Graphics.TOP;
            this.itemX = getWidth() >> 1;
        }
        
        if (this.itemWidth[slot] > getContentWidth() - getPadding() * 2) {
            this.valueX[slot] = getContentX() + getContentWidth() + this.itemX + (this.itemWidth[slot] >> 1) + this.scrollPx[slot];
            drawLine(g, lineIndex, font, this.itemX + this.scrollPx[slot], y, textAnchor);
        } else {
            drawLine(g, lineIndex, font, this.itemX, y, textAnchor);
        }
    }

    public final void shiftLeft() {
        this.sliderX--;
    }

    public final void shiftRight() {
        this.sliderX = getWidth() + this.sliderX;
    }

    /**
     * Marquee tick for one slot: until the label reaches its limit (getScrollLimit, negative for a
     * too-wide label), it moves left by a time-based step. Returns true and restarts at 0 with a
     * fresh 1500 countdown once the limit is reached and timeLeft has run out.
     */
    public final boolean advanceScroll(int index, long delta) {
        if (this.scrollPx[index] >= getContentWidth() - getPadding() * 2 - this.itemWidth[index]) {
            // step grows with the elapsed time, at least one pixel
            int increment = (int) delta << 16;
            // The constants are 1000 << 16 and 20 << 16, so with 16.16 fixed point the step is
            // delta * 20 / 1000 pixels, at least 1; 100 ms gives 2 px.
            int maxIncrement = FixedMath.div(increment, 65536000);
            int maxValue = FixedMath.mul(maxIncrement, 1310720);
            int maxVal = Math.max(maxValue >> 16, 1);
            // A step larger than the whole overflow (-limit) drops to 0; e.g. a limit of -96
            // allows steps of up to 96 px.
            if (maxVal > -(getContentWidth() - getPadding() * 2 - this.itemWidth[index])) {
                maxVal = 0;
            }
            this.scrollPx[index] -= maxVal;
        }
        
        // For a label that fits, the limit is not negative, so this fires only when the timer runs
        // out.
        if (this.scrollPx[index] <= getContentWidth() - getPadding() * 2 - this.itemWidth[index] && this.timeLeft[index] <= 0) {
            this.scrollPx[index] = 0;
            this.timeLeft[index] = 1500;
            return true;
        }
        return false;
    }

    public final void resetScrollPx(int index) {
        this.scrollPx[index] = 0;
    }

    public final int getScrollPx(int index) {
        return scrollPx[index];
    }

    public final int getScrollLimit(int index) {
        int limit = getContentWidth() - getPadding() * 2 - this.itemWidth[index];
        return limit;
    }

    public final void setItemWidth(int index, int width) {
        this.itemWidth[index] = width;
    }

    /**
     * Counts down the slot's pause; advanceScroll restarts a finished marquee only after this has
     * brought timeLeft to 0 or below.
     */
    public final void decayTimer(long delta, int index) {
        this.timeLeft[index] = (int) (this.timeLeft[index] - delta);
    }

    /**
     * Slides a bottom banner in by percent, clamped to 0..100, with the title on it. With
     * backgroundImage set, the image rises from below the screen beside the text; otherwise a bar
     * two font heights tall rises alone. A percent of 0 or less draws nothing.
     */
    public final void paintBackgroundBlend(Graphics g, int title, int percent) {
        if (this.backgroundImage != null && percent > 0) {
            int alpha = Layout.clamp(percent, 0, 100);
            int imageHeight = this.backgroundImage.getHeight();
            int alphaVal = alpha << 16;
            int maxAlpha = FixedMath.div(alphaVal, 6553600);
            // scaledAlpha is imageHeight * percent / 100; e.g. a 40 px image at 50% gives 20, so
            // offsetY is 20, the bar is 30 - 20 = 10 px and the image bottom sits 20 px below the
            // screen edge. At 100% offsetY is 0 and the bar is three quarters of the image height.
            int maxVal = FixedMath.mul(imageHeight << 16, maxAlpha);
            int scaledAlpha = maxVal >> 16;
            
            int offsetY = imageHeight - scaledAlpha;
            int borderWidth = imageHeight - (imageHeight >> 2);
            int contentHeight = getHeight();
            // The title is centered in the screen width left after the image and its left margin
            // of imageHeight / 8.
            int textX = (imageHeight >> 3) + this.backgroundImage.getWidth() + (getWidth() - ((imageHeight >> 3) + this.backgroundImage.getWidth()) >> 1);
            
            g.setClip(0, 0, getWidth(), getHeight());
            paintBottomBar(g, borderWidth - offsetY);
            g.drawImage(this.backgroundImage, imageHeight >> 3, offsetY + contentHeight, Graphics.BOTTOM | Graphics.LEFT);
            drawLine(g, title, this.selectedFont, textX, offsetY + getHeight() - (borderWidth >> 1), Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        
        if (percent > 0) {
            int alpha = Layout.clamp(percent, 0, 100);
            int barHeight = this.font.height << 1;
            int alphaVal = alpha << 16;
            int maxAlpha = FixedMath.div(alphaVal, 6553600);
            int maxVal = FixedMath.mul(barHeight << 16, maxAlpha);
            int scaledAlpha = maxVal >> 16;
            
            int offsetY = barHeight - scaledAlpha;
            int textX = getWidth() >> 1;
            
            g.setClip(0, 0, getWidth(), getHeight());
            paintBottomBar(g, barHeight - offsetY);
            drawLine(g, title, this.selectedFont, textX, offsetY + getHeight() - (barHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Drops five fixed ids into an array sized itemIds.length - 5, which matches as long as each
     * of the five appears once in itemIds; the current ten ids leave 186, 188, 200, 204 and 206.
     */
    private int[] filterVisibleIds() {
        int[] temp = new int[this.itemIds.length - 5];
        int count = 0;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (this.itemIds[i] == 196 || 
                this.itemIds[i] == 209 || 
                this.itemIds[i] == 192 || 
                this.itemIds[i] == 198 || 
                this.itemIds[i] == 194) continue;
            temp[count] = this.itemIds[i];
            count++;
        }
        return temp;
    }

    public final int getVisibleId(int index) {
        return this.visibleIds[index];
    }

    /**
     * Returns the widest of the given lines measured in this.font, or 0 for an empty array.
     */
    private int maxWidth(int[] ids) {
        int maxWidth = 0;
        for (int i = 0; i < ids.length; i++) {
            int width = measureLine(ids[i], this.font);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    public final int getValueX(int index) {
        return this.valueX[index];
    }

    public final void setValueX(int index, int value) {
        this.valueX[index] = value;
    }

    public final void setItemWidthAt(int index, int width) {
        this.itemWidth[index] = width;
    }
    
    /**
     * Always true, so getContentWidth always takes the pointer-layout width.
     */
    public static boolean supportsPointer() {
        return true;
    }
}

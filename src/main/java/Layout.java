/*
 * Runs the game canvas. A thread started by the constructor ticks the current GameTask about every
 * 40 ms and feeds it the key bits gathered by keyPressed. It then repaints, drawing the ending
 * fade and the queued award banners over the task. changeScreen swaps screens: it calls onExit on
 * the old one, clears the keys and starts a new instance, and an id with no screen ends the MIDlet
 * and, with the screen null, the loop. A task is ticked and drawn only while taskIdle is true and
 * the task is active. The options, help and language handlers share MenuScreen's view, selection
 * and scroll state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The game canvas: holds the shared state, runs the current screen and turns keys into bits
public final class Layout extends MenuScreen implements Runnable {
    // pack entries: a string table per language, the glyph table, the font images, the score box
    private static final int STRINGS = 0;
    /**
     * The glyph table that all four fonts share.
     */
    private static final int GLYPHS = 8;
    /**
     * The first four entries are the normal, dim, selected and digit font images; the constructor
     * takes the last as the frame image.
     */
    private static final int[] FONT_IMAGES = {9, 10, 11, 12, 13};
    /**
     * Indexed by language level, which also picks string table STRINGS + level, so the levels run
     * 0-5.
     */
    private static final String[] LANGUAGE_CODES = {"en", "de", "fr", "es", "it", "pt"};
    /**
     * The loop sleeps whatever is left of this period after a pass, so while a pass takes under 40
     * ms the game runs at about 25 ticks a second.
     */
    private static final int FRAME_MS = 40;
    /**
     * Each award banner's whole showing; its blend rises for the first half and falls for the
     * second.
     */
    private static final int AWARD_MS = 3000;
    private static final int ENDING_MS = 2000;
    /**
     * Static so isTallScreen can answer without an instance; the constructor sets them once.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public DanceMIDlet midlet = null;
    public GmgPanel gmgPanel = null;
    public SoundPlayer soundPlayer = null;
    /**
     * Read by the loop thread and by paint. While false the task is neither ticked nor drawn, the
     * screen is painted black, and hideNotify leaves the task alone.
     */
    public volatile boolean taskIdle = true;
    public boolean dialogShown = false;
    private BitmapFont dimFont = null;
    /**
     * Written by changeScreen, which key and notify callbacks can reach, and read by the loop;
     * null ends the loop.
     */
    private volatile GameTask screen = null;
    /**
     * The OR of every key bit pressed since the last clear. The handlers clear it, or the same
     * bits are handed to the task again on every tick.
     */
    private int keys = 0;
    /**
     * While false, queued awards wait and none is shown.
     */
    private boolean resultMode = true;
    private Vector awards = new Vector();
    /**
     * 0 means the head banner has not started; paint sets it on the first frame that shows it.
     */
    private long awardStart = 0;
    /**
     * -1 means no ending fade is running.
     */
    private long endingStart = -1;

    public Layout(DanceMIDlet midlet) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        this.gmgPanel = new GmgPanel(this);
        this.soundPlayer = new SoundPlayer();
        // The glyph table and images must be in the cache before createFont fetches them.
        AssetCache.loadFont(GLYPHS);
        AssetCache.loadImages(FONT_IMAGES, false);
        this.font = createFont(FONT_IMAGES[0]);
        this.dimFont = createFont(FONT_IMAGES[1]);
        this.selectedFont = createFont(FONT_IMAGES[2]);
        this.digitFont = createFont(FONT_IMAGES[3]);
        this.titleFont = this.selectedFont;
        this.frameImage = AssetCache.getImage(FONT_IMAGES[4]);
        this.viewState = 0;
        this.subState = 0;
        this.visibleIds = new int[0];
        this.gameState = new GameState(this);
        this.gameState.loadOptions();
        this.gameState.loadGame();
        // A screen must be set before the thread starts, because run's loop ends as soon as the
        // screen is null.
        changeScreen(2);
        new Thread(this).start();
    }

    // glyph rows are indexed by character code
    private BitmapFont createFont(int imageId) {
        // An identity set: character code i maps to glyph row i, so only codes 0-255 have glyphs.
        char[] chars = new char[256];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) i;
        }
        BitmapFont bitmapFont = new BitmapFont(AssetCache.getImage(imageId), AssetCache.getFont(GLYPHS), 1, 3);
        bitmapFont.setCharSet(chars);
        return bitmapFont;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (this.screen != null) {
            long now = System.currentTimeMillis();
            // Taken once per pass so a changeScreen from another thread cannot swap the task
            // halfway through a tick.
            GameTask task = this.screen;
            try {
                if (this.taskIdle && task.active) {
                    // The delta covers the whole previous pass, sleep included; with a 10 ms pass
                    // and a 30 ms sleep it is about 40.
                    task.onTick(now - last);
                    if (this.keys != 0) {
                        task.onInput(this.keys);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Updated even when the task was skipped, so a pause is not handed to the task as one
            // large delta when it resumes.
            last = now;
            repaint();
            // Blocks until paint has run, so drawing never overlaps the next tick.
            serviceRepaints();
            try {
                // With 15 ms of work the thread sleeps 25 ms. Past 40 ms of work it still sleeps 1
                // ms, so other threads get a turn.
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        GameTask task = this.screen;
        // Black while there is no task, while a task is preparing (taskIdle false) and while a
        // hidden task is inactive.
        if (task == null || !this.taskIdle || !task.active) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        try {
            task.render(g);
            long now = System.currentTimeMillis();
            if (this.endingStart >= 0) {
                // Alpha grows linearly with the fade's age: 1000 ms in gives 1000 * 255 / 2000 =
                // 127, and from 2000 ms on it stays at 255 (black).
                drawDim(g, (int) Math.min(255, (now - this.endingStart) * 255 / ENDING_MS), 0);
            }
            if (this.resultMode && !this.awards.isEmpty()) {
                // The banner's clock starts on its first shown frame, so awards that waited in
                // result-less mode lose none of their time.
                if (this.awardStart == 0) {
                    this.awardStart = now;
                }
                int elapsed = (int) (now - this.awardStart);
                if (elapsed >= AWARD_MS) {
                    // After 3000 ms the head is dropped, and the next award starts on a later
                    // frame.
                    this.awards.removeElementAt(0);
                    this.awardStart = 0;
                } else {
                    // A triangle: min(elapsed, 3000 - elapsed) / 3 peaks at 500 at 1500 ms. For
                    // example, 600 ms in gives 200.
                    paintBackgroundBlend(g, ((Integer) this.awards.elementAt(0)).intValue(), Math.min(elapsed, AWARD_MS - elapsed) / 3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with both clearKeys methods, so the read-modify-write of the bits cannot
     * interleave with a clear.
     */
    protected final synchronized void keyPressed(int keyCode) {
        this.keys |= keyBits(keyCode);
    }

    // soft keys 1 (confirm) and 2 (back); joystick and number keys in pairs; '#' the extra key
    private int keyBits(int keyCode) {
        // Each number key is paired with a joystick bit, and the handlers test both at once: 288
        // is 0x100|0x20 (2 or up), 16448 is 0x4000|0x40 (8 or down), 1032 is 0x400|0x8 (4 or
        // left), 4112 is 0x1000|0x10 (6 or right) and 2053 is 0x800|0x4|0x1 (5, fire or soft key
        // 1).
        switch (keyCode) {
        case -6:
            return 0x1;
        case -7:
            return 0x2;
        case KEY_NUM2:
            return 0x100;
        case KEY_NUM4:
            return 0x400;
        case KEY_NUM5:
            return 0x800;
        case KEY_NUM6:
            return 0x1000;
        case KEY_NUM8:
            return 0x4000;
        case KEY_POUND:
            return 0x20000;
        }
        // If the platform has no game action for a code, getGameAction throws
        // IllegalArgumentException; that code, like any action not listed, gives 0 and the press
        // is ignored.
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 0x20;
            case LEFT:
                return 0x8;
            case RIGHT:
                return 0x10;
            case DOWN:
                return 0x40;
            case FIRE:
                return 0x4;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    public final synchronized void clearKeys() {
        this.keys = 0;
    }

    /**
     * Drops only the given bits and keeps the rest pending.
     */
    public final synchronized void clearKeys(int mask) {
        this.keys &= ~mask;
    }

    // an interruption lets the screen's resources go; shown again, the screen starts anew
    protected final void hideNotify() {
        GameTask task = this.screen;
        // Only a running, idle task is paused; becoming inactive stops its ticking and drawing
        // until showNotify.
        if (task != null && task.active && this.taskIdle) {
            task.onPause();
            task.active = false;
        }
    }

    protected final void showNotify() {
        GameTask task = this.screen;
        if (task != null && !task.active) {
            // A new instance of the same screen id is built, which reloads what onPause released.
            changeScreen(task.screenId);
        }
    }

    // 0 ends the MIDlet, 1 the dance, 2 the menus, 4 the club rewards, 5 the club choice
    public final void changeScreen(int id) {
        if (this.screen != null) {
            this.screen.onExit();
        }
        // Cleared so a key pressed on the old screen cannot act on the new one.
        clearKeys();
        GameTask next = null;
        switch (id) {
        case 1:
            next = new GameScreen(this);
            break;
        case 2:
            next = new MainMenuScreen(this);
            break;
        case 4:
            next = new RewardScreen(this);
            break;
        case 5:
            next = new ClubScreen(this);
            break;
        // Ids 0, 3 and any other unlisted id end the MIDlet: the music stops, and the null screen
        // ends the run loop.
        default:
            this.screen = null;
            this.soundPlayer.stop();
            this.midlet.exit();
            return;
        }
        this.screen = next;
        next.startWithMode0();
    }

    public final void prepareTask() {
        // The loop stops ticking and painting the task until taskIdle is true again.
        this.taskIdle = false;
    }

    public final boolean isIdle() {
        return this.taskIdle;
    }

    public final GameState getGameState() {
        return this.gameState;
    }

    public final BitmapFont getFont(int type) {
        // 1 gives the dim font, 2 the selected font, and any other value the normal font.
        return type == 1 ? this.dimFont : type == 2 ? this.selectedFont : this.font;
    }

    public final String getText(int id) {
        // Reads the table loaded by applyLanguage, so a table must have been loaded first.
        return this.lines[id];
    }

    public static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins; clamp(12, 0, 10) is 10.
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isTallScreen() {
        // A square screen does not count as tall.
        return screenHeight > screenWidth;
    }

    // the language: its string table and the localized GMG texts
    public final void applyLanguage(int level) {
        // Level 2, for example, reads string table 2 and the "fr" GMG texts.
        this.lines = AssetCache.readStringTable(STRINGS + level);
        this.gmgPanel.loadTexts(LANGUAGE_CODES[level]);
    }

    public final void showAward(int textId) {
        // Negative ids are ignored; the same id given twice is shown twice.
        if (textId >= 0) {
            this.awards.addElement(new Integer(textId));
        }
    }

    // awards wait while a dance runs and show with its results
    public final void setResultMode(boolean resultMode) {
        this.resultMode = resultMode;
    }

    public final void startEnding() {
        // Restarts the fade from clear even if one is running.
        this.endingStart = System.currentTimeMillis();
    }

    public final boolean isEndingDone() {
        // Reports true only once per fade, and resetting to -1 also stops paint drawing it.
        if (this.endingStart >= 0 && System.currentTimeMillis() - this.endingStart >= ENDING_MS) {
            this.endingStart = -1;
            return true;
        }
        return false;
    }

    // the title marquee of a label wider than its panel
    public final void tick(long delta) {
        decayTimer(delta, 0);
        advanceScroll(0, delta);
    }

    private void resetScroll() {
        this.scrollOffsetY = 0;
        this.scrollOffset = 0;
        this.scrollIndex = 0;
    }

    public final void setMessage(String text) {
        // The shift makes four paddings: a content width of 200 and padding of 5 wrap to 180.
        wrapText(text, this.font, getContentWidth() - (getPadding() << 2));
        resetScroll();
    }

    public final void showDialog(String text, BitmapFont textFont, int width) {
        wrapText(text, textFont, width);
        // View 2 is the dialog, which handleDialogKey's non-zero-view branch closes.
        this.viewState = 2;
        this.dialogShown = true;
    }

    // the options (view 0: sound, volume) and the yes/no dialog (views 2, 3); true when left
    public final boolean handleDialogKey(int keys) {
        boolean done = false;
        if (this.viewState == 0) {
            int item = this.activeMenuIds[this.selectedIndex];
            if ((keys & 288) != 0) {
                // Up wraps around: from the first of five items it goes to the last (0 + 5 - 1 =
                // 4).
                this.selectedIndex = (this.selectedIndex + this.activeMenuIds.length - 1) % this.activeMenuIds.length;
            } else if ((keys & 16448) != 0) {
                this.selectedIndex = (this.selectedIndex + 1) % this.activeMenuIds.length;
            } else if ((keys & (1032 | 4112)) != 0) {
                // Left or right toggles sound on item 61; on item 70 right adds 10 to the volume
                // and left takes 10 off.
                if (item == 61) {
                    this.gameState.setSoundEnabled(!this.gameState.soundEnabled);
                } else if (item == 70) {
                    this.gameState.setVolume(this.gameState.volume + ((keys & 4112) != 0 ? 10 : -10));
                }
            } else if ((keys & 2) != 0) {
                this.gameState.saveOptions();
                done = true;
            }
        } else if ((keys & 3) != 0) {
            this.dialogShown = false;
            this.viewState = 0;
            done = true;
        }
        // Every key is cleared after handling, so a held bit does not repeat on the next tick.
        clearKeys();
        return done;
    }

    // the help: the topic list (sub state 0) and a topic's page; true when left
    public final boolean handleHelpKey(int keys) {
        boolean done = false;
        if ((keys & 288) != 0) {
            if (this.subState == 0) {
                moveSelection(true);
            } else {
                scroll(true);
            }
        } else if ((keys & 16448) != 0) {
            if (this.subState == 0) {
                moveSelection(false);
            } else {
                scroll(false);
            }
        } else if (this.subState == 0 && (keys & 2053) != 0) {
            this.subState = 1;
            // Opens the item whose id is one above the selected topic's visible id, with
            // scrollStart added so a scrolled list picks the right topic.
            layoutItem(getVisibleId(this.selectedIndex + this.scrollStart) + 1, this.font, getContentWidth() - (getPadding() << 2));
            resetScroll();
        } else if ((keys & 2) != 0) {
            // Back from a page returns to the topic list; only back from the list itself leaves.
            done = this.subState == 0;
            this.subState = 0;
        }
        clearKeys();
        return done;
    }

    // the language list
    public final void handleLanguageKey(int keys) {
        if ((keys & 288) != 0) {
            this.selectedIndex = (this.selectedIndex + this.tabIds.length - 1) % this.tabIds.length;
        } else if ((keys & 16448) != 0) {
            this.selectedIndex = (this.selectedIndex + 1) % this.tabIds.length;
        } else if ((keys & 2053) != 0) {
            // Confirming stores the language, loads its texts at once and saves the options.
            this.gameState.language = this.selectedIndex;
            applyLanguage(this.selectedIndex);
            this.gameState.saveOptions();
        }
        clearKeys();
    }

    public final void handlePopupKey(int keys) {
        // Only up and down scroll; the keys are not cleared here.
        if ((keys & 288) != 0) {
            scroll(true);
        } else if ((keys & 16448) != 0) {
            scroll(false);
        }
    }

    // '#' turns the sound on or off
    public final void handleExtraKey(boolean toggle) {
        if (toggle) {
            this.gameState.setSoundEnabled(!this.gameState.soundEnabled);
            this.gameState.saveOptions();
        }
    }

    public final void onUrlOpened() {
        // Id 0 ends the MIDlet.
        changeScreen(0);
    }
}

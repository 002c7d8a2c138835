import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 2 as one state machine: 0, 1, 11 and 9 are splash images, 2 the sound question, 3 the
 * main menu, 4 options, 5 a scrolling text list, 6 help, 7, 8 and 10 GMG pages, 12 the language
 * list and 13 a centered text. Input only sets nextState; onTick applies it once the layout is
 * idle.
 */
public final class MainMenuScreen extends GameTask {
  /**
   * Order matters. drawMenu and moveDown step over a hidden 63 or 65 by one place without
   * wrapping, which works only while 63 is first and 65 is neither last nor next to 63.
   */
  private final int[] menuItems = { 63, 62, 64, 65, 66, 67, 68 };
  /**
   * Static, so it survives the screen being rebuilt; it is cleared once the sound question is
   * answered.
   */
  public static boolean firstRun = true;
  private boolean exitAsked = false;
  private boolean newGameAsked = false;
  private boolean hasSavedGame = false;
  private boolean pendingResult = false;
  private boolean itemSelected = false;
  /**
   * -1 until the first setState; pushState never records it.
   */
  private int state = -1;
  private int selectedIndex = 0;
  /**
   * -1 means no change is pending.
   */
  private int nextState = -1;
  /**
   * The Back history: states and their selected index, pushed together in pushState.
   */
  private Vector stateStack;
  private Vector indexStack;
  private boolean returning = false;
  private boolean gmgInMenu = false;
  private int[] introImageIds = { 21, 22, 23, 24, 25 };
  private int[] menuImageIds = { 17, 18, 20 };
  private int[] backgroundImageIds = { 19, 132 };
  private int elapsedTime = 0;
  /**
   * runTask doubles this to 2000 ms.
   */
  private int stateDuration = 1000;
  private Image background = null;
  private BitmapFont normalFont = null;
  private BitmapFont selectedFont = null;
  public int contentY = 0;
  public int footerY = 0;

  public MainMenuScreen(Layout layout) {
    super(layout, 2);
  }

  public final void onTick(long chargeTime) {
    // elapsedTime counts from the last setState, which resets it.
    this.elapsedTime = (int) (this.elapsedTime + chargeTime);
    this.app.tick(chargeTime);
    // A pending change is applied only when the layout is idle, a tick after input set it.
    // newGameAsked is cleared along with it.
    if (this.app.isIdle() && this.nextState != -1) {
      this.setState(this.nextState);
      this.nextState = -1;
      this.newGameAsked = false;
    }
    // Splash sequence: 0 -> 1 -> 11 -> 9 -> menu (or boot page)
    if (this.app.isIdle()) {
      // With stateDuration at 2000, states 0, 1 and 11 last 4000 ms each and state 9 lasts 6000
      // ms.
      if (this.state == 0) {
        if (this.elapsedTime >= 2 * this.stateDuration) {
          this.nextState = 1;
          return;
        }
        return;
      }
      if (this.state == 1) {
        if (this.elapsedTime >= 2 * this.stateDuration) {
          this.nextState = 11;
          return;
        }
        return;
      }
      if (this.state == 11) {
        if (this.elapsedTime >= 2 * this.stateDuration) {
          this.nextState = 9;
          return;
        }
        return;
      }
      if (this.state == 9 && this.elapsedTime >= 3 * this.stateDuration) {
        String pageId;
        // A GMG page located at "boot" is shown (state 10) before the menu.
        if ((pageId = this.app.gmgPanel.location) != null && pageId.equals("boot")) {
          this.nextState = 10;
          return;
        }
        this.nextState = 3;
      }
    }
  }

  public final void render(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
    g.setColor(255, 255, 255);
    g.setClip(0, 0, this.app.getWidth(), this.app.getHeight());
    switch (this.state) {
      case 0:
      case 1:
      case 9:
      case 11: {
        this.drawSplash(g);
        break;
      }
      case 2: {
        this.drawTitle(g);
        break;
      }
      case 3: {
        this.drawMenu(g);
        break;
      }
      case 4: {
        // 20 is TOP|LEFT; 17 below is TOP|HCENTER, and 3 is HCENTER|VCENTER.
        g.drawImage(this.background, 0, 0, 20);
        this.app.paintByState(g);
        break;
      }
      case 5: {
        this.drawScrollList(g);
        break;
      }
      case 6: {
        g.drawImage(this.background, 0, 0, 20);
        this.app.paintDetail(g);
        break;
      }
      case 7:
      case 8:
      case 10: {
        this.app.gmgPanel.paint(g);
        break;
      }
      case 12: {
        this.app.paintList(g);
        break;
      }
      case 13: {
        this.app.paintCentered(g);
        this.app.paintSoftKeys(g, 63, 0);
        break;
      }
    }
    // A pending exit or new-game question is drawn over the current state.
    if (this.exitAsked || this.newGameAsked) {
      this.app.paintCentered(g);
    }
    this.drawFooter(g);
  }

  public final void onEnter() {
  }

  public final void onExit() {
  }

  public final void onPause() {
    // Drops cached images while hidden; they must be loaded again before drawing.
    AssetCache.clearCache();
  }

  public final void onInput(int keys) {
    if (keys == 0) {
      return;
    }
    // Keys pressed during the splash are swallowed.
    if (this.state == 9 || this.state == 0 || this.state == 1 || this.state == 11) {
      this.app.clearKeys();
    }
    else if (this.state != 2 && !this.exitAsked && !this.newGameAsked) {
      if (((keys & 0x100) != 0x0 || (keys & 0x20) != 0x0) && !this.exitAsked && !this.newGameAsked) {
        this.moveUp();
        this.app.resetScrollPx(0);
        this.app.clearKeys(288);
      }
      if ((keys & 0x400) != 0x0 || (keys & 0x8) != 0x0) {
        this.app.resetScrollPx(0);
        this.app.clearKeys(1032);
      }
      if ((keys & 0x1000) != 0x0 || (keys & 0x10) != 0x0) {
        this.app.resetScrollPx(0);
        this.app.clearKeys(4112);
      }
      if (((keys & 0x4000) != 0x0 || (keys & 0x40) != 0x0) && !this.exitAsked && !this.newGameAsked) {
        this.moveDown();
        this.app.resetScrollPx(0);
        this.app.clearKeys(16448);
      }
      // Confirm is fire or 5.
      if ((keys & 0x4) != 0x0 || (keys & 0x800) != 0x0) {
        // In the panel states (4, 6, 7, 8, 10, 12) the menu items do not apply; state 12 confirms
        // into the sound question.
        if (this.state != 4 && this.state != 6 && this.state != 10 && this.state != 7 && this.state != 8 && this.state != 12) {
          if (this.menuItems[this.selectedIndex] == 68) {
            this.app.layoutItemAt(103, 0, this.normalFont, this.app.getWidth() >> 1);
            this.exitAsked = true;
          }
          else if (this.menuItems[this.selectedIndex] == 62) {
            // A confirmation is needed only when a saved game would be overwritten by the new one.
            if (this.hasSavedGame) {
              this.app.layoutItemAt(104, 0, this.normalFont, this.app.getWidth() >> 1);
              this.newGameAsked = true;
            }
          }
          else if (this.menuItems[this.selectedIndex] == 65) {
            this.layoutGmgText();
          }
        }
        else if (this.state == 12) {
          this.nextState = 2;
        }
        this.activateItem(this.selectedIndex);
        this.app.clearKeys(2052);
      }
      this.handleKeyPress(keys);
      if (this.state == 4) {
        this.pendingResult = this.app.handleDialogKey(keys);
        // The options handler has finished: return to the top of the Back history, whose index
        // setState restores.
        if (this.pendingResult) {
          this.returning = true;
          this.nextState = (int) this.stateStack.elementAt(this.stateStack.size() - 1);
          this.pendingResult = false;
        }
      }
      else if (this.state == 6) {
        this.pendingResult = this.app.handleHelpKey(keys);
        if (this.pendingResult) {
          this.returning = true;
          this.nextState = (int) this.stateStack.elementAt(this.stateStack.size() - 1);
          this.pendingResult = false;
        }
      }
      else if (this.state == 7) {
        this.itemSelected = this.app.gmgPanel.handleKey(keys);
        if (this.itemSelected) {
          this.returning = true;
          this.nextState = (int) this.stateStack.elementAt(this.stateStack.size() - 1);
          this.pendingResult = false;
        }
      }
      else if (this.state == 10) {
        // The boot page leads straight to the menu, not through the history.
        this.itemSelected = this.app.gmgPanel.handleKey(keys);
        if (this.itemSelected) {
          this.nextState = 3;
          this.pendingResult = false;
        }
      }
      else if (this.state == 8) {
        // Leaving the exit page ends the MIDlet.
        this.itemSelected = this.app.gmgPanel.handleKey(keys);
        if (this.itemSelected) {
          this.app.changeScreen(0);
        }
      }
      else if (this.state == 12) {
        this.app.handleLanguageKey(keys);
      }
      // After any key the label marquee restarts and all keys are cleared.
      this.app.setItemWidth(0, 0);
      this.app.resetScrollPx(0);
      this.app.clearKeys();
    }
    else {
      // During the sound question or an open question, only soft keys act.
      this.handleKeyPress(keys);
      this.app.clearKeys();
    }
  }

  // Soft keys: bit 1 is the left (confirm) key, bit 2 the right (back) key
  private void handleKeyPress(final int keys) {
    if ((keys & 0x1) != 0x0) {
      switch (this.state) {
        case 2: {
          // Confirm on the sound question turns sound on. Either answer starts the splash at state
          // 0.
          this.app.getGameState().setSoundEnabled(true);
          this.app.getGameState().saveOptions();
          MainMenuScreen.firstRun = false;
          this.nextState = 0;
          break;
        }
        case 3: {
          // An open exit question is handled first: it goes to the GMG exit page when one is
          // located at "exit", and otherwise the MIDlet ends.
          if (this.exitAsked) {
            String pageId;
            if ((pageId = this.app.gmgPanel.location) != null && pageId.equals("exit")) {
              this.nextState = 8;
            }
            else {
              this.app.changeScreen(0);
            }
          }
          else if (this.menuItems[this.selectedIndex] == 68) {
            this.app.layoutItemAt(103, 0, this.normalFont, this.app.getWidth() >> 1);
            this.exitAsked = true;
          }
          else if (this.newGameAsked) {
            this.app.getGameState().resetState();
            this.app.getGameState().saveGame();
            this.app.changeScreen(5);
          }
          else if (this.menuItems[this.selectedIndex] == 62) {
            if (this.hasSavedGame) {
              this.app.layoutItemAt(104, 0, this.normalFont, this.app.getWidth() >> 1);
              this.newGameAsked = true;
            }
          }
          else if (this.menuItems[this.selectedIndex] == 65) {
            this.layoutGmgText();
          }
          break;
        }
        case 12: {
          this.nextState = 2;
          break;
        }
        case 13: {
          this.nextState = 0;
          break;
        }
      }
      // activateItem acts only in state 3, and it is skipped while the exit question is open.
      if (!this.exitAsked) {
        this.activateItem(this.selectedIndex);
      }
      this.app.clearKeys(1);
    }
    if ((keys & 0x2) != 0x0) {
      switch (this.state) {
        case 2: {
          this.app.getGameState().setSoundEnabled(false);
          this.app.getGameState().saveOptions();
          MainMenuScreen.firstRun = false;
          this.nextState = 0;
          break;
        }
        case 3: {
          // Back on the menu toggles the exit question, or closes the new-game question.
          if (!this.newGameAsked) {
            this.app.layoutItemAt(103, 0, this.normalFont, this.app.getWidth() >> 1);
            this.exitAsked = !this.exitAsked;
          }
          else if (this.newGameAsked) {
            this.newGameAsked = false;
          }
          break;
        }
        case 4: {
          this.app.getGameState().saveOptions();
          break;
        }
      }
      // popState then steps back through the history where the state allows it.
      this.popState();
      this.app.clearKeys(2);
    }
  }

  public final void runTask() {
    // Splash states last 2 and 3 times this value.
    this.stateDuration *= 2;
    this.normalFont = this.app.getFont(0);
    this.selectedFont = this.app.getFont(2);
    AssetCache.loadImages(this.introImageIds, false);
    this.runAlternateTask();
    // These are the same Vector objects as GameState's, so history changes here also change
    // GameState's.
    if (this.app.getGameState().savedStates != null) {
      this.stateStack = this.app.getGameState().savedStates;
      this.indexStack = this.app.getGameState().savedIndices;
    }
    else {
      this.stateStack = new Vector();
      this.indexStack = new Vector();
    }
    boolean askLanguage;
    // The language list comes first. With the sound question also pending, the list's confirm
    // leads to it (state 2). Both flags are cleared so each question shows once.
    if (askLanguage = this.app.getGameState().askLanguage) {
      this.setState(12);
      this.app.getGameState().askLanguage = false;
    }
    if (this.app.getGameState().askSound) {
      AssetCache.loadImages(this.menuImageIds, false);
      if (!askLanguage) {
        this.setState(2);
      }
      this.app.getGameState().askSound = false;
    }
    else {
      this.setState(3);
    }
    final String pageId = this.app.gmgPanel.location;
    final String adsMode = this.app.gmgPanel.mode;
    // The GMG menu entry (65) appears only when the page is located at "menu" and its mode is not
    // "off".
    if (pageId != null && adsMode != null && !adsMode.equals("off") && pageId.equals("menu")) {
      this.gmgInMenu = true;
    }
  }

  private void moveUp() {
    if (this.state == 10) {
      return;
    }
    // State 5 scrolls instead of moving the selection.
    if (this.state == 5) {
      this.app.scroll(true);
    }
    else if (this.state != 10) {
      --this.selectedIndex;
      if (this.selectedIndex == -1) {
        this.selectedIndex = this.menuItems.length - 1;
      }
    }
    // 63 is hidden without a saved game; from index 0 the wrap leads to the last item.
    if (!this.hasSavedGame && this.menuItems[this.selectedIndex] == 63) {
      --this.selectedIndex;
      if (this.selectedIndex == -1) {
        this.selectedIndex = this.menuItems.length - 1;
      }
    }
    if (!this.gmgInMenu && this.menuItems[this.selectedIndex] == 65) {
      --this.selectedIndex;
    }
  }

  private void moveDown() {
    if (this.state == 10) {
      return;
    }
    if (this.state == 5) {
      // The 12 matches the lower arrow test in drawScrollList.
      this.app.scroll(false, 12);
    }
    else if (this.state != 10) {
      ++this.selectedIndex;
      if (this.selectedIndex == this.menuItems.length) {
        this.selectedIndex = 0;
      }
    }
    if (!this.hasSavedGame && this.menuItems[this.selectedIndex] == 63) {
      ++this.selectedIndex;
    }
    if (!this.gmgInMenu && this.menuItems[this.selectedIndex] == 65) {
      ++this.selectedIndex;
    }
  }

  private void drawMenu(final Graphics g) {
    MenuScreen.saveClip(g);
    g.drawImage(this.background, 0, 0, 20);
    int i = 0;
    switch (this.state) {
      case 3: {
        i = 111;
        break;
      }
      case 6: {
        i = 66;
        break;
      }
    }
    final int height = this.app.getHeight() - this.app.getRowHeight();
    final int drawBlock = this.app.drawPanelFull(g, i, this.app.getContentX(), 0, this.app.getContentWidth(), height);
    final int freeHeight = height - drawBlock - (Layout.getPadding() << 1);
    final int listHeight = this.getVisibleCount() * this.normalFont.height;
    g.setClip(this.app.getContentX() + Layout.getPadding(), Layout.getTopOffset(), this.app.getContentWidth() - (Layout.getPadding() << 1), height);
    // The list is centered in the space under the panel heading. Height 300, heading 60 and
    // padding 4 leave 232; six rows of 14 give 84, so y = 60 + 116 - 42 = 134.
    int y = drawBlock + (freeHeight >> 1) - (listHeight >> 1);
    for (int j = 0; j < this.menuItems.length; ++j) {
      // Hidden items are skipped; getVisibleCount must count the same items so that the centering
      // matches.
      if (!this.hasSavedGame && this.menuItems[j] == 63) {
        ++j;
      }
      if (!this.gmgInMenu && this.menuItems[j] == 65) {
        ++j;
      }
      int anchor;
      int x;
      int itemWidth;
      // Labels too wide for the panel are left-aligned at its edge; the others are centered on the
      // screen.
      if ((itemWidth = this.app.measureLine(this.menuItems[j], this.normalFont)) > this.app.getContentWidth() - (Layout.getPadding() << 1)) {
        anchor = 20;
        x = this.app.getContentX() + Layout.getPadding();
      }
      else {
        anchor = 17;
        x = this.app.getWidth() >> 1;
      }
      if (this.gmgInMenu && this.menuItems[j] == 65) {
        if (j == this.selectedIndex) {
          g.setColor(1875456);
          g.fillRect(this.app.getContentX() + Layout.getPadding(), y, this.app.getContentWidth() - (Layout.getPadding() << 1), this.normalFont.height);
          Layout.drawString(g, this.app.gmgPanel.menuText, this.selectedFont, x, y, anchor);
        }
        else {
          Layout.drawString(g, this.app.gmgPanel.menuText, this.normalFont, x, y, anchor);
        }
        y += this.normalFont.height + 1;
        continue;
      }
      if (j == this.selectedIndex) {
        // The selected label's width feeds the marquee, which scrolls only labels wider than the
        // panel.
        this.app.setItemWidth(0, itemWidth);
        g.setColor(1875456);
        g.fillRect(this.app.getContentX() + Layout.getPadding(), y, this.app.getContentWidth() - (Layout.getPadding() << 1), this.normalFont.height);
        // Labels wider than the panel scroll horizontally
        if (itemWidth > this.app.getContentWidth() - (Layout.getPadding() << 1)) {
          final int scrollX = this.app.getContentX() + this.app.getContentWidth() + x + (itemWidth >> 1) + this.app.getScrollPx(0);
          this.app.setValueX(0, scrollX);
          this.app.drawLine(g, this.menuItems[j], this.selectedFont, x + this.app.getScrollPx(0), y, anchor);
          if (this.app.getScrollPx(0) < itemWidth >> 1) {
            this.app.drawLine(g, this.menuItems[j], this.selectedFont, this.app.getValueX(0), y, anchor);
          }
        }
        else {
          this.app.drawLine(g, this.menuItems[j], this.selectedFont, x, y, anchor);
        }
      }
      else {
        this.app.drawLine(g, this.menuItems[j], this.normalFont, x, y, anchor);
      }
      y += this.normalFont.height + 1;
    }
    MenuScreen.restoreClip(g);
  }

  private void drawSplash(final Graphics g) {
    // State 9 shows the background on black, state 1 image 18 on black, and states 0 and 11 their
    // image on white.
    if (this.state == 9) {
      g.setColor(0);
    }
    else {
      g.setColor(255, 255, 255);
    }
    g.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
    if (this.state == 0) {
      g.drawImage(AssetCache.getImage(17), this.app.getWidth() >> 1, this.app.getHeight() >> 1, 3);
    }
    else if (this.state == 1) {
      g.setColor(0);
      g.fillRect(0, 0, this.app.getWidth(), this.app.getHeight());
      g.drawImage(AssetCache.getImage(18), this.app.getWidth() >> 1, this.app.getHeight() >> 1, 3);
    }
    else if (this.state == 11) {
      g.drawImage(AssetCache.getImage(20), this.app.getWidth() >> 1, this.app.getHeight() >> 1, 3);
    }
    else if (this.state == 9) {
      g.drawImage(this.background, this.app.getWidth() >> 1, this.app.getHeight() >> 1, 3);
    }
  }

  /**
   * Soft key labels per state; a question on the menu uses the same pair as the sound question.
   */
  private void drawFooter(final Graphics g) {
    switch (this.state) {
      case 2: {
        this.app.paintSoftKeys(g, 90, 91);
        break;
      }
      case 3: {
        if (!this.exitAsked && !this.newGameAsked) {
          this.app.paintSoftKeys(g, 87, 68);
          break;
        }
        this.app.paintSoftKeys(g, 90, 91);
        break;
      }
      case 5: {
        this.app.paintSoftKeys(g, 0, 88);
        break;
      }
      case 12: {
        this.app.paintSoftKeys(g, 87, 0);
        break;
      }
    }
  }

  private void drawTitle(final Graphics g) {
    this.app.paintCentered(g);
  }

  private void drawScrollList(final Graphics g) {
    MenuScreen.saveClip(g);
    g.drawImage(this.background, 0, 0, 20);
    this.contentY = this.app.drawPanelFull(g, 67, this.app.getContentX(), 0, this.app.getContentWidth(), this.app.getHeight() - this.app.getRowHeight()) + this.normalFont.height;
    // The upper arrow (24) shows once the list has scrolled; the lower one (25) shows while
    // scrollIndex is below maxScroll + 12.
    if (this.app.scrollIndex > 0) {
      g.drawImage(AssetCache.getImage(24), this.app.getWidth() >> 1, this.contentY, 3);
    }
    this.footerY = this.app.getHeight() - this.app.getRowHeight() - AssetCache.getImage(25).getHeight() * 2;
    if (this.app.scrollIndex < this.app.maxScroll + 12) {
      g.drawImage(AssetCache.getImage(25), this.app.getWidth() >> 1, this.footerY, 3);
    }
    this.app.updateScrollRange(this.contentY, this.footerY);
    final int listHeight = this.app.computeVisibleLines(this.contentY, this.footerY) * this.normalFont.height;
    // Rows start half an arrow height below the upper arrow.
    this.contentY += AssetCache.getImage(24).getHeight() >> 1;
    final int listTop = this.contentY + (this.footerY - this.contentY >> 1) - (listHeight >> 1);
    g.setClip(this.app.getContentX(), listTop, this.app.getContentWidth(), listHeight);
    // Rows move up by scrollOffsetY; the clip hides whatever leaves the list area.
    final int rowY0 = listTop - this.app.scrollOffsetY;
    final int centerX = this.app.getWidth() >> 1;
    // Each entry adds its wrapped line count plus one or two blank lines; entry 8 follows entry 7
    // with no gap. Fonts must match those used to wrap each entry in setState case 5, or line
    // counts and heights disagree.
    this.app.drawWrappedText(g, 0, this.selectedFont, this.selectedFont.height, centerX, rowY0, 17);
    final int rowY1 = rowY0 + (this.app.getLineCountAt(0) + 1) * this.selectedFont.height;
    this.app.drawWrappedText(g, 1, this.normalFont, this.normalFont.height, centerX, rowY1, 17);
    final int rowY2 = rowY1 + (this.app.getLineCountAt(1) + 2) * this.normalFont.height;
    this.app.drawWrappedText(g, 2, this.selectedFont, this.selectedFont.height, centerX, rowY2, 17);
    final int rowY3 = rowY2 + (this.app.getLineCountAt(2) + 2) * this.selectedFont.height;
    this.app.drawWrappedText(g, 3, this.selectedFont, this.selectedFont.height, centerX, rowY3, 17);
    final int rowY4 = rowY3 + (this.app.getLineCountAt(3) + 1) * this.selectedFont.height;
    this.app.drawWrappedText(g, 4, this.normalFont, this.normalFont.height, centerX, rowY4, 17);
    final int rowY5 = rowY4 + (this.app.getLineCountAt(4) + 2) * this.normalFont.height;
    this.app.drawWrappedText(g, 5, this.selectedFont, this.selectedFont.height, centerX, rowY5, 17);
    final int rowY6 = rowY5 + (this.app.getLineCountAt(5) + 1) * this.selectedFont.height;
    this.app.drawWrappedText(g, 6, this.normalFont, this.normalFont.height, centerX, rowY6, 17);
    final int rowY7 = rowY6 + (this.app.getLineCountAt(6) + 2) * this.normalFont.height;
    this.app.drawWrappedText(g, 7, this.normalFont, this.normalFont.height, centerX, rowY7, 17);
    final int rowY8 = rowY7 + this.app.getLineCountAt(7) * this.normalFont.height;
    this.app.drawWrappedText(g, 8, this.selectedFont, this.selectedFont.height, centerX, rowY8, 17);
    final int rowY9 = rowY8 + (this.app.getLineCountAt(8) + 1) * this.selectedFont.height;
    this.app.drawWrappedText(g, 9, this.normalFont, this.normalFont.height, centerX, rowY9, 17);
    MenuScreen.restoreClip(g);
  }

  /**
   * Only the main menu (state 3) acts on an item.
   */
  private void activateItem(int index) {
    switch (this.state) {
      case 3: {
        if (this.menuItems[index] == 62) {
          // With a saved game the caller sets newGameAsked first, so the reset waits for the
          // question; without one, a new game starts at once.
          if (!this.newGameAsked) {
            this.app.getGameState().resetState();
            this.app.getGameState().saveGame();
            this.app.changeScreen(5);
          }
          break;
        }
        if (this.menuItems[index] == 63) {
          // Club -1 means none has been chosen yet, so the club choice opens instead of the dance.
          if (this.app.getGameState().club == -1) {
            this.app.changeScreen(5);
            return;
          }
          this.app.changeScreen(1);
          return;
        }
        else if (this.menuItems[index] == 64) {
          this.app.resetSelection();
          this.nextState = 4;
          return;
        }
        else if (this.menuItems[index] == 65) {
          this.nextState = 7;
          return;
        }
        else if (this.menuItems[index] == 66) {
          this.app.resetSelection();
          this.nextState = 6;
          return;
        }
        else {
          if (this.menuItems[index] == 67) {
            this.nextState = 5;
            return;
          }
          break;
        }
      }
    }
  }

  private void setState(final int newState) {
    if (newState != this.state) {
      // On a return, the state being left is not pushed, so it does not become the next Back
      // target.
      if (!this.returning) {
        this.pushState();
      }
      final int textWidth = this.app.getContentWidth() - (Layout.getPadding() << 2);
      switch (newState) {
        case 2: {
          this.app.layoutItem(101, this.normalFont, textWidth);
          break;
        }
        case 3: {
          this.hasSavedGame = this.app.getGameState().hasGameRecord();
          break;
        }
        case 5: {
          final String appProperty = this.app.midlet.getAppProperty("MIDlet-Version");
          // Ten entries, drawn by drawScrollList in the same order and fonts. Entry 0 is text 60
          // followed by the MIDlet-Version attribute.
          this.app.setPageCount(10);
          this.app.wrapTextAt(this.app.getText(60) + appProperty, 0, this.selectedFont, textWidth);
          this.app.layoutItemAt(72, 1, this.normalFont, textWidth);
          this.app.layoutItemAt(73, 2, this.selectedFont, textWidth);
          this.app.layoutItemAt(74, 3, this.selectedFont, textWidth);
          this.app.layoutItemAt(75, 4, this.normalFont, textWidth);
          this.app.layoutItemAt(76, 5, this.selectedFont, textWidth);
          this.app.layoutItemAt(77, 6, this.normalFont, textWidth);
          this.app.layoutItemAt(78, 7, this.normalFont, textWidth);
          this.app.layoutItemAt(79, 8, this.selectedFont, textWidth);
          this.app.layoutItemAt(80, 9, this.normalFont, textWidth);
          break;
        }
        case 8:
        case 10: {
          this.layoutGmgText();
          break;
        }
        case 13: {
          this.app.layoutItem(5, this.normalFont, this.app.getContentWidth() - (Layout.getPadding() << 2));
          break;
        }
      }
    }
    if (this.returning) {
      if (this.state == 5) {
        this.app.scrollOffsetY = 0;
        this.app.scrollOffset = 0;
        this.app.scrollIndex = 0;
      }
      // Restore the selection that was active when this state was left
      if (this.stateStack.size() > 0) {
        this.stateStack.removeElementAt(this.stateStack.size() - 1);
        this.selectedIndex = (int) this.indexStack.elementAt(this.indexStack.size() - 1);
        this.indexStack.removeElementAt(this.indexStack.size() - 1);
      }
      // The menu always starts on its first visible item: 1 when 63 is hidden, else 0.
      if (newState == 3) {
        if (!this.hasSavedGame) {
          this.selectedIndex = 1;
          this.app.selectedIndex = 1;
        }
        else {
          this.selectedIndex = 0;
          this.app.selectedIndex = 0;
        }
      }
      this.returning = false;
    }
    else if ((this.state != 10 && this.state != 9 && this.state != 11) || this.hasSavedGame) {
      this.selectedIndex = 0;
    }
    else {
      this.selectedIndex = 1;
    }
    this.state = newState;
    // These states drop the top history entry, usually the one just pushed, so Back from them does
    // not lead into the state just left.
    if ((this.state == 2 || this.state == 13 || this.state == 3 || this.state == 1 || this.state == 11) && this.stateStack.size() > 0) {
      this.stateStack.removeElementAt(this.stateStack.size() - 1);
    }
    this.elapsedTime = 0;
    // Any state change closes the exit question.
    this.exitAsked = false;
    this.app.setItemWidth(0, 0);
    this.app.resetScrollPx(0);
  }

  private void popState() {
    // States 4, 6, 7 and 10 decide for themselves when to leave, through their handlers in
    // onInput.
    if (this.stateStack.size() > 0 && this.state != 4 && this.state != 6 && this.state != 7 && this.state != 10) {
      this.returning = true;
      this.nextState = (int) this.stateStack.elementAt(this.stateStack.size() - 1);
    }
  }

  // Remembers the current state and selection so Back can return to it
  private void pushState() {
    // Splash states, the sound question, the boot page, state 13 and the initial -1 are never Back
    // targets. A state equal to the top entry is not pushed twice.
    if (this.state == -1 || this.state == 2 || this.state == 0 || this.state == 1 || this.state == 9 || this.state == 10 || this.state == 13) {
      return;
    }
    if (this.stateStack.size() == 0) {
      this.stateStack.addElement(new Integer(this.state));
      this.indexStack.addElement(new Integer(this.selectedIndex));
      return;
    }
    if (this.state != (int) this.stateStack.elementAt(this.stateStack.size() - 1)) {
      this.stateStack.addElement(new Integer(this.state));
      this.indexStack.addElement(new Integer(this.selectedIndex));
    }
  }

  private void loadBackground() {
    AssetCache.loadImages(this.backgroundImageIds, false);
    this.background = AssetCache.getImage(19);
  }

  public final void runAlternateTask() {
    this.loadBackground();
  }

  private void layoutGmgText() {
    final int textWidth = this.app.getContentWidth() - (Layout.getPadding() << 2);
    final String linkType = this.app.gmgPanel.type;
    final String adsMode = this.app.gmgPanel.mode;
    // GMG text is laid out only in mode "on": a "wap" link uses the prompt text, a "static" one
    // the message text.
    if (linkType.equals("wap") && adsMode.equals("on")) {
      final String wapUrl = this.app.gmgPanel.promptText;
      this.app.wrapTextAt(wapUrl, 0, this.normalFont, textWidth);
    }
    else if (linkType.equals("static") && adsMode.equals("on")) {
      final String staticUrl = this.app.gmgPanel.messageText;
      this.app.wrapTextAt(staticUrl, 0, this.normalFont, textWidth);
    }
  }

  private int getVisibleCount() {
    // Five items always show; 63 and 65 add one each, matching drawMenu's skips.
    int count = 5;
    if (this.hasSavedGame) {
      ++count;
    }
    if (this.gmgInMenu) {
      ++count;
    }
    return count;
  }
}

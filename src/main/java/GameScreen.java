/*
 * Runs a rhythm-style play screen. runTask loads fonts, sounds, images and a note-track file.
 * onTick advances a clock that follows the sound's media time and works out which note of each
 * track is current. onInput grades key presses against those notes, and render draws whatever the
 * current state needs. The state field selects three play modes (1, 2, 3), mode selection (4),
 * results (5) and popups (6, 14), and every change goes through setState, which resets run
 * counters and may first divert into a reward popup; mode 3 alternates a rival's random key
 * sequence with the player's repeat of it, and the widget for each turn is reloaded asynchronously
 * and handed back through switchPanel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All per-screen state lives in instance fields shared by the tick, input and render callbacks.
 * app is the shared application object used for text, fonts, drawing and screen changes.
 */
public final class GameScreen extends GameTask {
   /**
    * Grace period added to each press time by decayPresses, on the same scale as elapsedMs;
    * loadTracks sets it to the first track-4 note's duration divided by 1000.
    */
   private int timeBase = 0;
   /**
    * Current screen state, assigned only in setState. Values 1, 2 and 3 are the play modes, 4 mode
    * selection, 5 results, 6 the reward popup and 14 the locked-mode message; other values such as
    * 7, 11 and 12 are only tested here.
    */
   private int state = -1;
   /**
    * Pause overlay page, changed only through setMenu; 4 means the overlay is closed and the saved
    * soft keys are restored.
    */
   private int menuState = -1;
   /**
    * Phase of a run: 0, then 1, then 2, each step taken when track 4 starts a new note, and the
    * next change after 2 ends the run with setState(5).
    */
   private int drawMode = -1;
   /**
    * Per-column press feedback: 0 none, 1 hit, 2 miss. drawCells turns 1 into cell state 4 and 2
    * into cell state 3, and decayPresses clears it again.
    */
   private int[] pressFlags = new int[4];
   /**
    * elapsedMs value at each column's last press, read by decayPresses to time out the feedback.
    */
   private long[] pressTimes = new long[4];
   /**
    * Column of the most recent press; updateCells skips the missed-note penalty while that column
    * still shows feedback.
    */
   private int pressIndex = 0;
   /**
    * Set after each graded press and cleared when a new note starts, so only the first press per
    * note can count as a hit.
    */
   private boolean skipPress = false;
   private int trackCount = 0;
   /**
    * Notes per track as {start, duration} pairs on the same time scale as currentTime, ordered by
    * start (buildWindow stops at the first note past the look-ahead). Tracks 0 to 3 are the four
    * key columns, track 4 marks run phases and track 5 is a shared beat track.
    */
   private int[][][] trackData;
   private SoundPlayer sound = null;
   /**
    * Play clock on the note time scale; each tick either adopts the sound's media time or adds
    * delta × 1000.
    */
   public long currentTime = 0L;
   /**
    * Media time seen on the previous tick; if the player reports the same value again, onTick
    * extrapolates instead of freezing.
    */
   public long lastTime = 0L;
   /**
    * Index of the next candidate note per track, or -1 once the track's last note has passed.
    */
   private int[] trackIndex;
   /**
    * Note array current on each track at the last tick, or null; updateCells compares it by
    * reference with the new one to detect note starts.
    */
   private int[][] activeTracks = null;
   private int[][][] trackWindow;
   /**
    * True for a track on the tick when a new note became current on it.
    */
   private boolean[] trackChanged;
   /**
    * Display state of the 4 × 5 note grid, indexed [column][row]: 1 idle, 2 lit, 3 and 4 press
    * feedback on row 4.
    */
   private int[][] cellState = new int[4][5];
   /**
    * Milliseconds since the last setState, advanced only while not paused.
    */
   private long elapsedMs = 0L;
   private boolean paused = false;
   /**
    * State to re-enter once a widget has been rebuilt by switchPanel, or -1 when nothing waits.
    */
   private int savedState = -1;
   /**
    * Player widget; null while the rival is shown in mode 3, and after onPause drops all assets.
    */
   private Widget dancer = null;
   private Widget[] menuPanels = null;
   private Widget rival = null;
   private Widget hud = null;
   private Widget extraPanel = null;
   private Widget extraPanel2 = null;
   private Image backgroundImage = null;
   private Image trackImage = null;
   private final int[] iconIdsA;
   private final int[] iconIdsB;
   private final int[] iconIdsC;
   private final int[] iconIdsD;
   private int iconId;
   public int panelLayout;
   private boolean cheatsEnabled;
   private boolean boostRequested;
   private final int[] menuIds;
   private final int[] bgIds;
   private final int[][] tickIds;
   private final int[] countdownIds;
   private final int[][] buttonIds;
   private final int[] buttonIdsB;
   private final int[][] hintIds;
   private final int[][] hintIdsB;
   private final int[] sideIds;
   private final int[] gearIds;
   private final int[] backIds;
   private final int[] pressMasks;
   private final int zeroSlot;
   private final int threeSlot;
   private int[] preloadIds;
   private int[] pageIds;
   private int[] groupIds;
   private int[][] groupChildIds;
   private int[] rowIds;
   private int[][] rowChildIds;
   private int[] listIds;
   private int[][] listChildIds;
   private int[][] listChildB;
   private int menuItemId;
   private int titleId;
   private int[] titleIds;
   private int loadingId;
   private int panelType;
   private int rightPanelId;
   private int bgColor;
   private int headerId;
   private int bonusTime;
   private boolean isDemo;
   private boolean introDone;
   private int messageId;
   private String message;
   private int messageFlags;
   private int pendingState;
   private int centerX;
   private int dancerY;
   private int rivalY;
   private int backY;
   private int bgY;
   private int wheelPos;
   private int levelIndex;
   /**
    * Wheel thresholds that levelFromWheel maps to levels 1 to 7; the last entry is also the
    * wheel's upper clamp.
    */
   private final int[] wheelLimits;
   private int speedCap;
   /**
    * Mode 2 counts hits minus misses (clamped to maxCount); mode 3 counts matched sequence steps
    * minus misses (clamped to totalCount); computeProgress turns it into a percentage.
    */
   private int activeCount;
   private int maxCount;
   /**
    * Sum of stepCounts, the number of sequence steps in a full mode-3 run.
    */
   private int totalCount;
   private int comboCount;
   private int bestBase;
   /**
    * Dancer slot of the last rated press; slotChanged records whether the latest rated press moved
    * to a different slot, which unlocks extra points in getStepPoints and changes calcScoreGain.
    */
   private int lastSlot;
   private boolean slotChanged;
   /**
    * Mode-0 points that computeProgress clamps to speedCap to get the state-1 percentage.
    */
   private int bonusPool;
   private int multiplier;
   private int baseMultiplier;
   private int score;
   private int pct;
   private boolean qualified;
   private boolean isBoosted;
   private int gearLevel;
   private int rank;
   private int sideBonus;
   private int gearBonus;
   private int bonusBase;
   private int prevScore;
   private boolean noBonus;
   /**
    * Steps in the mode-3 sequence for tracks 0, 1 and 2; prepareSequence treats track 3 as the end
    * of the run.
    */
   private final int[] stepCounts;
   /**
    * True while the player repeats the sequence, false while the rival shows it; only finishScroll
    * and resetState change it.
    */
   private boolean playerTurn;
   private int lastTrack;
   /**
    * Key masks the player must repeat on the current track; sequenceIndex points into it, with -1
    * meaning nothing is shown.
    */
   private int[] trackSequence;
   private int sequenceIndex;
   /**
    * Beats left in the current turn, counted down by updateSequence on each new track-5 note.
    */
   private int remainingSteps;
   /**
    * Index in trackSequence where the combo keys begin on track 2.
    */
   private int bonusSlot;
   private int stepTicks;
   private boolean finished2;
   private int startSpeed;
   private int endSpeed;
   /**
    * Fixed-point fractions of the screen height for the top and bottom bars of the turn
    * transition; computeScale turns them into pixel limits.
    */
   private final int scaleX;
   private final int scaleY;
   private int scrollX;
   private int scrollY;
   /**
    * Bar direction: 1 growing, -1 shrinking, 0 still (then the slide phase runs if scrolling is
    * set).
    */
   private int scrollDir;
   private int maxScrollY;
   private int maxScrollX;
   /**
    * Despite its name it holds elapsed bar time: updateScroll adds delta × scrollDir and divides
    * by 500 to get the bar fraction.
    */
   private int scrollSpeed;
   private boolean scrolling;
   /**
    * Elapsed time of the slide phase, capped at 2000 when converted to slide progress.
    */
   private int scrollTime;
   private int leftX;
   private int rightX;
   private int slideWidth;
   /**
    * Turn that finishScroll will switch to: true for the player, false for the rival.
    */
   private boolean pendingMaster;
   private GameState game;
   private BitmapFont fontSmall;
   private BitmapFont fontSelected;
   private BitmapFont fontDim;
   /**
    * Running transition: 0 none, 1 handing the turn to the player, 2 handing it to the rival.
    */
   private int transitionState;
   private int leftSoftKey;
   private int rightSoftKey;
   private int savedLeftSoftKey;
   private int savedRightSoftKey;
   private int menuScroll;
   private int menuCursor;
   private int visibleRows;
   private int cursorIndex;
   private int subCursor;
   private int bonusCounter;
   public boolean hasProgressBoost;
   public boolean hasPointsBoost;
   public boolean hasSafeSteps;
   /**
    * When set, the next runTask opens mode 3 directly and clears the flag.
    */
   private static boolean openOnStart = false;
   private final int[] mainMenuIds;
   private int mainMenuCount;
   private final int[] subMenuIds;
   private String pendingText;

   /**
    * Fills fields with fixed resource ids and neutral values only; app, fonts, sound and game
    * state are fetched later in runTask.
    */
   public GameScreen(Layout screen) {
      super(screen, 1);
      this.iconIdsA = new int[]{74, 75, 76, 77};
      this.iconIdsB = new int[]{78, 79, 80, 81};
      this.iconIdsC = new int[]{27, 28, 29, 30};
      this.iconIdsD = new int[]{83};
      this.iconId = 0;
      this.panelLayout = 0;
      this.cheatsEnabled = false;
      this.boostRequested = false;
      this.menuIds = new int[]{133};
      this.bgIds = new int[]{99};
      this.tickIds = new int[][]{{100}};
      this.countdownIds = new int[]{106, 91};
      this.buttonIds = new int[][]{{107}, {92}};
      this.buttonIdsB = new int[]{126, 120};
      this.hintIds = new int[][]{{123}, {121}};
      this.hintIdsB = new int[][]{{-1}, {93}};
      this.sideIds = new int[]{7, 22, 23, 24, 25, 50, 51, 48, 49, 46, 47, 44, 45};
      this.gearIds = new int[]{31};
      this.backIds = new int[]{98};
      // Four key masks, one per column, and a column's index here is also its track number. Each
      // is the OR of two key bits, for example 288 is 256|32 and 16448 is 16384|64, the same pairs
      // that state 14 tests bit by bit.
      this.pressMasks = new int[]{1032, 16448, 288, 4112};
      // indexOfMask reads pressMasks, so these two must come after its assignment; they resolve to
      // columns 0 and 3.
      this.zeroSlot = this.indexOfMask(1032);
      this.threeSlot = this.indexOfMask(4112);
      this.preloadIds = null;
      this.pageIds = null;
      this.groupIds = null;
      this.groupChildIds = null;
      this.rowIds = null;
      this.rowChildIds = null;
      this.listIds = null;
      this.listChildIds = null;
      this.listChildB = null;
      this.menuItemId = -1;
      this.titleId = -1;
      this.titleIds = null;
      this.loadingId = -1;
      this.panelType = -1;
      this.rightPanelId = -1;
      this.bgColor = 0;
      this.headerId = -1;
      this.bonusTime = 0;
      this.isDemo = false;
      this.introDone = false;
      this.messageId = 0;
      this.message = null;
      this.messageFlags = -1;
      this.pendingState = -1;
      this.centerX = 0;
      this.dancerY = 0;
      this.rivalY = 0;
      this.backY = 0;
      this.bgY = 0;
      this.wheelPos = 0;
      this.levelIndex = 0;
      // Wheel positions 0–5 give level 0, 6–13 level 1, 14–15 level 2, and so on up to 44, which
      // gives level 7.
      this.wheelLimits = new int[]{6, 14, 16, 22, 26, 34, 44};
      this.speedCap = 0;
      this.activeCount = 0;
      this.maxCount = 0;
      this.totalCount = 0;
      this.comboCount = 0;
      this.lastSlot = 0;
      this.slotChanged = false;
      this.bonusPool = 0;
      this.multiplier = 1;
      this.baseMultiplier = 1;
      this.score = 0;
      this.pct = 0;
      this.qualified = false;
      this.isBoosted = false;
      this.gearLevel = 0;
      this.rank = 0;
      this.sideBonus = 0;
      this.gearBonus = 0;
      this.bonusBase = 0;
      this.prevScore = 0;
      this.noBonus = false;
      // Track 0 asks for 3 steps, track 1 for 5 and track 2 for 7.
      this.stepCounts = new int[]{3, 5, 7};
      this.playerTurn = true;
      this.lastTrack = -1;
      this.trackSequence = null;
      this.sequenceIndex = 0;
      this.remainingSteps = 0;
      this.bonusSlot = 0;
      this.stepTicks = 0;
      this.finished2 = false;
      this.startSpeed = 0;
      this.endSpeed = 0;
      // 786432 is 12 << 16 and 3932160 is 60 << 16, so with 6553600 (100 << 16) these hold 0.12
      // and 0.60 in 16.16 fixed point.
      this.scaleX = FixedMath.div(786432, 6553600);
      this.scaleY = FixedMath.div(3932160, 6553600);
      this.scrollX = 0;
      this.scrollY = 0;
      this.scrollDir = 0;
      this.maxScrollY = 0;
      this.maxScrollX = 0;
      this.scrollSpeed = 0;
      this.scrolling = false;
      this.scrollTime = 0;
      this.leftX = 0;
      this.rightX = 0;
      this.slideWidth = 0;
      this.pendingMaster = false;
      this.game = null;
      this.fontSmall = null;
      this.fontSelected = null;
      this.fontDim = null;
      this.transitionState = 0;
      this.leftSoftKey = -1;
      this.rightSoftKey = -1;
      this.savedLeftSoftKey = -1;
      this.savedRightSoftKey = -1;
      this.menuScroll = 0;
      this.menuCursor = 0;
      this.visibleRows = 2;
      this.cursorIndex = 0;
      this.subCursor = 0;
      this.bonusCounter = 0;
      this.hasProgressBoost = false;
      this.hasPointsBoost = false;
      this.hasSafeSteps = false;
      // Row order of the mode-selection list; modeForItem and handleModeKey map 105, 107 and 108
      // to game modes 0, 1 and 2.
      this.mainMenuIds = new int[]{107, 105, 108};
      this.mainMenuCount = this.mainMenuIds.length;
      // Pause-menu entries in display order; in the demo the entries 53 and 56 are skipped by both
      // drawing and cursor movement.
      this.subMenuIds = new int[]{53, 57, 56, 59, 55, 54};
      this.pendingText = null;
   }

   /**
    * Picks the reward message for a play or selection state, then, if game.isRewardLocked reports
    * that flag, parks the requested state in pendingState and shows state 6 instead. Returns true
    * when it diverted, which tells setState not to start music.
    */
   private boolean tryShowPopup(int newState) {
      switch(newState) {
      case 1:
         this.messageFlags = 64;
         this.messageId = 206;
         this.message = app.getText(208);
         break;
      case 2:
         this.messageFlags = 32;
         this.messageId = 204;
         this.message = app.getText(205);
         break;
      case 3:
         this.messageFlags = 128;
         this.messageId = 209;
         this.message = app.getText(210);
         break;
      case 4:
         // When the last run set noBonus, state 4 gets no message here.
         if(!this.noBonus) {
            this.messageFlags = 16;
            this.messageId = 200;
            this.message = app.getText(201);
            this.message = new StringBuffer().append(this.message).append(app.getText(203)).toString();
         }
         break;
      default:
         break;
      }

      // Excluding 6 keeps the popup from re-triggering itself; messageFlags stays at its last
      // value until handleInfoKey resets it to -1.
      if(newState != 6 && this.messageFlags >= 0 && this.game.isRewardLocked(this.messageFlags)) {
         this.pendingState = newState;
         this.setState(6);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only acts when the state really changes. Each case sets up soft keys, sound, widgets and
    * counters for the new state, then state and elapsedMs are updated and tryShowPopup may
    * redirect to the popup. Exceptions are caught and printed, so a failing step leaves the state
    * unchanged.
    */
   private void setState(int newState) {
      try {
         if(this.state != newState) {
            // Leaving mode 3 mid-transition clears it so the next state doesn't draw the
            // transition bars.
            if(this.state == 3 && this.transitionState != 0) {
               this.transitionState = 0;
            }

            switch(newState) {
            // Modes 1 and 2 share the setup; game.setMode receives 0 for state 1 and 1 for state
            // 2.
            case 1:
            case 2:
               this.noBonus = false;
               this.resetState();
               this.setSoftKeys(0, 64);
               this.layoutPositions();
               if(newState == 2) {
                  this.game.setMode(1);
               } else if(newState == 1) {
                  this.game.setMode(0);
               }

               this.dancer.setBonusTime(this.bonusTime);
               this.sound.prepare(this.loadingId);
               this.dancer.comboMask = this.game.getLearnedMask();
               this.setDrawMode(0);
               app.setResultMode(false);
               break;
            // resetState sets playerTurn true, so prepareSequence(0, false) already starts
            // transition 2 to the rival; the later startTransition(2) returns early because a
            // transition is running.
            case 3:
               this.resetState();
               this.layoutPositions();
               this.finished2 = false;
               this.game.setMode(2);
               this.setDrawMode(1);
               this.prepareSequence(0, false);
               this.sound.prepare(this.loadingId);
               this.startTransition(2);
               this.dancer.setPosition(this.centerX, this.dancerY);
               this.dancer.comboMask = this.game.getLearnedMask();
               this.dancer.setBonusTime(this.bonusTime);
               app.setResultMode(false);
               this.setSoftKeys(0, 64);
               break;
            // If the dancer was dropped for a rival turn, the rival's assets are released and the
            // dancer reloaded; switchPanel(0) rebuilds it later.
            case 4:
               this.setSoftKeys(87, 88);
               this.sound.stop();
               this.hud.setAnimation(21);
               this.resetState();
               if(this.dancer != null) {
                  this.dancer.setPosition(this.centerX, this.dancerY);
               } else {
                  if(this.rival != null) {
                     this.rival = null;
                     AssetCache.releaseEntry(this.titleId);
                     AssetCache.releaseEntries(this.titleIds);
                  }

                  this.showTrackIcon();
               }
               break;
            // Builds the final score: prevScore keeps the score before bonuses, then the cheat
            // boost, side bonus, perfect bonus and gear bonus are added before the total goes to
            // the game and is saved.
            case 5:
               this.noBonus = false;
               this.sound.stop();
               app.setResultMode(true);
               this.setSoftKeys(63, 0);
               this.hud.setAnimation(21);
               // this.state still holds the play state here because it is only assigned after the
               // switch, and computeProgress chooses its formula from it.
               this.pct = this.computeProgress();
               this.qualified = this.game.updateBestForCurrent(this.pct);
               this.gearLevel = this.game.getClubPercent();
               this.isBoosted = GameState.isGold(this.pct);
               this.prevScore = this.score;
               if(this.boostRequested) {
                  this.score += 4000;
               }

               this.boostRequested = false;
               if(this.isBoosted) {
                  // 19660800 is 300 << 16, so this adds 3 × pct: a pct of 80 gives a side bonus of
                  // 240.
                  this.sideBonus = FixedMath.mul(FixedMath.div(19660800, 6553600), this.pct << 16) >> 16;
                  this.score += this.sideBonus;
               } else if(this.game.mode == 0) {
                  this.noBonus = true;
               }

               if(this.pct == 100 && this.qualified) {
                  this.bonusBase = 200;
                  this.score += this.bonusBase;
               }

               if(this.game.canRewards()) {
                  // 39321600 is 600 << 16, so the gear bonus is 6 × gearLevel, for example 300 at
                  // 50 percent.
                  this.gearBonus = FixedMath.mul(FixedMath.div(39321600, 6553600), this.gearLevel << 16) >> 16;
                  this.score += this.gearBonus;
               }

               if(this.dancer != null) {
                  this.dancer.reset();
               }

               this.game.addScore(this.score);
               this.game.saveGame();
               break;
            case 6:
               this.sound.stop();
               app.setMessage(this.message);
               this.setSoftKeys(63, 0);
               break;
            case 14:
               app.setMessage(app.getText(3));
               this.setSoftKeys(0, 88);
               break;
            default:
               break;
            }

            // Assigned before tryShowPopup so a redirect to state 6 sees this state as the one to
            // leave.
            this.state = newState;
            this.elapsedMs = 0L;
            // Music starts only for play states, only when sound is on and only when no popup took
            // over.
            if(!this.tryShowPopup(this.state) && this.game.soundEnabled && (this.state == 2 || this.state == 1 || this.state == 3 || this.state == 11)) {
               this.sound.start();
            }

         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Turns the run's counters into a 0–100 percentage using the formula for the current state. For
    * example state 2 with 30 hits out of maxCount 120 gives 25, and state 1 with bonusPool 40 and
    * speedCap 100 gives 40. The progress boost adds half, so 60 becomes 90 and 70 becomes 105,
    * which the final clamp cuts to 100.
    */
   private final int computeProgress() {
      int progress = 0;
      if(this.state == 2) {
         progress = FixedMath.div(this.activeCount * 100 << 16, this.maxCount << 16) >> 16;
      } else if(this.state == 1) {
         int earned = Layout.clamp(this.bonusPool, 0, this.speedCap);
         progress = FixedMath.mul(FixedMath.div(earned << 16, this.speedCap << 16), 6553600) >> 16;
      } else if(this.state == 3) {
         progress = FixedMath.div(this.activeCount * 100 << 16, this.totalCount << 16) >> 16;
      } else if(this.state == 11) {
         progress = FixedMath.div((this.endSpeed - this.startSpeed) * 100 << 16, this.endSpeed << 16) >> 16;
      }

      if(this.hasProgressBoost) {
         progress += progress >> 1;
      }

      // The cheat boost forces a full result regardless of play.
      if(this.boostRequested) {
         progress = 100;
      }

      return Layout.clamp(progress, 0, 100);
   }

   /**
    * Sets up the mode-3 sequence for a track and hands the turn over. A new track gets a fresh
    * random sequence; a changed track or turn also hides the sequence and clears press feedback.
    * Track 3 or beyond ends the run once, through finished2, and negative tracks are ignored.
    */
   private void prepareSequence(int track, boolean master) {
      if(track >= 0 && !this.finished2) {
         if(track >= 3) {
            this.finished2 = true;
            app.startEnding();
         } else {
            if(track != this.lastTrack || master != this.playerTurn) {
               this.sequenceIndex = -1;

               for(int slot = 0; slot < this.pressFlags.length; ++slot) {
                  this.pressFlags[slot] = 0;
               }

               this.stepTicks = 0;
            }

            if(track != this.lastTrack) {
               this.trackSequence = new int[this.stepCounts[track]];
               Random random = new Random();
               if(track == 2) {
                  // the last track ends with the keys of the current combo
                  int comboIndex = GameState.lastItemIndex();
                  int[][] combos = Items.all();
                  // With a 3-key combo on track 2 (7 steps), bonusSlot is 4: steps 0–3 are random
                  // and steps 4–6 are the combo keys in order.
                  this.bonusSlot = this.trackSequence.length - combos[comboIndex].length;

                  for(int step = 0; step < this.trackSequence.length; ++step) {
                     if(step < this.bonusSlot) {
                        int roll = Math.abs(random.nextInt());
                        this.trackSequence[step] = this.pressMasks[roll % this.pressMasks.length];
                     } else {
                        // Combo key values 1, 2, 4 and 8 map to the same masks that handleDanceKey
                        // grades as presses 1, 2, 4 and 8.
                        switch(combos[comboIndex][step - this.bonusSlot]) {
                        case 1:
                           this.trackSequence[step] = 1032;
                           break;
                        case 2:
                           this.trackSequence[step] = 4112;
                           break;
                        case 4:
                           this.trackSequence[step] = 288;
                           break;
                        case 8:
                           this.trackSequence[step] = 16448;
                           break;
                        default:
                           break;
                        }
                     }
                  }
               } else {
                  for(int step = 0; step < this.trackSequence.length; ++step) {
                     int roll = Math.abs(random.nextInt());
                     this.trackSequence[step] = this.pressMasks[roll % this.pressMasks.length];
                  }
               }

               this.lastTrack = track;
            }

            // Only a turn change starts a transition; finishScroll later copies pendingMaster into
            // playerTurn.
            if(master != this.playerTurn) {
               this.pendingMaster = master;
               if(master) {
                  this.startTransition(1);
               } else {
                  this.startTransition(2);
               }
            }

         }
      }
   }

   /**
    * Falls back to index 0 when the club is outside the table, so these three lookups never index
    * past their arrays.
    */
   private final int[] getPanelIcons() {
      int selected;
      if((selected = this.game.club) < 0 || selected >= this.iconIdsB.length) {
         selected = 0;
      }

      return new int[]{this.iconIdsB[selected]};
   }

   private final int getIconId() {
      int selected;
      if((selected = this.game.club) < 0 || selected >= this.iconIdsA.length) {
         selected = 0;
      }

      return this.iconIdsA[selected];
   }

   private final int getIconIdC() {
      int selected;
      if((selected = this.game.club) < 0 || selected >= this.iconIdsC.length) {
         selected = 0;
      }

      return this.iconIdsC[selected];
   }

   /**
    * Frees the widget assets of the side that no longer plays and loads the other side's animation
    * asynchronously; switchPanel handles panels 0 and 1, the same numbers passed with this object
    * to loadAsync. Nothing happens when no rival title is configured.
    */
   private void refreshTrack() {
      if(this.titleId >= 0) {
         if(this.playerTurn) {
            this.rival = null;
            AssetCache.releaseEntry(this.titleId);
            AssetCache.releaseEntries(this.titleIds);
            this.showTrackIcon();
         } else if(!this.playerTurn) {
            this.dancer = null;
            AssetCache.releaseEntry(this.getIconId());
            AssetCache.releaseEntries(this.getPanelIcons());
            AssetCache.loadAsync(this.titleId, this.titleIds, null, 0, true, this, 1);
         }

      }
   }

   /**
    * Switches the HUD animation for the new phase and records it; unknown modes return before
    * drawMode changes, and repeating the current mode does nothing.
    */
   private void setDrawMode(int mode) {
      if(mode != this.drawMode) {
         switch(mode) {
         case 0:
            if(this.hud != null) {
               this.hud.setAnimation(20);
               this.hud.setVariant(0);
            }
            break;
         case 1:
            switch(this.state) {
            case 1:
               this.hud.setAnimation(21);
               break;
            default:
               break;
            }

            if(this.hud != null) {
               this.hud.setVariant(0);
            }
            break;
         case 2:
            if(this.hud != null) {
               this.hud.setAnimation(21);
               this.hud.setVariant(6);
            }

            // Entering phase 2 also triggers the dancer, which assumes the dancer widget exists.
            this.dancer.trigger(1024);
            break;
         default:
            return;
         }

         this.drawMode = mode;
      }
   }

   /**
    * One frame of play. It advances the clock, works out the current notes, grades missed notes,
    * moves the mode-3 sequence and widgets, and times out press feedback. Non-play states return
    * after the switch.
    */
   public final void onTick(long delta) {
      try {
         // With neither widget present (assets dropped or still loading) and not in active play,
         // only the application's own ticking runs.
         if(!this.isDemo && this.dancer == null && this.rival == null && (this.paused || this.state != 3 && this.state != 1 && this.state != 2)) {
            app.tick(delta);
            return;
         }

         if(this.paused) {
            return;
         }

         this.elapsedMs += delta;
         boolean musicEnabled = this.game.soundEnabled;
         switch(this.state) {
         case 1:
         case 2:
         case 11:
            break;
         case 3:
            this.updateScroll(delta);
            break;
         default:
            return;
         }

         // Outside modes 3 and 11, a new track-4 note steps the phase 0 → 1 → 2 and the next one
         // ends the run; finished music ends it too. Each step returns so the new phase starts on
         // the next tick.
         if(this.state != 3 && this.state != 11) {
            if(this.drawMode == 1 && this.trackChanged[4]) {
               this.setDrawMode(2);
               this.trackChanged[4] = false;
               return;
            }

            if(this.drawMode == 0 && this.trackChanged[4]) {
               this.setDrawMode(1);
               this.trackChanged[4] = false;
               return;
            }

            if(this.drawMode == 2 && this.trackChanged[4] || musicEnabled && this.sound.isFinished()) {
               this.setState(5);
               this.trackChanged[4] = false;
               return;
            }
         }

         // Restarts the tracks when the clock has passed the last track-4 note.
         this.checkTrackEnd(this.currentTime);
         long mediaTime;
         // Follows the sound's media time when it moves; if it reports the same value as last
         // tick, the clock advances by delta × 1000 so notes keep moving.
         if(musicEnabled) {
            if((mediaTime = this.sound.getMediaTime()) == this.lastTime) {
               this.currentTime += delta * 1000L;
            } else {
               this.currentTime = mediaTime;
            }
         } else {
            this.currentTime += delta * 1000L;
            mediaTime = this.currentTime;
         }

         // Must run before buildWindow and the skipPress checks, which read trackChanged and
         // activeTracks from this tick.
         this.activeTracks = this.updateCells(this.advanceTracks(), this.activeTracks);
         // Looks one second ahead (1000000 on the note scale) with no look-behind.
         this.trackWindow = this.buildWindow(1000000, 0);
         // In mode 2 or phase 0 any new column note re-arms pressing; otherwise only a new
         // beat-track note does.
         if(this.state == 2 || this.drawMode == 0) {
            for(int track = 0; track < this.pressMasks.length; ++track) {
               if(this.trackChanged[track]) {
                  this.skipPress = false;
                  break;
               }
            }
         } else if(this.trackChanged[5]) {
            this.skipPress = false;
         }

         if(this.state == 3) {
            this.updateSequence();
         }

         if(this.dancer != null) {
            this.dancer.update(delta);
         } else if(this.rival != null) {
            this.rival.update(delta);
         }

         if(!this.isDemo) {
            this.updateLayer(delta, this.trackWindow);
         }

         // lastTime is stored last so the next tick can tell whether the media time moved.
         this.decayPresses();
         this.lastTime = mediaTime;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets trackChanged per track: true when a note appears or a different note replaces the
    * previous one, false when it stays or disappears. A note that vanishes while the last pressed
    * column has no feedback counts as a miss through checkCellSkip. On the first tick previous is
    * null and flags are left as they were.
    */
   private int[][] updateCells(int[][] current, int[][] previous) {
      if(current != null && previous != null) {
         for(int track = 0; track < current.length; ++track) {
            if(current[track] == null || previous[track] != null) {
               if(current[track] != null && previous[track] != null) {
                  this.trackChanged[track] = current[track] != previous[track];
               } else {
                  this.trackChanged[track] = false;
               }
            } else {
               this.trackChanged[track] = true;
            }

            if(current[track] == null && previous[track] != null && this.pressFlags[this.pressIndex] == 0) {
               this.checkCellSkip(track);
            }
         }

         return current;
      } else {
         return current;
      }
   }

   /**
    * Applies the miss penalty (grade 7): in mode 1 only for the beat track and only while the
    * dancer is idle, in mode 2 for any column track.
    */
   private void checkCellSkip(int track) {
      switch(this.state) {
      case 1:
         if(!this.dancer.isBusy() && track == 5) {
            this.applyScoreDelta(7);
         }
         break;
      case 2:
         if(track != 4 && track != 5) {
            this.applyScoreDelta(7);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Phase 0 shows which column is active, phase 1 updates the note grid, phase 2 only animates
    * the HUD.
    */
   private void updateLayer(long delta, int[][][] window) {
      switch(this.drawMode) {
      case 0:
         this.drawTrackStatus();
         break;
      case 1:
         this.updateTimed(delta, window);
         break;
      case 2:
         this.hud.update(delta);
         break;
      default:
         break;
      }

   }

   /**
    * Column 0 takes priority over column 3 when both are active; with neither, trigger 1 is used.
    */
   private void drawTrackStatus() {
      if(this.activeTracks != null) {
         if(this.activeTracks[this.zeroSlot] != null) {
            this.hud.trigger(2);
         } else if(this.activeTracks[this.threeSlot] != null) {
            this.hud.trigger(3);
         } else {
            this.hud.trigger(1);
         }

      }
   }

   /**
    * Runs the mode-3 turns once per tick. The rival's turn steps through the sequence on each
    * beat, then hands the same track to the player once its animation has finished. The player's
    * turn moves on to the next track when the beats run out and the dancer is idle. After the end,
    * it waits for app.isEndingDone before showing results.
    */
   private void updateSequence() {
      if(this.finished2 && app.isEndingDone()) {
         this.setState(5);
      } else if(!this.finished2) {
         // Beats count down only outside transitions.
         if(this.trackChanged[5] && this.transitionState == 0) {
            if(!this.playerTurn && this.stepTicks % 1 == 0 || this.playerTurn) {
               --this.remainingSteps;
            }

            ++this.stepTicks;
         }

         if(this.transitionState == 0) {
            if(!this.playerTurn) {
               if(this.remainingSteps > 0 && this.trackChanged[5]) {
                  if(this.stepTicks % 1 == 0) {
                     if(this.sequenceIndex < this.trackSequence.length - 1) {
                        ++this.sequenceIndex;
                     } else {
                        this.sequenceIndex = -1;
                     }
                  }
               } else {
                  // The rival's turn ends only when both its beats are used and its widget is
                  // idle; the same track then goes to the player.
                  if(this.remainingSteps <= 0 && !this.rival.isBusy()) {
                     this.prepareSequence(this.lastTrack, true);
                     return;
                  }

                  if(this.remainingSteps <= 0) {
                     this.sequenceIndex = -1;
                  }
               }
            } else if(this.playerTurn) {
               // Once the player has entered every step, the sequence is hidden and two beats are
               // left before the turn ends.
               if(this.sequenceIndex < this.trackSequence.length || this.remainingSteps <= 0) {
                  if(this.remainingSteps <= 0 && !this.dancer.isBusy()) {
                     this.prepareSequence(this.lastTrack + 1, false);
                     return;
                  }
               } else {
                  this.sequenceIndex = -1;
                  this.remainingSteps = 2;
               }
            }

         }
      }
   }

   /**
    * Phase-1 grid update per mode: modes 1 and 3 (player turn) read the shared beat track, mode 2
    * reads each column's own track. Before introDone the HUD only animates on beats. In the
    * rival's turn only row 0 is used, lighting the column of the shown step.
    */
   private void updateTimed(long delta, int[][][] window) {
      switch(this.state) {
      case 1:
         if(this.introDone) {
            this.updateCellStates(window, true);
         } else if(this.trackChanged[5] && this.hud != null) {
            this.hud.update(delta);
         }
         break;
      case 2:
         this.updateCellStates(window, false);
         break;
      case 3:
         if(this.playerTurn && this.introDone) {
            this.updateCellStates(window, true);
         } else if(this.playerTurn && !this.introDone && this.trackChanged[5]) {
            if(this.hud != null) {
               this.hud.update(delta);
            }
         } else if(!this.playerTurn) {
            for(int column = 0; column < 4; ++column) {
               this.cellState[column][0] = 1;
               if(this.activeTracks[5] != null && this.stepTicks % 1 == 0 && this.sequenceIndex >= 0 && column == this.indexOfMask(this.trackSequence[this.sequenceIndex])) {
                  this.cellState[column][0] = 2;
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Recomputes each column's five rows from the look-ahead window: row 4 lights when a note has
    * already started, and upcoming notes light the row matching their lead time. For a note
    * starting 300000 ahead, distance is 550000, the loop stops at row 1, and row 1 lights; a note
    * starting exactly now lights rows 3 and 4.
    */
   private void updateCellStates(int[][][] window, boolean sharedTrack) {
      for(int column = 0; column < 4; ++column) {
         int track = sharedTrack?5:column;

         for(int row = 0; row < 5; ++row) {
            this.cellState[column][row] = 1;
         }

         for(int note = 0; note < window[track].length; ++note) {
            if(window[track][note][0] <= 0) {
               this.cellState[column][4] = 2;
            }

            int distance;
            // Notes that ended more than a quarter second ago are skipped; a distance above
            // 1000000 leaves row at -1 and lights nothing.
            if((distance = window[track][note][0] + 250000) < 0) {
               continue;
            }

            // each row covers a quarter second of lead time
            int row;
            for(row = 4; row >= 0 && distance > (4 - row) * 250000; --row) {
               ;
            }

            if(row >= 0) {
               this.cellState[column][row] = 2;
            }
         }
      }

   }

   /**
    * Once time passes the end of track 4's last note, the music restarts (or the silent clock goes
    * back to 0) and every track's position and change flag is reset.
    */
   private void checkTrackEnd(long time) {
      int length = this.trackData[4].length;
      if(time > this.trackData[4][length - 1][0] + this.trackData[4][length - 1][1]) {
         if(this.game.soundEnabled) {
            this.sound.start();
         } else {
            this.currentTime = 0L;
         }

         for(int track = 0; track < this.trackCount; ++track) {
            if(this.trackIndex != null) {
               this.trackIndex[track] = 0;
            }

            if(this.trackChanged != null) {
               this.trackChanged[track] = false;
            }

            if(this.activeTracks != null) {
               this.activeTracks[track] = null;
            }
         }

      }
   }

   /**
    * Returns a new array with the note current on each track, comparing start and end with
    * currentTime. An expired note yields null for that tick and moves the index on by one, so the
    * next note can only show on a later tick; after the last note the index becomes -1. Empty
    * tracks stay null.
    */
   private int[][] advanceTracks() {
      int[][] current = new int[this.trackCount][];

      for(int track = 0; track < this.trackCount; ++track) {
         if(this.trackData[track].length != 0) {
            if(this.trackIndex[track] >= 0 && this.trackData[track][this.trackIndex[track]][0] <= this.currentTime) {
               if(this.trackData[track][this.trackIndex[track]][0] + this.trackData[track][this.trackIndex[track]][1] >= this.currentTime) {
                  current[track] = this.trackData[track][this.trackIndex[track]];
               } else {
                  current[track] = null;
                  if(this.trackIndex[track] < this.trackData[track].length - 1) {
                     ++this.trackIndex[track];
                  } else {
                     this.trackIndex[track] = -1;
                  }
               }
            } else {
               current[track] = null;
            }
         }
      }

      return current;
   }

   /**
    * Draws the frame for the current state; the pause overlay replaces normal drawing, and any
    * open application dialog is painted on top.
    */
   public final void render(Graphics graphics) {
      // Same no-widget condition as onTick: only the background and the application's main text
      // are drawn.
      if(!this.isDemo && this.dancer == null && this.rival == null && (this.paused || this.state != 3 && this.state != 1 && this.state != 2)) {
         this.drawBackground(graphics);
         app.paintMainText(graphics);
         return;
      }

      // While paused the stopped scene stays visible behind the menu, except for club 4.
      if(this.paused) {
         if(this.game.club != 4) {
            this.drawBackground(graphics);
         }

         if(!this.scrolling && this.dancer != null) {
            this.dancer.paint(graphics);
         } else if(!this.scrolling && this.rival != null) {
            this.rival.paint(graphics);
         }

         this.drawMenu(graphics);
         return;
      }

      switch(this.state) {
      case 1:
      case 2:
         this.drawBackground(graphics);
         this.dancer.paint(graphics);
         this.drawHud(graphics);
         break;
      case 3:
         this.drawBackground(graphics);
         if(!this.scrolling && this.dancer != null) {
            this.dancer.paint(graphics);
         } else if(!this.scrolling && this.rival != null) {
            this.rival.paint(graphics);
            this.drawWarning(graphics);
         }

         // During a turn transition the bars and slide replace the HUD; outside it only the
         // player's turn shows the HUD.
         if(this.transitionState != 0) {
            this.drawTrackMenu(graphics);
         } else if(this.playerTurn) {
            this.drawHud(graphics);
         }
         break;
      case 4:
         this.drawBackground(graphics);
         this.drawSelection(graphics);
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         break;
      case 5:
         this.drawBackground(graphics);
         if(!this.scrolling && this.dancer != null) {
            this.dancer.paint(graphics);
         } else if(!this.scrolling && this.rival != null) {
            this.rival.paint(graphics);
         }

         this.drawResults(graphics);
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         break;
      case 6:
         if(!this.isDemo) {
            this.drawBackground(graphics);
         }

         app.paintPage(graphics, this.messageId);
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         break;
      case 14:
         this.drawBackground(graphics);
         app.paintPage(graphics, 209);
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         break;
      default:
         break;
      }

      if(app.dialogShown) {
         app.paintByState(graphics);
      }
   }

   /**
    * Fixed downward triangle in the bottom-right corner, 10 pixels wide and 5 high.
    */
   private void drawWarning(Graphics graphics) {
      int width = app.getWidth();
      int height = app.getHeight();
      graphics.setColor(16564740);
      graphics.fillTriangle(width - 11, height - 6, width - 1, height - 6, width - 6, height - 1);
   }

   /**
    * Draws the pause overlay page chosen by menuState; page 3 is the list of subMenuIds with the
    * cursor row highlighted.
    */
   private final void drawMenu(Graphics graphics) {
      switch(this.menuState) {
      case 1:
         this.drawTrackMenuList(graphics);
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         break;
      case 2:
         app.paintByState(graphics);
         return;
      case 3: {
         MenuScreen.saveClip(graphics);
         int width = app.getContentWidth();
         int height = app.getHeight() - app.getRowHeight();
         int left = app.getContentX();
         int margin = Layout.getPadding();
         int textX = left + (width >> 1);
         int top = app.drawPanelFull(graphics, 21, left, 0, width, height);
         graphics.setClip(left, 0, width, height);
         int gap = this.fontSmall.height >> 2;
         int rowHeight = this.fontSmall.height + gap;
         int count = this.subMenuIds.length;
         // Centers the block of rows between the panel's content top and bottom padding; the demo
         // reserves one row less because entry 56 is hidden.
         int y = top + (0 + height - top - (margin << 1) - ((this.isDemo ? count - 1 : count) * rowHeight - gap) >> 1);

         for(int item = 0; item < count; ++item) {
            if(!this.isDemo || this.subMenuIds[item] != 56) {
               if(this.isDemo && this.subMenuIds[item] == 53) {
                  ++item;
               }

               if(this.subCursor == item) {
                  graphics.setColor(1875456);
                  graphics.fillRect(app.getContentX() + Layout.getPadding(), y, app.getContentWidth() - Layout.getPadding() * 2, this.fontSmall.height);
               }

               app.drawLine(graphics, this.subMenuIds[item], this.subCursor == item?this.fontSelected:this.fontSmall, textX, y, 17);
               y += rowHeight;
            }
         }

         graphics.setClip(0, 0, app.getWidth(), app.getHeight());
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         MenuScreen.restoreClip(graphics);
         return;
      }
      case 5:
         app.paintDetail(graphics);
         return;
      case 6:
      case 7:
         app.paintCentered(graphics);
         app.paintSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         return;
      default:
         break;
      }

   }

   /**
    * Play overlay: speed meter on the right, score box top-left, progress gauge on the left and at
    * most one extra panel, preferring extraPanel when both are visible.
    */
   private final void drawHud(Graphics graphics) {
      int width = app.getWidth();
      int height = app.getHeight();
      if(this.state != 11) {
         drawSpeedometer(graphics, this.levelIndex, width - 1, height >> 1, 10);
         // rank holds the saved total at reset, so the box shows the running total including this
         // run.
         app.paintImageBox(graphics, 1, 1, this.rank + this.score, 20);
      }

      if(!this.isDemo) {
         this.drawGauge(graphics, this.pct, 1, height >> 1, 6);
         if(this.extraPanel != null && this.extraPanel2 != null) {
            if(this.extraPanel.visible) {
               this.extraPanel.paint(graphics);
            } else if(this.extraPanel2.visible) {
               this.extraPanel2.paint(graphics);
            }
         } else if(this.extraPanel2 != null && this.extraPanel2.visible) {
            this.extraPanel2.paint(graphics);
         } else if(this.extraPanel != null && this.extraPanel.visible) {
            this.extraPanel.paint(graphics);
         }
      }

      this.drawWarning(graphics);
   }

   /**
    * Draws the gauge image and fills its inner column upward in proportion to percent. With an
    * inner height of 60 pixels, 50 percent fills 30 pixels measured up from the bottom inset.
    */
   private final void drawGauge(Graphics graphics, int percent, int x, int y, int anchor) {
      Image gauge = AssetCache.getImage(7);
      int[] position = Layout.alignPoint(x, y, gauge.getWidth(), gauge.getHeight(), anchor);
      graphics.drawImage(gauge, position[0], position[1], 20);
      int gaugeHeight = AssetCache.getImage(7).getHeight();
      int fillHeight = gaugeHeight - GameTables.frameInsets[1] - 1;
      fillHeight = FixedMath.div(FixedMath.mul(percent << 16, fillHeight << 16), 6553600) >> 16;
      int fillTop = position[1] + gaugeHeight - fillHeight - GameTables.frameInsets[1];
      int fillLeft = position[0] + GameTables.frameInsets[0];
      graphics.setColor(94609);
      graphics.fillRect(fillLeft + 1, fillTop, 1, fillHeight);
      graphics.setColor(40918);
      graphics.fillRect(fillLeft + 2, fillTop, 2, fillHeight);
      graphics.fillRect(fillLeft + 5, fillTop, 1, fillHeight);
      graphics.setColor(65535);
      graphics.fillRect(fillLeft + 4, fillTop, 1, fillHeight);
      graphics.setColor(544866);
      graphics.fillRect(fillLeft, fillTop, 1, fillHeight);
      graphics.fillRect(fillLeft + 6, fillTop, 1, fillHeight);
   }

   /**
    * Lists base score, each nonzero bonus, the final run score, the saved total and the
    * percentage, one row per line; computeMenuHeight must count the same rows.
    */
   private final void drawResults(Graphics graphics) {
      MenuScreen.saveClip(graphics);
      int frameTitle = this.isBoosted?12:11;
      int left = app.getContentX();
      int width = app.getContentWidth();
      int frameHeight = this.computeMenuHeight();
      // Centers the frame vertically in the area above the soft-key row.
      int frameTop = (app.getHeight() - app.getRowHeight() >> 1) - (frameHeight >> 1);
      int inset = width >> 4;
      int labelX = left + inset;
      int valueX = left + width - inset;
      int y = app.drawPanelFull(graphics, frameTitle, left, frameTop, width, frameHeight);
      app.drawLine(graphics, 14, this.fontSmall, labelX, y, 20);
      Layout.drawString(graphics, new StringBuffer().append(this.prevScore).append(" ").append(app.getText(134)).toString(), this.fontSelected, valueX, y, 24);
      y += this.fontSmall.height;
      if(this.bonusBase > 0) {
         app.drawLine(graphics, 17, this.fontSmall, labelX, y, 20);
         Layout.drawString(graphics, new StringBuffer().append(this.bonusBase).append(" ").append(app.getText(134)).toString(), this.fontSelected, valueX, y, 24);
         y += this.fontSmall.height;
      }

      if(this.gearBonus > 0) {
         app.drawLine(graphics, 16, this.fontSmall, labelX, y, 20);
         Layout.drawString(graphics, new StringBuffer().append(this.gearBonus).append(" ").append(app.getText(134)).toString(), this.fontSelected, valueX, y, 24);
         y += this.fontSmall.height;
      }

      if(this.sideBonus > 0) {
         app.drawLine(graphics, 18, this.fontSmall, labelX, y, 20);
         Layout.drawString(graphics, new StringBuffer().append(this.sideBonus).append(" ").append(app.getText(134)).toString(), this.fontSelected, valueX, y, 24);
         y += this.fontSmall.height;
      }

      app.drawLine(graphics, 15, this.fontSmall, labelX, y, 20);
      Layout.drawString(graphics, new StringBuffer().append(this.score).append(" ").append(app.getText(134)).toString(), this.fontSelected, valueX, y, 24);
      y += this.fontSmall.height;
      app.drawLine(graphics, 19, this.fontSmall, labelX, y, 20);
      Layout.drawString(graphics, new StringBuffer().append(this.game.score).append(" ").append(app.getText(134)).toString(), this.fontSelected, valueX, y, 24);
      y += this.fontSmall.height;
      String percent = new StringBuffer().append(" ").append(this.pct).append(" %").toString();
      app.drawLine(graphics, 20, this.fontSelected, labelX, y, 20);
      Layout.drawString(graphics, percent, this.fontSmall, valueX, y, 24);
   }

   /**
    * Draws the mode-selection page: each mode row has its best result as a bar, modes not allowed
    * use the dim font, and the club's overall percentage appears as a bar at the bottom.
    */
   private final void drawSelection(Graphics graphics) {
      MenuScreen.saveClip(graphics);
      int width = app.getContentWidth();
      int height = app.getHeight() - app.getRowHeight();
      int left = app.getContentX();
      int top = app.drawPanelFull(graphics, this.headerId, left, 0, width, height);
      graphics.setClip(left, 0, width, height);
      int margin = Layout.getPadding();
      int barWidth = width - (width >> 3);
      int barX = left + (width - barWidth >> 1);
      int rowTop = top;
      int rowHeight = this.fontSmall.height * 2;
      int contentHeight = this.fontSelected.height + 4 + 4;
      // All rows are pushed down by one eighth of the height to leave room under the header.
      int offset = height >> 3;

      for(int item = 0; item < this.mainMenuCount; ++item) {
         BitmapFont font = this.fontSmall;
         if(this.cursorIndex == item) {
            font = this.fontSelected;
            graphics.setColor(1875456);
            graphics.fillRect(left + margin, rowTop + offset, width - (margin << 1), rowHeight);
         }

         int textY = rowTop + (rowHeight - contentHeight >> 1);
         int mode = this.modeForItem(item);
         int progress = this.game.getBest(this.game.club, mode);
         if(!this.game.isAllowed(mode)) {
            font = this.fontDim;
         }

         app.drawLine(graphics, this.mainMenuIds[item], font, left + (width >> 1), textY + offset, 17);
         Layout.drawProgressBar(graphics, barX, textY + (font.height + 4) + offset, barWidth, progress);
         rowTop += rowHeight + 1;
      }

      int level = this.game.getClubPercent();
      int levelY = height - 4 - Layout.getPadding() - (this.fontSmall.height >> 1);
      Layout.drawProgressBar(graphics, barX, levelY, barWidth, level);
      int labelY = levelY - (this.fontSmall.height + (this.fontSmall.height >> 2));
      app.drawLine(graphics, 9, this.fontSelected, left + (width >> 1), labelY, 17);
      MenuScreen.restoreClip(graphics);
   }

   /**
    * Maps a list row to a game mode via its text id; out-of-range rows and unknown ids give -1.
    */
   private final int modeForItem(int item) {
      if(item >= 0 && item < this.mainMenuCount) {
         switch(this.mainMenuIds[item]) {
         case 105:
            return 0;
         case 107:
            return 1;
         case 108:
            return 2;
         default:
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Fills the background color, draws the track image clipped to the top half, then the
    * background image and the note grid bottom-centered (anchor 33 is BOTTOM|HCENTER).
    */
   private final void drawBackground(Graphics graphics) {
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, app.getWidth(), app.getHeight());
      graphics.setClip(0, 0, app.getWidth(), app.getHeight() >> 1);
      graphics.drawImage(this.trackImage, 0, 0, 20);
      graphics.setClip(0, 0, app.getWidth(), app.getHeight());
      graphics.drawImage(this.backgroundImage, app.getWidth() >> 1, this.bgY, 33);
      this.drawCells(graphics, app.getWidth() >> 1, this.backY, 33);
   }

   /**
    * Draws up to seven colored steps behind the meter image. Each step fills from the bar top down
    * to a shorter height, so later colors cover the upper part: with a step height of 10 and level
    * 3 the columns are 30, 20 and 10 pixels tall, coloring the bar bottom to top.
    */
   private static void drawSpeedometer(Graphics graphics, int level, int x, int y, int anchor) {
      int filled = Layout.clamp(level, 0, 7);
      Image meter = AssetCache.getImage(98);
      int innerHeight = meter.getHeight() - 9 - 8;
      int stepHeight = innerHeight / 7;
      int barHeight = filled * stepHeight;
      int barTop = y + (meter.getHeight() >> 1) - 9 - barHeight;
      int[][] colors = new int[][]{{4129026, 7802640, 5636353}, {4129026, 7802640, 5636353}, {8848643, 15018305, 15204380}, {8848643, 15018305, 15204380}, {14953216, 16485659, 16738048}, {14953216, 16485659, 16738048}, {16749058, 16707196, 16707072}};

      for(int step = 0; step < filled; ++step) {
         graphics.setColor(colors[step][0]);
         graphics.fillRect(x - 8, barTop, 5, barHeight - stepHeight * step);
         graphics.setColor(colors[step][1]);
         graphics.fillRect(x - 8 + 1, barTop, 4, barHeight - stepHeight * step);
         graphics.setColor(colors[step][2]);
         graphics.fillRect(x - 8 + 2, barTop, 3, barHeight - stepHeight * step);
      }

      graphics.drawImage(meter, x, y, anchor);
   }

   /**
    * Draws the 20-cell grid in phase 1 by selecting each cell's animation and triggering its
    * state, one widget draw per cell; cell index is row × 4 + column, so column 2, row 3 is cell
    * 14. Other phases and states draw the HUD as a whole.
    */
   private final void drawCells(Graphics graphics, int x, int y, int anchor) {
      if(this.drawMode == 0) {
         this.drawCellsOverlay(graphics, x, y, anchor);
         return;
      }

      if(this.drawMode == 2) {
         app.drawWidget(graphics, this.hud, x, y, anchor);
         return;
      }

      switch(this.state) {
      case 1:
      case 2:
      case 3:
         if(this.state == 3 && this.playerTurn || this.state != 3) {
            if(this.state != 2 && !this.introDone) {
               app.drawWidget(graphics, this.hud, x, y, anchor);
               return;
            }

            if(this.drawMode == 1) {
               for(int column = 0; column < 4; ++column) {
                  for(int row = 0; row < 5; ++row) {
                     int cell = row * 4 + column;
                     // Press feedback overrides row 4 only at draw time: a hit shows state 4, a
                     // miss state 3.
                     if(row == 4 && this.pressFlags[column] != 0) {
                        this.cellState[column][row] = this.pressFlags[column] == 1?4:3;
                     }

                     this.hud.play(cell, null, -1, false, true);
                     this.hud.trigger(this.cellState[column][row]);
                     app.drawWidget(graphics, this.hud, x, y, anchor);
                  }
               }

               return;
            }
            break;
         }

         // In the rival's turn every row of a column shows that column's row-0 state, so the whole
         // column lights.
         if(this.state == 3 && !this.playerTurn) {
            for(int column = 0; column < 4; ++column) {
               for(int row = 0; row < 5; ++row) {
                  this.hud.play(row * 4 + column, null, -1, false, true);
                  this.hud.trigger(this.cellState[column][0]);
                  app.drawWidget(graphics, this.hud, x, y, anchor);
               }
            }
         }
         break;
      case 4:
      case 5:
      case 6:
      case 14:
         app.drawWidget(graphics, this.hud, x, y, anchor);
         return;
      default:
         break;
      }
   }

   /**
    * Draws the base HUD, overlays the press animations for columns 0 and 3, then restores
    * animation 20 so the next frame starts from the base.
    */
   private final void drawCellsOverlay(Graphics graphics, int x, int y, int anchor) {
      app.drawWidget(graphics, this.hud, x, y, anchor);
      if(this.pressFlags[this.zeroSlot] != 0) {
         this.hud.setAnimation(16);
         this.hud.trigger(this.pressFlags[this.zeroSlot] == 1?4:3);
         app.drawWidget(graphics, this.hud, x, y, anchor);
      }

      if(this.pressFlags[this.threeSlot] != 0) {
         this.hud.setAnimation(19);
         this.hud.trigger(this.pressFlags[this.threeSlot] == 1?4:3);
         app.drawWidget(graphics, this.hud, x, y, anchor);
      }

      if(this.hud.getCurrentAnimation() != 20) {
         this.hud.setAnimation(20);
      }

   }

   /**
    * Pauses once: saves soft keys, opens the pause page for play states (page 6 normally, page 3
    * for club 4) and pauses the sound.
    */
   public final void onEnter() {
      if(!this.paused) {
         this.savedLeftSoftKey = this.leftSoftKey;
         this.savedRightSoftKey = this.rightSoftKey;
         if(this.isPlayable()) {
            this.subCursor = this.isDemo?1:0;
            if(this.game.club != 4) {
               this.setMenu(6);
            } else {
               this.setMenu(3);
            }
         }

         this.paused = true;
         this.sound.pause();
      }
   }

   private final boolean isPlayable() {
      if(this.state != 11 && this.state != 2 && this.state != 1 && this.state != 3) {
         return false;
      }

      return true;
   }

   /**
    * Leaving the screen outside play clears the pause flag; during play it stays paused.
    */
   public final void onExit() {
      if(!this.isPlayable()) {
         this.paused = false;
      }
   }

   /**
    * Clears the pause, optionally restarts the music, restores the saved soft keys via setMenu(4),
    * and re-lays the transition text if a slide is running.
    */
   private void resumeFromPause(boolean resumeMusic) {
      if(this.paused) {
         this.paused = false;
         if(resumeMusic && this.game.soundEnabled) {
            this.sound.play(this.loadingId, 1);
         }

         this.setMenu(4);
         if(this.state == 3 && this.scrolling) {
            this.layoutButtons();
         }
      }

   }

   /**
    * Drops every widget, image and cached asset and resets the sound; with both widgets null,
    * onTick, render and onInput fall into their no-widget paths until assets are reloaded.
    */
   public final void onPause() {
      this.paused = true;
      this.active = false;
      this.sound.stop();
      this.dancer = null;
      this.rival = null;
      this.hud = null;
      this.extraPanel = null;
      this.extraPanel2 = null;
      this.backgroundImage = null;
      this.trackImage = null;
      this.pendingText = null;
      this.sound.reset();
      AssetCache.clearCache();
   }

   // collects, per track, the notes whose time window lies within [-lookBehind, lookAhead) of the current time
   private int[][][] buildWindow(int lookAhead, int lookBehind) {
      Vector[] visible = new Vector[this.trackCount];
      int[][][] window = new int[this.trackCount][][];

      for(int track = 0; track < this.trackCount; ++track) {
         visible[track] = new Vector();

         for(int note = 0; note < this.trackData[track].length; ++note) {
            int start = this.trackData[track][note][0] - (int)this.currentTime;
            int duration = this.trackData[track][note][1];
            // A note is kept if it starts within the look-ahead and hasn't ended before the
            // look-behind.
            if(start < lookAhead && start + duration >= -lookBehind) {
               visible[track].addElement(new Integer(note));
            } else if(start > lookAhead) {
               break;
            }
         }
      }

      for(int track = 0; track < visible.length; ++track) {
         window[track] = new int[visible[track].size()][2];

         for(int entry = 0; entry < visible[track].size(); ++entry) {
            int note = ((Integer)visible[track].elementAt(entry)).intValue();
            window[track][entry][0] = this.trackData[track][note][0] - (int)this.currentTime;
            window[track][entry][1] = this.trackData[track][note][1];
         }
      }

      return window;
   }

   /**
    * Translates soft-key bits 1 and 2 into the current soft-key ids, then routes keys to the pause
    * menu, an open dialog, or the handler of the current state. Keys that arrive while a play
    * state has no widget are cleared unhandled.
    */
   public final void onInput(int keys) {
      if(keys != 0) {
         int softKey = 0;
         if((keys & 1) != 0) {
            softKey = this.leftSoftKey;
         } else if((keys & 2) != 0) {
            softKey = this.rightSoftKey;
         }

         if(this.isDemo || this.dancer != null || this.rival != null || !this.paused && this.state != 3 && this.state != 1 && this.state != 2) {
            if(this.paused) {
               this.handleMenuKey(softKey, keys);
            } else if(app.dialogShown) {
               if(app.handleDialogKey(keys) && this.state == 12) {
                  app.showDialog(this.pendingText, this.fontSmall, this.bonusCounter);
               }
            } else {
               switch(this.state) {
               case 1:
               case 2:
               case 3:
               case 11:
                  this.handleDanceKey(softKey, keys);
                  break;
               case 4:
                  this.handleModeKey(softKey, keys);
                  break;
               case 5:
                  this.handleResultsKey(softKey, keys);
                  break;
               case 6:
                  this.handleInfoKey(softKey, keys);
                  break;
               case 10:
               case 13:
                  if(softKey == 90) {
                     this.setState(9);
                  } else if(softKey == 91 || softKey == 88) {
                     this.setState(8);
                  }

                  app.clearKeys();
                  break;
               case 12:
                  if(softKey == 63 || (keys & 2052) != 0) {
                     for(int panel = 0; panel < 4; ++panel) {
                        this.menuPanels[panel].trigger(1);
                     }

                     this.setState(8);
                  }

                  app.clearKeys();
                  break;
               case 14:
                  if(88 == softKey) {
                     this.setState(4);
                  } else if((keys & 256) == 0 && (keys & 32) == 0) {
                     if((keys & 16384) != 0 || (keys & 64) != 0) {
                        app.moveSelection(false);
                     }
                  } else {
                     app.moveSelection(true);
                  }

                  app.clearKeys();
                  break;
               default:
                  break;
               }

               // Key bit 131072 goes to the application's extra handler in the listed non-play
               // states.
               if((this.state == 4 || this.state == 12 || this.state == 5 || this.state == 7 || this.state == 9 || this.state == 8) && (keys & 131072) != 0) {
                  app.handleExtraKey(true);
                  app.clearKeys();
               }
            }

         } else {
            app.clearKeys();
         }
      }
   }

   /**
    * Confirming the popup unlocks its reward, clears the flag so it won't fire again, and enters
    * the state it delayed.
    */
   private void handleInfoKey(int softKey, int keys) {
      if(softKey == 63 || (keys & 2052) != 0) {
         this.game.unlockReward(this.messageFlags);
         this.messageFlags = -1;
         this.setState(this.pendingState);
      } else {
         app.handlePopupKey(keys);
      }

      app.clearKeys();
   }

   /**
    * Moves a wrapping cursor over the mode list and starts the selected mode if allowed; the third
    * mode falls back to the locked message (state 14).
    */
   private void handleModeKey(int softKey, int keys) {
      if(softKey == 88) {
         app.changeScreen(5);
      }

      if((keys & 16448) != 0) {
         ++this.cursorIndex;
         this.cursorIndex %= this.mainMenuCount;
      } else if((keys & 288) != 0) {
         // Wraps upward: with three rows, moving up from 0 gives -1 and then 2.
         --this.cursorIndex;
         if(this.cursorIndex < 0) {
            this.cursorIndex = this.mainMenuCount + this.cursorIndex;
         }
      }

      if((keys & 2052) != 0 || softKey == 87) {
         switch(this.mainMenuIds[this.cursorIndex]) {
         case 105:
            if(this.game.isAllowed(0)) {
               this.setState(1);
            }
            break;
         case 107:
            if(this.game.isAllowed(1)) {
               this.setState(2);
            }
            break;
         case 108:
            if(this.game.isAllowed(2)) {
               this.setState(3);
            } else {
               this.setState(14);
            }
            break;
         default:
            break;
         }
      }

      app.clearKeys();
   }

   /**
    * Routes keys for the open pause page. On page 3 the cursor wraps and in the demo skips entries
    * 53 and 56; confirming runs the entry's action. Dialog, help and list pages return to page 3
    * when their handlers finish.
    */
   private void handleMenuKey(int softKey, int keys) {
      if(this.menuState == 3) {
         if((keys & 16448) != 0) {
            do {
               ++this.subCursor;
               this.subCursor %= this.subMenuIds.length;
               if(this.isDemo && this.subMenuIds[this.subCursor] == 53) {
                  ++this.subCursor;
               }
            } while(this.isDemo && this.subMenuIds[this.subCursor] == 56);
         } else if((keys & 288) != 0) {
            do {
               --this.subCursor;
               if(this.subCursor < 0) {
                  this.subCursor = this.subMenuIds.length + this.subCursor;
               }

               if(this.isDemo && this.subMenuIds[this.subCursor] == 53) {
                  --this.subCursor;
               }

               if(this.subCursor < 0) {
                  this.subCursor = this.subMenuIds.length + this.subCursor;
               }

               if(this.subCursor < 0) {
                  this.subCursor = this.subMenuIds.length + this.subCursor;
               }
            } while(this.isDemo && this.subMenuIds[this.subCursor] == 56);
         }

         if(softKey == 88) {
            this.closeMenu();
         } else if(softKey == 87 || (keys & 2052) != 0) {
            switch(this.subMenuIds[this.subCursor]) {
            case 52:
               this.resumeFromPause(true);
               break;
            case 53:
               this.closeMenu();
               break;
            case 54:
               this.setMenu(7);
               break;
            case 55:
               // The menu's end entry unpauses without music and jumps to results, or to state 12
               // in the demo.
               this.resumeFromPause(false);
               if(!this.isDemo) {
                  this.setState(5);
               } else {
                  this.setState(12);
               }
               break;
            case 56:
               this.setMenu(1);
               break;
            case 57:
               this.setMenu(2);
               break;
            case 59:
               this.setMenu(5);
               break;
            default:
               break;
            }
         }

         app.clearKeys();
      } else if(this.menuState == 2) {
         if(app.handleDialogKey(keys)) {
            this.setMenu(3);
         }
      } else if(this.menuState == 5) {
         if(app.handleHelpKey(keys)) {
            this.setMenu(3);
         }
      } else if(this.menuState == 1) {
         if(softKey == 88) {
            this.setMenu(3);
         }

         if((keys & 16448) != 0) {
            this.moveCursor(false);
         } else if((keys & 288) != 0) {
            this.moveCursor(true);
         }

         app.clearKeys();
      } else if(this.menuState == 6) {
         if(softKey == 63 || (keys & 2052) != 0) {
            this.setMenu(3);
         }

         app.clearKeys();
      } else if(this.menuState == 7) {
         if(softKey == 90) {
            app.changeScreen(2);
         } else if(softKey == 91) {
            this.setMenu(3);
         }

         app.clearKeys();
      }

   }

   /**
    * Passes through mode selection (or state 7 in the demo) and unpauses. If a widget is still
    * present, the previous play state is restored at once; otherwise switchPanel restores it after
    * loading.
    */
   private void closeMenu() {
      this.savedState = this.state;
      if(!this.isDemo) {
         this.setState(4);
      } else {
         this.setState(7);
      }

      if(this.paused) {
         this.paused = false;
         this.setMenu(4);
      }

      if(this.dancer != null || this.rival != null) {
         this.setState(this.savedState);
         this.savedState = -1;
      }

   }

   /**
    * After a gold mode-2 result with rewards available the screen changes to 4; otherwise the mode
    * selection returns.
    */
   private void handleResultsKey(int softKey, int keys) {
      if((keys & 2052) != 0 || softKey == 63) {
         if(this.isBoosted && this.game.mode == 2 && this.game.canRewards()) {
            app.changeScreen(4);
         } else {
            this.setState(4);
         }
      }

      app.clearKeys();
   }

   /**
    * Grades a play key: each column key is tested with tryPress and gives hit code 4, 1, 2 or 8,
    * or the miss code 32 times higher (128, 32, 64, 256). The dancer turns the code into a grade
    * that drives score and wheel. The soft key 64 pauses instead.
    */
   private void handleDanceKey(int softKey, int keys) {
      int press = 0;
      if(softKey == 64) {
         this.onEnter();
         app.clearKeys();
      } else if(this.drawMode != 2 && this.transitionState == 0 && (this.state != 3 || this.sequenceIndex >= 0 && !this.finished2) && (this.state != 11 || this.startSpeed > 0)) {
         if((keys & 288) != 0) {
            if(this.tryPress(288)) {
               press = 4;
            } else {
               press = 128;
            }
         } else if((keys & 1032) != 0) {
            if(this.tryPress(1032)) {
               press = 1;
            } else {
               press = 32;
            }
         } else if((keys & 4112) != 0) {
            if(this.tryPress(4112)) {
               press = 2;
            } else {
               press = 64;
            }
         } else if((keys & 16448) != 0) {
            if(this.tryPress(16448)) {
               press = 8;
            } else {
               press = 256;
            }
         } else if(this.cheatsEnabled && (keys & 2052) != 0) {
            this.boostRequested = true;
            this.setState(5);
         }

         app.clearKeys();
         if(press != 0 && this.dancer != null && this.state != 11) {
            this.dancer.setSpeed(this.levelIndex + 1 >> 1);
            int grade = this.dancer.trigger(press);
            this.applyBonus(grade);
            this.applyScoreDelta(grade);
            this.pct = this.computeProgress();
            // tryPress has already advanced sequenceIndex, so this fires right after the last
            // random step of track 2: recent presses are cleared and the new combo's bit is
            // allowed before its keys follow.
            if(this.state == 3 && this.remainingSteps > 0 && this.sequenceIndex == this.bonusSlot && this.lastTrack == 2 && this.playerTurn) {
               this.dancer.clearRecent();
               this.dancer.comboMask = this.game.getLearnedMask() | 1 << GameState.lastItemIndex();
            }

            this.skipPress = true;
         } else if(press != 0 && this.state == 11) {
            this.dancer.trigger(press);
            this.pct = this.computeProgress();
            this.skipPress = true;
         }
      } else {
         app.clearKeys();
      }

   }

   /**
    * Moves the wheel by the grade's points during phase 1 only, clamped to 0–44, and raises or
    * lowers the level and base multiplier when a threshold is crossed. With safe steps, penalties
    * are halved by shift (-5 becomes -3) and gains get one more point (3 becomes 4).
    */
   private void applyScoreDelta(int grade) {
      if(this.drawMode == 1) {
         int points = this.getStepPoints(grade);
         if(this.hasSafeSteps && points < 0) {
            points >>= 1;
         } else if(this.hasSafeSteps && points > 0) {
            ++points;
         }

         this.wheelPos += points;
         this.wheelPos = Layout.clamp(this.wheelPos, 0, this.wheelLimits[this.wheelLimits.length - 1]);
         int level;
         if((level = this.levelFromWheel(this.wheelPos)) != this.levelIndex) {
            this.levelIndex = level;
            int nextMultiplier;
            if((nextMultiplier = this.getNextMultiplier()) != this.baseMultiplier) {
               this.baseMultiplier = nextMultiplier;
            }
         }

      }
   }

   /**
    * Wheel points per grade and mode; grades 1 to 3 earn wheel points in mode 1 only after a
    * change of dancer slot.
    */
   private final int getStepPoints(int grade) {
      switch(this.state) {
      case 1:
         switch(grade) {
         case 0:
            return 1;
         case 1:
            if(this.slotChanged) {
               return 2;
            }

            return 0;
         case 2:
            if(this.slotChanged) {
               return 3;
            }

            return 0;
         case 3:
            if(this.slotChanged) {
               return 4;
            }

            return 0;
         case 4:
            return -20;
         case 5:
         case 8:
            return -5;
         case 6:
            return -2;
         case 7:
            return -1;
         default:
            return 0;
         }
      case 2:
         switch(grade) {
         case 5:
         case 6:
            return -10;
         case 7:
            return -5;
         default:
            return 1;
         }
      case 3:
         switch(grade) {
         case 5:
         case 6:
            return -10;
         case 7:
            return -5;
         default:
            return 5;
         }
      default:
         return 0;
      }
   }

   /**
    * Levels 0 to 7 give multipliers 1, 2, 2, 3, 3, 4, 4, 5.
    */
   private int getNextMultiplier() {
      return (this.levelIndex + 1 >> 1) + 1;
   }

   /**
    * Mode-0 pool gain: the grade's points divided by 10, or by speed − grade + 1 after a slot
    * change. Grade 3 without a change gives 40 / 10 = 4; with speed 2 and grade 1 after a change
    * it gives 10 / 2 = 5.
    */
   private int calcScoreGain(int grade) {
      int speed = this.levelIndex + 1 >> 1;
      int points;
      switch(grade) {
      case 1:
         points = 10;
         break;
      case 2:
         points = 20;
         break;
      case 3:
         points = 40;
         break;
      case 4:
         points = 100;
         break;
      default:
         return 0;
      }

      int share = FixedMath.div(6553600, (this.slotChanged?speed - grade + 1:10) << 16);
      return FixedMath.mul(FixedMath.div(share, 6553600), points << 16) >> 16;
   }

   /**
    * Adds the grade's points times the multiplier to the score in phase 1 only, with one extra
    * multiplier step under the points boost. A base multiplier of 3 with the boost makes grade 2
    * worth 80.
    */
   private void applyBonus(int grade) {
      this.multiplier = this.baseMultiplier;
      if(this.hasPointsBoost) {
         ++this.multiplier;
      }

      if(this.drawMode == 1) {
         int rating = -1;
         switch(grade) {
         case 0:
            rating = 0;
            // Grade 0 is worth 5 in mode 3 and 1 elsewhere, before the multiplier.
            this.score += (this.state == 3?5:1) * this.multiplier;
            break;
         case 1:
            this.score += 10 * this.multiplier;
            rating = 1;
            break;
         case 2:
            this.score += 20 * this.multiplier;
            rating = 2;
            break;
         case 3:
            this.score += 30 * this.multiplier;
            rating = 3;
            break;
         case 4:
            this.score += 100 * this.multiplier;
            rating = 4;
            break;
         default:
            break;
         }

         // Only rated presses update the slot-change tracking, so grade 0 never breaks or starts a
         // chain.
         if(rating > 0) {
            int slot = this.dancer.slot;
            if(this.lastSlot == slot) {
               this.slotChanged = false;
            } else {
               ++this.comboCount;
               this.slotChanged = true;
               this.lastSlot = this.dancer.slot;
            }
         }

         // Awards fire in mode 0 the first time the run's best rating rises above 0 and when it
         // reaches 4.
         if(rating > this.bestBase) {
            this.bestBase = rating;
            if(this.game.mode == 0) {
               if(this.bestBase > 0) {
                  this.game.award(7);
               }

               if(this.bestBase == 4) {
                  this.game.award(8);
               }
            }
         }

         if(this.game.mode == 0) {
            int gain = this.calcScoreGain(grade);
            this.bonusPool += gain;
         }

      }
   }

   /**
    * Returns the level whose threshold band contains the position; below 6 gives 0, 20 gives 3,
    * and 44 or more gives 7.
    */
   private int levelFromWheel(int position) {
      for(int level = 0; level < this.wheelLimits.length - 1; ++level) {
         if(position >= this.wheelLimits[level] && position < this.wheelLimits[level + 1]) {
            return level + 1;
         }
      }

      if(position >= this.wheelLimits[this.wheelLimits.length - 1]) {
         return 7;
      } else {
         return 0;
      }
   }

   /**
    * Clears a column's feedback after timeBase + 200 ms, or earlier once a new note has started on
    * that column and timeBase has passed.
    */
   private void decayPresses() {
      for(int slot = 0; slot < this.pressFlags.length; ++slot) {
         if(this.pressFlags[slot] != 0) {
            if(this.pressTimes[slot] + this.timeBase + 200L < this.elapsedMs) {
               this.pressFlags[slot] = 0;
            } else if(this.trackChanged[slot] && this.pressTimes[slot] + this.timeBase < this.elapsedMs) {
               this.pressFlags[slot] = 0;
            }
         }
      }

   }

   /**
    * Records the press on its column and decides hit or miss for the current mode, setting
    * pressFlags to 1 or 2. In modes 2 and 3 it also adjusts activeCount. Exceptions are printed
    * and count as a miss.
    */
   private boolean tryPress(int mask) {
      try {
         this.pressIndex = this.indexOfMask(mask);
         boolean hit = false;
         switch(this.state) {
         case 1:
            this.pressTimes[this.pressIndex] = this.elapsedMs;
            if(this.drawMode == 0) {
               for(int track = 0; track < this.pressMasks.length; ++track) {
                  // Only the column's own track can hit, and only while skipPress is clear.
                  if(this.activeTracks[track] != null && track == this.pressIndex && !this.skipPress) {
                     hit = true;
                     this.pressFlags[this.pressIndex] = 1;
                     return hit;
                  }
               }
            } else if(this.drawMode == 1 && this.activeTracks[5] != null && !this.skipPress) {
               hit = true;
               this.pressFlags[this.pressIndex] = 1;
               return hit;
            }

            this.pressFlags[this.pressIndex] = 2;
            return hit;
         case 2:
            this.pressTimes[this.pressIndex] = this.elapsedMs;
            // Masks not in pressMasks give index -1 and are treated as a miss without recording.
            if(this.pressIndex >= 0 && this.pressIndex < this.trackCount) {
               if(this.activeTracks[this.pressIndex] != null && !this.skipPress) {
                  hit = true;
                  this.pressFlags[this.pressIndex] = 1;
                  if(this.drawMode == 1) {
                     ++this.activeCount;
                  }
               } else {
                  hit = false;
                  this.pressFlags[this.pressIndex] = 2;
                  if(this.drawMode == 1) {
                     --this.activeCount;
                  }
               }

               // Hits and misses change the count only in phase 1, but the clamp always keeps it
               // within 0 to maxCount.
               this.activeCount = Layout.clamp(this.activeCount, 0, this.maxCount);
               return hit;
            }

            return false;
         case 3:
            if(this.playerTurn && this.transitionState == 0) {
               this.pressTimes[this.pressIndex] = this.elapsedMs;
               boolean matched;
               // The key must equal the shown step while a beat note is active; a wrong key still
               // advances the step, so each step gets one try.
               if(this.activeTracks[5] != null && this.sequenceIndex >= 0 && this.sequenceIndex < this.trackSequence.length && this.trackSequence[this.sequenceIndex] == mask && !this.skipPress) {
                  matched = true;
                  this.pressFlags[this.pressIndex] = 1;
                  ++this.sequenceIndex;
                  ++this.activeCount;
               } else {
                  matched = false;
                  this.pressFlags[this.pressIndex] = 2;
                  ++this.sequenceIndex;
                  --this.activeCount;
               }

               this.activeCount = Layout.clamp(this.activeCount, 0, this.totalCount);
               hit = matched;
            }
         // Case 3 falls through to here; in mode 11 hit stays false.
         case 11:
            return hit;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Loads the dancer assets for the current club asynchronously; switchPanel(0) builds the widget
    * afterwards.
    */
   private void showTrackIcon() {
      AssetCache.loadAsync(this.getIconId(), this.getPanelIcons(), null, 0, true, this, 0);
   }

   /**
    * Builds the screen: fetches shared services and fonts, reads the optional cheat property,
    * loads the dancer, sounds, images, track file and HUD, applies the club's perk, and enters the
    * first state. Resource ids must be assigned before loadImages and loadTracks read them.
    */
   public final void runTask() {
      this.game = app.getGameState();
      this.sound = app.soundPlayer;
      this.sound.reset();
      this.fontSmall = app.getFont(0);
      this.fontSelected = app.getFont(2);
      this.fontDim = app.getFont(1);
      String cheats;
      // getAppProperty reads a MIDlet descriptor attribute; only the exact text "true" enables
      // cheats.
      if((cheats = app.midlet.getAppProperty("Cheats-Enabled")) != null && cheats.equals("true")) {
         this.cheatsEnabled = true;
      }

      this.game.initTables();
      this.mainMenuCount = this.mainMenuIds.length;
      int iconResource;
      if((iconResource = this.getIconId()) >= 0) {
         AssetCache.loadAnimation(iconResource, this.getPanelIcons(), null, 0, true);
         this.dancer = new Widget(1, AssetCache.getAnimation(iconResource), 6);
      }

      this.preloadIds = this.menuIds;
      this.menuItemId = 134;
      this.groupIds = this.bgIds;
      this.groupChildIds = this.tickIds;
      this.pageIds = this.gearIds;
      this.titleId = 82;
      this.titleIds = this.iconIdsD;
      this.loadingId = this.menuIds[0];
      this.panelType = 3;
      this.rightPanelId = 31;
      this.bgColor = 79360;
      this.headerId = 24;
      this.rowIds = this.countdownIds;
      this.listIds = this.buttonIdsB;
      this.listChildIds = this.hintIds;
      this.rowChildIds = this.buttonIds;
      this.listChildB = this.hintIdsB;
      // Ends at 11 after the later += 4; switchPanel passes it to the rival widget.
      this.panelLayout = 7;
      this.speedCap = 100;
      this.introDone = true;
      this.loadImages();
      this.iconId = this.getIconIdC();
      AssetCache.loadImages(new int[]{this.iconId}, false);
      this.panelLayout += 4;
      if(this.preloadIds != null) {
         this.sound.loadAll(this.preloadIds);
      }

      if(!this.isDemo) {
         this.sound.load(this.loadingId);
      }

      AssetCache.loadImages(this.sideIds, false);
      AssetCache.loadImages(this.pageIds, false);
      AssetCache.loadImages(this.backIds, false);
      this.loadTracks(this.menuItemId);

      for(int group = 0; group < this.groupIds.length; ++group) {
         AssetCache.loadAnimation(this.groupIds[group], this.groupChildIds[group]);
      }

      // The HUD exists only outside the demo, and layoutPositions needs its height, so it runs
      // right after the HUD is created.
      if(!this.isDemo) {
         this.hud = new Widget(7, AssetCache.getAnimation(99), 0);
         this.hud.setAnimation(21);
         this.layoutPositions();
      }

      if(!this.isDemo) {
         // At most one perk applies; the club's boost id chooses which flag is set.
         switch(this.game.getClubBoost(this.game.club)) {
         case 181:
            this.hasProgressBoost = true;
            break;
         case 182:
            this.hasPointsBoost = true;
            break;
         case 183:
            this.hasSafeSteps = true;
            break;
         default:
            break;
         }
      }

      // The static flag survives between screens, so it is cleared once used.
      if(openOnStart) {
         this.setState(3);
         openOnStart = false;
      } else if(this.isDemo) {
         this.setState(7);
      } else {
         this.setState(4);
      }
   }

   /**
    * Reads the track file, counts the column notes at or after the first track-4 note, and derives
    * timeBase, bonusTime and the mode-3 step total. A negative id loads nothing.
    */
   private void loadTracks(int resourceId) {
      if(resourceId >= 0) {
         this.readTrackFile(resourceId);
         this.maxCount = this.countTargets();
         this.totalCount = 0;
         // A first track-4 note lasting 150000 gives a grace period of 150.
         this.timeBase = this.trackData[4][0][1] / 1000;
         if(this.trackData[5].length >= 2) {
            // The span from the first beat's start to the second beat's end, divided by 1000:
            // starts at 0 and 500000 with a duration of 100000 give 600.
            this.bonusTime = (this.trackData[5][1][0] - this.trackData[5][0][0] + this.trackData[5][1][1]) / 1000;
         }

         for(int track = 0; track < this.stepCounts.length; ++track) {
            this.totalCount += this.stepCounts[track];
         }

      }
   }

   /**
    * Linear search in pressMasks; unknown masks give -1.
    */
   private int indexOfMask(int mask) {
      for(int slot = 0; slot < this.pressMasks.length; ++slot) {
         if(this.pressMasks[slot] == mask) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Clears track positions, press feedback and the grid, then zeroes the run's score, wheel and
    * counters. The game's saved total is copied into rank for the HUD. currentTime and lastTime go
    * to -1 so the first media time read counts as movement.
    */
   private void resetState() {
      for(int track = 0; track < this.trackCount; ++track) {
         if(this.trackIndex != null) {
            this.trackIndex[track] = 0;
         }

         if(this.trackChanged != null) {
            this.trackChanged[track] = false;
         }

         if(this.activeTracks != null) {
            this.activeTracks[track] = null;
         }
      }

      for(int slot = 0; slot < 4; ++slot) {
         if(this.pressFlags != null) {
            this.pressFlags[slot] = 0;
         }
      }

      for(int column = 0; column < 4; ++column) {
         for(int row = 0; row < 5; ++row) {
            this.cellState[column][row] = 1;
         }
      }

      if(this.dancer != null) {
         this.dancer.reset();
      }

      this.wheelPos = 0;
      this.levelIndex = 0;
      this.score = 0;
      this.multiplier = 1;
      this.baseMultiplier = 1;
      this.rank = this.game.score;
      this.sideBonus = 0;
      this.gearBonus = 0;
      this.bonusBase = 0;
      this.prevScore = 0;
      this.activeCount = 0;
      this.comboCount = 0;
      this.bestBase = 0;
      this.currentTime = -1L;
      this.lastTime = -1L;
      this.pct = 0;
      this.playerTurn = true;
      this.lastSlot = 0;
      this.bonusPool = 0;
      this.transitionState = 0;
      this.scrolling = false;
   }

   /**
    * Counts notes on columns 0 to 3 that start at or after track 4's first note; a track 4 with
    * fewer than three notes throws an Error.
    */
   private int countTargets() {
      if(this.trackData[4] != null && this.trackData[4].length >= 3) {
         int count = 0;

         for(int slot = 0; slot < this.pressMasks.length; ++slot) {
            // indexOfMask(pressMasks[slot]) equals slot, so this visits tracks 0 to 3 in order.
            int[][] notes = this.trackData[this.indexOfMask(this.pressMasks[slot])];

            for(int note = 0; note < notes.length; ++note) {
               if(notes[note][0] >= this.trackData[4][0][0]) {
                  ++count;
               }
            }
         }

         return count;
      } else {
         throw new Error("Tracks Wrongly formated!!!");
      }
   }

   // file layout: track count, one unused int, then per track a note count and (start, duration) pairs
   private void readTrackFile(int resourceId) {
      try {
         DataInputStream stream = new DataInputStream(AssetCache.openEntry(resourceId));

         try {
            this.trackCount = stream.readInt();
            stream.readInt();
            this.trackData = new int[this.trackCount][][];
            this.trackIndex = new int[this.trackCount];
            this.trackChanged = new boolean[this.trackCount];

            for(int track = 0; track < this.trackCount; ++track) {
               this.trackIndex[track] = 0;
               int noteCount = stream.readInt();
               this.trackData[track] = new int[noteCount][];

               for(int note = 0; note < noteCount; ++note) {
                  this.trackData[track][note] = new int[2];
                  this.trackData[track][note][0] = stream.readInt();
                  this.trackData[track][note][1] = stream.readInt();
               }
            }
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            // The stream is closed even when a read fails; data read before the failure stays in
            // trackData.
            stream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds the dancer (panel 0) or the rival (panel 1) from its loaded animation and places it,
    * then re-enters any state that closeMenu saved while the widget was missing.
    */
   public final void switchPanel(int panel) {
      switch(panel) {
      case 0:
         this.dancer = new Widget(1, AssetCache.getAnimation(this.getIconId()), 6);
         this.dancer.setPosition(this.centerX, this.dancerY);
         this.dancer.comboMask = this.game.getLearnedMask();
         this.dancer.setBonusTime(this.bonusTime);
         break;
      case 1:
         this.rival = new Widget(this.panelType, AssetCache.getAnimation(this.titleId), this.panelLayout);
         this.rival.setPosition(this.centerX, this.rivalY);
         break;
      default:
         break;
      }

      if(this.savedState >= 0) {
         this.setState(this.savedState);
         this.savedState = -1;
      }

   }

   /**
    * Starts the turn transition unless one is running: bars grow from zero, the slide width and
    * start positions are computed and the transition text laid out. With a 240-pixel screen and an
    * 80-pixel widest image, slideWidth is 160, leftX 120 and rightX 280.
    */
   private void startTransition(int transition) {
      try {
         if(this.transitionState == 0) {
            int width = app.getWidth();
            this.transitionState = transition;
            this.scrollDir = 1;
            this.scrollSpeed = 0;
            this.scrollX = 0;
            this.scrollY = 0;
            this.scrollTime = 0;
            this.computeScale();
            this.slideWidth = Math.max(AssetCache.getImage(this.iconId).getWidth(), AssetCache.getImage(this.rightPanelId).getWidth());
            this.slideWidth += width;
            this.slideWidth >>= 1;
            this.leftX = width >> 1;
            this.rightX = this.leftX + this.slideWidth;
            this.layoutButtons();
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Text width is three quarters of half the screen; transition 1 uses text item 7, transition 2
    * item 8.
    */
   private void layoutButtons() {
      int half;
      int textWidth = (half = app.getWidth() >> 1) - (half >> 2);
      if(1 == this.transitionState) {
         app.layoutItem(7, this.fontSmall, textWidth);
      } else {
         app.layoutItem(8, this.fontSmall, textWidth);
      }

   }

   /**
    * Converts the bar fractions to pixels: a 320-pixel screen gives 38 for the top bar and 192 for
    * the bottom bar.
    */
   private void computeScale() {
      int height = app.getHeight() << 16;
      this.maxScrollX = FixedMath.mul(height, this.scaleX) >> 16;
      this.maxScrollY = FixedMath.mul(height, this.scaleY) >> 16;
   }

   /**
    * Starts shrinking the bars from full (500) and ends the slide phase.
    */
   private void stopScroll() {
      if(this.transitionState != 0) {
         this.scrollDir = -1;
         this.scrolling = false;
         this.scrollSpeed = 500;
      }
   }

   /**
    * Animates the transition in three phases: bars grow, then the slide runs while scrolling is
    * set, then bars shrink back. Growth reaching a limit hands the turn over in finishScroll;
    * shrinking to zero ends it in endScroll.
    */
   private void updateScroll(long delta) {
      if(this.scrollDir != 0) {
         if(this.scrollDir > 0 && (this.scrollY >= this.maxScrollY || this.scrollX >= this.maxScrollX)) {
            this.finishScroll();
            return;
         }

         if(this.scrollDir < 0 && this.scrollY <= 0 && this.scrollX <= 0) {
            this.endScroll();
            return;
         }

         // Bars reach full size after 500: at 250, the 38 and 192 pixel limits give 19 and 96.
         this.scrollSpeed = (int)(this.scrollSpeed + delta * this.scrollDir);
         int progress = FixedMath.div(this.scrollSpeed << 16, 32768000);
         this.scrollX = FixedMath.mul(progress, this.maxScrollX << 16) >> 16;
         this.scrollY = FixedMath.mul(progress, this.maxScrollY << 16) >> 16;
         this.scrollX = Layout.clamp(this.scrollX, 0, this.maxScrollX);
         this.scrollY = Layout.clamp(this.scrollY, 0, this.maxScrollY);
      } else if(this.scrolling) {
         // The slide ends only after 2000 and once the widget for the new turn has been rebuilt,
         // so the bars never open onto an empty scene.
         if(this.scrollTime >= 2000 && (this.playerTurn && this.dancer != null || !this.playerTurn && this.rival != null)) {
            this.stopScroll();
            return;
         }

         // Slide progress is time / 2000: at 1000 with slideWidth 160 on a 240-pixel screen, leftX
         // is 40 and rightX 200.
         int clampedTime = Math.min(this.scrollTime, 2000);
         int progress = FixedMath.div(clampedTime << 16, 131072000);
         int offset = this.slideWidth << 16;
         offset = FixedMath.mul(offset, progress) >> 16;
         this.leftX = (app.getWidth() >> 1) - offset;
         this.rightX = this.leftX + this.slideWidth;
         this.scrollTime = (int)(this.scrollTime + delta);
      }

   }

   /**
    * Called when the bars are full: switches the turn, starts the slide and swaps the widget
    * assets. The player gets the sequence length plus two beats starting at step 0; the rival gets
    * one extra beat.
    */
   private void finishScroll() {
      this.playerTurn = this.pendingMaster;
      this.scrollDir = 0;
      this.scrolling = true;
      this.refreshTrack();
      if(this.playerTurn) {
         this.hud.setAnimation(21);
         this.remainingSteps = this.trackSequence.length + 2;
         this.sequenceIndex = 0;
      } else {
         this.remainingSteps = this.trackSequence.length + 1;
      }

   }

   /**
    * Clears the transition once the bars are gone; a rival turn then starts the rival animation
    * for the current track and hides the sequence until the first beat.
    */
   private void endScroll() {
      if(this.transitionState != 0) {
         this.scrollDir = 0;
         this.transitionState = 0;
         if(!this.playerTurn) {
            this.rival.play(this.lastTrack + 1, null, 1, true, false);
            this.remainingSteps = this.trackSequence.length + 1;
            this.sequenceIndex = -1;
         }
      }

   }

   /**
    * Paints black bars of the given heights at the top and bottom of the screen; nothing is drawn
    * unless both are positive.
    */
   private void drawSlide(Graphics graphics, int topHeight, int bottomHeight) {
      if(topHeight > 0 && bottomHeight > 0) {
         MenuScreen.saveClip(graphics);
         int width = app.getWidth();
         int height = app.getHeight();
         graphics.setClip(0, 0, width, height);
         graphics.setColor(0);
         graphics.fillRect(0, 0, width, topHeight);
         graphics.fillRect(0, height - bottomHeight, width, bottomHeight);
         MenuScreen.restoreClip(graphics);
      }

   }

   /**
    * Draws the bars, and once they are full during the slide, the text and the two images;
    * transition 1 places the icon on the right and the panel on the left, transition 2 the
    * reverse.
    */
   private void drawTrackMenu(Graphics graphics) {
      this.drawSlide(graphics, this.scrollX, this.scrollY);
      if(this.scrolling) {
         int width = app.getWidth();
         int height = app.getHeight();
         int lineHeight = this.fontSmall.height + 2;
         if(this.scrollY >= this.maxScrollY || this.scrollX >= this.maxScrollX) {
            app.drawAt(graphics, this.fontSmall, lineHeight, width >> 1, height - this.scrollY + lineHeight, 17);
            int iconX = this.transitionState == 1?this.rightX:this.leftX;
            int panelX = this.transitionState == 1?this.leftX:this.rightX;
            graphics.drawImage(AssetCache.getImage(this.iconId), iconX, height - this.maxScrollY, 33);
            graphics.drawImage(AssetCache.getImage(this.rightPanelId), panelX, height - this.maxScrollY, 33);
            this.drawWarning(graphics);
         }
      }

   }

   private void setSoftKeys(int left, int right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   /**
    * Places widgets relative to the bottom of the screen and the HUD's height; tall screens keep a
    * margin of one sixteenth of the height. The demo leaves all positions unchanged.
    */
   private void layoutPositions() {
      boolean tall = Layout.isTallScreen();
      int height = app.getHeight();
      this.centerX = app.getWidth() >> 1;
      if(this.isDemo) {
         ;
      } else if(tall) {
         this.backY = height - (height >> 4);
         this.bgY = this.backY - 20;
         this.dancerY = this.backY - (this.hud.getHeight() >> 1) - (this.hud.getHeight() >> 3);
         this.rivalY = this.backY - (this.hud.getHeight() >> 1) - (this.hud.getHeight() >> 2);
      } else {
         this.backY = height;
         this.bgY = this.backY;
         this.dancerY = this.backY - (this.hud.getHeight() >> 2) - (this.hud.getHeight() >> 3);
         this.rivalY = this.backY - (this.hud.getHeight() >> 1);
      }

   }

   /**
    * Loads the shared and per-row images, and outside the demo picks the track and background
    * images drawn by drawBackground.
    */
   private void loadImages() {
      AssetCache.loadImages(this.backIds, false);

      for(int row = 0; row < this.rowIds.length; ++row) {
         AssetCache.loadImages(this.rowChildIds[row], this.listChildB[row], false);
      }

      if(this.isDemo) {
         AssetCache.loadImages(new int[]{62}, false);
      }

      if(this.isDemo) {
         ;
      } else {
         this.trackImage = AssetCache.getImage(this.rowChildIds[0][0]);
         this.backgroundImage = AssetCache.getImage(92);
      }
   }

   /**
    * Recomputes positions and reloads images, then moves any existing widget to the new positions.
    */
   public final void runAlternateTask() {
      this.layoutPositions();
      this.loadImages();
      if(this.dancer != null) {
         this.dancer.setPosition(this.centerX, this.dancerY);
      }

      if(this.rival != null) {
         this.rival.setPosition(this.centerX, this.rivalY);
      }

   }

   /**
    * Sets the soft keys for the new pause page and lays out its text, resetting the menu cursor
    * and the application's scroll offset. The demo cursor starts at 1 because entry 53 at index 0
    * is hidden there.
    */
   private void setMenu(int menu) {
      if(this.menuState != menu) {
         switch(menu) {
         case 1:
            this.menuScroll = 0;
            this.menuCursor = 0;
            this.setSoftKeys(0, 88);
            break;
         case 3:
            this.setSoftKeys(87, 0);
            break;
         case 4:
            this.setSoftKeys(this.savedLeftSoftKey, this.savedRightSoftKey);
            this.savedLeftSoftKey = -1;
            this.savedRightSoftKey = -1;
            break;
         case 6:
            this.setSoftKeys(63, 0);
            app.layoutItem(4, this.fontSmall, app.getContentWidth() - (Layout.getPadding() << 2));
            break;
         case 7:
            this.setSoftKeys(90, 91);
            app.layoutItem(6, this.fontSmall, app.getContentWidth() - (Layout.getPadding() << 2));
            break;
         default:
            break;
         }

         this.subCursor = this.isDemo?1:0;
         app.scrollOffset = 0;
         this.menuState = menu;
      }

   }

   /**
    * Draws the scrolling combo list: each row shows the combo's name, a status line and either its
    * key icons or a placeholder line for combos in state 0. visibleRows is recomputed here and
    * then used by moveCursor.
    */
   private void drawTrackMenuList(Graphics graphics) {
      Image upArrow = AssetCache.getImage(24);
      Image downArrow = AssetCache.getImage(25);
      int rowHeight = this.fontSmall.height + (this.fontSelected.height << 1) + getIcon(1, 3).getHeight();
      int top = app.drawPanelFull(graphics, 106, app.getContentX(), app.getRowHeight(), app.getContentWidth(), app.getHeight() - app.getRowHeight() * 2);
      int left = app.getContentX();
      int width = app.getContentWidth();
      int bottom = app.getHeight() - app.getRowHeight();
      int margin = Layout.getPadding();
      int middle = left + (width >> 1);
      int arrowGap = upArrow.getHeight() >> 1;
      // Space between the arrows; the rows are centered in whatever is left after whole rows.
      int listHeight = 0 + bottom - top - margin - upArrow.getHeight() - downArrow.getHeight() - (arrowGap << 1);
      this.visibleRows = listHeight / rowHeight;
      int listTop = top + upArrow.getHeight() + arrowGap + (listHeight - rowHeight * this.visibleRows >> 1);
      if(this.menuScroll > 0) {
         graphics.drawImage(upArrow, middle, top + arrowGap, 17);
      }

      // The down arrow shows while rows below the window remain.
      if(this.menuScroll + this.visibleRows <= Items.all().length - 1) {
         graphics.drawImage(downArrow, middle, 0 + bottom - margin - arrowGap, 33);
      }

      for(int row = 0; row < this.visibleRows; ++row) {
         int combo = this.menuScroll + row;
         int comboState = this.game.getItemState(combo);
         String name = app.getText(this.game.getComboName(combo));
         String status = "";
         BitmapFont nameFont = this.fontSmall;
         BitmapFont statusFont = this.fontSelected;
         switch(comboState) {
         case 0:
            status = app.getText(35);
            nameFont = statusFont = this.fontDim;
            break;
         case 1:
            status = new StringBuffer().append(app.getText(36)).append(" ").append(this.game.getItemPoints(combo)).append(" ").append(app.getText(134)).toString();
            break;
         case 2:
            status = new StringBuffer().append(app.getText(37)).append(" ").append(this.game.getItemPoints(combo)).append(" ").append(app.getText(134)).toString();
            break;
         case 3:
            status = app.getText(34);
            statusFont = this.fontDim;
            break;
         default:
            break;
         }

         int rowTop = listTop + rowHeight * row;
         if(combo == this.menuCursor) {
            graphics.setColor(1875456);
            graphics.fillRect(left + margin, rowTop, width - (margin << 1), rowHeight);
         }

         int textY = rowTop + (this.fontSelected.height >> 1);
         Layout.drawString(graphics, name, nameFont, middle, textY, 17);
         textY += nameFont.height;
         Layout.drawString(graphics, status, statusFont, middle, textY, 17);
         textY += statusFont.height + 2;
         if(comboState != 0) {
            int iconsWidth = 0;

            // Sums icon widths with 6-pixel gaps, then drops the trailing gap when centering.
            for(int key = 0; key < Items.all()[combo].length; ++key) {
               iconsWidth += getIcon(Items.all()[combo][key], comboState).getWidth() + 6;
            }

            int iconX = left + (width - (iconsWidth - 6) >> 1);

            for(int key = 0; key < Items.all()[combo].length; ++key) {
               Image icon = getIcon(Items.all()[combo][key], comboState);
               graphics.drawImage(icon, iconX, textY, 20);
               iconX += 6 + icon.getWidth();
            }
         } else {
            app.drawLine(graphics, 38, statusFont, middle, textY, 17);
         }
      }

   }

   /**
    * Key values 1, 2, 4 and 8 pick one of two icon sets, depending on whether the combo is in
    * state 3; any other key gives null.
    */
   private static Image getIcon(int key, int comboState) {
      switch(key) {
      case 1:
         return AssetCache.getImage(comboState == 3?46:50);
      case 2:
         return AssetCache.getImage(comboState == 3?47:51);
      case 4:
         return AssetCache.getImage(comboState == 3?44:48);
      case 8:
         return AssetCache.getImage(comboState == 3?45:49);
      default:
         return null;
      }
   }

   /**
    * Moves the list cursor within the combo count and scrolls by one row when it leaves the
    * window; with three visible rows, moving down from 2 to 3 scrolls to 1.
    */
   private void moveCursor(boolean up) {
      if(up) {
         if(this.menuCursor > 0) {
            --this.menuCursor;
         }

         if(this.menuCursor - this.menuScroll < 0) {
            --this.menuScroll;
         }
      } else {
         if(this.menuCursor < Items.all().length - 1) {
            ++this.menuCursor;
         }

         if(this.menuCursor - this.menuScroll >= this.visibleRows) {
            ++this.menuScroll;
         }
      }

   }

   /**
    * Counts the rows drawResults draws plus one spare row: with the perfect and side bonuses
    * present it is 9 rows, so the frame is 10 font heights tall.
    */
   private int computeMenuHeight() {
      int rows = 5;
      if(this.bonusBase > 0) {
         ++rows;
      }

      if(this.gearBonus > 0) {
         ++rows;
      }

      if(this.sideBonus > 0) {
         ++rows;
      }

      rows += 2;
      return rows * this.fontSmall.height + this.fontSmall.height;
   }
}

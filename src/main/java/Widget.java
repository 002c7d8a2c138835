import javax.microedition.lcdui.Graphics;

// The sprite: an AnimationPlayer placed on screen, in one of three roles: 1 the player's dancer,
// 3 the opponent, 7 the HUD grid, whose cells are animations with a frame per cell state 1-4
public final class Widget extends AnimationPlayer {
    /**
     * Frame length at speed 0. Update divides it by 1 + speed, giving 30 ms at speed 1, 20 at 2
     * and 15 at 3.
     */
    private static final int TICK_MS = 60;
    // the dancer's animations: a step per key (left, right, up, down), the miss, the idle dance,
    // the closing pose, then one per combo
    private static final int[] STEP_KEYS = {1, 2, 4, 8};
    private static final int MISS = 5;
    private static final int POSE = 7;
    private static final int COMBOS = 8;

    public int comboMask = 0;
    /**
     * Steps and misses leave this as it was; only a danced combo sets it.
     */
    public int slot = 0;
    public boolean visible = true;
    private final int type;
    private final int idle;
    private final Animation animation;
    private int x = 0;
    private int y = 0;
    private int dx = 0;
    private int dy = 0;
    private boolean stepping = false;
    private boolean busy = false;
    private int current = -1;
    private int speed = 0;
    private long elapsed = 0;
    private long clock = 0;
    private long lastPress = 0;
    private int bonusTime = 0;
    /**
     * The last eight keys on the beat, oldest first. A combo longer than eight can never match.
     */
    private int[] recent = new int[8];
    private int recentCount = 0;

    public Widget(int type, Animation animation, int idle) {
        super(animation);
        this.type = type;
        this.animation = animation;
        this.idle = idle;
        setAnimation(idle);
    }

    public final void setAnimation(int index) {
        this.current = index;
        this.loopIndex = 0;
        this.busy = false;
        this.dx = 0;
        this.dy = 0;
        setSequence(index);
    }

    public final int getCurrentAnimation() {
        return this.current;
    }

    // shows the given frame of the animation and loops on it from there
    public final void setVariant(int frame) {
        setFrame(frame);
        this.loopIndex = frame;
    }

    // an animation played once (loops > 0) keeps the sprite busy until its end
    public final void play(int index, int[][] sequence, int loops, boolean hold, boolean still) {
        setAnimation(index);
        // Sequence, hold and still are not used here. Loops of 0 or less leave the animation
        // looping from frame 0 and not busy.
        if (loops > 0) {
            this.loopIndex = -1;
            this.busy = true;
        }
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    // the beat's length: keys further apart than two beats start a new combo
    public final void setBonusTime(int bonusTime) {
        this.bonusTime = bonusTime;
    }

    public final void clearRecent() {
        this.recentCount = 0;
    }

    public final void reset() {
        clearRecent();
        setAnimation(this.idle);
    }

    // The HUD takes a cell state (1-4) and shows its frame. The dancer takes a key on the beat
    // (1, 2, 4, 8), off the beat (32, 64, 128, 256) or the closing pose (1024), dances it and
    // returns its grade: 0 a step, 1-4 the tier of a combo ended by the recent keys, 5 a miss.
    // A combo whose tier is above the speed set last is danced as a step.
    public final int trigger(int press) {
        if (this.type == 7) {
            setFrame(press - 1);
            return 0;
        }
        // The pose leaves the recent keys as they are.
        if (press == 1024) {
            play(POSE, null, 1, true, false);
            return 0;
        }
        int step = -1;
        for (int i = 0; i < STEP_KEYS.length; i++) {
            if (press == STEP_KEYS[i]) {
                step = i;
            }
        }
        if (step < 0) {
            // A miss clears the recent keys, so no combo can span it.
            clearRecent();
            play(MISS, null, 1, true, false);
            return 5;
        }
        // A bonus time of 0 turns this check off. With a beat of 500, the keys are cleared when
        // more than 1000 passed since the last key.
        if (this.bonusTime > 0 && this.clock - this.lastPress > this.bonusTime * 2) {
            clearRecent();
        }
        this.lastPress = this.clock;
        // When full, the oldest key is dropped and seven remain before this one is added.
        if (this.recentCount == this.recent.length) {
            System.arraycopy(this.recent, 1, this.recent, 0, this.recentCount - 1);
            this.recentCount--;
        }
        this.recent[this.recentCount++] = press;
        int[][] combos = Items.all();
        int found = -1;
        for (int c = 0; c < combos.length; c++) {
            // The longest enabled combo that ends the recent keys wins. Among equal lengths the
            // later one wins.
            if ((this.comboMask & 1 << c) != 0 && endsWith(combos[c]) && (found < 0 || combos[c].length >= combos[found].length)) {
                found = c;
            }
        }
        // The tier is found / 4 + 1, so combos 0-3 are tier 1 and 12-15 tier 4. A refused combo
        // keeps the keys, so they can still end a longer one.
        if (found < 0 || found / 4 + 1 > this.speed) {
            play(step, null, 1, true, false);
            return 0;
        }
        this.slot = found;
        clearRecent();
        // Combo 1, for example, plays animation 9.
        play(COMBOS + found, null, 1, true, false);
        return found / 4 + 1;
    }

    /**
     * Compares the combo with the newest keys. An empty combo matches any keys.
     */
    private boolean endsWith(int[] combo) {
        if (combo.length > this.recentCount) {
            return false;
        }
        for (int i = 1; i <= combo.length; i++) {
            if (this.recent[this.recentCount - i] != combo[combo.length - i]) {
                return false;
            }
        }
        return true;
    }

    public final void update(long delta) {
        this.elapsed += delta;
        this.clock += delta;
        int tick = TICK_MS / (1 + this.speed);
        this.stepping = true;
        // Leftover time carries over: at speed 1 a delta of 70 shows two frames and keeps 10.
        while (this.elapsed >= tick) {
            this.elapsed -= tick;
            nextFrame();
        }
        this.stepping = false;
    }

    public final void paint(Graphics g) {
        paintFrame(g);
    }

    public final int getWidth() {
        return this.animation.width;
    }

    public final int getHeight() {
        return this.animation.height;
    }

    // frames move the sprite from where it was placed: nextFrame hands on their offsets
    public final void setPosition(int px, int py) {
        // Offsets given while frames are stepped add up until setAnimation clears them.
        if (this.stepping) {
            this.dx += px;
            this.dy += py;
        } else {
            this.x = px;
            this.y = py;
        }
    }

    public final int getOffsetX() {
        return this.x + this.dx;
    }

    public final int getOffsetY() {
        return this.y + this.dy;
    }

    public final byte getFlip() {
        return 0;
    }

    public final void onAnimationEnd() {
        // The HUD keeps its last frame. Every other role goes back to its idle dance, which also
        // clears busy.
        if (this.type == 7) {
            this.busy = false;
        } else {
            setAnimation(this.idle);
        }
    }
}

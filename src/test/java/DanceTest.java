/*
 * Drives the game through the Phone harness. Each test starts the MIDlet at the club list or the
 * start menu, presses keys or calls keyPressed directly, and waits on fields of GameScreen,
 * GameState and Layout, which it reads, sets and calls by name through Phone. start leads from the
 * club or mode list through tutorial popups into a mode. cheat ends a dance at 100% with the cheat
 * descriptor. nextNote, onBeat and offBeat time a key against the beat and note tracks by polling
 * activeTracks. end exits the phone after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The dance game's jobs, played on the Headless phone. */
public class DanceTest {
    /**
     * The descriptor whose fire key ends a dance at 100%, used where a test needs gold results
     * quickly.
     */
    static final String CHEATS = "src/test/resources/cheats.jad";
    // GameScreen's states
    static final int FREESTYLE = 1;
    static final int RHYTHM = 2;
    static final int BATTLE = 3;
    static final int MODES = 4;
    static final int RESULTS = 5;
    static final int POPUP = 6;
    /**
     * The state a battle that is still locked enters; the right soft key leads from it back to the
     * mode list.
     */
    static final int LOCKED = 14;
    // the mode list's places, and the pause menu's
    static final int RHYTHM_ITEM = 0;
    static final int FREESTYLE_ITEM = 1;
    static final int BATTLE_ITEM = 2;
    /**
     * The value of MMAPI's Player.STARTED.
     */
    static final int STARTED = 400;

    private Phone phone;

    @After
    public void end() {
        // Null when a test failed before starting the phone.
        if (this.phone != null) {
            this.phone.exit();
        }
    }

    private Object dance(String name) {
        return Phone.get(this.phone.screen(), name);
    }

    private int danceState() {
        return (Integer) dance("state");
    }

    private Object game(String name) {
        return Phone.get(this.phone.game(), name);
    }

    private int[][] tracks() {
        return (int[][]) dance("activeTracks");
    }

    private void waitDance(int state) {
        // The class is checked first, so danceState only reads GameScreen fields; the state must
        // hold while Layout is idle, within 15 s.
        this.phone.waitFor(() -> this.phone.screen().getClass().getName().equals("GameScreen")
            && (Boolean) Phone.get(this.phone.layout, "taskIdle") && danceState() == state, 15000);
    }

    /** From the club choice or the mode list: the mode at this place of the mode list, through its tutorial. */
    private void start(int item, int state) {
        if (this.phone.screen().getClass().getName().equals("ClubScreen")) {
            // Fire on the club list picks the highlighted club.
            this.phone.press(Phone.FIRE);
            this.phone.waitScreen("GameScreen");
        }
        this.phone.waitFor(() -> danceState() == MODES || danceState() == POPUP, 10000);
        // Every tutorial popup is dismissed before the mode list is used.
        while (danceState() == POPUP) {
            this.phone.press(Phone.FIRE);
        }
        // Moves down until the cursor reaches the item; the list must hold that place.
        while ((Integer) dance("cursorIndex") != item) {
            this.phone.press(Phone.DOWN);
        }
        this.phone.press(Phone.FIRE);
        // A mode's own tutorial can appear after it is chosen.
        while (danceState() == POPUP) {
            this.phone.press(Phone.FIRE);
        }
        waitDance(state);
    }

    /** Ends a dance with the cheat (the fire key), then back to the mode list. */
    private void cheat(int item, int state) {
        start(item, state);
        this.phone.press(Phone.FIRE);
        waitDance(RESULTS);
        assertEquals(100, dance("pct"));
        this.phone.press(Phone.FIRE);
        waitDance(MODES);
    }

    /** Waits for a beat (track 5) or a note (tracks 0-3) to begin; returns its track. */
    private int nextNote(int from, int to) {
        // A one-element array so the lambdas can write the track found; it stays -1 if none begins
        // within 3 s.
        int[] track = {-1};
        // The tracks must first be empty, so a note already showing is not taken as the next one.
        Phone.waitUntil(() -> {
            for (int t = from; t <= to; t++) {
                if (tracks()[t] != null) {
                    return false;
                }
            }
            return true;
        }, 3000);
        Phone.waitUntil(() -> {
            for (int t = from; t <= to; t++) {
                if (tracks()[t] != null) {
                    track[0] = t;
                    return true;
                }
            }
            return false;
        }, 3000);
        return track[0];
    }

    private void onBeat(int keyCode) {
        nextNote(5, 5);
        // The key goes straight into Layout's key bits. The wait then ends when the dance has
        // taken the press (skipPress) or has left freestyle.
        Phone.call(this.phone.layout, "keyPressed", keyCode);
        Phone.waitUntil(() -> (Boolean) dance("skipPress") || danceState() != FREESTYLE, 1000);
    }

    private void offBeat(int keyCode) {
        // Waits until no beat is showing, so the key falls between beats.
        Phone.waitUntil(() -> tracks()[5] == null, 3000);
        this.phone.press(keyCode);
    }

    private void waitDrawMode(int mode, long millis) {
        this.phone.waitFor(() -> (Integer) dance("drawMode") == mode, millis);
    }

    /**
     * Maps GameScreen's direction masks back to joystick codes; default covers 16448, the down
     * pair.
     */
    private static int keyCode(int mask) {
        switch (mask) {
        case 1032:
            return Phone.LEFT;
        case 4112:
            return Phone.RIGHT;
        case 288:
            return Phone.UP;
        default:
            return Phone.DOWN;
        }
    }

    private int best(int club, int mode) {
        // Reloads the saved game first, so the best comes from storage and not only from memory.
        Phone.call(this.phone.game(), "loadGame");
        return (Integer) Phone.call(this.phone.game(), "getBest", club, mode);
    }

    @Test
    public void theChosenClubIsSavedAndContinueReturnsToIt() {
        // false starts with sound off; the second club (index 1) is picked and must still be
        // chosen after a restart.
        this.phone = Phone.atClubs(Phone.JAD, false);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.waitScreen("GameScreen");
        assertEquals(1, game("club"));
        // Back from the mode list is the club list
        start(FREESTYLE_ITEM, FREESTYLE);
        this.phone.exit();

        this.phone = Phone.start(Phone.JAD);
        // Answering the sound question with the right soft key reaches the menu, whose left soft
        // key continues into the saved club.
        this.phone.waitState(MenuTest.SOUND_QUESTION);
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MenuTest.MENU);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("GameScreen");
        assertEquals(1, game("club"));
        waitDance(MODES);
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitScreen("ClubScreen");
        // Back from the mode list opens the club list with its cursor on the saved club.
        assertEquals(1, Phone.get(this.phone.screen(), "cursor"));
    }

    @Test
    public void theBattleStaysLockedUntilFreestyleAndRhythmAreGoldAndTheCheatEndsADanceWithTheBoost() {
        this.phone = Phone.atClubs(CHEATS, false);
        start(RHYTHM_ITEM, RHYTHM);
        this.phone.press(Phone.FIRE);
        waitDance(RESULTS);
        // '#' turns the sound on and off
        assertEquals(100, dance("pct"));
        assertTrue((Integer) dance("score") >= 4000);
        // 35 is the '#' code; the test began with sound off, so the first press turns it on.
        this.phone.press(35);
        assertEquals(true, game("soundEnabled"));
        this.phone.press(35);
        assertEquals(false, game("soundEnabled"));
        this.phone.press(Phone.FIRE);
        waitDance(MODES);
        start(BATTLE_ITEM, LOCKED);
        this.phone.press(Phone.DOWN);
        // The locked state has cleared the down key's bits.
        assertEquals(0, Phone.get(this.phone.layout, "keys"));
        this.phone.press(Phone.SOFT_RIGHT);
        waitDance(MODES);

        assertEquals(100, best(0, 1));
        // One of the club's three modes is gold: 100 / 3 rounds down to 33.
        assertEquals(33, Phone.call(this.phone.game(), "getClubPercent"));
        start(BATTLE_ITEM, LOCKED);
        this.phone.press(Phone.SOFT_RIGHT);
        waitDance(MODES);

        cheat(FREESTYLE_ITEM, FREESTYLE);
        // With freestyle gold as well, the battle opens instead of staying locked.
        start(BATTLE_ITEM, BATTLE);
    }

    @Test
    public void freestyleStepsAndCombosScoreAndFillThePoolMissesCostAndTheFirstComboIsAnAward() {
        this.phone = Phone.atClubs(Phone.JAD, false);
        start(FREESTYLE_ITEM, FREESTYLE);
        waitDrawMode(1, 6000);
        onBeat(Phone.RIGHT);
        assertEquals(1, dance("score"));
        assertEquals(0, dance("pct"));
        // at level 0 the dancer's speed is 0: a combo is a step, and steps raise the level meter
        onBeat(Phone.RIGHT);
        assertEquals(2, dance("score"));
        assertEquals(2, dance("wheelPos"));
        assertEquals(0, dance("bonusPool"));
        // Animation 1 is the right step, index 1 of the step keys.
        assertEquals(1, Phone.get(dance("dancer"), "current"));
        for (int i = 0; i < 4; i++) {
            onBeat(i % 2 == 0 ? Phone.UP : Phone.LEFT);
        }
        assertEquals(6, dance("wheelPos"));
        // Six steps fill the meter to the next level; from there combo 1's tier no longer exceeds
        // the speed.
        assertEquals(1, dance("levelIndex"));
        onBeat(Phone.RIGHT);
        onBeat(Phone.RIGHT);
        Object dancer = dance("dancer");
        assertEquals(1, Phone.get(dancer, "slot"));
        // The combos' animations start at 8, so combo 1 plays animation 9.
        assertEquals(8 + 1, Phone.get(dancer, "current"));
        // Six steps at 1 point, this step's 2, then the combo's tier 1 times 2 times 10.
        assertEquals(6 + 2 + 2 * 10, dance("score"));
        assertEquals(10, dance("bonusPool"));
        // 10 of the pool's 100, in 16.16 fixed point
        assertEquals(9, dance("pct"));
        assertEquals(6 + 1 + 2, dance("wheelPos"));
        offBeat(Phone.RIGHT);
        assertEquals(9 - 5, dance("wheelPos"));
        // The off-beat key is a miss: animation 5, and 5 is taken off the wheel.
        assertEquals(5, Phone.get(dancer, "current"));
        // keys further apart than two beats make no combo
        onBeat(Phone.UP);
        Phone.sleep(1500);
        onBeat(Phone.UP);
        assertEquals(1, Phone.get(dancer, "slot"));
        // Animation 2 is the up step; the slot still holds the last combo danced.
        assertEquals(2, Phone.get(dancer, "current"));

        // the first combo's award waits for the results; its flag is saved
        assertEquals(true, Phone.call(this.phone.game(), "hasAchievement", 7));
        assertTrue(((Vector<?>) Phone.get(this.phone.layout, "awards")).contains(143));
        Phone.call(this.phone.game(), "loadGame");
        assertEquals(true, Phone.call(this.phone.game(), "hasAchievement", 7));
    }

    @Test
    public void rhythmCountsAKeyOnItsNoteAsAHitAndAnyOtherAsAMiss() {
        this.phone = Phone.atClubs(Phone.JAD, false);
        start(RHYTHM_ITEM, RHYTHM);
        waitDrawMode(1, 6000);
        int track = nextNote(0, 3);
        // Keys in track order: track 0 is left, 1 down, 2 up and 3 right.
        int[] keys = {Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT};
        this.phone.press(keys[track]);
        assertEquals(1, dance("activeCount"));
        int notes = (Integer) dance("maxCount");
        // One hit of maxCount notes gives 100 / notes percent, rounded down.
        assertEquals(100 / notes, dance("pct"));
        this.phone.press(keys[(track + 1) % 4]);
        assertEquals(0, dance("activeCount"));
        // A wrong key breaks the run and drops the percent back to 0.
        assertEquals(0, dance("pct"));
    }

    @Test
    public void theBattleHasThreeRoundsEndsWithTheLastComboAndAGoldOneCompletesTheClubsRewards() {
        this.phone = Phone.atClubs(CHEATS, false);
        cheat(RHYTHM_ITEM, RHYTHM);
        cheat(FREESTYLE_ITEM, FREESTYLE);
        start(BATTLE_ITEM, BATTLE);
        // Loaded through the MIDlet's class loader so the table is the running game's.
        int[] lastCombo = ((int[][]) invokeStatic("Items", "all"))[15];
        int rounds = 0;
        int slot = -1;
        while (danceState() == BATTLE) {
            int index = (Integer) dance("sequenceIndex");
            int[] sequence = (int[]) dance("trackSequence");
            // Presses only on the player's turn, outside a transition, with a key left in the
            // sequence, a beat showing and the previous press taken.
            if ((Boolean) dance("playerTurn") && (Integer) dance("transitionState") == 0 && index >= 0
                && index < sequence.length && tracks()[5] != null && !(Boolean) dance("skipPress")) {
                if (index == 0) {
                    // Index 0 is the first key of a round, so this counts rounds.
                    rounds++;
                }
                Phone.call(this.phone.layout, "keyPressed", keyCode(sequence[index]));
                Phone.waitUntil(() -> (Boolean) dance("skipPress") || danceState() != BATTLE, 1000);
                slot = (Integer) Phone.get(dance("dancer"), "slot");
            }
            // Polls every 5 ms so no beat is missed.
            Phone.sleep(5);
        }
        assertEquals(3, rounds);
        int[] sequence = (int[]) dance("trackSequence");
        for (int i = 0; i < lastCombo.length; i++) {
            // The last round's sequence ends with the last combo; the masks map back to Items'
            // bits: 1032 to 1, 4112 to 2, 288 to 4 and the rest to 8.
            int mask = sequence[sequence.length - lastCombo.length + i];
            assertEquals(lastCombo[i], mask == 1032 ? 1 : mask == 4112 ? 2 : mask == 288 ? 4 : 8);
        }
        // Combo 15 was the last one the dancer danced.
        assertEquals(15, slot);
        waitDance(RESULTS);
        assertEquals(100, dance("pct"));

        // gold in the club's three modes: its rewards, then the club list
        this.phone.press(Phone.FIRE);
        // Gold in rhythm, freestyle and battle completes the club, so the results lead to the
        // reward screen.
        this.phone.waitScreen("RewardScreen");
        assertEquals(true, Phone.call(this.phone.game(), "hasAchievement", 5));
        assertEquals("Reward: the double", this.phone.pageLine(0, 0));
        this.phone.press(Phone.FIRE);
        this.phone.waitScreen("ClubScreen");
    }

    private Object invokeStatic(String type, String method) {
        try {
            return Class.forName(type, true, this.phone.midlet.getClass().getClassLoader()).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private int playerState() {
        Object player = Phone.get(Phone.get(this.phone.layout, "soundPlayer"), "player");
        // The MMAPI state of the current music player.
        return (Integer) Phone.call(player, "getState");
    }

    /** The pause: the soft key labelled Menu, then the info page's Continue. */
    private void pause() {
        this.phone.press(Phone.SOFT_RIGHT);
        // The right soft key pauses and shows the info page (menu state 6).
        assertEquals(true, dance("paused"));
        assertEquals(6, dance("menuState"));
        this.phone.press(Phone.SOFT_LEFT);
        // Continue leads to the pause menu, state 3.
        assertEquals(3, dance("menuState"));
    }

    /** In the pause menu: the item at this place. */
    private void pick(int item) {
        while ((Integer) dance("subCursor") != item) {
            this.phone.press(Phone.DOWN);
        }
        this.phone.press(Phone.FIRE);
    }

    @Test
    public void aDanceRunsThroughItsSectionsAndItsResultsAreSavedWithTheTenThousandPointsAward() {
        this.phone = Phone.atClubs(Phone.JAD, false);
        // Set so the dance's 28 points carry the total past 10,000.
        Phone.set(this.phone.game(), "score", 9990);
        start(FREESTYLE_ITEM, FREESTYLE);
        assertEquals(0, dance("drawMode"));
        // Before the dance begins (draw mode 0), the rank shows the points held so far.
        assertEquals(9990, dance("rank"));
        waitDrawMode(1, 6000);
        for (int i = 0; i < 6; i++) {
            onBeat(i % 2 == 0 ? Phone.UP : Phone.LEFT);
        }
        onBeat(Phone.RIGHT);
        onBeat(Phone.RIGHT);
        assertEquals(1, dance("levelIndex"));
        assertEquals(9, dance("pct"));
        // Draw mode 2 is the ending; the HUD then plays animation 21.
        waitDrawMode(2, 40000);
        assertEquals(21, Phone.get(dance("hud"), "current"));
        waitDance(RESULTS);
        assertEquals(9, dance("pct"));
        int total = (Integer) dance("score");
        assertEquals(6 + 2 + 2 * 10, total);
        assertEquals(9990 + total, game("score"));
        // Crossing 10,000 gives achievement 11 and queues award text 147.
        assertEquals(true, Phone.call(this.phone.game(), "hasAchievement", 11));
        assertTrue(((Vector<?>) Phone.get(this.phone.layout, "awards")).contains(147));
        // saved: the best of club and mode, the points
        assertEquals(9, best(0, 0));
        assertEquals(9990 + total, game("score"));
    }

    @Test
    public void thePauseMenuLeadsToOptionsCombosHelpRestartTheResultsAndTheMainMenu() {
        this.phone = Phone.atClubs(Phone.JAD, false);
        start(FREESTYLE_ITEM, FREESTYLE);
        pause();
        // Item 1 is the options (state 2); right toggles sound on, and down then left takes the
        // volume from 50 to 40.
        pick(1);
        assertEquals(2, dance("menuState"));
        this.phone.press(Phone.RIGHT);
        assertEquals(true, game("soundEnabled"));
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.LEFT);
        assertEquals(40, game("volume"));
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, dance("menuState"));
        // Item 2 is the combo list (state 1).
        pick(2);
        assertEquals(1, dance("menuState"));
        this.phone.press(Phone.DOWN);
        assertEquals(1, dance("menuCursor"));
        for (int i = 0; i < 20; i++) {
            this.phone.press(Phone.DOWN);
        }
        // The cursor stops at 15, the last of the 16 combos, and does not wrap.
        assertEquals(15, dance("menuCursor"));
        this.phone.press(Phone.SOFT_RIGHT);
        // Item 3 is the help (state 5); fire opens a topic page, and two backs return from the
        // page and then the list.
        pick(3);
        assertEquals(5, dance("menuState"));
        this.phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(this.phone.layout, "subState"));
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, dance("menuState"));
        // Restart: the dance starts again from its beginning
        pick(0);
        assertEquals(false, dance("paused"));
        waitDance(FREESTYLE);

        pause();
        // Item 4 goes straight to the results.
        pick(4);
        waitDance(RESULTS);
        assertEquals(false, dance("paused"));
        this.phone.press(Phone.FIRE);
        waitDance(MODES);

        start(FREESTYLE_ITEM, FREESTYLE);
        pause();
        // Item 5 asks to quit (state 7); the right soft key cancels, the left soft key goes to the
        // main menu.
        pick(5);
        assertEquals(7, dance("menuState"));
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, dance("menuState"));
        pick(5);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(MenuTest.MENU);
    }

    @Test
    public void aModesTutorialShowsOnceAndItsFlagIsSaved() {
        this.phone = Phone.atClubs(Phone.JAD, false);
        this.phone.press(Phone.FIRE);
        this.phone.waitScreen("GameScreen");
        waitDance(POPUP);
        // The first visit shows popup 200 and choosing freestyle shows popup 206; on the second
        // start neither shows.
        assertEquals(200, dance("messageId"));
        this.phone.press(Phone.FIRE);
        waitDance(MODES);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        waitDance(POPUP);
        assertEquals(206, dance("messageId"));
        this.phone.press(Phone.FIRE);
        waitDance(FREESTYLE);
        pause();
        pick(4);
        waitDance(RESULTS);
        this.phone.press(Phone.FIRE);
        waitDance(MODES);
        this.phone.press(Phone.FIRE);
        waitDance(FREESTYLE);
        Phone.call(this.phone.game(), "loadGame");
        // After both tutorials, flags 64 and 16 are saved as unlocked while 32 stays locked.
        assertEquals(false, Phone.call(this.phone.game(), "isRewardLocked", 64));
        assertEquals(false, Phone.call(this.phone.game(), "isRewardLocked", 16));
        assertEquals(true, Phone.call(this.phone.game(), "isRewardLocked", 32));
    }

    @Test
    public void musicPlaysInADanceWhenTheSoundIsOnAtTheSetVolumeAndStopsOnPauseAndResults() {
        // true starts with sound on, so the music plays in the dance.
        this.phone = Phone.atClubs(Phone.JAD, true);
        start(FREESTYLE_ITEM, FREESTYLE);
        assertEquals(STARTED, playerState());
        assertEquals(50, Phone.get(Phone.get(this.phone.layout, "soundPlayer"), "volume"));
        pause();
        // Pausing stops the player; Restart starts it again.
        assertFalse(STARTED == playerState());
        pick(0);
        waitDance(FREESTYLE);
        assertEquals(STARTED, playerState());
        pause();
        pick(4);
        waitDance(RESULTS);
        assertFalse(STARTED == playerState());
    }

    @Test
    public void hiddenMidDanceTheGameComesBackWithItsImagesAndPlayGoesOn() {
        this.phone = Phone.atClubs(Phone.JAD, false);
        start(FREESTYLE_ITEM, FREESTYLE);
        Phone.call(this.phone.layout, "hideNotify");
        // onPause cleared the image cache, and the HUD is gone.
        assertEquals(null, this.phone.image(92));
        assertEquals(null, dance("hud"));
        Phone.call(this.phone.layout, "showNotify");
        // The screen is rebuilt, so play resumes at the mode list.
        waitDance(MODES);
        Object stage = this.phone.image(92);
        int[] pixel = new int[1];
        Phone.call(stage, "getRGB", pixel, 0, 1, 0, 0, 1, 1);
        // the stage image recoloured by its palette entry 93
        assertEquals(0x402060, pixel[0] & 0xffffff);
        assertNotNull(dance("hud"));
        start(FREESTYLE_ITEM, FREESTYLE);
        waitDrawMode(1, 6000);
        onBeat(Phone.LEFT);
        // After the rebuild a key on the beat scores as usual.
        assertEquals(1, dance("score"));
    }
}

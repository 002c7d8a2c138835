/*
 * Drives the main menu on the Headless phone with key presses and checks its fields by reflection.
 * It covers first and later starts, the language and sound choices, moving the highlight, a
 * scrolling label, Options, Help, About, Exit and New game. Each test builds its own phone, and
 * end() shuts it down. Tests that restart call Phone.start, which keeps the record store, to check
 * what the earlier run saved. The constants are MainMenuScreen's state numbers and menu indices as
 * the tests observe them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start and the main menu's jobs, played on the Headless phone. */
public class MenuTest {
    // MainMenuScreen's states and its menu items by index
    static final int SOUND_QUESTION = 2;
    static final int MENU = 3;
    static final int OPTIONS = 4;
    static final int ABOUT = 5;
    static final int HELP = 6;
    static final int LANGUAGES = 12;
    /**
     * With no saved game, Continue (0) is hidden and the highlight starts on New game (1).
     */
    static final int CONTINUE = 0;
    static final int NEW_GAME = 1;

    private Phone phone;

    /**
     * Runs even after a failed test; it calls changeScreen(0) unless the MIDlet already ended,
     * then waits up to 5 s for it to end.
     */
    @After
    public void end() {
        if (this.phone != null) {
            this.phone.exit();
        }
    }

    /**
     * Reads a field of whichever screen the layout shows now, so it fails unless that screen
     * declares the field.
     */
    private Object menu(String name) {
        return Phone.get(this.phone.screen(), name);
    }

    /**
     * Returns the text with this id in the current language; in these tests 101 is the sound
     * question and 62 is New game.
     */
    private String text(int id) {
        return (String) Phone.call(this.phone.layout, "getText", id);
    }

    @Test
    public void firstStartAsksLanguageAndSoundLaterStartsAskSoundAndTheGameReturnsToTheMenu() {
        this.phone = Phone.atMenu(Phone.JAD, 0);
        assertEquals("MainMenuScreen", this.phone.screen().getClass().getName());
        // back from the game: no questions, no splash screens
        Phone.call(this.phone.layout, "changeScreen", 2);
        this.phone.waitScreen("MainMenuScreen");
        assertEquals(MENU, this.phone.state());
        // hidden by the phone, the menu lets its images go and has them back when shown
        Phone.call(this.phone.layout, "hideNotify");
        // hideNotify drops image 19 from AssetCache and showNotify loads it again, while the state
        // stays MENU.
        assertEquals(null, this.phone.image(19));
        Phone.call(this.phone.layout, "showNotify");
        this.phone.waitScreen("MainMenuScreen");
        assertEquals(MENU, this.phone.state());
        assertTrue(this.phone.image(19) != null);
        this.phone.exit();

        // start keeps the record store, so the language isn't asked again. Waiting for any state
        // other than -1 catches the first state the screen enters.
        this.phone = Phone.start(Phone.JAD);
        this.phone.waitFor(() -> this.phone.state() != -1, 5000);
        assertEquals(SOUND_QUESTION, this.phone.state());
    }

    @Test
    public void theChosenLanguageChangesTheTextAndIsUsedAtTheNextStart() {
        // DOWN then FIRE picks list entry 1, German. getText and the wrapped page switch at once,
        // and the game's language is still 1 after a restart.
        this.phone = Phone.firstStart(Phone.JAD);
        this.phone.waitState(LANGUAGES);
        assertEquals("Turn the sound on?", text(101));
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.waitState(SOUND_QUESTION);
        assertEquals("Ton einschalten?", text(101));
        assertEquals("Ton einschalten?", this.phone.pageLine(0, 0));
        this.phone.exit();

        this.phone = Phone.start(Phone.JAD);
        this.phone.waitState(SOUND_QUESTION);
        assertEquals(1, Phone.get(this.phone.game(), "language"));
        assertEquals("Neues Spiel", text(62));
    }

    @Test
    public void theSoundQuestionTurnsTheSoundOnOrOff() {
        this.phone = Phone.firstStart(Phone.JAD);
        this.phone.waitState(LANGUAGES);
        // The left soft key takes the highlighted language and answers the sound question with on.
        // The game state and the sound player both follow, and the question is asked again at each
        // start.
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(SOUND_QUESTION);
        this.phone.press(Phone.SOFT_LEFT);
        assertEquals(true, Phone.get(this.phone.game(), "soundEnabled"));
        assertEquals(true, Phone.get(Phone.get(this.phone.layout, "soundPlayer"), "enabled"));
        this.phone.exit();

        this.phone = Phone.start(Phone.JAD);
        this.phone.waitState(SOUND_QUESTION);
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(false, Phone.get(this.phone.game(), "soundEnabled"));
        assertEquals(false, Phone.get(Phone.get(this.phone.layout, "soundPlayer"), "enabled"));
    }

    @Test
    public void theMenuMovesAndShowsContinueOnlyWithASavedGame() {
        this.phone = Phone.atMenu(Phone.JAD, 0);
        // Worked path: 1, DOWN 2, '8' 3, '2' 2, UP 1, UP wraps to 6 because Continue is hidden.
        assertEquals(false, menu("hasSavedGame"));
        assertEquals(NEW_GAME, menu("selectedIndex"));
        this.phone.press(Phone.DOWN);
        assertEquals(2, menu("selectedIndex"));
        // the number keys 2 and 8 move as up and down do
        this.phone.press('8');
        assertEquals(3, menu("selectedIndex"));
        this.phone.press('2');
        this.phone.press(Phone.UP);
        this.phone.press(Phone.UP);
        // Continue is skipped: the highlight wraps to Exit
        assertEquals(6, menu("selectedIndex"));

        // a new game saves the game record; back in the menu, Continue is shown and highlighted
        this.phone.press(Phone.DOWN);
        // DOWN from 6 wraps to New game, which opens the club choice. Leaving it with the right
        // soft key already leaves a saved record.
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("ClubScreen");
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitScreen("MainMenuScreen");
        this.phone.waitState(MENU);
        assertEquals(true, menu("hasSavedGame"));
        assertEquals(CONTINUE, menu("selectedIndex"));
    }

    @Test
    public void aLabelWiderThanThePanelScrolls() {
        // With language 5, two UPs go 1 → 6 → 5. After 600 ms that label's offset is negative, and
        // moving away resets it to 0.
        this.phone = Phone.atMenu(Phone.JAD, 5);
        assertEquals((Object) 0, Phone.call(this.phone.layout, "getScrollPx", 0));
        this.phone.press(Phone.UP);
        this.phone.press(Phone.UP);
        assertEquals(5, menu("selectedIndex"));
        Phone.sleep(600);
        assertTrue((Integer) Phone.call(this.phone.layout, "getScrollPx", 0) < 0);
        this.phone.press(Phone.DOWN);
        assertEquals((Object) 0, Phone.call(this.phone.layout, "getScrollPx", 0));
    }

    @Test
    public void optionsSetSoundAndVolumeAndKeepThem() {
        this.phone = Phone.atMenu(Phone.JAD, 0);
        // DOWN selects Options (2). RIGHT on the first row turns the sound on, and DOWN moves to
        // the volume row.
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.waitState(OPTIONS);
        this.phone.press(Phone.RIGHT);
        assertEquals(true, Phone.get(this.phone.game(), "soundEnabled"));
        this.phone.press(Phone.DOWN);
        // Six LEFTs reach 0 whatever the start. Six RIGHTs and one LEFT then give 50, so a step is
        // 10, and one more RIGHT sets the player to 60.
        for (int i = 0; i < 6; i++) {
            this.phone.press(Phone.LEFT);
        }
        assertEquals(0, Phone.get(this.phone.game(), "volume"));
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.LEFT);
        assertEquals(50, Phone.get(this.phone.game(), "volume"));
        this.phone.press(Phone.RIGHT);
        assertEquals(60, Phone.get(Phone.get(this.phone.layout, "soundPlayer"), "volume"));
        // Leaving Options keeps 60, which the restart loads into both the game state and the
        // player.
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MENU);
        this.phone.exit();

        this.phone = Phone.start(Phone.JAD);
        this.phone.waitState(SOUND_QUESTION);
        assertEquals(60, Phone.get(this.phone.game(), "volume"));
        assertEquals(60, Phone.get(Phone.get(this.phone.layout, "soundPlayer"), "volume"));
    }

    @Test
    public void helpListsTopicsAndShowsAndScrollsTheirPages() {
        this.phone = Phone.atMenu(Phone.JAD, 1);
        // New game, Options, the "Get More Games" item, Help
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(HELP);
        // Help uses the layout's own subState and selectedIndex, not the menu's: subState 0 is the
        // topic list and 1 a topic's page.
        assertEquals(0, Phone.get(this.phone.layout, "subState"));
        this.phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(this.phone.layout, "selectedIndex"));
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(this.phone.layout, "subState"));
        assertTrue(this.phone.pageLine(0, 0).startsWith("Tanze im Takt"));
        // A maxScroll above 0 means the page is longer than the screen; DOWN and UP move
        // scrollIndex by one.
        assertTrue((Integer) Phone.get(this.phone.layout, "maxScroll") > 0);
        this.phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(this.phone.layout, "scrollIndex"));
        this.phone.press(Phone.UP);
        assertEquals(0, Phone.get(this.phone.layout, "scrollIndex"));
        // The right soft key steps back one level: from a page to the list, still in HELP, then
        // from the list to the menu.
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get(this.phone.layout, "subState"));
        assertEquals(HELP, this.phone.state());
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MENU);
    }

    @Test
    public void aboutShowsTheVersionFromTheJadAndScrolls() {
        this.phone = Phone.atMenu(Phone.JAD, 0);
        // Two UPs go from New game past the hidden Continue to 6, then to 5, About.
        this.phone.press(Phone.UP);
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.waitState(ABOUT);
        assertEquals("Version 1.0.0", this.phone.pageLine(0, 0));
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        assertEquals(2, Phone.get(this.phone.layout, "scrollIndex"));
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MENU);
        // Leaving About resets scrollIndex, so the next page opens at the top.
        assertEquals(0, Phone.get(this.phone.layout, "scrollIndex"));
    }

    @Test
    public void exitAsksFirstAndEndsTheMidletOnYes() {
        this.phone = Phone.atMenu(Phone.JAD, 0);
        // The right soft key only sets exitAsked. Pressed again it answers No and clears it; the
        // left soft key answers Yes and ends the MIDlet.
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(true, menu("exitAsked"));
        this.phone.press(Phone.SOFT_RIGHT);
        assertEquals(false, menu("exitAsked"));
        assertFalse(this.phone.ended());
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitFor(this.phone::ended, 5000);
    }

    @Test
    public void newGameAsksBeforeOverwritingAndGoesToTheClubChoiceContinueToTheClubOrTheDance() {
        this.phone = Phone.atMenu(Phone.JAD, 0);
        // With no saved game, New game goes straight to the club choice. DOWN then Yes picks club
        // 1 and starts the game.
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("ClubScreen");
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("GameScreen");
        assertEquals(1, Phone.get(this.phone.game(), "club"));

        Phone.call(this.phone.layout, "changeScreen", 2);
        this.phone.waitState(MENU);
        // Back in the menu Continue is highlighted, and with a club saved it opens the game
        // directly.
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("GameScreen");

        Phone.call(this.phone.layout, "changeScreen", 2);
        this.phone.waitState(MENU);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.SOFT_LEFT);
        // Over a saved game, New game asks first; Yes resets club to -1 and opens the club choice.
        assertEquals(true, menu("newGameAsked"));
        assertEquals("Start a new", this.phone.pageLine(0, 0));
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("ClubScreen");
        assertEquals(-1, Phone.get(this.phone.game(), "club"));

        // the reset game was saved: Continue without a club goes to the club choice
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MENU);
        // Continue checks the club as well as the record, so club -1 sends it to the club choice.
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitScreen("ClubScreen");
    }
}

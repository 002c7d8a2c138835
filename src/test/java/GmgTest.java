/*
 * Plays the "Get More Games" panel on the Headless phone for each jad variant: no item, a menu
 * item, close on open, at boot, on exit and a slideshow. A static listener collects every URL the
 * MIDlet asks the device to open into REQUESTS. Each test clears that list first and polls it
 * through requested(). Panel fields are read by reflection from the layout's gmgPanel object, and
 * the page text is read from the canvas's wrapped lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The "Get More Games" panel in each place and form the jad gives it, on the Headless phone. */
public class GmgTest {
    static final String URL_REQUEST = "MIDlet requests that the device handle the following URL: ";
    static final Vector<String> REQUESTS = new Vector<>();
    /**
     * MainMenuScreen states that show the panel, matched by waitState; GMG_ITEM is the item's menu
     * index when the jad enables it.
     */
    static final int PANEL_IN_MENU = 7;
    static final int PANEL_ON_EXIT = 8;
    static final int PANEL_AT_BOOT = 10;
    static final int GMG_ITEM = 3;

    static {
        // Registered once per class load, so it outlives every phone; forgetRequests empties the
        // list so a URL from an earlier test can't satisfy requested().
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith(URL_REQUEST)) {
                    REQUESTS.add(text.substring(URL_REQUEST.length()));
                }
            }
        });
    }

    private Phone phone;

    @org.junit.Before
    public void forgetRequests() {
        REQUESTS.clear();
    }

    @After
    public void end() {
        if (this.phone != null) {
            this.phone.exit();
        }
    }

    private Object panel(String name) {
        return Phone.get(Phone.get(this.phone.layout, "gmgPanel"), name);
    }

    private Object menu(String name) {
        return Phone.get(this.phone.screen(), name);
    }

    /** The panel's text as wrapped on the page, its lines joined. */
    private String pageText() {
        StringBuffer text = new StringBuffer(this.phone.pageLine(0, 0));
        for (int line = 1; this.phone.pageLine(0, line).length() > 0; line++) {
            text.append(' ').append(this.phone.pageLine(0, line));
        }
        return text.toString();
    }

    private void requested(String url) {
        this.phone.waitFor(() -> REQUESTS.contains(url), 3000);
    }

    @Test
    public void withoutGmgThereIsNoMenuItemAndNoPage() {
        // Without the item, two Down presses from New game (1) land on 4, not 3. The right soft
        // key then asks to exit and the left confirms.
        this.phone = Phone.atMenu("src/test/resources/gmg-absent.jad", 0);
        assertEquals(false, menu("gmgInMenu"));
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        assertEquals(4, menu("selectedIndex"));
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitFor(this.phone::ended, 5000);
    }

    @Test
    public void theMenuItemShowsItsLocalizedTextOpensTheWapPageAndYesRequestsTheUrl() {
        // Language 1 gives the German texts. The right soft key leaves without a request, and the
        // test expects two Down presses to reach the item again.
        this.phone = Phone.atMenu(Phone.JAD, 1);
        assertEquals(true, menu("gmgInMenu"));
        assertEquals("Mehr Spiele", panel("menuText"));
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        assertEquals(GMG_ITEM, menu("selectedIndex"));
        this.phone.press(Phone.FIRE);
        this.phone.waitState(PANEL_IN_MENU);
        assertEquals("Mehr Spiele holen? Die Download-Seite öffnet sich im Browser.", pageText());
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MenuTest.MENU);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.waitState(PANEL_IN_MENU);
        this.phone.press(Phone.SOFT_LEFT);
        requested("http://localhost:8080/games");
        this.phone.waitState(MenuTest.MENU);
        assertFalse(this.phone.ended());
    }

    @Test
    public void withAppStateCloseYesFirstShowsTheCloseTextThenRequestsTheUrlAndEndsTheGame() {
        // The left soft key opens the item as FIRE does. The first Yes only sets closed and shows
        // the close text; the second requests the URL and ends the MIDlet.
        this.phone = Phone.atMenu("src/test/resources/gmg-close.jad", 0);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(PANEL_IN_MENU);
        this.phone.press(Phone.SOFT_LEFT);
        assertEquals(true, panel("closed"));
        assertEquals("The game closes when the page opens. Press Yes again to go on.", pageText());
        this.phone.press(Phone.SOFT_LEFT);
        requested("http://localhost:8080/games");
        this.phone.waitFor(this.phone::ended, 5000);
    }

    @Test
    public void atBootTheStaticTitleImageShowsAfterTheSplashScreensAndLeadsToTheMenu() {
        this.phone = Phone.firstStart("src/test/resources/gmg-boot.jad");
        this.phone.waitState(12);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(MenuTest.SOUND_QUESTION);
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(PANEL_AT_BOOT);
        assertEquals(true, panel("hasTitleImage"));
        assertEquals(1, ((Object[]) panel("images")).length);
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MenuTest.MENU);
    }

    @Test
    public void onExitTheStaticPageShowsItsImageAndTheMessageAfterTheQuestionThenTheGameEnds() {
        // Confirming the exit shows this panel instead of ending, and only the right soft key on
        // the panel ends the MIDlet.
        this.phone = Phone.atMenu("src/test/resources/gmg-exit.jad", 0);
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(PANEL_ON_EXIT);
        assertEquals(false, panel("hasTitleImage"));
        assertEquals("More great games are waiting for you!", pageText());
        // the image (img1.png, 120 x 90) in the middle of the screen, below the message's lines
        int width = (Integer) Phone.call(this.phone.layout, "getWidth");
        int height = (Integer) Phone.call(this.phone.layout, "getHeight");
        // For a centred 120 px image the left edge is at width / 2 - 60, so x lies 5 px inside it.
        // pixel() repaints into an offscreen image and masks off alpha.
        assertEquals(0xc04040, this.phone.pixel(width / 2 - 55, height / 2 + 40));
        assertFalse(this.phone.ended());
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitFor(this.phone::ended, 5000);
    }

    @Test
    public void theSlideshowMovesThroughItsImagesAndOpensTheCurrentSlidesUrl() {
        this.phone = Phone.atMenu("src/test/resources/gmg-slideshow.jad", 0);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.SOFT_LEFT);
        this.phone.waitState(PANEL_IN_MENU);
        // Three slides, 0 to 2, that don't wrap: LEFT at 0 stays at 0, three RIGHTs stop at 2, and
        // one LEFT gives 1.
        assertEquals(0, panel("currentIndex"));
        assertEquals(2, panel("lastIndex"));
        this.phone.press(Phone.LEFT);
        assertEquals(0, panel("currentIndex"));
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        assertEquals(2, panel("currentIndex"));
        this.phone.press(Phone.LEFT);
        assertEquals(1, panel("currentIndex"));
        this.phone.press(Phone.SOFT_LEFT);
        // Slide 1 opens its own URL, and the slideshow stays open afterwards.
        requested("http://localhost:8080/game2");
        assertEquals(PANEL_IN_MENU, this.phone.state());
        this.phone.press(Phone.SOFT_RIGHT);
        this.phone.waitState(MenuTest.MENU);
    }
}

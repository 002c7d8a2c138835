/*
 * Shows a vertical list of four clubs over a background image, with the cursor row highlighted.
 * runTask loads the background through runAlternateTask and puts the cursor on the stored club.
 * onPause empties the cache, so runAlternateTask must run again before the next render can draw
 * image 19. Input moves the cursor with wrap-around, confirms a club, or goes back; any key that
 * does not change screen is cleared afterwards.
 */
import javax.microedition.lcdui.Graphics;

// Screen 5: the club choice. Choosing a club selects it and starts the dance (screen 1);
// Back returns to the main menu.
public final class ClubScreen extends GameTask {
    private static final int TITLE = 25;
    private static final int FIRST_CLUB = 26;
    private static final int CLUBS = 4;
    private int cursor = 0;

    public ClubScreen(Layout app) {
        super(app, 5);
    }

    public final void runTask() {
        runAlternateTask();
        int club = this.app.getGameState().club;
        // Any stored club outside 0..3, such as -1, starts the cursor at 0.
        this.cursor = club >= 0 && club < CLUBS ? club : 0;
    }

    public final void runAlternateTask() {
        AssetCache.loadImages(new int[] {19}, false);
    }

    public final void onTick(long time) {
        this.app.tick(time);
    }

    public final void render(Graphics g) {
        g.drawImage(AssetCache.getImage(19), 0, 0, 20);
        int left = this.app.getContentX();
        int width = this.app.getContentWidth();
        int height = this.app.getHeight() - this.app.getRowHeight();
        int rowHeight = this.app.getFont(0).height + 2;
        int y = this.app.drawPanelFull(g, TITLE, left, 0, width, height);
        // Centres the rows in the space below the panel. For example, with height 200, y 40 and
        // rowHeight 16: (200-40-64)>>1 = 48, so y becomes 88.
        y += (height - y - CLUBS * rowHeight) >> 1;
        for (int i = 0; i < CLUBS; i++) {
            if (i == this.cursor) {
                g.setColor(1875456);
                g.fillRect(left + Layout.getPadding(), y, width - (Layout.getPadding() << 1), rowHeight);
            }
            this.app.drawLine(g, FIRST_CLUB + i, this.app.getFont(i == this.cursor ? 2 : 0), this.app.getWidth() >> 1, y + 1, 17);
            y += rowHeight;
        }
        this.app.paintSoftKeys(g, 87, 88);
    }

    public final void onInput(int keys) {
        if ((keys & 288) != 0) {
            // Adding CLUBS-1 keeps the value non-negative. From 0 this gives (0+3)%4 = 3, the last
            // club.
            this.cursor = (this.cursor + CLUBS - 1) % CLUBS;
        } else if ((keys & 16448) != 0) {
            this.cursor = (this.cursor + 1) % CLUBS;
        } else if ((keys & 2053) != 0) {
            // The club is stored before the screen change, so screen 1 sees the new choice.
            this.app.getGameState().selectClub(this.cursor);
            this.app.changeScreen(1);
            return;
        } else if ((keys & 2) != 0) {
            this.app.changeScreen(2);
            return;
        }
        this.app.clearKeys();
    }

    public final void onEnter() {
    }

    public final void onExit() {
    }

    public final void onPause() {
        AssetCache.clearCache();
    }
}

import javax.microedition.lcdui.Graphics;

// Screen 4: after the battle that completes a club. GameState.checkRewards unlocks the reward and
// gives the awards; the screen says what the club brought, then leads to the club list.
public final class RewardScreen extends GameTask {
    private static final int TITLE = 177;
    private static final int FIRST_REWARD = 173;
    private static final int ALL_CLUBS = 178;
    private static final int CLUBS = 4;

    public RewardScreen(Layout app) {
        super(app, 4);
    }

    public final void runTask() {
        GameState game = this.app.getGameState();
        game.checkRewards();
        int completed = 0;
        for (int club = 0; club < CLUBS; club++) {
            if (GameState.isGold(game.getBest(club, 0)) && GameState.isGold(game.getBest(club, 1)) && GameState.isGold(game.getBest(club, 2))) {
                completed++;
            }
        }
        // checkRewards unlocks the reward numbered by the clubs complete; after the last club there is none
        this.app.layoutItem(completed < CLUBS ? FIRST_REWARD + completed : ALL_CLUBS, this.app.getFont(0), this.app.getContentWidth() - (Layout.getPadding() << 2));
        runAlternateTask();
    }

    public final void runAlternateTask() {
        AssetCache.loadImages(new int[] {19}, false);
    }

    public final void onTick(long time) {
        this.app.tick(time);
    }

    public final void render(Graphics g) {
        g.drawImage(AssetCache.getImage(19), 0, 0, 20);
        this.app.paintPage(g, TITLE);
        this.app.paintSoftKeys(g, 63, 0);
    }

    public final void onInput(int keys) {
        if ((keys & 2053) != 0) {
            this.app.changeScreen(5);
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

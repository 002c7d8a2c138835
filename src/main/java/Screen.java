import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Canvas {

    // Lays a see-through colour over the whole screen: alpha 0 leaves it clear, 255 covers it
    public final void drawDim(Graphics g, int alpha, int color) {
        int width = getWidth();
        int[] row = new int[width];
        int argb = (alpha & 0xff) << 24 | (color & 0xffffff);
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        g.setClip(0, 0, width, getHeight());
        for (int y = 0; y < getHeight(); y++) {
            g.drawRGB(row, 0, width, 0, y, width, 1, true);
        }
    }
}

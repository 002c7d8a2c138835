// Stand-in for the Nokia UI API's DirectGraphics, which is not served and which MicroEmulator lacks.
// Only the member the game calls: drawImage with a flip, done with MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0 && (manipulation & FLIP_VERTICAL) != 0) {
            transform = Sprite.TRANS_ROT180;
        } else if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = Sprite.TRANS_MIRROR;
        } else if ((manipulation & FLIP_VERTICAL) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}

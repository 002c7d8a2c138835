// Stand-in for the Nokia UI API's DirectUtils, which is not served and which MicroEmulator lacks.
// Only the member the game calls: a DirectGraphics over a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}

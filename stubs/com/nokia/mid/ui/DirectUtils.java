// Stand-in for the Nokia UI API class of this name, for running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through g with MIDP 2's drawRegion. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    static class Direct implements DirectGraphics {
        private Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean v = (manipulation & FLIP_VERTICAL) != 0;
            if ((manipulation & 0x1fff) == ROTATE_180) {
                // a half turn is both flips
                h = !h;
                v = !v;
            }
            int t = Sprite.TRANS_NONE;
            if (h && v) {
                t = Sprite.TRANS_ROT180;
            } else if (h) {
                t = Sprite.TRANS_MIRROR;
            } else if (v) {
                t = Sprite.TRANS_MIRROR_ROT180;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
        }
    }
}

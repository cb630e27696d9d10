// Stand-in for the Nokia UI API interface of this name, for running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    /** Draws img at (x, y) with the anchor, flipped or turned as manipulation says. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

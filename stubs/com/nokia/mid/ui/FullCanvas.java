// Stand-in for the Nokia UI API class of this name, for running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. The soft keys reach keyPressed and
 * keyReleased as -6 (left) and -7 (right): in full-screen mode MicroEmulator's
 * default device sends those raw codes and fires no Commands.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

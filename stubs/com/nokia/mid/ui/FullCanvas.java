/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It holds only what
 * the game uses: a MIDP Canvas that switches itself to full-screen mode when it is made.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

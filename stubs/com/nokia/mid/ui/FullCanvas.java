package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which belongs to the phone: a plain
 * replacement, the Canvas that fills the whole screen on MIDP 1.0 Nokia phones.
 * Compiled against and put on the emulator's class path; never packed into the suite.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands still allowed, unlike Nokia's.
        setFullScreenMode( true );
    }

}

/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone supplies and no registry serves:
 * a Canvas that takes the whole screen, with the codes the emulator's devices send for the soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Defines only the two soft-key codes, while Nokia's FullCanvas also has others such as
 * KEY_SOFTKEY3 and KEY_SEND.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Unlike Nokia's FullCanvas, this stub defines no soft-key code constants such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no registry serves: a Canvas that covers the whole
 * screen, with no soft-key area. GameCanvas needs nothing else from it.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

}

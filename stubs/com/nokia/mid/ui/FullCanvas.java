// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
	/**
	 * Commands can still be added to this canvas, while Nokia's FullCanvas throws
	 * IllegalStateException from addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

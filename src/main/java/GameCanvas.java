/*
 * A full-screen Nokia canvas that passes painting with its current size, visibility changes and
 * key presses and releases to static handlers in Main; refresh only requests a repaint.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

	@Override
	public void paint(Graphics g) {
		Main.paintScreen(g, getWidth(), getHeight());
	}

	@Override
	public void showNotify() {
		Main.onShow();
	}

	@Override
	public void hideNotify() {
		Main.onHide();
	}

	@Override
	public void keyPressed(int keyCode) {
		Main.onKeyPressed(keyCode);
	}

	@Override
	public void keyReleased(int keyCode) {
		Main.onKeyReleased(keyCode);
	}

	@Override
	public void sizeChanged(int w, int h) {
	}

	public final void refresh() {
		repaint();
	}

}

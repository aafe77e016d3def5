/*
 * Starts the game: the platform calls startApp, which builds one GameCanvas, makes it the current
 * screen and then starts its loop with this MIDlet. The canvas later swaps screens back and forth
 * through show.
 */
package runrun;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the one GameCanvas on the first startApp, shows it and starts its loop. The
 * canvas switches the screen through show.
 */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas = null;

	/**
	 * Also called when the phone resumes the MIDlet, which keeps the running canvas.
	 */
	protected final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			// The canvas is made current before its loop is started.
			show(canvas);
			canvas.startGame(this);
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void show(Displayable displayable) {
		// Display.getDisplay(this) is this MIDlet's display, and setCurrent makes the given canvas
		// or text box the visible screen.
		Display.getDisplay(this).setCurrent(displayable);
	}
}

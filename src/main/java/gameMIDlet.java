import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas once (it loads the save and starts its own loop) and shows it.
 */
public final class gameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	/**
	 * Called by the exit item once the game loop has been told to stop.
	 */
	public final void destroy() {
		destroyApp(true);
		notifyDestroyed();
	}
}

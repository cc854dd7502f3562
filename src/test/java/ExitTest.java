import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's exit item; in a class of its own since it ends the MIDlet.
 */
public class ExitTest {

	@Test
	public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
		GameCanvas canvas = Game.toMenu(false);
		Game.press(canvas, Game.LEFT);
		Game.press(canvas, Game.FIRE);
		assertFalse(canvas.running);
		assertNull(MIDletBridge.getMIDletContext(Game.midlet()));
	}
}

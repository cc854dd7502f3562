/*
 * A fresh start moves on its own from state -2 through -1 to the sound prompt, 24. Fire there
 * leads to the title, state 12, with volume level 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoLoadingAndSoundPromptLeadToTheTitle() throws Exception {
		final GameCanvas canvas = Game.start();
		assertEquals(-2, canvas.screen.screenState);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == -1;
			}
		}, 10000);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 24;
			}
		}, 10000);
		Game.press(canvas, Game.FIRE);
		assertEquals(12, canvas.screen.screenState);
		assertEquals(2, canvas.screen.volumeLevel);
	}
}

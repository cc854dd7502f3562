import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * TouchInput.touchAt: nothing in this version calls it, but a point inside one of its regions
 * for the current state is seen as that key on the next frame.
 */
public class TouchTest {

	@Test
	public void aTouchOnTheLeftSoftRegionAnswersTheSoundPrompt() throws Exception {
		final GameCanvas canvas = Game.start();
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 24;
			}
		}, 20000);
		TouchInput.touchAt(10, 320, canvas);
		Thread.sleep(3 * Game.FRAME);
		assertEquals(12, canvas.screen.screenState);
		assertEquals(2, canvas.screen.volumeLevel);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game: prologue, loading, stage 0, its dialogue and the tutorial.
 */
public class StoryTest {

	@Test
	public void newGameOpensStageZerosDialogueThenTheTutorial() throws Exception {
		final GameCanvas canvas = Game.newGame();
		assertEquals(0, canvas.stageIndex);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.player.screenState == 3;
			}
		}, 5000);
		assertEquals(3, canvas.player.screenState);
		assertEquals(0, canvas.player.dialogueIndex);
		assertEquals(4, canvas.eventFlags.value);
		while (canvas.screenState == 3) {
			Game.press(canvas, Game.FIRE);
		}
		assertEquals("the tutorial", 7, canvas.screenState);
		assertEquals(0, canvas.player.subState);
	}
}

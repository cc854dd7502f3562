/*
 * Plays stages 2 and 6 from the stage select and follows what comes after each dialogue, until the
 * canvas is back in play (state 2) and the screen is back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What follows a later stage's dialogue (GameScreen state 14): stage 2's hint and stage 6's camera
 * pan, each reached through the stage select with its beat still to come.
 */
public class StoryBeatTest {

	@Test
	public void stageTwosDialogueLeadsToTheHintThenPlay() throws Exception {
		final GameCanvas canvas = Game.playStage(2, false);
		Game.throughDialogue(canvas);
		assertEquals(2, canvas.screen.dialogueIndex);
		assertEquals("the hint", 14, canvas.screen.screenState);
		assertEquals(7, canvas.screen.waitPhase);
		// Ten frames later the hint is still showing, so it doesn't close as soon as it appears.
		Thread.sleep(10 * Game.FRAME);
		assertEquals("the hint stays a while", 14, canvas.screen.screenState);
		Game.waitFor("play", new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 2;
			}
		}, 5000);
		assertEquals(0, canvas.screen.screenState);
		assertEquals(0, canvas.screen.waitPhase);
	}

	@Test
	public void stageSixsDialogueLeadsToTheCameraPanThenPlay() throws Exception {
		final GameCanvas canvas = Game.playStage(6, false);
		// The camera's starting x is taken only once the dialogue (state 3) is up, which is before
		// the pan begins.
		Game.waitFor("the dialogue", new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 3;
			}
		}, 5000);
		assertEquals(1, canvas.screen.scrollPhase);
		final int start = canvas.camera.x;
		// seen[0] keeps the smallest camera x seen in state 14, and seen[1] counts each time it
		// went lower. At least two counts means the view moved over several frames, not in one
		// jump.
		final int[] seen = { Integer.MAX_VALUE, 0 };
		Game.throughDialogue(canvas);
		Game.waitFor("play", new Game.Condition() {
			public boolean holds() {
				if (canvas.screen.screenState == 14) {
					int x = canvas.camera.x;
					if (x < seen[0]) {
						seen[0] = x;
						seen[1]++;
					}
				}
				return canvas.screenState == 2;
			}
		}, 10000);
		assertTrue("the pan was seen (" + seen[1] + " steps)", seen[1] >= 2);
		assertTrue("the view moved left", seen[0] < start);
		// The pan stops exactly at the camera's minX.
		assertEquals(canvas.camera.minX, seen[0]);
		assertEquals(0, canvas.screen.scrollPhase);
		assertEquals(0, canvas.screen.screenState);
	}
}

/*
 * Plays the tutorials that follow a story dialogue: at each odd step it presses or holds the named
 * key, then checks that play resumes and the stage's flag becomes 3. waitStep and drive also stop
 * waiting when the canvas leaves state 7. A tutorial that ends too early then fails on the state
 * and step asserts instead of timing out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The tutorials that follow a story dialogue (GameCanvas state 7): screen.subState is the phase,
 * screen.subRow the step. Odd steps wait for the key their hint names.
 */
public class TutorialTest {

	private static void waitStep(final GameCanvas canvas, final int step, long millis) throws Exception {
		Game.waitFor("tutorial step " + step + " (at " + canvas.screen.subRow + ")", new Game.Condition() {
			public boolean holds() {
				return canvas.screenState != 7 || canvas.screen.subRow >= step;
			}
		}, millis);
		assertEquals(7, canvas.screenState);
		assertEquals(step, canvas.screen.subRow);
	}

	/** Presses (or, for the walking steps, holds) a step's key until the step is done. */
	private static void drive(final GameCanvas canvas, final int step, int key, boolean hold) throws Exception {
		// Waiting for the step first and then for subRow to pass it means each drive starts and
		// ends on a known step.
		waitStep(canvas, step, 5000);
		Game.Condition done = new Game.Condition() {
			public boolean holds() {
				return canvas.screenState != 7 || canvas.screen.subRow > step;
			}
		};
		if (hold) {
			// Walking steps need the key held across frames. The finally releases it even when the
			// wait fails, so no key stays down.
			canvas.keyPressed(key);
			try {
				Game.waitFor("step " + step + " with its key held", done, 5000);
			} finally {
				canvas.keyReleased(key);
			}
		} else {
			Game.press(canvas, key);
			Game.waitFor("step " + step + " after its key", done, 5000);
		}
	}

	/** Once play is back, the stage's story beat is marked done. */
	private static void waitBeatDone(final GameCanvas canvas, final int stage) throws Exception {
		Game.waitFor("the beat marked done", new Game.Condition() {
			public boolean holds() {
				// Flag value 3 marks the stage's beat as done.
				return canvas.eventFlags.flagValues[stage] == 3;
			}
		}, 3000);
		assertEquals(2, canvas.screenState);
	}

	@Test
	public void stageZerosTutorialWaitsForEachKeyItsHintNamesThenPlayGoesOn() throws Exception {
		final GameCanvas canvas = Game.newGame();
		Game.throughDialogue(canvas);
		assertEquals(7, canvas.screenState);
		assertEquals(0, canvas.screen.subState);
		waitStep(canvas, 1, 3000);
		// Thirteen frames with no input show that step 1 doesn't move on by itself.
		Thread.sleep(13 * Game.FRAME);
		assertEquals("step 1 waits for its key", 1, canvas.screen.subRow);
		// Steps 1 and 3 walk, so their keys are held. The other ten steps take a single press
		// each.
		drive(canvas, 1, '4', true);
		drive(canvas, 3, Game.RIGHT, true);
		drive(canvas, 5, '1', false);
		drive(canvas, 7, '3', false);
		drive(canvas, 9, '2', false);
		drive(canvas, 11, '5', false);
		drive(canvas, 13, '7', false);
		drive(canvas, 15, '9', false);
		drive(canvas, 17, '*', false);
		drive(canvas, 19, '#', false);
		drive(canvas, 21, '2', false);
		drive(canvas, 23, '2', false);
		Game.waitFor("play", new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 2;
			}
		}, 5000);
		assertEquals(0, canvas.screen.screenState);
		waitBeatDone(canvas, 0);
	}

	@Test
	public void stageOnesTutorialWaitsForKeyEightThenPlayGoesOn() throws Exception {
		// Stage 1's tutorial is phase 1, which has a single keyed step.
		final GameCanvas canvas = Game.playStage(1, false);
		Game.throughDialogue(canvas);
		assertEquals(7, canvas.screenState);
		assertEquals(1, canvas.screen.subState);
		waitStep(canvas, 1, 5000);
		Thread.sleep(13 * Game.FRAME);
		assertEquals("step 1 waits for key 8", 1, canvas.screen.subRow);
		drive(canvas, 1, '8', false);
		Game.waitFor("play", new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 2;
			}
		}, 5000);
		assertEquals(0, canvas.screen.subState);
		waitBeatDone(canvas, 1);
	}
}

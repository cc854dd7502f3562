/*
 * Moves the hero by writing his coordinates and checks the transitions that follow. A room exit
 * passes through canvas state 1 to state 2 in the next room. The end of stage 0 opens the stage
 * select, where the next stage needs the full version. Once it is paid, every stage from 1 to 8
 * loads, and room 1 of stages 1 to 7 has active enemies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Room exits, the stage's end, the stage select and its full-version check.
 */
public class RoomsTest {

	/**
	 * Places the hero at x with y at 128 through his stats, with no key input; the game reacts on
	 * a later frame.
	 */
	private static void standAt(GameCanvas canvas, int x) {
		Actor hero = canvas.level.sprites[0][0];
		hero.stats[11] = x;
		hero.stats[12] = 128;
	}

	@Test
	public void aRoomExitShowsTheOverviewThenTheNextRoom() throws Exception {
		final GameCanvas canvas = PurchaseTest.playing();
		standAt(canvas, 500);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 1;
			}
		}, 2000);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 2;
			}
		}, 2000);
		assertEquals(1, canvas.map.currentIndex);
		assertEquals(1, canvas.map.visited[0][1]);
		// Entering room 1 puts the hero at x 72 facing 1 and marks visited[0][1]; '0' there opens
		// the overview, which pans and closes as in the pause menu.
		assertEquals("entered 40 px inside the way back", 72, canvas.level.sprites[0][0].stats[11]);
		assertEquals(1, canvas.level.sprites[0][0].stats[2]);
		Game.press(canvas, '0');
		assertEquals("the overview", 6, canvas.screenState);
		int x = canvas.map.offsetX;
		Game.hold(canvas, Game.RIGHT, 3);
		assertTrue(canvas.map.offsetX > x);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(2, canvas.screenState);
	}

	@Test
	public void theStageEndLeadsToTheStageSelectWhereTheTrialEnds() throws Exception {
		final GameCanvas canvas = PurchaseTest.playing();
		standAt(canvas, 500);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 2 && canvas.map.currentIndex == 1;
			}
		}, 3000);
		standAt(canvas, 440);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 25;
			}
		}, 5000);
		// Ending stage 0 sets maxStage to 1 and offers stage 1, and DOWN cannot go past it.
		// Choosing it asks for offer 5; after an unpaid try, SOFT_RIGHT returns to the select,
		// still on stage 0.
		assertEquals(1, canvas.screen.maxStage);
		assertEquals("the next stage is offered", 1, canvas.nextStage);
		Game.press(canvas, Game.DOWN);
		assertEquals("no stage past maxStage", 1, canvas.nextStage);
		Game.press(canvas, Game.FIRE);
		assertEquals("the full version is asked first", 4, canvas.screen.screenState);
		assertEquals(5, canvas.screen.purchaseIndex);
		PurchaseTest.buyAndLeave(canvas);
		assertEquals(9, canvas.screen.subState);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(25, canvas.screen.screenState);
		assertEquals(0, canvas.stageIndex);
		Game.press(canvas, Game.FIRE);
		assertEquals("still unpaid", 4, canvas.screen.screenState);
	}

	@Test
	public void everyStageLoadsAndPlaysOnceTheFullVersionIsPaid() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		// Game.playStage has already chosen stage 1, so selectStage runs only from stage 2 on; ten
		// frames pass before play and the hero's HP are checked.
		for (int stage = 1; stage <= 8; stage++) {
			if (stage > 1) {
				Game.selectStage(canvas, stage);
			}
			assertEquals(stage, canvas.stageIndex);
			Thread.sleep(10 * Game.FRAME);
			assertEquals(2, canvas.screenState);
			assertTrue(canvas.level.sprites[0][0].stats[5] > 0);
			// the exit of room 0 leads to room 1, with its enemies
			Game.nextRoom(canvas);
			if (stage < 8) {
				int active = 0;
				// Counts the sprites in groups 6 and 12 whose stats[1] is not 6, and the null
				// check skips an absent group.
				for (int group = 6; group <= 12; group += 6) {
					for (int j = 0; canvas.level.sprites[group] != null && j < canvas.level.sprites[group].length; j++) {
						active += canvas.level.sprites[group][j].stats[1] != 6 ? 1 : 0;
					}
				}
				assertTrue("room 1 of stage " + stage + " has enemies", active > 0);
			}
		}
	}
}

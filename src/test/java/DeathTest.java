import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero's death on stage 1: the fall, the revive offer, and the stage again when it is left
 * unpaid.
 */
public class DeathTest {

	/**
	 * Lets group 6's first enemy kill the hero (HP 1, no HP potions), checks the fall and the
	 * revive offer, leaves it unpaid and goes back, and waits through the fade and the loading.
	 */
	private static void dieAndLeaveTheReviveUnpaid(final GameCanvas canvas) throws Exception {
		final Actor hero = canvas.level.sprites[0][0];
		final Actor enemy = canvas.level.sprites[6][0];
		canvas.level.scoreBoard[0] = 0;
		hero.stats[5] = 1;
		final boolean[] fell = new boolean[1];
		Game.waitFor("the hero's death", new Game.Condition() {
			public boolean holds() {
				if (canvas.screenState == 2 && hero.stats[5] > 0) {
					hero.stats[11] = enemy.stats[11] + (enemy.stats[2] == 1 ? 70 : -70);
					hero.stats[12] = enemy.stats[12];
				}
				fell[0] |= hero.stats[5] <= 0 && hero.stats[1] == 6;
				return canvas.screen.screenState == 23;
			}
		}, 30000);
		assertTrue("he fell", fell[0]);
		assertTrue(hero.stats[5] <= 0);
		assertEquals(3, canvas.screenState);
		Game.waitFor("the revive offer", new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 4;
			}
		}, 3000);
		assertEquals(9, canvas.screen.subState);
		assertEquals(4, canvas.screen.purchaseIndex);
		PurchaseTest.buyAndLeave(canvas);
		assertEquals("back on the offer", 9, canvas.screen.subState);
		Game.press(canvas, Game.SOFT_RIGHT);
		Game.waitFor("the fade", new Game.Condition() {
			public boolean holds() {
				return canvas.screenState == 5;
			}
		}, 3000);
		Game.throughLoading(canvas);
	}

	/** Stage 1 reached for the first time: stage 2's beat is still to come. */
	@Test
	public void onAFirstVisitUnpaidTheStageStartsAgainWithFullHp() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		canvas.eventFlags.flagValues[2] = 0;
		dieAndLeaveTheReviveUnpaid(canvas);
		assertEquals("the same stage", 1, canvas.stageIndex);
		assertEquals(2, canvas.screenState);
		Actor hero = canvas.level.sprites[0][0];
		assertEquals("full HP", hero.stats[6], hero.stats[5]);
	}

	/**
	 * Once stage 2's story beat is done (save slot 117), an unpaid death sends the hero back to
	 * stage 0 with 10 HP (GameScreen state 23).
	 */
	@Test
	public void afterStageTwosBeatUnpaidTheHeroGoesBackToStageZeroWeakened() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		dieAndLeaveTheReviveUnpaid(canvas);
		Actor hero = canvas.level.sprites[0][0];
		assertEquals(0, canvas.stageIndex);
		assertEquals(2, canvas.screenState);
		assertEquals("HP is left at 10", 10, hero.stats[5]);
	}
}

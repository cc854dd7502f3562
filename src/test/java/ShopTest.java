/*
 * Drives the shop, opened from pause-menu entry 2 with the gold placed in scoreBoard[2]. The
 * basket and payment are checked through private screen fields, read by name with PauseMenuTest
 * helpers. Counts are chosen per item in a quantity box, and the total follows them at 20 gold
 * each. Gold is paid only once, when the basket is confirmed. Too little gold leads to the
 * purchase offers instead.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The shop (GameScreen state 7), reached from the pause menu: two items at 20 gold each.
 */
public class ShopTest {

	/** The shop with the hero's gold set here, in test code. */
	private static GameCanvas shop(int gold) throws Exception {
		GameCanvas canvas = PauseMenuTest.paused();
		canvas.level.scoreBoard[2] = gold;
		PauseMenuTest.choose(canvas, 2);
		assertEquals(7, canvas.screen.screenState);
		return canvas;
	}

	private static int[] buyCounts(GameCanvas canvas) throws Exception {
		return PauseMenuTest.array(canvas.screen, "buyCounts");
	}

	private static int total(GameCanvas canvas) throws Exception {
		return PauseMenuTest.field(canvas.screen, "totalCost");
	}

	@Test
	public void aBasketOfBothItemsIsPaidOnceAndGoesIntoTheBag() throws Exception {
		GameCanvas canvas = shop(100);
		int[] bag = canvas.level.scoreBoard;
		int hp = bag[0];
		int mp = bag[1];
		Game.press(canvas, Game.FIRE);
		assertEquals("the quantity box", 1, canvas.screen.subState);
		// Three rights and then one left leave a count of 2 (0, 3, 2), so the total is 2 × 20 =
		// 40.
		for (int i = 0; i < 3; i++) {
			Game.press(canvas, Game.RIGHT);
		}
		Game.press(canvas, Game.LEFT);
		assertEquals(2, buyCounts(canvas)[0]);
		assertEquals(40, total(canvas));
		// Soft right leaves the box and keeps the count. Down and fire open item 1's box, and one
		// right makes the total 40 + 20 = 60.
		Game.press(canvas, Game.SOFT_RIGHT);
		Game.press(canvas, Game.DOWN);
		Game.press(canvas, Game.FIRE);
		Game.press(canvas, Game.RIGHT);
		assertEquals(1, buyCounts(canvas)[1]);
		assertEquals("the total follows both counts", 60, total(canvas));
		assertEquals("nothing paid yet", 100, bag[2]);
		// Fire confirms the basket. It takes 60 once (100 − 60 = 40), adds 2 to bag[0] and 1 to
		// bag[1], and clears the total.
		Game.press(canvas, Game.FIRE);
		assertEquals("bought", 2, canvas.screen.subState);
		assertEquals(40, bag[2]);
		assertEquals(hp + 2, bag[0]);
		assertEquals(mp + 1, bag[1]);
		assertEquals(0, canvas.screen.itemSlots[0]);
		assertEquals(1, canvas.screen.itemSlots[1]);
		assertEquals(0, total(canvas));
	}

	@Test
	public void notEnoughGoldLeadsToTheGoldOfferWhichUnpaidGrantsNothing() throws Exception {
		GameCanvas canvas = shop(10);
		// With 10 gold, which is less than one item's 20, fire shows the not-enough-gold hint
		// (substate 3) instead of the quantity box.
		Game.press(canvas, Game.FIRE);
		assertEquals("the not-enough-gold hint", 3, canvas.screen.subState);
		// Confirming the hint goes to the offers, state 4, with offer 3 selected. Leaving them
		// unpaid grants nothing, so the gold stays at 10.
		Game.press(canvas, Game.FIRE);
		assertEquals(4, canvas.screen.screenState);
		assertEquals(3, canvas.screen.purchaseIndex);
		PurchaseTest.buyAndLeave(canvas);
		assertEquals("unpaid: the offers again", 4, canvas.screen.screenState);
		assertEquals(0, canvas.screen.subState);
		assertEquals(10, canvas.level.scoreBoard[2]);
	}

	/**
	 * The quantity box stays open while the user holds a key, however long: counts stop at 99.
	 */
	@Test
	public void countsStopAtNinetyNine() throws Exception {
		final GameCanvas canvas = shop(999999);
		Game.press(canvas, Game.FIRE);
		// keyPressed with no release holds RIGHT, so the count rises frame by frame. The finally
		// releases the key even if the wait times out.
		canvas.keyPressed(Game.RIGHT);
		try {
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					try {
						return buyCounts(canvas)[0] >= 99;
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}, 20000);
			// Five more frames with the key held show that the count does not pass 99.
			Thread.sleep(5 * Game.FRAME);
		} finally {
			canvas.keyReleased(Game.RIGHT);
		}
		assertEquals(99, buyCounts(canvas)[0]);
		// 99 × 20 = 1980.
		assertEquals(99 * 20, total(canvas));
		assertEquals("the quantity box", 1, canvas.screen.subState);
	}
}

/*
 * Drives the character menu from a game in play by key presses and checks each page against the
 * hero's data: the stats and weapon pages, the skills cursor, and using and selling HP potions
 * from the bag. characterMenu opens the menu, and bagWithPotions builds on it by putting potions
 * in the first bag slot and opening the bag page. Each test therefore starts from a known screen
 * state. PauseMenuTest.choose picks a menu entry, and PauseMenuTest.field reads a named field of
 * the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The character menu (GameScreen state 11), opened with the right soft key in play: stats,
 * weapon, skills and the item bag.
 */
public class CharacterMenuTest {

	/**
	 * From play, the right soft key must leave GameCanvas in state 3 with the screen in state 11.
	 * Both are asserted, so a later failure points at the page and not at opening the menu.
	 */
	private static GameCanvas characterMenu() throws Exception {
		GameCanvas canvas = PurchaseTest.playing();
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(3, canvas.screenState);
		assertEquals(11, canvas.screen.screenState);
		return canvas;
	}

	/** The bag page with HP potions picked up as a pickup gives them. */
	private static GameCanvas bagWithPotions(int count) throws Exception {
		GameCanvas canvas = characterMenu();
		// Slot 0 gets item kind 0 and count units. The potion test later sees scoreBoard[0] go
		// from 3 to 2 after one use, so that counter follows the potions.
		canvas.screen.addItemSlot(0);
		canvas.screen.addItemCount(0, count);
		PauseMenuTest.choose(canvas, 3);
		assertEquals(2, canvas.screen.screenState);
		assertEquals(0, canvas.screen.itemSlots[0]);
		return canvas;
	}

	@Test
	public void statsAndWeaponPagesShowTheHerosValues() throws Exception {
		GameCanvas canvas = characterMenu();
		Actor hero = canvas.level.sprites[0][0];
		PauseMenuTest.choose(canvas, 0);
		assertEquals(20, canvas.screen.screenState);
		int[] shown = canvas.screen.statValues;
		assertEquals(hero.stats[6], shown[0]);
		assertEquals(hero.stats[8], shown[1]);
		// The attack shown is the hero's params[0] plus params[0] of the first actor of group 41.
		assertEquals(hero.params[0] + canvas.level.sprites[41][0].params[0], shown[2]);
		assertEquals(hero.params[1], shown[3]);
		assertTrue(shown[0] > 0 && shown[1] > 0 && shown[2] > 0);
		assertTrue("the level", hero.stats[9] >= 1);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(11, canvas.screen.screenState);
		PauseMenuTest.choose(canvas, 1);
		assertEquals("the weapon page", 1, canvas.screen.screenState);
		assertTrue(canvas.level.sprites[41][0].stats[9] >= 1);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(11, canvas.screen.screenState);
	}

	@Test
	public void skillsCursorStaysOnTheFourSkills() throws Exception {
		GameCanvas canvas = characterMenu();
		PauseMenuTest.choose(canvas, 2);
		assertEquals(9, canvas.screen.screenState);
		// Four presses of DOWN from 0 move the cursor to 1, 2 and 3, and the fourth leaves it at
		// 3, as Math.min(i, 3) expects. Four presses of UP then return it to 0, with the last
		// press checking the lower stop.
		for (int i = 1; i <= 4; i++) {
			Game.press(canvas, Game.DOWN);
			assertEquals(Math.min(i, 3), PauseMenuTest.field(canvas.screen, "slotCursor"));
		}
		for (int i = 0; i < 4; i++) {
			Game.press(canvas, Game.UP);
		}
		assertEquals(0, PauseMenuTest.field(canvas.screen, "slotCursor"));
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(11, canvas.screen.screenState);
	}

	@Test
	public void aPotionHealsUpToTheMaxAndNotWhenFull() throws Exception {
		GameCanvas canvas = bagWithPotions(3);
		Actor hero = canvas.level.sprites[0][0];
		int max = hero.stats[6];
		hero.stats[5] = max / 2;
		Game.press(canvas, Game.FIRE);
		assertEquals("use or sell", 2, canvas.screen.subState);
		Game.press(canvas, Game.FIRE);
		assertEquals(3, canvas.screen.subState);
		// One potion heals 3 * max / 10 in integer steps. For example, with max 100, HP goes from
		// 50 to 50 + 30 = 80.
		assertEquals(max / 2 + 3 * max / 10, hero.stats[5]);
		assertEquals(2, canvas.level.scoreBoard[0]);
		Game.press(canvas, Game.FIRE);
		Game.press(canvas, Game.FIRE);
		Game.press(canvas, Game.FIRE);
		// After three more FIRE presses a second potion has been used. Its heal would pass max, so
		// HP stops at max and the count drops to 1.
		assertEquals("no more than the max", max, hero.stats[5]);
		assertEquals(1, canvas.level.scoreBoard[0]);
		Game.press(canvas, Game.FIRE);
		Game.press(canvas, Game.FIRE);
		Game.press(canvas, Game.FIRE);
		// With HP already full, the next use ends in subState 7 and no potion is spent.
		assertEquals("already full", 7, canvas.screen.subState);
		assertEquals(1, canvas.level.scoreBoard[0]);
		Game.press(canvas, Game.FIRE);
		assertEquals(0, canvas.screen.subState);
	}

	@Test
	public void sellingPaysFourGoldAUnitForTheChosenQuantity() throws Exception {
		GameCanvas canvas = bagWithPotions(3);
		int gold = canvas.level.scoreBoard[2];
		Game.press(canvas, Game.FIRE);
		// DOWN and then FIRE take the second choice, selling, which opens the quantity box at 0.
		Game.press(canvas, Game.DOWN);
		Game.press(canvas, Game.FIRE);
		assertEquals("the quantity box", 4, canvas.screen.subState);
		assertEquals(0, PauseMenuTest.field(canvas.screen, "quantity"));
		// LEFT at 0 stays at 0. Four presses of RIGHT stop at 3, the number in the bag.
		Game.press(canvas, Game.LEFT);
		assertEquals(0, PauseMenuTest.field(canvas.screen, "quantity"));
		for (int i = 0; i < 4; i++) {
			Game.press(canvas, Game.RIGHT);
		}
		assertEquals("no more than in the bag", 3, PauseMenuTest.field(canvas.screen, "quantity"));
		Game.press(canvas, Game.LEFT);
		assertEquals(2, PauseMenuTest.field(canvas.screen, "quantity"));
		// Two units at 4 gold each make 8.
		assertEquals(8, PauseMenuTest.field(canvas.screen, "totalCost"));
		Game.press(canvas, Game.FIRE);
		assertEquals("sold", 5, canvas.screen.subState);
		assertEquals(gold + 8, canvas.level.scoreBoard[2]);
		assertEquals(1, canvas.level.scoreBoard[0]);
	}
}

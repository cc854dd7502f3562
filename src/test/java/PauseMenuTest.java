/*
 * Opens the pause menu during stage 0 play and walks through its items, checking the canvas
 * screenState and the GameScreen screenState after each tap, since the pause menu runs with canvas
 * state 3 and screen state 10. The static helpers set up the starting point: paused opens the
 * menu, choose picks a row by counting DOWN taps from the top, and field and array read private
 * fields by reflection. Other test classes reuse these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu (GameScreen state 10), opened with the left soft key in play, and each of its
 * items.
 */
public class PauseMenuTest {

	/** Stage 0 in free play with the pause menu open. */
	static GameCanvas paused() throws Exception {
		final GameCanvas canvas = PurchaseTest.playing();
		// A few frames of play first, as a user has before pausing.
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.loaded;
			}
		}, 2000);
		// SOFT_LEFT in play must switch the canvas to state 3 with the screen on 10; both asserts
		// stop the test here if the menu did not open.
		Game.press(canvas, Game.SOFT_LEFT);
		assertEquals(3, canvas.screenState);
		assertEquals(10, canvas.screen.screenState);
		return canvas;
	}

	/** Moves a menu's cursor down to a row from the top and chooses it. */
	static void choose(GameCanvas canvas, int row) throws Exception {
		// Assumes the cursor starts on row 0; each DOWN moves it one row, so row 5 takes five taps
		// before FIRE.
		for (int i = 0; i < row; i++) {
			Game.press(canvas, Game.DOWN);
		}
		Game.press(canvas, Game.FIRE);
	}

	/** A private int field of a game object, such as the screen reads to draw it. */
	static int field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so a field declared in a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(owner);
	}

	static int[] array(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// Returns the game's own array, so a write through it changes the game object.
		return (int[]) field.get(owner);
	}

	@Test
	public void continueGoesBackToPlay() throws Exception {
		GameCanvas canvas = paused();
		// UP on row 0 leaves the cursor at 0 instead of wrapping to the last row.
		Game.press(canvas, Game.UP);
		assertEquals("the cursor stops at the top", 0, canvas.screen.pauseMenuCursor);
		choose(canvas, 0);
		assertEquals(2, canvas.screenState);
		assertEquals(0, canvas.screen.screenState);
	}

	@Test
	public void roomOverviewPansWithTheArrowsAndGoesBack() throws Exception {
		GameCanvas canvas = paused();
		choose(canvas, 1);
		assertEquals(6, canvas.screenState);
		MapRenderer map = canvas.map;
		int x = map.offsetX;
		int y = map.offsetY;
		// The overview pans while a key is held: three frames right raise offsetX, eight frames
		// left take it below the start, and offsetY moves only with UP and DOWN.
		Game.hold(canvas, Game.RIGHT, 3);
		assertTrue(map.offsetX > x);
		assertEquals(y, map.offsetY);
		Game.hold(canvas, Game.LEFT, 8);
		assertTrue(map.offsetX < x);
		Game.hold(canvas, Game.DOWN, 3);
		assertTrue(map.offsetY > y);
		Game.hold(canvas, Game.UP, 8);
		assertTrue(map.offsetY < y);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals("back in the pause menu", 3, canvas.screenState);
		assertEquals(10, canvas.screen.screenState);
		Game.press(canvas, Game.FIRE);
		assertEquals(6, canvas.screenState);
		// '0' closes the overview just as SOFT_RIGHT does, back to the pause menu.
		Game.press(canvas, '0');
		assertEquals(3, canvas.screenState);
		assertEquals(10, canvas.screen.screenState);
	}

	@Test
	public void shopOpensOnItsFirstRow() throws Exception {
		GameCanvas canvas = paused();
		choose(canvas, 2);
		assertEquals(7, canvas.screen.screenState);
		assertEquals(0, canvas.screen.subState);
		assertEquals(0, field(canvas.screen, "slotCursor"));
		assertEquals(2, array(canvas.screen, "buyCounts").length);
	}

	@Test
	public void settingsAndHelpGoBackToThePauseMenu() throws Exception {
		GameCanvas canvas = paused();
		choose(canvas, 3);
		assertEquals(17, canvas.screen.screenState);
		Game.press(canvas, Game.LEFT);
		assertEquals(1, canvas.screen.volumeLevel);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(10, canvas.screen.screenState);
		assertEquals(1, canvas.screen.volumeLevel);
		Game.press(canvas, Game.DOWN);
		Game.press(canvas, Game.FIRE);
		assertEquals(16, canvas.screen.screenState);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(10, canvas.screen.screenState);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void backToMainMenuClearsTheLevelAndTheBagThroughTheLoadingBar() throws Exception {
		final GameCanvas canvas = paused();
		// Item 0 goes into the bag with a count of 2 first, so finding every slot at -1 afterwards
		// shows the bag was emptied.
		canvas.screen.addItemSlot(0);
		canvas.screen.addItemCount(0, 2);
		choose(canvas, 5);
		assertEquals("the loading bar", -1, canvas.screen.screenState);
		assertNull(canvas.level.sprites);
		for (int slot : canvas.screen.itemSlots) {
			assertEquals("the bag is empty", -1, slot);
		}
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 12;
			}
		}, 5000);
		// Two frames on the title before '5', as Game.toMenu does, because the title takes its key
		// from its second frame on.
		Thread.sleep(2 * Game.FRAME);
		Game.press(canvas, '5');
		assertEquals("the main menu", 5, canvas.screen.screenState);
	}
}

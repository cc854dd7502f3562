/*
 * Checks the main menu reached through Game.toMenu, reading its private cursor by reflection and
 * asserting screen states after each tapped key. Each test starts its own game, most with the save
 * deleted; one writes a save first so the continue item is offered. The tests cover cursor
 * wrapping, new game with and without a save, the volume bounds, and page turning in help and
 * about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The title's main menu (GameScreen state 5) and each of its items, driven by key presses.
 */
public class MainMenuTest {

	/**
	 * menuIndex is private to GameScreen, so it is read through reflection; renaming the field
	 * makes getDeclaredField throw NoSuchFieldException.
	 */
	private static int menuIndex(GameCanvas canvas) throws Exception {
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField("menuIndex");
		field.setAccessible(true);
		return field.getInt(canvas.screen);
	}

	@Test
	public void titleKeyOpensTheMenuAndContinueIsSkippedWithoutASave() throws Exception {
		GameCanvas canvas = Game.toMenu(false);
		assertEquals(0, menuIndex(canvas));
		// With no save, RIGHT from 0 lands on 2 and skips index 1, while LEFT from 0 wraps round
		// to 5, the last item.
		Game.press(canvas, Game.RIGHT);
		assertEquals("continue is skipped with no save", 2, menuIndex(canvas));
		Game.press(canvas, Game.LEFT);
		assertEquals(0, menuIndex(canvas));
		Game.press(canvas, Game.LEFT);
		assertEquals("the cursor wraps to exit", 5, menuIndex(canvas));
	}

	@Test
	public void newGameWithoutASaveStartsThePrologue() throws Exception {
		GameCanvas canvas = Game.toMenu(false);
		Game.press(canvas, Game.FIRE);
		assertEquals(13, canvas.screen.screenState);
		assertTrue(canvas.newGame);
	}

	@Test
	public void newGameWithASaveAsksFirstAndNoKeepsIt() throws Exception {
		GameCanvas canvas = Game.toMenu(true);
		assertEquals("the cursor starts on continue", 1, menuIndex(canvas));
		Game.press(canvas, Game.LEFT);
		Game.press(canvas, Game.FIRE);
		assertEquals(2, canvas.screen.subState);
		// SOFT_RIGHT answers no: the prompt closes with subState 0, the menu stays, and the store
		// still holds one record. The two FIRE taps then choose new game again and answer yes,
		// which starts the prologue with saveData[0] at 0.
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(0, canvas.screen.subState);
		assertEquals(5, canvas.screen.screenState);
		RecordStore store = RecordStore.openRecordStore("gudaoxingdongE258", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		Game.press(canvas, Game.FIRE);
		Game.press(canvas, Game.FIRE);
		assertEquals("yes clears the save and starts", 13, canvas.screen.screenState);
		assertEquals(0, canvas.saveData[0]);
	}

	@Test
	public void musicSettingsKeepTheVolumeWithinZeroToThree() throws Exception {
		GameCanvas canvas = Game.toMenu(false);
		Game.press(canvas, Game.RIGHT);
		Game.press(canvas, Game.FIRE);
		assertEquals(17, canvas.screen.screenState);
		assertEquals(2, canvas.screen.volumeLevel);
		// Three RIGHTs from 2 stop at 3 and five LEFTs stop at 0, so both ends clamp rather than
		// wrap; one more RIGHT gives 1, which stays after leaving.
		for (int i = 0; i < 3; i++) {
			Game.press(canvas, Game.RIGHT);
		}
		assertEquals(3, canvas.screen.volumeLevel);
		for (int i = 0; i < 5; i++) {
			Game.press(canvas, Game.LEFT);
		}
		assertEquals(0, canvas.screen.volumeLevel);
		Game.press(canvas, Game.RIGHT);
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(5, canvas.screen.screenState);
		assertEquals("kept when leaving", 1, canvas.screen.volumeLevel);
	}

	@Test
	public void helpAndAboutTurnPagesBothWaysAndGoBack() throws Exception {
		GameCanvas canvas = Game.toMenu(false);
		java.lang.reflect.Field page = GameScreen.class.getDeclaredField("pageIndex");
		page.setAccessible(true);
		Game.press(canvas, Game.RIGHT);
		Game.press(canvas, Game.RIGHT);
		Game.press(canvas, Game.FIRE);
		assertEquals(16, canvas.screen.screenState);
		// Four RIGHTs end on page 3, so the cursor stops on the last of the four help pages.
		for (int i = 0; i < 4; i++) {
			Game.press(canvas, Game.RIGHT);
		}
		assertEquals("four help pages", 3, page.getInt(canvas.screen));
		Game.press(canvas, Game.LEFT);
		assertEquals(2, page.getInt(canvas.screen));
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(5, canvas.screen.screenState);
		Game.press(canvas, Game.RIGHT);
		Game.press(canvas, Game.FIRE);
		assertEquals(15, canvas.screen.screenState);
		assertEquals("about opens on its first page", 0, page.getInt(canvas.screen));
		// The about screen is painted once onto an offscreen 128x160 image; two RIGHTs then stop
		// at page 1, so the credits have two pages.
		canvas.paint(Image.createImage(128, 160).getGraphics());
		Game.press(canvas, Game.RIGHT);
		assertEquals(1, page.getInt(canvas.screen));
		Game.press(canvas, Game.RIGHT);
		assertEquals("two credit pages", 1, page.getInt(canvas.screen));
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(5, canvas.screen.screenState);
	}
}

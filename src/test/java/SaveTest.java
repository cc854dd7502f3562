/*
 * Checks that progress written to the record store survives a restart. played() sets known values
 * on a paused stage-0 game, and saved() reads the same values back in the order of the save
 * layout. The first test compares that snapshot before and after continuing on a new canvas, with
 * the save written by a confirmed level-up. The second calls saveGame directly and checks that
 * each block lands at fixed indices of the slot array a new canvas loads. The save must be written
 * before Game.start(false), which keeps it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The save (record store "gudaoxingdongE258"): what the game writes, and what continue on the
 * main menu brings back after a restart.
 */
public class SaveTest {

	/**
	 * Stage 0 in free play with the character menu open (the level stands still), and the
	 * progress of a played game set here, in test code.
	 */
	private static GameCanvas played() throws Exception {
		GameCanvas canvas = PurchaseTest.playing();
		// Soft right opens the character menu (state 11), so the level stands still and play can't
		// change the values set below before they are saved.
		Game.press(canvas, Game.SOFT_RIGHT);
		assertEquals(11, canvas.screen.screenState);
		Actor hero = canvas.level.sprites[0][0];
		hero.stats[5] = 123;
		hero.stats[6] = 150;
		hero.stats[7] = 45;
		hero.stats[8] = 60;
		hero.stats[9] = 4;
		hero.params[0] = 17;
		hero.params[1] = 9;
		Actor weapon = canvas.level.sprites[41][0];
		weapon.stats[9] = 3;
		weapon.params[0] = 11;
		weapon.params[3] = 5;
		weapon.params[4] = 6;
		weapon.params[5] = 7;
		canvas.screen.addItemSlot(1);
		canvas.screen.addItemCount(1, 3);
		canvas.screen.addItemSlot(0);
		canvas.screen.addItemCount(0, 2);
		canvas.level.scoreBoard[2] = 456;
		// Seven flag values, one for each of the seven slots 115 to 121 that the layout test reads
		// for this block.
		canvas.eventFlags.flagValues = new int[] { 3, 3, 1, 0, 0, 0, 2 };
		canvas.screen.purchaseStatus[0][0] = 1;
		canvas.screen.purchaseStatus[5][0] = 1;
		canvas.screen.maxStage = 4;
		// Five experience entries fill slots 200 to 204; slotCounts below fills 207 to 211 the
		// same way.
		canvas.level.experience = new int[] { 10, 20, 30, 40, 7 };
		canvas.level.shotTimer = 150;
		canvas.screen.slotCounts = new int[] { 20, 40, 0, 0, 30 };
		return canvas;
	}

	/** A restart that keeps the save, to the main menu, then continue. */
	private static GameCanvas continueAfterRestart() throws Exception {
		// Game.start(false) builds a new canvas over the kept record store, and toMenu brings it
		// to the main menu, state 5.
		final GameCanvas canvas = Game.toMenu(Game.start(false));
		assertEquals(5, canvas.screen.screenState);
		assertEquals("the cursor starts on continue", 1, PauseMenuTest.field(canvas.screen, "menuIndex"));
		Game.press(canvas, Game.FIRE);
		Game.throughLoading(canvas);
		return canvas;
	}

	/**
	 * Only the first entry of each row is compared, which is the column played() sets for rows 0
	 * and 5.
	 */
	private static int[] column0(short[][] table) {
		int[] column = new int[table.length];
		for (int i = 0; i < table.length; i++) {
			column[i] = table[i][0];
		}
		return column;
	}

	/** What the save holds, in the order of its layout. */
	private static int[][] saved(GameCanvas canvas) {
		Actor hero = canvas.level.sprites[0][0];
		Actor weapon = canvas.level.sprites[41][0];
		// The arrays are cloned so a snapshot taken before the restart isn't changed by later
		// play. The ten blocks follow the names in the first test and the layout in the second.
		return new int[][] {
				{ hero.stats[5], hero.stats[6], hero.stats[7], hero.stats[8], hero.stats[9], hero.params[0], hero.params[1] },
				{ weapon.stats[9], weapon.params[0], weapon.params[3], weapon.params[4], weapon.params[5] },
				canvas.level.scoreBoard.clone(), canvas.screen.itemSlots.clone(), canvas.eventFlags.flagValues.clone(),
				column0(canvas.screen.purchaseStatus), { canvas.screen.maxStage }, canvas.level.experience.clone(),
				{ canvas.level.shotTimer }, canvas.screen.slotCounts.clone() };
	}

	@Test
	public void aLevelUpSavesAndContinueBringsItAllBack() throws Exception {
		final GameCanvas canvas = played();
		// Setting experience[4] to seven past experienceNeeded[4] forces a level-up once play
		// resumes, and hero.stats[9] goes from the 4 set in played() to 5.
		canvas.level.experience[4] = canvas.level.experienceNeeded[4] + 7;
		// Soft right closes the character menu, so play resumes and the level-up screen, state 8,
		// can appear within three seconds.
		Game.press(canvas, Game.SOFT_RIGHT);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 8;
			}
		}, 3000);
		Game.press(canvas, Game.FIRE);
		assertEquals("the hero's level-up, confirmed", 20, canvas.screen.screenState);
		assertEquals(5, canvas.level.sprites[0][0].stats[9]);
		// The expected values are read after the level-up, because the level-up is what writes the
		// save under test.
		int[][] expected = saved(canvas);
		GameCanvas restarted = continueAfterRestart();
		// Continue opens stage 0 even though maxStage is 4.
		assertEquals(0, restarted.stageIndex);
		int[][] restored = saved(restarted);
		String[] names = { "hero", "weapon", "scoreBoard", "itemSlots", "flagValues", "purchaseStatus", "maxStage",
				"experience", "shotTimer", "slotCounts" };
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(names[i], expected[i], restored[i]);
		}
	}

	@Test
	public void theSaveLayoutIsWhatANewCanvasReads() throws Exception {
		GameCanvas canvas = played();
		canvas.screen.saveGame();
		// The new canvas holds the loaded save in saveData. Slot 0 is the version.
		int[] slots = Game.start(false).saveData;
		assertEquals("the version", 1, slots[0]);
		// Weapon values sit four slots apart (10, 14, 18, 22, 26). The other blocks are
		// contiguous, so their lengths give the array sizes: four scoreBoard and four itemSlots
		// entries, and six purchaseStatus rows.
		int[][] layout = { { 2, 3, 4, 5, 6, 7, 8 }, { 10, 14, 18, 22, 26 }, { 29, 30, 31, 32 }, { 72, 73, 74, 75 },
				{ 115, 116, 117, 118, 119, 120, 121 }, { 180, 181, 182, 183, 184, 185 }, { 190 },
				{ 200, 201, 202, 203, 204 }, { 206 }, { 207, 208, 209, 210, 211 } };
		int[][] expected = saved(canvas);
		for (int i = 0; i < layout.length; i++) {
			int[] read = new int[layout[i].length];
			for (int j = 0; j < read.length; j++) {
				read[j] = slots[layout[i][j]];
			}
			assertArrayEquals("block " + i, expected[i], read);
		}
	}
}

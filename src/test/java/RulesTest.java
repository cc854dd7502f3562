/*
 * Checks rules the game applies each frame in play: automatic HP and MP potions off stage 0, hero
 * and weapon level-ups from the experience counters, and kill rewards. The tests write values
 * straight into the level, hero and weapon arrays and then wait for the game to react. The save
 * record is read to confirm what a confirming key press wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules GameScreen.update applies in play: automatic potions and level-ups, and the kill
 * rewards BattleScene pays into the level counters.
 */
public class RulesTest {

	/** The save record's ints (280 of them), or null with no record. */
	private static int[] save() throws Exception {
		// Opening with create true makes an empty store when none exists, so no save gives null
		// instead of an exception, and the finally closes the store on every path. Only record 1
		// is read, as 280 big-endian ints; a shorter record makes readInt throw EOFException.
		RecordStore store = RecordStore.openRecordStore("gudaoxingdongE258", true);
		try {
			if (store.getNumRecords() == 0) {
				return null;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			int[] ints = new int[280];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = in.readInt();
			}
			return ints;
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void outsideStageZeroLowHpAndMpDrinkAPotionEach() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		final Actor hero = canvas.level.sprites[0][0];
		final int[] potions = canvas.level.scoreBoard;
		// Two of each potion, so exactly one being used can be seen.
		potions[0] = 2;
		potions[1] = 2;
		int maxHp = hero.stats[6];
		int maxMp = hero.stats[8];
		// Cleared first so that a non-null message afterwards must come from the HP potion.
		canvas.screen.lastMessage = null;
		// HP at a fifth of max triggers one potion worth 30% of max: with max 100, HP goes from 20
		// to 50. MP at a tenth goes from 10 to 40 in the same way.
		hero.stats[5] = maxHp / 5;
		Game.waitFor("an HP potion", new Game.Condition() {
			public boolean holds() {
				return potions[0] < 2;
			}
		}, 2000);
		assertEquals(1, potions[0]);
		assertEquals("30% of max HP", maxHp / 5 + 3 * maxHp / 10, hero.stats[5]);
		assertNotNull(canvas.screen.lastMessage);
		String hpMessage = canvas.screen.lastMessage;
		hero.stats[7] = maxMp / 10;
		Game.waitFor("an MP potion", new Game.Condition() {
			public boolean holds() {
				return potions[1] < 2;
			}
		}, 2000);
		assertEquals(1, potions[1]);
		assertEquals("30% of max MP", maxMp / 10 + 3 * maxMp / 10, hero.stats[7]);
		assertTrue("the MP potion has its own message", !hpMessage.equals(canvas.screen.lastMessage));
		// Five more frames at these raised levels must not use a second potion of either kind.
		Thread.sleep(5 * Game.FRAME);
		assertEquals("one of each, no more", 1, potions[0]);
		assertEquals(1, potions[1]);
	}

	@Test
	public void onStageZeroNoPotionIsDrunk() throws Exception {
		// Stage 0 with low HP and no MP: after ten frames both counts are still 2 and HP is
		// unchanged.
		GameCanvas canvas = PurchaseTest.playing();
		Actor hero = canvas.level.sprites[0][0];
		canvas.level.scoreBoard[0] = 2;
		canvas.level.scoreBoard[1] = 2;
		hero.stats[5] = hero.stats[6] / 5;
		hero.stats[7] = 0;
		Thread.sleep(10 * Game.FRAME);
		assertEquals(2, canvas.level.scoreBoard[0]);
		assertEquals(2, canvas.level.scoreBoard[1]);
		assertEquals(hero.stats[6] / 5, hero.stats[5]);
	}

	@Test
	public void fullExperienceLevelsTheHeroUpKeepsTheSurplusAndConfirmingSaves() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		Actor hero = canvas.level.sprites[0][0];
		int level = hero.stats[9];
		int maxHp = hero.stats[6];
		int maxMp = hero.stats[8];
		// Choosing the stage saved the game; the save holds the hero's level in slot 6.
		assertEquals(level, save()[6]);
		// Experience 7 past the requirement opens screen 8 with subState 4, raises stats[9] and
		// keeps 7 against a larger requirement. FIRE then adds 8 max HP and 6 max MP, refills HP
		// and saves, with slot 0 at 1, slot 6 the level and slot 3 the max HP.
		canvas.level.experience[4] = canvas.level.experienceNeeded[4] + 7;
		Game.waitFor("the level-up screen", new Game.Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 8;
			}
		}, 2000);
		assertEquals(3, canvas.screenState);
		assertEquals(4, canvas.screen.subState);
		assertEquals(level + 1, hero.stats[9]);
		assertEquals("the surplus carries over", 7, canvas.level.experience[4]);
		assertTrue("the next level asks for more", canvas.level.experienceNeeded[4] > 7);
		Game.press(canvas, Game.FIRE);
		assertEquals(maxHp + 8, hero.stats[6]);
		assertEquals(maxMp + 6, hero.stats[8]);
		assertEquals(hero.stats[6], hero.stats[5]);
		int[] saved = save();
		assertEquals("saved", 1, saved[0]);
		assertEquals("the new level is saved", level + 1, saved[6]);
		assertEquals("the new max HP is saved", maxHp + 8, saved[3]);
		assertEquals("the hero's stats", 20, canvas.screen.screenState);
	}

	/** Either key confirms a weapon level-up, which adds the weapon row's gains (3, 1, 1). */
	@Test
	public void fullWeaponExperienceLevelsTheWeaponUp() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		Actor weapon = canvas.level.sprites[41][0];
		int level = weapon.stats[9];
		// A snapshot of the params taken before the loop. Each pass fills the weapon counter
		// exactly, leaving 0, and after pass n params[0] has risen by 3n and params[3] and
		// params[4] by n each; on the second pass that is +6, +2 and +2.
		int[] params = weapon.params.clone();
		int[] keys = { Game.FIRE, Game.SOFT_RIGHT };
		for (int up = 1; up <= keys.length; up++) {
			canvas.level.experience[1] = canvas.level.experienceNeeded[1];
			Game.waitFor("the level-up screen", new Game.Condition() {
				public boolean holds() {
					return canvas.screen.screenState == 8;
				}
			}, 2000);
			assertEquals(1, canvas.screen.subState);
			assertEquals(level + up, weapon.stats[9]);
			assertEquals(0, canvas.level.experience[1]);
			Game.press(canvas, keys[up - 1]);
			assertEquals(params[0] + 3 * up, weapon.params[0]);
			assertEquals("critical", params[3] + up, weapon.params[3]);
			assertEquals("fatal strike", params[4] + up, weapon.params[4]);
			assertEquals("the weapon panel", 1, canvas.screen.screenState);
			// Two SOFT_RIGHT taps close the weapon panel before the next pass fills the counter
			// again.
			Game.press(canvas, Game.SOFT_RIGHT);
			Game.press(canvas, Game.SOFT_RIGHT);
		}
	}

	@Test
	public void aKillPaysTheGroupsRewardToTheHeroAndTheWeapon() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		final Actor hero = canvas.level.sprites[0][0];
		final Actor enemy = canvas.level.sprites[6][0];
		// HP this high keeps the hero alive. Group 6 pays experienceRewards[5], and it must be
		// below both requirements so that no level-up resets a counter before the final checks.
		hero.stats[5] = hero.stats[6] = 100000;
		int reward = canvas.level.experienceRewards[6 - 1];
		assertTrue(reward > 0);
		assertTrue("no level-up in between", reward < canvas.level.experienceNeeded[4] && reward < canvas.level.experienceNeeded[1]);
		int hero0 = canvas.level.experience[4];
		int weapon0 = canvas.level.experience[1];
		Game.waitFor("the enemy on screen", new Game.Condition() {
			public boolean holds() {
				// Each poll, about every 10 ms, puts the hero 4 px past the enemy's x less
				// stats[3]; during the kill wait he is also kept at the enemy's y and facing 1
				// until the enemy's HP reaches 0.
				hero.stats[11] = enemy.stats[11] - hero.stats[3] + 4;
				return enemy.onScreen;
			}
		}, 10000);
		enemy.stats[5] = 1;
		canvas.keyPressed('5');
		try {
			Game.waitFor("the kill", new Game.Condition() {
				public boolean holds() {
					if (enemy.stats[5] > 0) {
						hero.stats[11] = enemy.stats[11] - hero.stats[3] + 4;
						hero.stats[12] = enemy.stats[12];
						hero.stats[2] = 1;
					}
					return enemy.activated;
				}
			}, 20000);
		} finally {
			// Released in finally, so that even on a timeout no key stays held in the emulator
			// that later tests in the JVM share.
			canvas.keyReleased('5');
		}
		assertEquals(hero0 + reward, canvas.level.experience[4]);
		assertEquals(weapon0 + reward, canvas.level.experience[1]);
	}
}

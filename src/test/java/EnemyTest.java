/*
 * Plays stage 1 and checks enemy behaviour and combat feedback by moving the hero every tick from
 * inside wait conditions. The first test keeps the hero in front of group 6's first enemy until it
 * has been seen in state 1 and in state 11 or 12 and has cost him HP. It then keeps him behind the
 * enemy until it turns. The second test makes the hero very hard to kill and holds the '5' key
 * beside the enemy until it dies. It then checks the damage numbers, the combo counter, the health
 * bar and a dropped pickup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Enemies on stage 1 (reached through the stage select with the full version paid in test code).
 */
public class EnemyTest {

	/** Makes BattleScene's pickup roll pick the first item kind. */
	static void firstPickupAlways(GameCanvas canvas) throws Exception {
		// Reflection swaps the private random of the game's BattleScene for a Random whose
		// nextInt() always returns 0. Only nextInt() is overridden.
		java.lang.reflect.Field random = BattleScene.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(canvas.spriteManager, new Random() {
			public int nextInt() {
				return 0;
			}
		});
	}

	@Test
	public void anEnemyWalksTurnsAttacksAndHurtsTheHero() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		final Actor hero = canvas.level.sprites[0][0];
		final Actor enemy = canvas.level.sprites[6][0];
		final int hp = hero.stats[5];
		final boolean[] seen = new boolean[2];
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				if (canvas.screenState == 2) {
					// This runs only while GameCanvas is in state 2. The hero is placed 70 units
					// to the side the enemy faces (+70 when stats[2] is 1) and at its height, so
					// it keeps meeting him.
					hero.stats[11] = enemy.stats[11] + (enemy.stats[2] == 1 ? 70 : -70);
					hero.stats[12] = enemy.stats[12];
				}
				seen[0] |= enemy.stats[1] == 1;
				seen[1] |= enemy.stats[1] == 11 || enemy.stats[1] == 12;
				return seen[0] && seen[1] && hero.stats[5] < hp;
			}
		}, 20000);
		final int facing = enemy.stats[2];
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				if (enemy.stats[2] == facing) {
					// The hero is placed 60 units on the side opposite the recorded facing, that
					// is behind the enemy, until its stats[2] changes.
					hero.stats[11] = enemy.stats[11] + (facing == 1 ? -60 : 60);
					hero.stats[12] = enemy.stats[12];
				}
				return enemy.stats[2] != facing;
			}
		}, 20000);
		boolean numberShown = false;
		for (int i = 0; i < canvas.spriteManager.damageNumbers.length; i++) {
			numberShown |= canvas.spriteManager.damageNumbers[i].state != 0 && canvas.spriteManager.damageNumbers[i].kind == 0;
		}
		// Either a shown kind-0 number or a running flicker (stats[21] > 0) counts as the damage
		// having been shown.
		assertTrue("the hero's damage shows", numberShown || hero.stats[21] > 0);
	}

	@Test
	public void heroHitsShowNumbersComboAndHealthBarAndAKillDropsAPickup() throws Exception {
		final GameCanvas canvas = Game.playStage(1);
		firstPickupAlways(canvas);
		final Actor hero = canvas.level.sprites[0][0];
		final Actor enemy = canvas.level.sprites[6][0];
		hero.stats[5] = hero.stats[6] = 100000;
		final int hp = enemy.stats[5];
		final int potions = canvas.level.scoreBoard[0];
		final boolean[] seen = new boolean[3];
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				// The hero's x is set to the enemy's x minus his width plus 4, so his right edge
				// sits 4 units inside the enemy's left edge.
				hero.stats[11] = enemy.stats[11] - hero.stats[3] + 4;
				return enemy.onScreen;
			}
		}, 10000);
		canvas.keyPressed('5');
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				if (enemy.stats[5] > 0) {
					hero.stats[11] = enemy.stats[11] - hero.stats[3] + 4;
					hero.stats[12] = enemy.stats[12];
					hero.stats[2] = 1;
				}
				for (int i = 0; i < canvas.spriteManager.damageNumbers.length; i++) {
					seen[0] |= canvas.spriteManager.damageNumbers[i].state == 2 && canvas.spriteManager.damageNumbers[i].kind == 6
							&& canvas.spriteManager.damageNumbers[i].value > 0;
				}
				seen[1] |= canvas.spriteManager.comboState[0] > 0;
				seen[2] |= canvas.spriteManager.healthBar[0] == 0;
				// The wait ends only when the enemy is in state 6 and activated is set.
				return enemy.stats[1] == 6 && enemy.activated;
			}
		}, 30000);
		canvas.keyReleased('5');
		assertTrue(enemy.stats[5] < hp);
		assertTrue("damage numbers", seen[0]);
		assertTrue("combo counter", seen[1]);
		assertTrue("target health bar", seen[2]);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return canvas.level.scoreBoard[0] > potions;
			}
		}, 5000);
		// Because nextInt() is fixed at 0, the dropped pickup is item kind 0, and scoreBoard[0]
		// has grown.
		assertEquals(0, canvas.spriteManager.popupItems[0]);
	}
}

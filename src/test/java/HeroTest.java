/*
 * Drives the hero on stage 0 with key presses in a running game and checks his stats array. Each
 * test starts a fresh game through PurchaseTest.playing, then taps or holds keys and waits for
 * stats[1] to reach given values. The tests cover walking, jumps, the attack combo and skills,
 * along with the weapon sprite and camera that follow the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero on stage 0, driven by the keys the tutorial's hints name.
 */
public class HeroTest {

	/**
	 * Polls every 10 ms until the hero's stats[1] equals the given state and fails after 3
	 * seconds, so tests wait out animations without fixed sleeps.
	 */
	private static void waitState(final Actor hero, final int state) throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return hero.stats[1] == state;
			}
		}, 3000);
	}

	@Test
	public void walksAndTheWeaponAndCameraFollow() throws Exception {
		GameCanvas canvas = PurchaseTest.playing();
		Actor hero = canvas.level.sprites[0][0];
		int x = hero.stats[11];
		int view = canvas.camera.x;
		// Twelve frames of RIGHT must carry stats[11] more than 40 past its start and set stats[2]
		// to 1; four frames of '4' set it back to 0.
		Game.hold(canvas, Game.RIGHT, 12);
		assertTrue(hero.stats[11] > x + 40);
		assertEquals(1, hero.stats[2]);
		assertEquals(hero.stats[11], canvas.level.sprites[41][0].stats[11]);
		assertTrue("the camera follows", canvas.camera.x > view);
		Game.hold(canvas, '4', 4);
		assertEquals(0, hero.stats[2]);
	}

	@Test
	public void jumpsDoubleJumpsAndLandsWhereHeStood() throws Exception {
		GameCanvas canvas = PurchaseTest.playing();
		Actor hero = canvas.level.sprites[0][0];
		int floor = hero.stats[12];
		// '2' stays held until stats[1] reaches 15, so the second '2' tap lands in the air and
		// must give state 35.
		canvas.keyPressed('2');
		waitState(hero, 15);
		canvas.keyReleased('2');
		assertTrue(hero.airborne);
		Game.press(canvas, '2');
		assertEquals("the double jump", 35, hero.stats[1]);
		waitState(hero, 0);
		assertEquals(floor, hero.stats[12]);
		assertTrue(!hero.airborne);
		Game.press(canvas, '3');
		assertEquals(1, hero.stats[2]);
		assertTrue(hero.stats[1] == 15 || hero.stats[1] == 16);
		waitState(hero, 0);
	}

	@Test
	public void attacksInACombo() throws Exception {
		GameCanvas canvas = PurchaseTest.playing();
		Actor hero = canvas.level.sprites[0][0];
		canvas.keyPressed('5');
		waitState(hero, 11);
		waitState(hero, 12);
		canvas.keyReleased('5');
		waitState(hero, 0);
	}

	@Test
	public void skillsSpendMpAndSayWhenItRunsOut() throws Exception {
		GameCanvas canvas = PurchaseTest.playing();
		final Actor hero = canvas.level.sprites[0][0];
		// With 25 MP, '9' leaves MP at 25 and posts the first story message; '7' then takes 20,
		// leaving 5, and sets state 24.
		hero.stats[7] = 25;
		Game.press(canvas, '9');
		assertEquals("skill 9 costs 30", 25, hero.stats[7]);
		assertEquals(canvas.screen.storyMessages[0], canvas.screen.lastMessage);
		Game.press(canvas, '7');
		assertEquals("skill 7 costs 20", 5, hero.stats[7]);
		assertEquals(24, hero.stats[1]);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return hero.game.level.sprites[45][0].stats[1] != 6 || hero.game.level.sprites[45][1].stats[1] != 6;
			}
		}, 3000);
		waitState(hero, 0);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Stage 8's boss (group 4), in its last room, killed by the hero starts the ending (GameCanvas state 4).
 */
public class EndingTest {

	@Test
	public void theBossKilledByTheHeroStartsTheEndingWhichSavesAndReturnsToTheTitle() throws Exception {
		final GameCanvas canvas = Game.playStage(8);
		final Actor hero = canvas.level.sprites[0][0];
		final Actor boss = canvas.level.sprites[4][0];
		// The boss waits in the last room; no trigger ends stage 8 before he is killed.
		for (int i = 0; i < canvas.map.triggers.length; i++) {
			assertTrue(canvas.map.triggers[i][4] != 899);
		}
		for (int room = 0; room < 2; room++) {
			assertEquals("no boss in room " + room, 6, boss.stats[1]);
			Game.nextRoom(canvas);
		}
		assertTrue("the boss stands in the last room", boss.stats[1] != 6 && boss.stats[5] > 1);
		hero.stats[5] = hero.stats[6] = 100000;
		Game.waitFor("the boss in view", new Game.Condition() {
			public boolean holds() {
				hero.stats[11] = boss.stats[11] + boss.stats[3];
				return boss.onScreen;
			}
		}, 10000);
		// At the top level the kill pays no experience, so no level-up screen comes before the ending.
		java.util.Arrays.fill(canvas.level.experienceNeeded, 1);
		boss.stats[5] = 1;
		canvas.keyPressed('5');
		try {
			Game.waitFor("the ending", new Game.Condition() {
				public boolean holds() {
					hero.stats[5] = 100000;
					if (boss.stats[5] > 0) {
						hero.stats[11] = boss.stats[11] - hero.stats[3] + 4;
						hero.stats[12] = boss.stats[12];
						hero.stats[2] = 1;
					}
					return canvas.screenState == 4;
				}
			}, 20000);
		} finally {
			canvas.keyReleased('5');
		}
		assertTrue(boss.stats[5] <= 0);
		assertEquals(6, boss.stats[1]);
		assertEquals(1, canvas.ending.values[0]);
		// The save written on choosing the stage is removed here; the ending writes its own.
		RecordStore.deleteRecordStore("gudaoxingdongE258");
		final boolean[] seen = new boolean[2];
		Game.waitFor("the title", new Game.Condition() {
			public boolean holds() {
				seen[0] |= canvas.screenState == 4 && canvas.ending.phase == 3;
				seen[1] |= canvas.screenState == 4 && canvas.ending.phase == 4;
				return canvas.screen.screenState == 12;
			}
		}, 60000);
		assertTrue("the ending text", seen[0]);
		assertTrue("game cleared", seen[1]);
		assertEquals(3, canvas.screenState);
		assertEquals(3, canvas.ending.values[0]);
		RecordStore store = RecordStore.openRecordStore("gudaoxingdongE258", false);
		try {
			assertEquals("saved", 1, store.getNumRecords());
			byte[] record = store.getRecord(1);
			assertNotNull(record);
			assertEquals(1, new DataInputStream(new ByteArrayInputStream(record)).readInt());
		} finally {
			store.closeRecordStore();
		}
	}
}

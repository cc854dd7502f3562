import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs gameMIDlet in MicroEmulator (headless, in-memory record stores) and drives it
 * with key presses, reading the states the game sets.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final long FRAME = 80;
	private static gameMIDlet midlet;

	interface Condition {
		boolean holds();
	}

	/**
	 * Starts the emulator once per test JVM; later calls start a new game canvas with no save.
	 */
	static GameCanvas start() throws Exception {
		return start(true);
	}

	static GameCanvas start(boolean clearSave) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (midlet == null) {
			Thread emulator = new Thread() {
				public void run() {
					Headless.main(new String[] { "--appclassloader", "system", "gameMIDlet" });
				}
			};
			emulator.setDaemon(true);
			emulator.start();
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet
							&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
				}
			}, 20000);
			midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		GameCanvas old = canvas();
		old.running = false;
		Thread.sleep(3 * FRAME);
		if (clearSave) {
			try {
				RecordStore.deleteRecordStore("gudaoxingdongE258");
			} catch (Exception e) {
				// no save yet
			}
		}
		GameCanvas canvas = new GameCanvas(midlet);
		Display.getDisplay(midlet).setCurrent(canvas);
		// The old canvas is hidden after the new one is shown; show the new one again.
		Thread.sleep(FRAME);
		canvas.showNotify();
		return canvas;
	}

	static MIDlet midlet() {
		return midlet;
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * A key pressed for one frame and released, as a user taps it.
	 */
	static void press(GameCanvas canvas, int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(2 * FRAME);
		canvas.keyReleased(keyCode);
		Thread.sleep(2 * FRAME);
	}

	static void hold(GameCanvas canvas, int keyCode, int frames) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(frames * FRAME);
		canvas.keyReleased(keyCode);
		Thread.sleep(2 * FRAME);
	}

	/**
	 * From the logo through the loading bar and the sound prompt (answered yes) to the title.
	 */
	static GameCanvas toTitle() throws Exception {
		final GameCanvas canvas = start();
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 24 || canvas.screen.screenState == 12;
			}
		}, 20000);
		if (canvas.screen.screenState == 24) {
			press(canvas, FIRE);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 12;
			}
		}, 5000);
		return canvas;
	}
	/**
	 * From the start to the main menu (GameScreen state 5), optionally with a save present.
	 */
	static GameCanvas toMenu(boolean withSave) throws Exception {
		GameCanvas canvas = start();
		if (withSave) {
			canvas.saveGame();
			canvas = start(false);
		}
		return toMenu(canvas);
	}

	/**
	 * A started canvas through the sound prompt (answered yes) and the title to the main menu.
	 */
	static GameCanvas toMenu(final GameCanvas game) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen.screenState == 24 || game.screen.screenState == 12;
			}
		}, 20000);
		if (game.screen.screenState == 24) {
			press(game, FIRE);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen.screenState == 12;
			}
		}, 5000);
		// the title takes its key from its second frame on
		Thread.sleep(2 * FRAME);
		press(game, '5');
		waitFor(new Condition() {
			public boolean holds() {
				return game.screen.screenState == 5;
			}
		}, 5000);
		return game;
	}

	/**
	 * Waits through loading (pressing 5 to skip prologue pages) until stage play or its dialogue.
	 */
	static void throughLoading(final GameCanvas canvas) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!(canvas.screenState == 2 || canvas.screenState == 3 && canvas.screen.screenState == 3)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the stage did not load");
			}
			if (canvas.screen.screenState == 13 && canvas.tickCount == 0) {
				press(canvas, '5');
			} else {
				Thread.sleep(FRAME);
			}
		}
	}

	/**
	 * A new game from the main menu, up to stage 0's opening dialogue.
	 */
	static GameCanvas newGame() throws Exception {
		GameCanvas canvas = toMenu(false);
		press(canvas, FIRE);
		throughLoading(canvas);
		return canvas;
	}

	/**
	 * Plays a later stage, reached as the game reaches it: from the stage select, with the full
	 * version set paid here in test code. Its story beat is marked done, so play starts at once.
	 */
	static GameCanvas playStage(int stage) throws Exception {
		return playStage(stage, true);
	}

	/**
	 * As playStage; with beatDone false the stage opens with its story beat (its dialogue first).
	 */
	static GameCanvas playStage(int stage, boolean beatDone) throws Exception {
		final GameCanvas canvas = newGame();
		canvas.eventFlags.flagValues[0] = 3;
		while (canvas.screenState != 2) {
			press(canvas, FIRE);
		}
		selectStage(canvas, stage, beatDone);
		return canvas;
	}

	/**
	 * Waits for a condition on the game, failing with the given message on timeout.
	 */
	static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
		try {
			waitFor(condition, millis);
		} catch (AssertionError e) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/**
	 * Presses FIRE through a dialogue (GameScreen state 3) until it closes.
	 */
	static void throughDialogue(final GameCanvas canvas) throws Exception {
		waitFor("the dialogue", new Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 3;
			}
		}, 5000);
		long end = System.currentTimeMillis() + 30000;
		while (canvas.screenState == 3 && canvas.screen.screenState == 3) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the dialogue did not close");
			}
			press(canvas, FIRE);
		}
	}

	/**
	 * Stands the hero on the current room's trigger to the next room and waits for play there.
	 */
	static void nextRoom(final GameCanvas canvas) throws Exception {
		final int next = canvas.map.currentIndex + 1;
		int[][] triggers = canvas.map.triggers;
		for (int i = 0; i < triggers.length; i++) {
			if (triggers[i][0] == next - 1 && triggers[i][4] == canvas.stageIndex * 100 + next) {
				canvas.level.sprites[0][0].stats[11] = triggers[i][2];
				canvas.level.sprites[0][0].stats[12] = triggers[i][3];
			}
		}
		waitFor("room " + next, new Condition() {
			public boolean holds() {
				return canvas.screenState == 2 && canvas.map.currentIndex == next;
			}
		}, 5000);
	}

	/**
	 * Chooses a stage on the stage select with the full version paid (set here, in test code).
	 */
	static void selectStage(final GameCanvas canvas, int stage) throws Exception {
		selectStage(canvas, stage, true);
	}

	/**
	 * As selectStage, but with beatDone false the chosen stage's story beat is left to come.
	 */
	static void selectStage(final GameCanvas canvas, int stage, boolean beatDone) throws Exception {
		canvas.screen.purchaseStatus[5][0] = canvas.screen.purchaseStatus[5][1];
		canvas.screen.maxStage = 8;
		canvas.eventFlags.flagValues = new int[] { 3, 3, 3, 3, 3, 3, 3 };
		if (!beatDone && stage < canvas.eventFlags.flagValues.length) {
			canvas.eventFlags.flagValues[stage] = 0;
		}
		canvas.nextStage = stage;
		canvas.screen.subState = 0;
		canvas.screen.screenState = 25;
		canvas.screenState = 3;
		press(canvas, FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.screen.screenState == 13;
			}
		}, 10000);
		throughLoading(canvas);
	}
}

/**
 * The stage's events: room exits and the stage's end from the map's triggers, and each stage's
 * story beat kept in flagValues (0 not met, 1 running, 3 done).
 */
public final class EventFlags {
	int[] flagValues = new int[7];
	int counter;
	int stage;
	/** What follows the dialogue: 2 a hint, 3 a camera pan, 4 a tutorial, anything else play. */
	int dialogueFollowUp;
	/** Per stage with a story beat: what follows its dialogue, and the tutorial it starts. */
	private int[] beatFollowUps = { 4, 4, 2, 0, 0, 0, 3 };
	private int[] beatTutorials = { 0, 1, 0, 0, 0, 0, 0 };

	/**
	 * A trigger is {room, side, x, bottom y, stage * 100 + target room}: a 16 x 48 zone that leads to
	 * the target room, or ends the stage when the target is 99. Side 0 is a right-hand exit.
	 */
	public final void checkPositionEvents(EntityList level, MapRenderer map, GameCanvas canvas) {
		if (map.triggers == null) {
			return;
		}
		Actor hero = level.sprites[0][0];
		for (int i = 0; i < map.triggers.length; i++) {
			int[] trigger = map.triggers[i];
			if (trigger[0] != map.currentIndex || trigger[4] / 100 != canvas.stageIndex
					|| hero.stats[11] + hero.stats[3] < trigger[2] || hero.stats[11] > trigger[2] + 16
					|| hero.stats[12] < trigger[3] - 48 || hero.stats[12] - hero.stats[4] > trigger[3]) {
				continue;
			}
			if (trigger[4] % 100 == 99) {
				// The stage select offers the next stage; choosing it asks for the full version.
				if (canvas.screen.maxStage <= canvas.stageIndex && canvas.stageIndex + 1 < level.stageGroups.length) {
					canvas.screen.maxStage = (short) (canvas.stageIndex + 1);
				}
				canvas.fadingIn = false;
				canvas.nextStage = -1;
				canvas.screenState = 5;
				return;
			}
			for (int j = 0; j < map.triggers.length; j++) {
				int[] back = map.triggers[j];
				if (back[0] == trigger[4] % 100 && back[4] == canvas.stageIndex * 100 + map.currentIndex) {
					// Enter 40 px inside the way back, facing into the room.
					map.entryPoint[2] = back[1] == 0 ? 0 : 1;
					map.entryPoint[0] = back[1] == 0 ? back[2] - 40 - hero.stats[3] : back[2] + 16 + 40;
					map.entryPoint[1] = back[3];
					map.entryPoint[3] = trigger[4];
					canvas.screenState = 1;
					return;
				}
			}
		}
	}

	/**
	 * Opens the stage's dialogue the first time its play starts, and marks the beat done once play
	 * is back.
	 */
	public final void checkFlagEvents(EntityList level, GameScreen screen, MapCursor ending, GameCanvas canvas) {
		int stage = canvas.stageIndex;
		if (stage >= this.flagValues.length || this.flagValues[stage] >= 3) {
			return;
		}
		if (this.flagValues[stage] > 0) {
			this.flagValues[stage] = 3;
			return;
		}
		this.flagValues[stage] = 1;
		this.dialogueFollowUp = this.beatFollowUps[stage];
		screen.pendingKind = this.beatTutorials[stage];
		if (this.dialogueFollowUp == 2) {
			screen.waitPhase = 7;
		} else if (this.dialogueFollowUp == 3) {
			screen.scrollPhase = 1;
		}
		screen.dialogueIndex = stage;
		screen.loadDialogue();
		canvas.screenState = 3;
		screen.screenState = 3;
	}
}

/*
 * Holds every sprite actor of a stage in a grid of groups and slots and drives them from loading
 * to drawing. prepareStage runs one setup step per tick value (roughly 4 to 19): it allocates the
 * groups, loads images and animation scripts, applies spawns, and builds the SpriteAi. Those steps
 * must finish before updateAll or drawSprites run, because both read the arrays they create. Each
 * tick, updatePlayer and applyAction turn key input into player state changes, updateAll advances
 * and culls every actor, and drawSprites draws them. Each actor keeps its values in stats and
 * params arrays at fixed positions. stats[1] is the state, and 6 marks an idle slot.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class EntityList
{
	/**
	 * One decoded image per group index, filled during prepareStage ticks 12 to 14 from
	 * animData.imageData. drawSprites takes a part from here when the first value of the part's
	 * image-id row is 0.
	 */
	Image[] spriteImages;
	/**
	 * drawSprites reads only entry 0, and uses it for parts whose image-id row starts with a
	 * nonzero value. The array is allocated with 5 entries at prepareStage tick 4.
	 */
	Image[] effectImages;
	/**
	 * Stays at 2 in this class and is added to the moveSpeeds values when applyAction sets the
	 * player's stats[16]. It is separate from game.stageIndex, which selects the rows of the stage
	 * tables.
	 */
	private int speedBonus;
	/**
	 * Rows of {a, b} indexed by an actor's stats[19], the tick count in its current state. For
	 * states 2, 3 and 4 respectively, updateAll writes -a into stats[16] and b into stats[17]
	 * while stats[19] is still inside the table. For example, jumpTable row 0 gives stats[16] = -2
	 * and stats[17] = -45.
	 */
	private int[][] fallTable;
	private int[][] jumpTable;
	private int[][] walkTable;
	/**
	 * Used the same way for the player's state 2 in updateSpriteState. After the last row,
	 * stats[16] and stats[17] keep the last values written.
	 */
	private int[][] hurtTable;
	/**
	 * Groups that have actors but no image yet. They are collected at tick 6, passed to preload at
	 * tick 11, and the count is cleared at tick 15. Capacity is 20 entries.
	 */
	private int[] missingIds;
	private int missingCount;
	/**
	 * Indexed as [group][slot]. A null group is not used on this stage. sprites[0][0] is the
	 * player, and group 40 + weaponIndex is a companion that copies the player's state and position
	 * each tick. Groups 40 to 43 are skipped by most loops.
	 */
	Actor[][] sprites;
	private Resources frameReader;
	SpriteAi ai;
	GameCanvas game;
	private MapRenderer stageMap;
	/**
	 * Supplies the view rectangle (viewX, viewY, viewW, viewH) that updateEnemies uses for culling
	 * and drawSprites uses as the drawing offset.
	 */
	private Camera camera;
	private Random random;
	/**
	 * Group ids allocated at tick 4, in allocation order, with a capacity of 20. Tick 7 splits
	 * them into smallIds (id 30 or below) and bigIds (above 30) for the two preload calls.
	 */
	private int[] activeIds;
	private int[] smallIds;
	private int[] bigIds;
	private int activeCount;
	private int smallCount;
	private int bigCount;
	/**
	 * Picks the companion group 40 + weaponIndex and the row of attackCosts and attackState. It starts
	 * at 1, which matches group 41, the group tick 4 always allocates.
	 */
	byte weaponIndex;
	/**
	 * Index into attackAnim for the next combo step. Action 5 advances it modulo 4. updatePlayer
	 * resets it to 0 once stats[14] has counted down to 0, so a new combo starts at the first
	 * animation again.
	 */
	private byte attackCycle;
	private byte[] attackAnim;
	/**
	 * Maps an attack slot (0 to 3) to the column used in attackCosts and attackState.
	 */
	private byte[] slotIndex;
	private byte[][] attackState;
	/**
	 * Base value for the player's stats[16] when a direction is taken: entry 0 while airborne,
	 * entry 1 otherwise. With speedBonus 2 this gives 9 or 8.
	 */
	private int[] moveSpeeds;
	int[] drawOrder;
	MapLoader animData;
	/**
	 * These five arrays run in parallel with sprites, with one int per actor. They are rebuilt at
	 * tick 17 and used by animateSprite to track the current animation, the tick inside a frame,
	 * the frame position, and the state and direction last seen.
	 */
	int[][] animIndex;
	int[][] frameTicks;
	int[][] frameIndex;
	int[][] prevState;
	int[][] prevDirection;
	/**
	 * Row i is copied into the stats of every actor of group i by applySpawns, skipping position
	 * 2. The first value always equals the row index. For example, row 4 sets stats[3] = 40,
	 * stats[4] = 80 and stats[5] = stats[6] = 4000, and one-value rows set only stats[0].
	 */
	private int[][] spriteTemplates;
	/**
	 * Per-group values copied into each actor's params by applySpawns. They are read from a text
	 * resource at tick 16 and may contain null rows.
	 */
	short[][] spriteAp;
	/**
	 * Per-stage overrides for groups 5 to 12. After tick 16, only the row of the current
	 * game.stageIndex is kept and the other rows are set to null.
	 */
	short[][][] enemySetups;
	/**
	 * Score values. clampScore keeps entry 2 at 999999 or below.
	 */
	int[] scoreBoard;
	/**
	 * Action 8 is accepted only when shotTimer has reached shotInterval (200), unless screenState
	 * is 7. An accepted shot sets shotTimer back to 0.
	 */
	int shotTimer;
	int shotInterval;
	int[] experience;
	/**
	 * updateExperienceNeeded overwrites entries 1 and 4. resetSprites sets every entry to 100.
	 */
	int[] experienceNeeded;
	private int experienceScale;
	/**
	 * Cost in stats[7] of an attack, indexed as [weaponIndex][slotIndex[slot]]. spawnAttack refuses
	 * the attack when the cost exceeds the stat.
	 */
	private int[][] attackCosts;
	/**
	 * Per-slot countdown, decremented once per updateAll until it reaches 0. spawnAttack loads it
	 * from cooldownTime, so a slot can fire again two ticks later.
	 */
	private int[] cooldownTicks;
	private int[] cooldownTime;
	/**
	 * applySpawns overwrites entry i - 1 with the fourth value of the enemySetups row for group i.
	 */
	int[] experienceRewards;
	/**
	 * Handed to the constructor of every Actor created in applySpawns.
	 */
	int[][] tileRanges;
	int[][] itemSpec;
	private int[][] interruptibleStates;
	/**
	 * Row 0 goes to ai.groupIds. Row 1 is linked to groups 4, 6, 12 and 36, and row 2, which is
	 * empty, to groups 27 and 45.
	 */
	private int[][] groupIds;
	/**
	 * Extra space around the view used by updateEnemies. It is reset before each group is scanned.
	 */
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	int[] bossIds;
	/**
	 * One row {x, y, direction} per game.stageIndex for the player's start. x and y are multiplied
	 * by 16 (shifted left by 4), so row 0 places the player at 96, 128.
	 */
	private int[][] setupTable;
	/**
	 * Scratch values set for each part inside drawSprites just before the part is drawn.
	 */
	private int drawTransform;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private int spriteSet;
	/**
	 * One row per game.stageIndex of {group, slot count} pairs. Row 2, for example, asks for 6
	 * slots of group 6, 2 of group 36, 7 of group 37 and 14 of group 49.
	 */
	int[][] stageGroups;
	boolean fireHeld;
	/**
	 * Set to 1 when the player enters state 35 from states 15 or 16, which blocks a second entry.
	 * updateSpriteState clears it in states 0 and 17.
	 */
	private byte doubleJumpUsed;
	
	/**
	 * Fills the fixed tables and stores the shared collaborators. No actor arrays are allocated
	 * here; prepareStage creates them later.
	 */
	public EntityList(final GameCanvas game, final Camera camera, final MapRenderer stageMap) {
		this.speedBonus = 2;
		this.fallTable = new int[][] { { 8, -10 }, { 8, -10 }, { 8, -5 }, { 4, 0 }, { 2, 2 }, { 2, 8 }, { 0, 8 } };
		this.jumpTable = new int[][] { { 2, -45 }, { 2, -45 }, { 2, -25 }, { 16, -16 }, { 2, -10 }, { 2, 8 }, { 2, 12 }, { 0, 16 }, { 0, 20 }, { 0, 20 } };
		this.walkTable = new int[][] { { 20, -5 }, { 20, -5 }, { 20, -5 }, { 30, 0 }, { 30, 0 }, { 25, 5 }, { 10, 16 }, { 0, 16 } };
		this.hurtTable = new int[][] { { 10, -8 }, { 8, -8 }, { 6, -4 }, { 4, 0 }, { 2, 4 }, { 0, 8 }, { 0, 16 } };
		this.missingIds = new int[20];
		this.missingCount = 0;
		this.activeIds = new int[20];
		this.smallIds = new int[15];
		this.bigIds = new int[15];
		this.activeCount = 0;
		this.smallCount = 0;
		this.bigCount = 0;
		this.weaponIndex = 1;
		this.attackAnim = new byte[] { 11, 12, 13, 14 };
		this.slotIndex = new byte[] { 0, 1, 2, 3 };
		this.attackState = new byte[][] { { 18, 19, 20, 21 }, { 23, 24, 25, 26 } };
		this.moveSpeeds = new int[] { 7, 6 };
		this.drawOrder = new int[] { 36, 37, 49, 50, 4, 6, 12, 27, 0, 41, 45 };
		this.spriteTemplates = new int[][] { { 0, 0, 1, 33, 50, 80, 80, 50, 50, 1 }, { 1 }, { 2 }, { 3 }, { 4, 0, 0, 40, 80, 4000, 4000 }, { 5 }, { 6, 0, 0, 24, 53, 100, 100 }, { 7 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12, 0, 1, 32, 57, 200, 200 }, { 13 }, { 14 }, { 15 }, { 16 }, { 17 }, { 18 }, { 19 }, { 20 }, { 21 }, { 22 }, { 23 }, { 24 }, { 25 }, { 26 }, { 27, 6, 0, 8, 4, 2500, 2500 }, { 28 }, { 29 }, { 30 }, { 31 }, { 32 }, { 33 }, { 34 }, { 35 }, { 36, 0, 0, 39, 22, 10, 10 }, { 37, 0, 0, 16, 16, 10, 10 }, { 38 }, { 39 }, { 40 }, { 41, 6, 0, 33, 50, 60, 60, 60, 60, 1 }, { 42 }, { 43 }, { 44 }, { 45, 6, 0, 33, 50, 60, 60 }, { 46 }, { 47 }, { 48 }, { 49, 0, 0, 48, 48, 60, 60 }, { 50, 0, 0, 64, 19, 60, 60 } };
		this.shotInterval = 200;
		this.experience = new int[] { 0, 0, 0, 0, 0 };
		this.experienceNeeded = new int[] { 2000, 2000, 2000, 2000, 200 };
		this.experienceScale = 100;
		this.attackCosts = new int[][] { { 10, 20, 30, 50 }, { 10, 20, 30, 50 }, { 20, 35, 55, 80 }, { 30, 50, 70, 100 } };
		this.cooldownTicks = new int[] { 0, 0, 0, 0 };
		this.cooldownTime = new int[] { 2, 2, 2, 2 };
		this.experienceRewards = new int[] { 300, 900, 1500, 2000, 400, 50, 300, 0, 800, 500, 400, 600, 700 };
		this.tileRanges = new int[][] { { 16, 39 }, { 16, 39 }, { 16, 39 }, { 0, 39 } };
		this.itemSpec = new int[][] { { 9, 27 }, { 2 }, { 1 }, { 9 }, { 9, 37 }, { 4 }, { 4, 24 }, { 4 }, { 4 }, { 1 }, { 4 }, { 4 }, { 4, 22 } };
		this.interruptibleStates = new int[][] { { 2, 0, 1, 11, 12, 13, 14, 15, 16, 17, 35 } };
		this.groupIds = new int[][] { { 4, 6, 12, 27, 49 }, { 41, 45 }, new int[0] };
		this.bossIds = new int[] { 27, 45 };
		this.setupTable = new int[][] { { 6, 8, 1 }, { 0, 8, 1 }, { 0, 18, 1 }, { 0, 28, 1 }, { 0, 18, 1 }, { 0, 58, 1 }, { 77, 28, 0 }, { 0, 19, 1 }, { 0, 9, 1 } };
		this.stageGroups = new int[][] { { 0, 1 }, { 6, 9 }, { 6, 6, 36, 2, 37, 7, 49, 14 }, { 6, 10 }, { 6, 5, 12, 2, 36, 3, 37, 14, 49, 9, 50, 2 }, { 6, 2, 12, 3, 37, 13, 49, 25, 50, 6 }, { 12, 14 }, { 6, 4, 12, 3 }, { 4, 1 } };
		this.fireHeld = false;
		this.doubleJumpUsed = 0;
		this.game = game;
		this.camera = camera;
		this.stageMap = stageMap;
		// frameReader is handed to the MapLoader, which then holds it.
		this.frameReader = new Resources();
		this.animData = new MapLoader(this.frameReader);
		this.random = new Random();
	}
	
	/**
	 * Resets the stats and params of every allocated actor from spriteTemplates and spriteAp, then
	 * places the actors listed in spawns. Each spawn row is {group, direction, x, y, extra}.
	 * groupSizes holds the {group, count} pairs, and slots not claimed by a spawn become idle.
	 * When includePlayer is false, group 0 and groups 40 to 43 are left untouched.
	 */
	public final void applySpawns(final int[][] spawns, final int[] groupSizes, final boolean includePlayer) {
		for (int i = includePlayer ? 0 : 1; i < this.sprites.length; ++i) {
			if (includePlayer || i < 40 || i > 43) {
				if (this.sprites[i] != null) {
					for (int j = 0; j < this.sprites[i].length; ++j) {
						if (this.sprites[i][j] == null) {
							// Actors are created once and reused when the method runs again. Later
							// passes only overwrite their values.
							this.sprites[i][j] = new Actor(this.stageMap, this.game, this.random, this.tileRanges);
						}
						final int[] template = this.spriteTemplates[i];
						final short[] ap = this.spriteAp[i];
						for (int k = 0; k < template.length; ++k) {
							// Position 2 is the direction, which the spawn row sets later, so the
							// template does not overwrite it.
							if (k != 2) {
								this.sprites[i][j].stats[k] = template[k];
							}
						}
						if (ap != null) {
							for (int k = 0; k < ap.length; ++k) {
								this.sprites[i][j].params[k] = ap[k];
							}
							// params[9] becomes 1 for actors whose stats[0] is nonzero and outside
							// 40 to 48, and 0 for the player and those groups.
							if (this.sprites[i][j].stats[0] != 0 && (this.sprites[i][j].stats[0] < 40 || this.sprites[i][j].stats[0] > 48)) {
								this.sprites[i][j].params[9] = 1;
							}
							else {
								this.sprites[i][j].params[9] = 0;
							}
						}
						this.sprites[i][j].activated = false;
						this.sprites[i][j].stats[15] = 0;
						final Actor actor = this.sprites[i][j];
						// stats[29] takes a copy of stats[5]. The same copy is refreshed after
						// every place that changes stats[5], here and in the update methods.
						actor.stats[29] = actor.stats[5];
						// For game.stageIndex below 11, groups 5 to 12 take their params, their
						// stats[5] and stats[6], and their experience reward from that stage's
						// enemySetups row, but only when the row has more than three values.
						if (this.game.stageIndex < 11 && i > 4 && i < 13 && this.enemySetups[this.game.stageIndex][i - 5].length > 3) {
							this.sprites[i][j].params[0] = this.enemySetups[this.game.stageIndex][i - 5][0];
							this.sprites[i][j].params[1] = this.enemySetups[this.game.stageIndex][i - 5][1];
							this.sprites[i][j].stats[5] = this.enemySetups[this.game.stageIndex][i - 5][2];
							this.sprites[i][j].stats[6] = this.enemySetups[this.game.stageIndex][i - 5][2];
							final Actor setup = this.sprites[i][j];
							setup.stats[29] = setup.stats[5];
							this.experienceRewards[i - 1] = this.enemySetups[this.game.stageIndex][i - 5][3];
						}
						// Groups 0 to 4 start on screen, and the others wait for updateEnemies to
						// mark them.
						if (i > 4) {
							this.sprites[i][j].onScreen = false;
						}
						else {
							this.sprites[i][j].onScreen = true;
						}
					}
				}
			}
		}
		// next free slot per sprite group
		final int[] used = new int[this.spriteTemplates.length];
		if (spawns != null) {
			for (int s = 0; s < spawns.length; ++s) {
				// Any nonzero direction becomes 1, so stats[2] is always 0 or 1.
				if (spawns[s][1] != 0) {
					spawns[s][1] = 1;
				}
				// For groups other than 0, the spawn fills the next unclaimed slot of its group. A
				// group must not receive more spawn rows than it has slots.
				if (spawns[s][0] > 0) {
					this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[2] = spawns[s][1];
					this.sprites[spawns[s][0]][used[spawns[s][0]]].setPosition(spawns[s][2], spawns[s][3], true);
					final Actor spawned = this.sprites[spawns[s][0]][used[spawns[s][0]]];
					spawned.stats[29] = spawned.stats[5];
				}
				else if (includePlayer) {
					// A group-0 row ignores its own x, y and direction. The player starts from
					// setupTable for the current stage, in state 0 with frame 0.
					this.sprites[0][0].stats[2] = this.setupTable[this.game.stageIndex][2];
					this.sprites[0][0].setPosition(this.setupTable[this.game.stageIndex][0] << 4, this.setupTable[this.game.stageIndex][1] << 4, true);
					this.sprites[0][0].stats[1] = 0;
					this.sprites[0][0].stats[20] = 0;
					this.sprites[0][0].stats[17] = 0;
					this.sprites[0][0].onScreen = true;
					this.sprites[0][0].riding = false;
				}
				// The extra value is split into tens-and-units (extra % 100) and hundreds (extra /
				// 100) parts. For example, extra 237 on group 37 sets stats[23] = 2, which then
				// selects state 11 with frame 2.
				switch (spawns[s][0]) {
					case 6:
					case 12: {
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[13] = spawns[s][4] % 100;
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[23] = spawns[s][1];
						break;
					}
					case 37: {
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[23] = spawns[s][4] / 100;
						switch (this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[23]) {
							case 0:
							case 1: {
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[1] = 0;
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[20] = 0;
								break;
							}
							case 2: {
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[1] = 11;
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[20] = 2;
								break;
							}
							case 3: {
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[1] = 1;
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[20] = 1;
								break;
							}
							case 4: {
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[1] = 12;
								this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[20] = 3;
								break;
							}
						}
						break;
					}
					case 49: {
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[23] = spawns[s][4] % 100;
						// For group 49, a hundreds value of 2 or more starts the actor in state 1
						// on frame 4. For example, extra 205 gives stats[23] = 5, state 1 and
						// frame 4.
						if (spawns[s][4] >= 200) {
							this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[1] = 1;
							this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[20] = 4;
							break;
						}
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[1] = 0;
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[20] = 0;
						break;
					}
					case 50: {
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[13] = spawns[s][4] % 100;
						this.sprites[spawns[s][0]][used[spawns[s][0]]].stats[23] = spawns[s][4] / 100;
						break;
					}
				}
				// The counter also advances for group-0 rows, so used[0] counts player entries.
				++used[spawns[s][0]];
			}
		}
		// slots left without a spawn entry start inactive
		for (int g = 0; g < groupSizes.length; g += 2) {
			if (groupSizes[g] > 0 && used[groupSizes[g]] < groupSizes[g + 1]) {
				for (int slot = used[groupSizes[g]]; slot < groupSizes[g + 1]; ++slot) {
					this.sprites[groupSizes[g]][slot].stats[1] = 6;
					this.sprites[groupSizes[g]][slot].stats[20] = 0;
					this.sprites[groupSizes[g]][slot].stats[17] = 0;
					this.sprites[groupSizes[g]][slot].onScreen = false;
					this.sprites[groupSizes[g]][slot].riding = false;
					// Idle slots of groups below 5 are still marked on screen.
					if (groupSizes[g] < 5) {
						this.sprites[groupSizes[g]][slot].onScreen = true;
					}
				}
			}
		}
	}
	
	/**
	 * Decodes an encoded image from the whole byte array into images[index]. If decoding throws,
	 * the stack trace is printed and the entry keeps its previous value.
	 */
	private static void loadImageAt(final Image[] images, final byte[] data, final int index) {
		try {
			images[index] = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps a part's transform value (0 to 7) to the value passed to drawImageRegion, with one
	 * table for direction 0 and another for direction 1. drawSprites subtracts clipH instead of
	 * clipW when the result is 4, 5, 6 or 7.
	 */
	private void setFacing(final int direction, final int transform) {
		if (direction == 0) {
			switch (transform) {
				case 0: {
					this.drawTransform = 2;
					break;
				}
				case 1: {
					this.drawTransform = 4;
					break;
				}
				case 2: {
					this.drawTransform = 1;
					break;
				}
				case 3: {
					this.drawTransform = 7;
					break;
				}
				case 4: {
					this.drawTransform = 0;
					break;
				}
				case 5: {
					this.drawTransform = 5;
					break;
				}
				case 6: {
					this.drawTransform = 3;
					break;
				}
				case 7: {
					this.drawTransform = 6;
					break;
				}
			}
		}
		else {
			switch (transform) {
				case 0: {
					this.drawTransform = 0;
					break;
				}
				case 1: {
					this.drawTransform = 5;
					break;
				}
				case 2: {
					this.drawTransform = 3;
					break;
				}
				case 3: {
					this.drawTransform = 6;
					break;
				}
				case 4: {
					this.drawTransform = 2;
					break;
				}
				case 5: {
					this.drawTransform = 4;
					break;
				}
				case 6: {
					this.drawTransform = 1;
					break;
				}
				case 7: {
					this.drawTransform = 7;
					break;
				}
			}
		}
	}
	
	/**
	 * rect[0] is not read here. drawSprites uses it to choose between effectImages and
	 * spriteImages. rect[1] to rect[4] give the source x, y, width and height.
	 */
	private void setClipRect(final int[] rect) {
		this.clipX = rect[1];
		this.clipY = rect[2];
		this.clipW = rect[3];
		this.clipH = rect[4];
	}
	
	/**
	 * Runs one setup step per call, chosen by game.tickCount, so the caller must step tickCount
	 * through 4 to 19 in order. Most steps check for null first, so a value that already exists is
	 * kept. Ticks outside that range do nothing.
	 */
	public final void prepareStage(final int[][] spawns) {
		switch (this.game.tickCount) {
			case 4: {
				if (this.spriteImages == null) {
					this.spriteImages = new Image[51];
				}
				if (this.effectImages == null) {
					this.effectImages = new Image[5];
				}
				if (this.sprites == null) {
					this.sprites = new Actor[51][];
				}
				// Group 0 always gets a single slot, whatever count its pair gives. Groups that
				// already exist are not allocated again or added to activeIds a second time.
				final int[] groups = this.stageGroups[this.game.stageIndex];
				this.activeCount = 0;
				this.smallCount = 0;
				this.bigCount = 0;
				for (int i = 0; i < groups.length; i += 2) {
					if (this.sprites[groups[i]] == null) {
						if (groups[i] > 0) {
							this.sprites[groups[i]] = new Actor[groups[i + 1]];
							this.activeIds[this.activeCount] = groups[i];
							++this.activeCount;
						}
						else {
							this.sprites[0] = new Actor[1];
							this.activeIds[this.activeCount] = 0;
							++this.activeCount;
						}
					}
				}
				if (this.sprites[0] == null) {
					this.sprites[0] = new Actor[1];
					this.activeIds[this.activeCount] = 0;
					++this.activeCount;
				}
				// This check always passes by now, so group 41 (one slot) and group 45 (two slots)
				// are created on every stage.
				if (this.sprites[0] != null) {
					this.sprites[41] = new Actor[1];
					this.activeIds[this.activeCount] = 41;
					++this.activeCount;
					this.sprites[45] = new Actor[2];
					this.activeIds[this.activeCount] = 45;
					++this.activeCount;
				}
				// Shot group 27 gets 6 slots when group 4 is present and 22 when only group 6 is.
				// Once 27 exists, the second check does not fire.
				if (this.sprites[4] != null && this.sprites[27] == null) {
					this.sprites[27] = new Actor[6];
					this.activeIds[this.activeCount] = 27;
					++this.activeCount;
				}
				if (this.sprites[6] != null && this.sprites[27] == null) {
					this.sprites[27] = new Actor[22];
					this.activeIds[this.activeCount] = 27;
					++this.activeCount;
				}
				break;
			}
			case 5: {
				if (this.scoreBoard == null) {
					this.scoreBoard = new int[4];
				}
				break;
			}
			case 6: {
				// Every group with actors but no decoded image is queued for the preload at tick
				// 11.
				for (int i = 0; i < this.sprites.length; ++i) {
					if (this.sprites[i] != null && this.spriteImages[i] == null) {
						this.missingIds[this.missingCount] = i;
						++this.missingCount;
					}
				}
				break;
			}
			case 7: {
				for (int i = 0; i < this.activeCount; ++i) {
					if (this.activeIds[i] > 30) {
						this.bigIds[this.bigCount] = this.activeIds[i];
						++this.bigCount;
					}
					else {
						this.smallIds[this.smallCount] = this.activeIds[i];
						++this.smallCount;
					}
				}
				// The last argument tells preload which list is passed: 0 for smallIds here, and 1
				// for bigIds at tick 8.
				this.animData.preload(this.smallIds, this.smallCount, this.sprites.length, 0);
				break;
			}
			case 8: {
				this.animData.preload(this.bigIds, this.bigCount, this.sprites.length, 1);
				break;
			}
			case 9: {
				final MapLoader animData = this.animData;
				final int[] activeIds = this.activeIds;
				final int activeCount = this.activeCount;
				// Counts how many script paths the pak request needs. Group 0 needs two files (_2
				// and _3), groups 4, 6 and 12 need three (_1 to _3), and groups 27, 36 and 45 need
				// one (_2). On stage 2 the active order is 6, 36, 37, 49, 0, 41, 45, 27,
				// which gives a total of 2 + 3 + 1 + 1 + 1 = 8.
				int total = 0;
				// index of each group's first script file in the pak
				final int[] firstPath = new int[activeCount];
				for (int i = 0; i < activeCount; ++i) {
					switch (activeIds[i]) {
						case 0: {
							total += 2;
							break;
						}
						case 4:
						case 6:
						case 12: {
							total += 3;
							break;
						}
						case 27:
						case 36:
						case 45: {
							++total;
							break;
						}
					}
				}
				final String[] paths = new String[total];
				int pathCount = 0;
				// Builds the paths in the same order and records where each group starts. In the
				// stage-2 example, group 6 starts at 0, 36 at 3, 0 at 4, 45 at 6 and 27 at 7.
				for (int i = 0; i < activeCount; ++i) {
					switch (activeIds[i]) {
						case 0: {
							firstPath[i] = pathCount;
							paths[pathCount++] = new StringBuffer().append("/SpAi/Enemy").append(activeIds[i]).append("_2.txt").toString();
							paths[pathCount++] = new StringBuffer().append("/SpAi/Enemy").append(activeIds[i]).append("_3.txt").toString();
							break;
						}
						case 4:
						case 6:
						case 12: {
							firstPath[i] = pathCount;
							paths[pathCount++] = new StringBuffer().append("/SpAi/Enemy").append(activeIds[i]).append("_1.txt").toString();
							paths[pathCount++] = new StringBuffer().append("/SpAi/Enemy").append(activeIds[i]).append("_2.txt").toString();
							paths[pathCount++] = new StringBuffer().append("/SpAi/Enemy").append(activeIds[i]).append("_3.txt").toString();
							break;
						}
						case 27:
						case 36:
						case 45: {
							firstPath[i] = pathCount;
							paths[pathCount++] = new StringBuffer().append("/SpAi/Enemy").append(activeIds[i]).append("_2.txt").toString();
							break;
						}
					}
				}
				// All scripts are fetched with one request, so the firstPath offsets index into
				// the returned entry array.
				if (animData.pakEntries == null) {
					animData.pakEntries = MapLoader.loadPak("/Sprite/sprai.pak", paths);
				}
				if (animData.frameTables == null) {
					animData.frameTables = new int[this.sprites.length][][];
					animData.sequenceTables = new int[this.sprites.length][][];
					animData.hitTables = new int[this.sprites.length][][];
				}
				for (int i = 0; i < activeCount; ++i) {
					switch (activeIds[i]) {
						case 0: {
							animData.loadFrameTable(activeIds[i], firstPath[i]);
							animData.loadHitTable(activeIds[i], firstPath[i] + 1);
							break;
						}
						case 4:
						case 6:
						case 12: {
							if (animData.sequenceTables[activeIds[i]] == null) {
								// The _1 script is parsed into sequenceTables only once per group.
								// Its raw entry is then released before the _2 and _3 files are
								// loaded.
								animData.sequenceTables[activeIds[i]] = Resources.parse(animData.pakEntries[firstPath[i]]);
							}
							animData.pakEntries[firstPath[i]] = null;
							animData.loadFrameTable(activeIds[i], firstPath[i] + 1);
							animData.loadHitTable(activeIds[i], firstPath[i] + 2);
							break;
						}
						case 27:
						case 36:
						case 45: {
							animData.loadFrameTable(activeIds[i], firstPath[i]);
							break;
						}
					}
				}
				// The raw pak data is dropped once every group has been loaded.
				animData.pakEntries = null;
				break;
			}
			case 10: {
				break;
			}
			case 11: {
				this.animData.preload(this.missingIds, this.missingCount);
				break;
			}
			case 12: {
				// Image decoding is split across ticks 12, 13 and 14 by index range ([0, 12), [12,
				// 35), [35, end)). Each decoded group's raw bytes are released right away.
				for (int i = 0; i < 12; ++i) {
					if (this.sprites[i] != null && this.spriteImages[i] == null) {
						loadImageAt(this.spriteImages, this.animData.imageData[i], i);
						this.animData.imageData[i] = null;
					}
				}
				break;
			}
			case 13: {
				for (int i = 12; i < 35; ++i) {
					if (this.sprites[i] != null && this.spriteImages[i] == null) {
						loadImageAt(this.spriteImages, this.animData.imageData[i], i);
						this.animData.imageData[i] = null;
					}
				}
				break;
			}
			case 14: {
				for (int i = 35; i < this.sprites.length; ++i) {
					if (this.sprites[i] != null && this.spriteImages[i] == null) {
						loadImageAt(this.spriteImages, this.animData.imageData[i], i);
						this.animData.imageData[i] = null;
					}
				}
				break;
			}
			case 15: {
				// The queue built at tick 6 has been preloaded and decoded by now, so it is
				// emptied for the next stage.
				this.missingCount = 0;
				break;
			}
			case 16: {
				if (this.spriteAp == null) {
					this.spriteAp = new TextReader(this.getClass().getResourceAsStream("/uinum/spriteAp.txt")).readSpriteAp();
				}
				if (this.enemySetups == null) {
					this.enemySetups = new TextReader(this.getClass().getResourceAsStream("/uinum/setenemyAP.txt")).readEnemySetups();
					// Only the current stage's overrides are kept. applySpawns reads just
					// that row.
					for (int i = 0; i < this.enemySetups.length; ++i) {
						if (this.game.stageIndex != i) {
							this.enemySetups[i] = null;
						}
					}
				}
				break;
			}
			case 17: {
				// Spawns are applied with the player included, using the current stage's
				// group list to mark unclaimed slots idle. The per-actor animation trackers are
				// then rebuilt at zero, so every actor starts its animation from the beginning.
				this.applySpawns(spawns, this.stageGroups[this.game.stageIndex], true);
				this.resetAnimations();
				break;
			}
			case 18: {
				for (int i = 0; i < this.sprites.length; ++i) {
					if (this.sprites[i] != null) {
						for (int j = 0; j < this.sprites[i].length; ++j) {
							// Every slot of a group shares the same frame data from
							// animData.frameBoxes. The player and the group below the ride code
							// both read frames[frame][1] from it.
							this.sprites[i][j].frames = this.animData.frameBoxes[i];
						}
					}
				}
				if (this.sprites[0] != null) {
					// The SpriteAi is built around the player and the whole sprite grid. It
					// receives the player's animation tables and the row-0 group lists, which
					// updateAll uses for its hit tests.
					this.ai = new SpriteAi(this.sprites[0][0], this.sprites, this.random);
					this.ai.frameTable = this.animData.frameTables[0];
					this.ai.hitTable = this.animData.hitTables[0];
					this.ai.interruptibleStates = this.interruptibleStates[0];
					this.ai.groupIds = this.groupIds[0];
				}
				break;
			}
			case 19: {
				// Links enemy, shot and companion actors to the group lists their AnimState will
				// scan. Each one also gets that group's animation tables, with palette and hit
				// tables only for groups 4, 6 and 12.
				for (int i = 1; i < this.sprites.length; ++i) {
					if (this.sprites[i] != null) {
						for (int j = 0; j < this.sprites[i].length; ++j) {
							switch (i) {
								case 4:
								case 6:
								case 12: {
									this.sprites[i][j].link(this.sprites, this.groupIds[1]);
									this.sprites[i][j].anim.frames = this.animData.frameTables[i];
									this.sprites[i][j].anim.sequences = this.animData.sequenceTables[i];
									this.sprites[i][j].anim.hitTable = this.animData.hitTables[i];
									break;
								}
								case 27:
								case 45: {
									this.sprites[i][j].link(this.sprites, this.groupIds[2]);
									this.sprites[i][j].anim.frames = this.animData.frameTables[i];
									break;
								}
								case 36: {
									this.sprites[i][j].link(this.sprites, this.groupIds[1]);
									this.sprites[i][j].anim.frames = this.animData.frameTables[i];
									break;
								}
							}
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Drops everything the stage built, including the outer sprites array and scoreBoard, and
	 * resets experience to 0 and experienceNeeded to 100. The next prepareStage then allocates everything
	 * again.
	 */
	public final void resetSprites() {
		this.spriteImages = null;
		this.effectImages = null;
		this.sprites = null;
		this.scoreBoard = null;
		this.ai = null;
		this.spriteAp = null;
		this.enemySetups = null;
		this.animIndex = null;
		this.frameTicks = null;
		this.frameIndex = null;
		this.prevState = null;
		this.prevDirection = null;
		for (int i = 0; i < this.experience.length; ++i) {
			this.experience[i] = 0;
			this.experienceNeeded[i] = 100;
		}
		this.animData.reset();
	}
	
	/**
	 * Unlike resetSprites, this keeps the outer sprites array (its entries are set to null),
	 * scoreBoard, experience and experienceNeeded. Tick 4 then reuses the existing array.
	 */
	public final void releaseSprites() {
		this.spriteImages = null;
		this.spriteAp = null;
		this.enemySetups = null;
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; ++i) {
				this.sprites[i] = null;
			}
		}
		this.effectImages = null;
		this.ai = null;
		this.animIndex = null;
		this.frameTicks = null;
		this.frameIndex = null;
		this.prevState = null;
		this.prevDirection = null;
		this.animData.reset();
	}
	
	public final void updatePlayer() {
		// With no health left (stats[5] at 0 or below), input is ignored and only the stop action
		// is sent.
		if (this.sprites[0][0].stats[5] <= 0) {
			this.applyAction(0, 2);
		}
		else {
			// The first chain handles at most one of these presses per tick. The first press
			// switches to screenState 6 and stores the previous screen and sub-state, unless
			// screenState is already 7.
			if (TouchInput.isJustPressed(1)) {
				if (this.game.screenState != 7) {
					this.game.screen.savedScreen = this.game.screenState;
					this.game.screen.savedScreenState = this.game.screen.screenState;
					this.game.screenState = 6;
					this.game.map.centerOn(this.game.stageIndex);
				}
			}
			else if (TouchInput.isJustPressed(2048)) {
				this.applyAction(11, 2);
			}
			else if (TouchInput.isJustPressed(1024)) {
				this.applyAction(12, 2);
			}
			else if (TouchInput.isJustPressed(4100)) {
				this.applyAction(2, 2);
			}
			// The two held checks can both fire in the same tick, and they run after the first
			// chain.
			if (TouchInput.isHeld(16400)) {
				this.applyAction(4, 0);
			}
			if (TouchInput.isHeld(32832)) {
				this.applyAction(6, 1);
			}
			// Only the first matching branch of this chain runs, so the order sets the priority
			// between these inputs. The held input that starts action 5 is skipped while fireHeld
			// is set.
			if (TouchInput.isJustPressed(2)) {
				this.applyAction(1, 0);
			}
			else if (TouchInput.isJustPressed(8)) {
				this.applyAction(3, 1);
			}
			else if (!this.fireHeld && TouchInput.isHeld(262176)) {
				this.applyAction(5, 2);
			}
			else if (TouchInput.isJustPressed(256)) {
				if (this.game.screenState == 7) {
					this.applyAction(8, 2);
				}
				else if (this.shotTimer >= this.shotInterval) {
					this.applyAction(8, 2);
					this.shotTimer = 0;
				}
			}
			else if (TouchInput.isJustPressed(128)) {
				this.applyAction(7, 0);
			}
			else if (TouchInput.isJustPressed(512)) {
				this.applyAction(9, 1);
			}
			else if (TouchInput.isJustPressed(131072)) {
				// This press returns to screenState 2, puts the player in state 0, copies that
				// state to the companion, and sends the stop action.
				this.game.screenState = 2;
				this.game.screen.screenState = 0;
				this.sprites[0][0].stats[1] = 0;
				this.sprites[40 + this.weaponIndex][0].stats[1] = this.sprites[0][0].stats[1];
				this.applyAction(0, 2);
			}
			else if (TouchInput.isJustPressed(65536)) {
				this.applyAction(0, 2);
			}
			// Releasing the first listed combination stops the player only while on the ground, or
			// when both held combinations have also been released.
			if (TouchInput.isJustReleased(4100) && (!this.sprites[0][0].airborne || (TouchInput.isJustReleased(32832) && TouchInput.isJustReleased(16400)))) {
				this.applyAction(0, 2);
			}
			if (TouchInput.isJustReleased(32832) || TouchInput.isJustReleased(16400) || TouchInput.isJustReleased(8448) || TouchInput.isJustReleased(2) || TouchInput.isJustReleased(8) || TouchInput.isJustReleased(512) || TouchInput.isJustReleased(128) || TouchInput.isJustReleased(8448) || TouchInput.isJustReleased(262176)) {
				this.applyAction(0, 2);
			}
			// stats[14] is set to 11 while the combo input is held, then counts down once per tick
			// after release. attackCycle resets only when it reaches 0, so a quick re-press
			// continues the combo.
			if (TouchInput.isHeld(262176)) {
				this.sprites[0][0].stats[14] = 11;
			}
			else {
				if (this.sprites[0][0].stats[14] > 0) {
					--this.sprites[0][0].stats[14];
				}
				if (this.sprites[0][0].stats[14] <= 0) {
					this.attackCycle = 0;
				}
			}
		}
		// fireHeld is cleared every tick, so it can block action 5 for only one call.
		this.fireHeld = false;
	}
	
	/**
	 * Applies one player action. action chooses the behaviour, and direction is 0 or 1 to turn the
	 * player, or 2 to keep the current facing. Nothing happens while the player is in state 6. The
	 * switch reads and writes the player's stats[1], stats[16] to stats[19] and the airborne flag.
	 */
	public final void applyAction(final int action, final int direction) {
		if (this.sprites[0][0].stats[1] != 6) {
			switch (action) {
				case 0: {
					switch (this.sprites[0][0].stats[1]) {
						case 1: {
							// Stopping from state 1 applies only while the player is on the ground. It
							// returns to state 0, clears the counters and speed, and sets the
							// camera's stepX to 144.
							if (!this.sprites[0][0].airborne) {
								this.sprites[0][0].stats[1] = 0;
								this.sprites[0][0].stats[19] = 0;
								this.sprites[0][0].stats[18] = 0;
								this.sprites[0][0].stats[16] = 0;
								this.sprites[0][0].acceleration = 0;
								this.camera.stepX = 144;
							}
							break;
						}
						case 15:
						case 16: {
							if (this.sprites[0][0].airborne) {
								if (this.sprites[0][0].stats[16] != 0) {
									// In states 15 and 16, stop takes 3 from the horizontal value
									// stats[16] on each call, but never below 0.
									this.sprites[0][0].stats[16] -= 3;
									if (this.sprites[0][0].stats[16] < 0) {
										this.sprites[0][0].stats[16] = 0;
									}
								}
								this.sprites[0][0].gravity = 4;
							}
							break;
						}
					}
					break;
				}
				case 1:
				case 3: {
					switch (this.sprites[0][0].stats[1]) {
						case 0:
						case 1: {
							// From states 0 or 1, a grounded player becomes airborne in state 15
							// with stats[17] = -25. From states 15 or 16, a single entry into
							// state 35 with stats[17] = -23 is allowed until doubleJumpUsed is
							// cleared.
							if (!this.sprites[0][0].airborne) {
								this.sprites[0][0].airborne = true;
								this.sprites[0][0].stats[1] = 15;
								this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
								this.sprites[0][0].stats[17] = -25;
								this.sprites[0][0].gravity = 4;
							}
							break;
						}
						case 15:
						case 16: {
							if (this.doubleJumpUsed == 0) {
								this.sprites[0][0].airborne = true;
								this.sprites[0][0].stats[1] = 35;
								this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
								this.sprites[0][0].stats[17] = -23;
								this.sprites[0][0].gravity = 4;
								this.doubleJumpUsed = 1;
							}
							break;
						}
					}
					// A real direction turns the player only in states 0 and 1, or while airborne
					// in any state other than 2. It also sets stats[16] to 9 when airborne or 8
					// otherwise.
					if (direction != 2 && (this.sprites[0][0].stats[1] < 2 || (this.sprites[0][0].airborne && this.sprites[0][0].stats[1] != 2))) {
						this.sprites[0][0].stats[2] = direction;
						this.sprites[0][0].stats[16] = this.moveSpeeds[this.sprites[0][0].airborne ? 0 : 1] + this.speedBonus;
					}
					if (this.sprites[0][0].stats[1] != 2) {
						this.sprites[0][0].riding = false;
					}
					break;
				}
				case 2: {
					switch (this.sprites[0][0].stats[1]) {
						case 0:
						case 1: {
							if (!this.sprites[0][0].airborne) {
								this.sprites[0][0].airborne = true;
								this.sprites[0][0].stats[1] = 15;
								this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
								this.sprites[0][0].stats[17] = -25;
								this.sprites[0][0].gravity = 4;
							}
							break;
						}
						case 15:
						case 16: {
							if (this.doubleJumpUsed == 0) {
								this.sprites[0][0].airborne = true;
								this.sprites[0][0].stats[1] = 35;
								this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
								this.sprites[0][0].stats[17] = -23;
								this.sprites[0][0].gravity = 4;
								this.doubleJumpUsed = 1;
							}
							break;
						}
					}
					// Action 2 uses the same entry logic without turning, then zeroes stats[16]
					// and acceleration unless the player is in state 2.
					if (this.sprites[0][0].stats[1] != 2) {
						this.sprites[0][0].stats[16] = 0;
						this.sprites[0][0].acceleration = 0;
						this.sprites[0][0].riding = false;
					}
					break;
				}
				case 4:
				case 6: {
					switch (this.sprites[0][0].stats[1]) {
						case 0:
						case 1: {
							// From states 0 or 1 the player enters state 1 with stats[16] = 6 +
							// speedBonus = 8. It may then turn when it is in states 0, 1, 15, 16
							// or 35.
							this.sprites[0][0].stats[1] = 1;
							this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
							this.sprites[0][0].stats[16] = this.moveSpeeds[1] + this.speedBonus;
							break;
						}
					}
					if (direction != 2 && (this.sprites[0][0].stats[1] < 2 || this.sprites[0][0].stats[1] == 35 || (this.sprites[0][0].stats[1] >= 15 && this.sprites[0][0].stats[1] <= 16))) {
						this.sprites[0][0].stats[2] = direction;
						this.sprites[0][0].stats[16] = this.moveSpeeds[this.sprites[0][0].airborne ? 0 : 1] + this.speedBonus;
					}
					break;
				}
				case 5: {
					switch (this.sprites[0][0].stats[1]) {
						case 0:
						case 1:
						case 15:
						case 16: {
							// Each call plays the next of states 11 to 14. For example, four calls
							// in a row give 11, 12, 13, 14 and then wrap back to 11.
							this.sprites[0][0].stats[1] = this.attackAnim[this.attackCycle];
							++this.attackCycle;
							this.attackCycle %= 4;
							this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
							// An airborne player loses 3 of stats[16] per step, never going below 0.
							// A grounded player stops moving.
							if (this.sprites[0][0].airborne) {
								if (this.sprites[0][0].stats[16] == 0) {
									break;
								}
								this.sprites[0][0].stats[16] -= 3;
								if (this.sprites[0][0].stats[16] < 0) {
									this.sprites[0][0].stats[16] = 0;
								}
								break;
							}
							else {
								this.sprites[0][0].stats[16] = 0;
								break;
							}
						}
					}
					break;
				}
				case 7: {
					// In screenState 7 the attack actions use slots 10 to 13 (no cost, no
					// cooldown) instead of 0 to 3.
					if (this.game.screenState == 7) {
						this.spawnAttack(11);
						break;
					}
					this.spawnAttack(1);
					break;
				}
				case 8: {
					// stats[24] must be 0 first. Entering state 22 sets it to 10, which blocks the
					// next use until another piece of code clears it. updateSpriteState clears it
					// in states 21, 26, 30 and 34.
					if (this.sprites[0][0].stats[24] == 0) {
						switch (this.sprites[0][0].stats[1]) {
							case 0:
							case 1: {
								this.sprites[0][0].stats[1] = 22;
								this.sprites[0][0].stats[18] = (this.sprites[0][0].stats[19] = 0);
								this.sprites[0][0].stats[24] = 10;
								break;
							}
						}
					}
					break;
				}
				case 9: {
					if (this.game.screenState == 7) {
						this.spawnAttack(12);
						break;
					}
					this.spawnAttack(2);
					break;
				}
				case 11: {
					if (this.game.screenState == 7) {
						this.spawnAttack(10);
						break;
					}
					this.spawnAttack(0);
					break;
				}
				case 12: {
					if (this.game.screenState == 7) {
						this.spawnAttack(13);
						break;
					}
					this.spawnAttack(3);
					break;
				}
			}
		}
	}
	
	/**
	 * Starts player attack slot. Slots below 10 work only in states 0 and 1, need their cooldown
	 * to be 0, and cost stats[7]. For example, with weaponIndex 1 and slot 3 the cost is 50, so
	 * stats[7] = 40 is refused and stats[7] = 60 leaves 10 and enters state 26. Slots 10 and above
	 * use attackState column slot - 10 and also work in state 22.
	 */
	private void spawnAttack(final int slot) {
		if (slot < 10) {
			switch (this.sprites[0][0].stats[1]) {
				case 0:
				case 1: {
					if (this.cooldownTicks[slot] == 0) {
						// When there is not enough stats[7], no state changes. Only game.player
						// gets the first attackTable entry and a cooldown of 20.
						if (this.attackCosts[this.weaponIndex][this.slotIndex[slot]] > this.sprites[0][0].stats[7]) {
							this.game.screen.lastMessage = this.game.screen.storyMessages[0];
							this.game.screen.messageTimer = 20;
							break;
						}
						this.sprites[0][0].stats[7] -= this.attackCosts[this.weaponIndex][this.slotIndex[slot]];
						this.sprites[0][0].stats[1] = this.attackState[this.weaponIndex][this.slotIndex[slot]];
						this.sprites[0][0].stats[18] = 0;
						this.sprites[0][0].stats[19] = 0;
						this.sprites[0][0].stats[16] = 0;
						this.sprites[0][0].stats[17] = 0;
						this.sprites[0][0].acceleration = 0;
						this.sprites[0][0].gravity = 0;
						// cooldownTicks is indexed by the slot itself, so callers pass only 0 to 3
						// here.
						this.cooldownTicks[slot] = this.cooldownTime[slot];
					}
					break;
				}
			}
		}
		else {
			switch (this.sprites[0][0].stats[1]) {
				case 0:
				case 1:
				case 22: {
					this.sprites[0][0].stats[1] = this.attackState[this.weaponIndex][slot - 10];
					this.sprites[0][0].stats[18] = 0;
					this.sprites[0][0].stats[19] = 0;
					this.sprites[0][0].stats[16] = 0;
					this.sprites[0][0].stats[17] = 0;
					this.sprites[0][0].acceleration = 0;
					this.sprites[0][0].gravity = 0;
					break;
				}
			}
		}
	}
	
	/**
	 * Starts shot slot shot of group 27 from owner's position and copies three of the owner's
	 * params. Owners 1 to 4 always use their slot 0, and other owners use ownerIndex. Only owners
	 * 4, 5 and 6 get a state and a position.
	 */
	private void spawnShot(final int kind, final int shot, final int owner, final int ownerIndex) {
		if (owner < 5 && owner > 0) {
			this.sprites[27][shot].params[9] = this.sprites[owner][0].params[9];
			this.sprites[27][shot].params[0] = this.sprites[owner][0].params[0];
			this.sprites[27][shot].params[3] = this.sprites[owner][0].params[3];
		}
		else {
			this.sprites[27][shot].params[9] = this.sprites[owner][ownerIndex].params[9];
			this.sprites[27][shot].params[0] = this.sprites[owner][ownerIndex].params[0];
			this.sprites[27][shot].params[3] = this.sprites[owner][ownerIndex].params[3];
		}
		switch (owner) {
			case 4: {
				this.sprites[27][shot].stats[1] = 1;
				this.sprites[27][shot].stats[19] = 0;
				this.sprites[27][shot].stats[18] = 0;
				this.sprites[27][shot].stats[2] = this.sprites[owner][0].stats[2];
				// The offset depends on direction. An owner of group 4 at x = 100 places the shot
				// at 100 - 52 + 139 = 187 when facing 1, and at 48 when facing 0, with y =
				// stats[12] - 63.
				this.sprites[27][shot].setPosition(this.sprites[owner][0].stats[11] - 52 + this.sprites[owner][0].stats[2] * 139, this.sprites[owner][0].stats[12] - 63, true);
				break;
			}
			case 5:
			case 6: {
				this.sprites[27][shot].stats[1] = 1;
				this.sprites[27][shot].stats[19] = 0;
				this.sprites[27][shot].stats[18] = 0;
				this.sprites[27][shot].stats[2] = this.sprites[owner][ownerIndex].stats[2];
				this.sprites[27][shot].setPosition(this.sprites[owner][ownerIndex].stats[11] - 33 + this.sprites[owner][ownerIndex].stats[2] * 87, this.sprites[owner][ownerIndex].stats[12] - 39, true);
				break;
			}
		}
	}
	
	/**
	 * Advances one actor's animation by a tick and writes the current frame into stats[20]. The
	 * previous frame goes to stats[22], and stats[18] counts completed loops. The actor is skipped
	 * when its group is null, when it is idle, or when inRange is false.
	 */
	private void animateSprite(final int group, final int index) {
		if (this.sprites[group] != null && (group < 0 || this.sprites[group][index].stats[1] != 6) && this.sprites[group][index].inRange) {
			// On a state change, the frame position and tick count start again, so a new state
			// always plays from its first frame.
			if (this.prevState[group][index] != this.sprites[group][index].stats[1]) {
				this.frameTicks[group][index] = 0;
				this.frameIndex[group][index] = 0;
				this.prevState[group][index] = this.sprites[group][index].stats[1];
				this.prevDirection[group][index] = this.sprites[group][index].stats[2];
			}
			this.animIndex[group][index] = this.animData.animMap[group][this.sprites[group][index].stats[1]];
			this.sprites[group][index].stats[22] = this.sprites[group][index].stats[20];
			// Groups 40 to 43 never set their own frame here. While the player is animated, the
			// companion is given the frame at the player's frame position in its own animation for
			// the same state.
			if (group < 40 || group > 43) {
				this.sprites[group][index].stats[20] = this.animData.frameDefs[group][this.animIndex[group][index]][this.frameIndex[group][index]][1];
				if (group == 0 && this.sprites[40 + this.weaponIndex] != null) {
					this.animIndex[40 + this.weaponIndex][0] = this.animData.animMap[40 + this.weaponIndex][this.sprites[group][index].stats[1]];
					this.sprites[40 + this.weaponIndex][0].stats[20] = this.animData.frameDefs[40 + this.weaponIndex][this.animIndex[40 + this.weaponIndex][0]][this.frameIndex[group][index]][1];
				}
			}
			++this.frameTicks[group][index];
			// frameDefs[...][pos][0] is the duration in ticks and [1] is the frame number. For
			// example, with a duration of 3 the frame position advances on every third call. After
			// the last position it wraps to 0 and increments stats[18].
			if (this.frameTicks[group][index] >= this.animData.frameDefs[group][this.animIndex[group][index]][this.frameIndex[group][index]][0]) {
				// An airborne player in state 29 on frame 42 stays on that frame while stats[19] is
				// above 0, using up one unit per tick. frameTicks is not reset, so the hold is
				// checked again on the next call.
				if (group == 0 && this.sprites[group][index].stats[1] == 29 && this.sprites[group][index].stats[20] == 42 && this.sprites[group][index].airborne) {
					if (this.sprites[group][index].stats[19] > 0) {
						--this.sprites[group][index].stats[19];
						return;
					}
				}
				else {
					++this.frameIndex[group][index];
					this.frameTicks[group][index] = 0;
					if (this.frameIndex[group][index] >= this.animData.frameDefs[group][this.animIndex[group][index]].length) {
						this.frameIndex[group][index] = 0;
						++this.sprites[group][index].stats[18];
					}
				}
			}
		}
	}
	
	/**
	 * Works only on the player, whatever the arguments. It clamps health to its maximum, counts
	 * stats[21] down, and sets the horizontal speed and movement mode from the current state and
	 * frame. params[10] is 2 unless a state picks 3.
	 */
	private void updateSpriteState(final int group, final int index) {
		if (this.sprites[0][0].stats[5] <= 0 && this.sprites[0][0].stats[1] != 6) {
			this.sprites[0][0].stats[16] = 0;
			this.sprites[0][0].acceleration = 0;
		}
		// stats[5] never stays above stats[6] after this call.
		if (this.sprites[0][0].stats[5] > this.sprites[0][0].stats[6]) {
			this.sprites[0][0].stats[5] = this.sprites[0][0].stats[6];
		}
		// stats[21] counts down once per tick. drawSprites skips the player whenever stats[21] % 3
		// equals 2.
		if (this.sprites[0][0].stats[21] > 0) {
			--this.sprites[0][0].stats[21];
		}
		this.sprites[0][0].params[10] = 2;
		switch (this.sprites[0][0].stats[1]) {
			case 0: {
				if (!this.sprites[0][0].airborne) {
					this.sprites[0][0].stats[16] = 0;
					this.sprites[0][0].acceleration = 0;
					this.sprites[0][0].airborne = false;
					this.sprites[0][0].gravity = 0;
					this.sprites[0][0].stats[17] = 0;
				}
				this.doubleJumpUsed = 0;
				break;
			}
			case 2: {
				this.sprites[0][0].airborne = true;
				if (this.sprites[0][0].stats[19] < this.hurtTable.length) {
					this.sprites[0][0].stats[16] = -this.hurtTable[this.sprites[0][0].stats[19]][0];
					this.sprites[0][0].stats[17] = this.hurtTable[this.sprites[0][0].stats[19]][1];
				}
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14: {
				switch (this.sprites[0][0].stats[20]) {
					case 8:
					case 9: {
						if (!this.sprites[0][0].airborne) {
							this.sprites[0][0].stats[16] = 8;
							this.sprites[0][0].airborne = true;
						}
						break;
					}
					case 12: {
						if (!this.sprites[0][0].airborne) {
							this.sprites[0][0].stats[16] = 30;
							this.sprites[0][0].airborne = true;
						}
						break;
					}
					default: {
						this.sprites[0][0].stats[16] = 0;
						break;
					}
				}
				if (this.sprites[0][0].airborne) {
					this.sprites[0][0].gravity = 4;
				}
				break;
			}
			case 15: {
				// The player leaves state 15 for state 16 once stats[17] is no longer negative,
				// and stores its y position in stats[23] at that moment.
				if (this.sprites[0][0].stats[17] >= 0) {
					this.sprites[0][0].stats[1] = 16;
					this.sprites[0][0].stats[19] = 0;
					this.sprites[0][0].stats[18] = 0;
					this.sprites[0][0].stats[23] = this.sprites[0][0].stats[12];
				}
				this.sprites[0][0].gravity = 4;
				break;
			}
			case 16: {
				if (!this.sprites[0][0].riding) {
					this.sprites[0][0].airborne = true;
					this.sprites[0][0].gravity = 5;
				}
				break;
			}
			case 17: {
				this.sprites[0][0].acceleration = 0;
				this.sprites[0][0].gravity = 0;
				this.sprites[0][0].stats[16] = 0;
				this.sprites[0][0].stats[17] = 0;
				this.sprites[0][0].airborne = false;
				this.doubleJumpUsed = 0;
				break;
			}
			case 18:
			case 20:
			case 23:
			case 25:
			case 26:
			case 27:
			case 29:
			case 31:
			case 33:
			case 34: {
				// States 26 and 34 clear stats[24], which lets action 8 be used again.
				if (this.sprites[0][0].stats[1] == 26 || this.sprites[0][0].stats[1] == 34) {
					this.sprites[0][0].stats[24] = 0;
				}
				// The frame number picks the forward value of stats[16]. Frames not listed leave
				// the player still.
				switch (this.sprites[0][0].stats[20]) {
					case 8:
					case 9: {
						this.sprites[0][0].stats[16] = 8;
						this.sprites[0][0].airborne = true;
						break;
					}
					case 12:
					case 83: {
						this.sprites[0][0].stats[16] = 19;
						this.sprites[0][0].airborne = true;
						break;
					}
					case 24:
					case 76:
					case 77: {
						this.sprites[0][0].stats[16] = 19;
						this.sprites[0][0].airborne = true;
						break;
					}
					case 51:
					case 52: {
						this.sprites[0][0].stats[16] = 16;
						this.sprites[0][0].airborne = true;
						break;
					}
					case 58:
					case 59:
					case 60:
					case 61:
					case 62:
					case 63:
					case 64: {
						if (20 == this.sprites[0][0].stats[1]) {
							this.sprites[0][0].stats[16] = 10;
							this.sprites[0][0].airborne = true;
							break;
						}
						this.sprites[0][0].stats[16] = 5;
						this.sprites[0][0].airborne = true;
						break;
					}
					case 69:
					case 70: {
						this.sprites[0][0].stats[16] = 15;
						this.sprites[0][0].airborne = true;
						break;
					}
					case 71: {
						this.sprites[0][0].stats[16] = 0;
						this.sprites[0][0].params[10] = 3;
						// camera.shaking makes this block run only once. It also sets the camera's
						// shakeFrames to 5 and clears game.unusedFlag.
						if (!this.camera.shaking) {
							this.camera.shaking = true;
							this.game.unusedFlag = false;
							this.camera.shakeFrames = 5;
						}
						break;
					}
					case 90: {
						this.sprites[0][0].stats[16] = 14;
						this.sprites[0][0].airborne = true;
						break;
					}
					default: {
						this.sprites[0][0].stats[16] = 0;
						break;
					}
				}
				if (this.sprites[0][0].airborne && !this.sprites[0][0].checkTerrain(3)) {
					this.sprites[0][0].gravity = 4;
				}
				break;
			}
			case 21:
			case 30: {
				this.sprites[0][0].stats[16] = 0;
				this.sprites[0][0].stats[24] = 0;
				switch (this.sprites[0][0].stats[20]) {
					case 32: {
						this.sprites[0][0].params[10] = 3;
						break;
					}
					case 33: {
						this.sprites[0][0].params[10] = 3;
						if (!this.camera.shaking) {
							this.camera.shaking = true;
							this.game.unusedFlag = false;
							this.camera.shakeFrames = 5;
						}
						break;
					}
				}
				break;
			}
			case 22: {
				// spawnAttack(10) starts only when frame 100 was both the previous and the current
				// frame, that is, on the second tick the frame is held.
				if (this.sprites[0][0].stats[20] == 100 && this.sprites[0][0].stats[22] == 100) {
					this.spawnAttack(10);
				}
				break;
			}
		}
		if (!this.sprites[0][0].airborne) {
			this.sprites[0][0].gravity = 0;
		}
		// rideGroup and rideSlot hold the group and slot being ridden. They are cleared whenever
		// the player is not riding.
		if (!this.sprites[0][0].riding) {
			this.sprites[0][0].rideGroup = 0;
			this.sprites[0][0].rideSlot = 0;
		}
		final Actor hero = this.sprites[0][0];
		hero.stats[29] = hero.stats[5];
	}
	
	/**
	 * Scores of 1000000 and above are set to 999999.
	 */
	public final void clampScore() {
		if (this.scoreBoard != null && this.scoreBoard[2] >= 1000000) {
			this.scoreBoard[2] = 999999;
		}
	}
	
	public final void updateStatus() {
		// The attack stat shown to game.player is the player's params[0] plus the companion's
		// params[0]. That sum is also stored in the player's stats[10].
		this.game.screen.statValues[2] = this.sprites[0][0].params[0] + this.sprites[40 + this.weaponIndex][0].params[0];
		this.sprites[0][0].stats[10] = this.game.screen.statValues[2];
		this.game.screen.statValues[3] = this.sprites[0][0].params[1];
		this.game.screen.statValues[0] = this.sprites[0][0].stats[6];
		this.game.screen.statValues[1] = this.sprites[0][0].stats[8];
	}
	
	public final void updateExperienceNeeded() {
		// With the companion's stats[9] at 3, cap 1 is 15 × 14 × 100 = 21000. With the player's
		// stats[9] at 4, cap 4 is 5 × 4 × 100 = 2000. At 99 or above, cap 4 and experience[4] both
		// become 1.
		this.experienceNeeded[1] = this.sprites[41][0].stats[9] * 5 * (this.sprites[41][0].stats[9] * 5 - 1) * this.experienceScale;
		if (this.sprites[0][0].stats[9] >= 99) {
			this.experienceNeeded[4] = 1;
			this.experience[4] = 1;
		}
		else {
			this.experienceNeeded[4] = (this.sprites[0][0].stats[9] + 1) * this.sprites[0][0].stats[9] * this.experienceScale;
		}
	}
	
	/**
	 * Refills stats[5] from stats[6] and stats[7] from stats[8].
	 */
	public final void restorePlayerStats() {
		this.sprites[0][0].stats[5] = this.sprites[0][0].stats[6];
		this.sprites[0][0].stats[7] = this.sprites[0][0].stats[8];
	}
	
	/**
	 * Places the hero and his companion at a room's entrance, slots being {x, y, facing, stage *
	 * 100 + room}, standing still, and brings the view to him.
	 */
	public final void jumpTo(final int[] slots) {
		final Actor hero = this.sprites[0][0];
		hero.setPosition(slots[0], slots[1], false);
		hero.stats[2] = slots[2];
		hero.stats[1] = 0;
		hero.stats[16] = 0;
		hero.stats[17] = 0;
		hero.gravity = 0;
		hero.acceleration = 0;
		hero.airborne = false;
		hero.riding = false;
		this.sprites[40 + this.weaponIndex][0].setPosition(slots[0], slots[1], false);
		this.sprites[40 + this.weaponIndex][0].stats[2] = slots[2];
		this.camera.x = hero.stats[11] + hero.stats[3] / 2 - this.camera.width / 2;
		this.camera.y = hero.stats[12] - this.camera.bottom;
	}
	
	/**
	 * Rebuilds the per-actor animation trackers at zero, so every actor starts its animation from
	 * the beginning: prepareStage tick 17 and a room switch call it after applySpawns.
	 */
	public final void resetAnimations() {
		this.animIndex = new int[this.sprites.length][];
		this.frameTicks = new int[this.sprites.length][];
		this.frameIndex = new int[this.sprites.length][];
		this.prevState = new int[this.sprites.length][];
		this.prevDirection = new int[this.sprites.length][];
		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null) {
				this.animIndex[i] = new int[this.sprites[i].length];
				this.frameTicks[i] = new int[this.sprites[i].length];
				this.frameIndex[i] = new int[this.sprites[i].length];
				this.prevState[i] = new int[this.sprites[i].length];
				this.prevDirection[i] = new int[this.sprites[i].length];
				for (int j = 0; j < this.sprites[i].length; ++j) {
					this.animIndex[i][j] = 0;
					this.frameTicks[i][j] = 0;
					this.frameIndex[i][j] = 0;
					this.prevState[i][j] = 0;
					this.prevDirection[i][j] = 0;
				}
			}
		}
	}
	
	/**
	 * Culls every non-player actor against the camera view. onScreen is set only when the actor's
	 * box overlaps the view plus its margins. Group 27 shots that leave the map or fall behind the
	 * view are made idle (state 6). The loop does nothing until the player exists.
	 */
	public final void updateEnemies() {
		if (this.sprites != null && this.sprites[0] != null && this.sprites[0][0] != null) {
			this.sprites[0][0].onScreen = true;
			for (int i = 1; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null && (i < 40 || i > 43)) {
					switch (i) {
						// Groups run only from 0 to 50, so this case is never reached with the
						// current grid size, and every group gets the default margins.
						case 80: {
							this.marginLeft = 90;
							this.marginRight = 90;
							this.marginTop = 10;
							this.marginBottom = 15;
							break;
						}
						default: {
							this.marginLeft = 10;
							this.marginRight = 10;
							this.marginTop = 10;
							this.marginBottom = 15;
							break;
						}
					}
					for (int j = 0; j < this.sprites[i].length; ++j) {
						// The outer test widens the view by 100 on both horizontal sides. Actors
						// inside it but outside the view itself are not drawn, but they keep
						// updating.
						if (this.sprites[i][j].stats[11] + this.sprites[i][j].stats[3] + 100 > this.camera.x - this.marginLeft && this.sprites[i][j].stats[11] - 100 < this.camera.x + this.camera.width + this.marginRight && this.sprites[i][j].stats[12] > this.camera.y - this.marginTop && this.sprites[i][j].stats[12] - this.sprites[i][j].stats[4] < this.camera.y + this.camera.height + this.marginBottom) {
							if (this.sprites[i][j].stats[11] + this.sprites[i][j].stats[3] > this.camera.x - this.marginLeft && this.sprites[i][j].stats[11] < this.camera.x + this.camera.width + this.marginRight && this.sprites[i][j].stats[12] > this.camera.y - this.marginTop && this.sprites[i][j].stats[12] - this.sprites[i][j].stats[4] < this.camera.y + this.camera.height + this.marginBottom) {
								this.sprites[i][j].onScreen = true;
								this.sprites[i][j].inRange = true;
							}
							else {
								this.sprites[i][j].onScreen = false;
							}
							if (i > 0) {
								switch (i) {
									case 27: {
										// shots outside the map or far behind the view are removed
										if (this.sprites[i][j].stats[11] + this.sprites[i][j].stats[3] <= 0 || this.sprites[i][j].stats[11] > this.stageMap.mapColumnCounts[this.stageMap.currentMap] * this.stageMap.tileWidth) {
											this.sprites[i][j].stats[1] = 6;
											break;
										}
										// A shot is idled when it is more than 60 behind the view
										// edge on its own side. For example, with viewX = 200 a
										// direction-0 shot at x = 100 with width 8 gives 168 < 200
										// and stops.
										if ((this.sprites[i][j].stats[2] == 0 && this.sprites[i][j].stats[11] + this.sprites[i][j].stats[3] + 60 < this.camera.x) || (this.sprites[i][j].stats[2] == 1 && this.sprites[i][j].stats[11] - 60 > this.camera.x + this.camera.width)) {
											this.sprites[i][j].stats[1] = 6;
										}
										break;
									}
									default: {
										this.sprites[i][j].inRange = true;
										break;
									}
								}
							}
						}
						else {
							this.sprites[i][j].onScreen = false;
							this.sprites[i][j].inRange = false;
							if (i > 0) {
								switch (i) {
									case 27: {
										if (this.sprites[i][j].stats[11] + this.sprites[i][j].stats[3] <= 0 || this.sprites[i][j].stats[11] > this.stageMap.mapColumnCounts[this.stageMap.currentMap] * this.stageMap.tileWidth) {
											this.sprites[i][j].stats[1] = 6;
											break;
										}
										if ((this.sprites[i][j].stats[2] == 0 && this.sprites[i][j].stats[11] + this.sprites[i][j].stats[3] + 60 < this.camera.x) || (this.sprites[i][j].stats[2] == 1 && this.sprites[i][j].stats[11] - 60 > this.camera.x + this.camera.width)) {
											this.sprites[i][j].stats[1] = 6;
										}
										break;
									}
									default: {
										this.sprites[i][j].inRange = false;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Advances one tick of the whole stage in a fixed order. It counts down cooldowns, fires enemy
	 * shots, syncs group 36 and 49 states, and runs each actor's state step and animation. It then
	 * culls, moves and collides actors, moves the player with riding and hit tests, handles player
	 * death, syncs the companion, and finally calls ai.update. The grid must be fully built by
	 * prepareStage first.
	 */
	public final void updateAll() {
		this.sprites[0][0].onScreen = true;
		this.sprites[40 + this.weaponIndex][0].onScreen = true;
		for (int i = 0; i < this.cooldownTicks.length; ++i) {
			if (this.cooldownTicks[i] > 0) {
				--this.cooldownTicks[i];
			}
		}
		if (this.sprites[4] != null) {
			switch (this.sprites[4][0].stats[1]) {
				case 12: {
					// Group 4's leader fires into the first idle shot slot only while it is in
					// state 12 showing frame 32. Each group 6 actor fires in state 11 or 12 on
					// frame 10.
					if (this.sprites[4][0].stats[20] == 32 && this.sprites[27] != null) {
						for (int i = 0; i < this.sprites[27].length; ++i) {
							if (this.sprites[27][i].stats[1] == 6) {
								this.spawnShot(27, i, 4, 0);
								break;
							}
						}
					}
					break;
				}
			}
		}
		if (this.sprites[6] != null) {
			for (int i = 0; i < this.sprites[6].length; ++i) {
				switch (this.sprites[6][i].stats[1]) {
					case 11:
					case 12: {
						if (this.sprites[6][i].stats[20] == 10 && this.sprites[27] != null) {
							for (int j = 0; j < this.sprites[27].length; ++j) {
								if (this.sprites[27][j].stats[1] == 6) {
									this.spawnShot(27, j, 6, i);
									break;
								}
							}
						}
						break;
					}
				}
			}
		}
		// Every active actor of group 36 copies the leader's state. The leader's state then
		// switches group 49 between states 0/1 and 11/12.
		if (this.sprites[36] != null && this.sprites[36][0].stats[1] != 6) {
			for (int i = 1; i < this.sprites[36].length; ++i) {
				if (this.sprites[36][i].stats[1] != 6) {
					this.sprites[36][i].stats[1] = this.sprites[36][0].stats[1];
				}
			}
			// When the leader is in state 1 or 11, actors of group 49 with stats[23] = 0 go to 0/1
			// and the rest go to 11/12. When the leader is in state 0 or 12, the roles swap. Any
			// other leader state leaves group 49 alone.
			if (this.sprites[36][0].stats[1] != 0 && this.sprites[36][0].stats[1] != 12) {
				if (this.sprites[36][0].stats[1] == 1 || this.sprites[36][0].stats[1] == 11) {
					for (int i = 0; i < this.sprites[49].length; ++i) {
						if (this.sprites[49][i].stats[1] != 6) {
							if (this.sprites[49][i].stats[23] == 0) {
								if (this.sprites[49][i].stats[1] == 11) {
									this.sprites[49][i].stats[1] = 0;
								}
								else if (this.sprites[49][i].stats[1] == 12) {
									this.sprites[49][i].stats[1] = 1;
								}
							}
							else if (this.sprites[49][i].stats[1] == 0) {
								this.sprites[49][i].stats[1] = 11;
							}
							else if (this.sprites[49][i].stats[1] == 1) {
								this.sprites[49][i].stats[1] = 12;
							}
						}
					}
				}
			}
			else {
				for (int i = 0; i < this.sprites[49].length; ++i) {
					if (this.sprites[49][i].stats[1] != 6) {
						if (this.sprites[49][i].stats[23] == 1) {
							if (this.sprites[49][i].stats[1] == 11) {
								this.sprites[49][i].stats[1] = 0;
							}
							else if (this.sprites[49][i].stats[1] == 12) {
								this.sprites[49][i].stats[1] = 1;
							}
						}
						else if (this.sprites[49][i].stats[1] == 0) {
							this.sprites[49][i].stats[1] = 11;
						}
						else if (this.sprites[49][i].stats[1] == 1) {
							this.sprites[49][i].stats[1] = 12;
						}
					}
				}
			}
		}
		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null) {
				for (int j = 0; j < this.sprites[i].length; ++j) {
					if (this.sprites[i][j].inRange && this.sprites[i][j].stats[1] != 6) {
						// stats[19] counts ticks in the current state for everyone except the
						// companion groups. The movement tables use it as their row index.
						if (i < 40 || i > 43) {
							++this.sprites[i][j].stats[19];
						}
						if (i > 0) {
							if (this.sprites[i][j].stats[21] > 0) {
								--this.sprites[i][j].stats[21];
							}
							switch (this.sprites[i][j].stats[1]) {
								case 0: {
									this.sprites[i][j].airborne = false;
									this.sprites[i][j].stats[17] = 0;
									this.sprites[i][j].stats[16] = 0;
									this.sprites[i][j].setAcceleration(0);
									this.sprites[i][j].setGravity(0);
									// An actor in state 0 with no health left gets stats[15] = 4.
									if (this.sprites[i][j].stats[5] <= 0) {
										this.sprites[i][j].stats[15] = 4;
									}
									switch (this.sprites[i][j].stats[0]) {
										case 50: {
											// A group 50 actor waits 10 ticks in state 0, then
											// moves to state 1 when stats[23] is 1 or 2, or to
											// state 13 otherwise.
											if (this.sprites[i][j].stats[19] >= 10) {
												switch (this.sprites[i][j].stats[23]) {
													case 1:
													case 2: {
														this.sprites[i][j].stats[1] = 1;
														break;
													}
													default: {
														this.sprites[i][j].stats[1] = 13;
														break;
													}
												}
											}
											break;
										}
									}
									break;
								}
								case 1: {
									switch (this.sprites[i][j].stats[0]) {
										case 4: {
											this.sprites[i][j].stats[16] = 3;
											break;
										}
										case 5:
										case 6:
										case 7:
										case 8:
										case 9:
										case 12: {
											this.sprites[i][j].stats[16] = 3;
											final Actor walker = this.sprites[i][j];
											// A walker patrols stats[13] tiles from baseX. Facing
											// 0, the range runs left from baseX (or from baseX
											// itself when stats[23] is 1). Facing 1, it runs right
											// from baseX when stats[23] is 1, and otherwise ends
											// at baseX. Leaving the range, or meeting one of the
											// listed tileUnderFoot values, puts the walker in state 7
											// with its counters reset. For example, with stats[13]
											// = 3, tile width 16 and baseX = 400, a walker facing
											// 0 turns at x = 352.
											if (walker.game.screenState != 4) {
												if (walker.stats[2] == 0) {
													if (walker.stats[13] == 0 || walker.stats[11] > walker.baseX + ((walker.stats[23] == 1) ? 0 : (-walker.stats[13] * walker.map.tileWidth))) {
														if (walker.tileUnderFoot != 0 && walker.tileUnderFoot != 12 && walker.tileUnderFoot != 22 && walker.tileUnderFoot != 38) {
															break;
														}
														walker.stats[16] = 0;
														walker.stats[19] = 0;
														walker.stats[1] = 7;
														walker.stats[18] = 0;
														break;
													}
												}
												else if ((walker.stats[13] == 0 || walker.stats[11] < walker.baseX + ((walker.stats[23] == 1) ? (walker.stats[13] * walker.map.tileWidth) : 0)) && (walker.stats[0] >= 23 || walker.stats[11] + walker.stats[3] < (walker.map.mapColumnCounts[walker.map.currentMap] - 1) * walker.map.tileWidth) && walker.tileUnderFoot != 15 && walker.tileUnderFoot != 24 && walker.tileUnderFoot != 39) {
													break;
												}
												walker.stats[16] = 0;
												walker.stats[19] = 0;
												walker.stats[1] = 7;
												walker.stats[18] = 0;
											}
											break;
										}
										case 27: {
											this.sprites[i][j].stats[16] = 10;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].setGravity(0);
											break;
										}
										case 32:
										case 33:
										case 36:
										case 37:
										case 44:
										case 45:
										case 49:
										case 52:
										case 53:
										case 55:
										case 64:
										case 65: {
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].setAcceleration(0);
											this.sprites[i][j].setGravity(0);
											break;
										}
										case 40:
										case 41:
										case 42:
										case 43: {
											break;
										}
										case 50: {
											this.sprites[i][j].airborne = true;
											this.sprites[i][j].stats[17] = -4;
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].setTravelEnd(11);
											break;
										}
										default: {
											this.sprites[i][j].stats[16] = 3;
											break;
										}
									}
									break;
								}
								case 2: {
									this.sprites[i][j].airborne = true;
									if (this.sprites[i][j].stats[0] < 24 && this.sprites[i][j].stats[19] < this.fallTable.length) {
										this.sprites[i][j].stats[16] = -this.fallTable[this.sprites[i][j].stats[19]][0];
										this.sprites[i][j].stats[17] = this.fallTable[this.sprites[i][j].stats[19]][1];
									}
									break;
								}
								case 3: {
									this.sprites[i][j].airborne = true;
									if (this.sprites[i][j].stats[0] < 24 && this.sprites[i][j].stats[19] < this.jumpTable.length) {
										this.sprites[i][j].stats[16] = -this.jumpTable[this.sprites[i][j].stats[19]][0];
										this.sprites[i][j].stats[17] = this.jumpTable[this.sprites[i][j].stats[19]][1];
									}
									break;
								}
								case 4: {
									this.sprites[i][j].airborne = true;
									if (this.sprites[i][j].stats[0] < 24 && this.sprites[i][j].stats[19] < this.walkTable.length) {
										this.sprites[i][j].stats[16] = -this.walkTable[this.sprites[i][j].stats[19]][0];
										this.sprites[i][j].stats[17] = this.walkTable[this.sprites[i][j].stats[19]][1];
									}
									break;
								}
								case 5: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4: {
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].setGravity(0);
											break;
										}
										default: {
											this.sprites[i][j].stats[16] = 0;
											break;
										}
									}
									break;
								}
								case 6: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4: {
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].stats[16] = 0;
											break;
										}
										default: {
											this.sprites[i][j].stats[16] = 0;
											break;
										}
									}
									break;
								}
								case 7: {
									this.sprites[i][j].stats[17] = 0;
									this.sprites[i][j].stats[16] = 0;
									this.sprites[i][j].setAcceleration(0);
									this.sprites[i][j].setGravity(0);
									break;
								}
								case 8: {
									// State 8 reverses the direction between 0 and 1 and goes
									// straight back to state 0.
									++this.sprites[i][j].stats[2];
									this.sprites[i][j].stats[2] %= 2;
									this.sprites[i][j].stats[19] = 0;
									this.sprites[i][j].stats[16] = 0;
									this.sprites[i][j].stats[17] = 0;
									this.sprites[i][j].setAcceleration(0);
									this.sprites[i][j].setGravity(0);
									this.sprites[i][j].stats[1] = 0;
									break;
								}
								case 10: {
									this.sprites[i][j].stats[16] = 0;
									this.sprites[i][j].stats[17] = 0;
									break;
								}
								case 11: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4:
										case 6:
										case 36:
										case 37:
										case 49: {
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].setAcceleration(0);
											this.sprites[i][j].setGravity(0);
											break;
										}
										case 12: {
											if (this.sprites[i][j].stats[20] >= 12) {
												this.sprites[i][j].stats[16] = 8;
												break;
											}
											this.sprites[i][j].stats[16] = 0;
											break;
										}
										case 48:
										case 50: {
											this.sprites[i][j].airborne = true;
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].setGravity(0);
											// Group 48 and 50 actors in state 11 wait 10 ticks,
											// then move to state 12 when stats[23] is 1 or 2, or
											// to state 14 otherwise.
											if (this.sprites[i][j].stats[19] >= 10) {
												switch (this.sprites[i][j].stats[23]) {
													case 1:
													case 2: {
														this.sprites[i][j].stats[1] = 12;
														break;
													}
													default: {
														this.sprites[i][j].stats[1] = 14;
														break;
													}
												}
											}
											break;
										}
										default: {
											this.sprites[i][j].stats[16] = 0;
											break;
										}
									}
									break;
								}
								case 12: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4:
										case 6:
										case 12:
										case 36:
										case 37: {
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].setAcceleration(0);
											this.sprites[i][j].setGravity(0);
											break;
										}
										case 48:
										case 50: {
											this.sprites[i][j].airborne = true;
											this.sprites[i][j].stats[17] = 4;
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].setTravelEnd(0);
											break;
										}
									}
									break;
								}
								case 13: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4:
										case 6: {
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].setAcceleration(0);
											this.sprites[i][j].setGravity(0);
											break;
										}
										case 48:
										case 50: {
											this.sprites[i][j].airborne = true;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].stats[16] = -4;
											this.sprites[i][j].setTravelEnd(11);
											break;
										}
									}
									break;
								}
								case 14: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4:
										case 5: {
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].stats[17] = 0;
											break;
										}
										case 48:
										case 50: {
											this.sprites[i][j].airborne = true;
											this.sprites[i][j].stats[17] = 0;
											this.sprites[i][j].stats[16] = 4;
											this.sprites[i][j].setTravelEnd(0);
											break;
										}
									}
									break;
								}
								case 15: {
									this.sprites[i][j].airborne = true;
									if (this.sprites[i][j].stats[17] > 16) {
										this.sprites[i][j].setGravity(0);
										break;
									}
									this.sprites[i][j].setGravity(4);
									break;
								}
								case 16: {
									this.sprites[i][j].airborne = true;
									if (this.sprites[i][j].stats[17] > 16) {
										this.sprites[i][j].setGravity(0);
										break;
									}
									this.sprites[i][j].setGravity(4);
									break;
								}
								case 17: {
									this.sprites[i][j].stats[16] = 0;
									this.sprites[i][j].stats[17] = 0;
									this.sprites[i][j].setAcceleration(0);
									this.sprites[i][j].setGravity(0);
									this.sprites[i][j].airborne = false;
									break;
								}
								case 18: {
									switch (this.sprites[i][j].stats[0]) {
										case 1:
										case 4: {
											this.sprites[i][j].stats[16] = 0;
											this.sprites[i][j].stats[17] = 0;
											break;
										}
									}
									break;
								}
								case 19:
								case 20:
								case 21:
								case 22:
								case 23: {
									this.sprites[i][j].stats[16] = 0;
									this.sprites[i][j].stats[17] = 0;
									break;
								}
							}
							// A grounded actor never keeps vertical motion.
							if (!this.sprites[i][j].airborne) {
								this.sprites[i][j].stats[17] = 0;
								this.sprites[i][j].setGravity(0);
							}
							// The order matters: moveVertically, then the health copy, then
							// moveHorizontally, then animateSprite. The frame checks below read the
							// stats[20] that animateSprite has just set.
							this.sprites[i][j].moveVertically();
							final Actor actor = this.sprites[i][j];
							actor.stats[29] = actor.stats[5];
							this.sprites[i][j].moveHorizontally();
							this.animateSprite(i, j);
							if (this.game.screenState != 4 && null != this.sprites[i][j].anim) {
								final AnimState anim;
								switch ((anim = this.sprites[i][j].anim).owner.stats[1]) {
									case 0:
									case 1: {
										// Types below 22 in state 0 or 1 with no hit on flag 3
										// switch to state 16 with their motion stopped.
										if (anim.owner.stats[0] < 22 && !anim.owner.checkTerrain(3)) {
											anim.owner.stats[16] = 0;
											anim.owner.stats[17] = 0;
											anim.owner.setGravity(0);
											anim.owner.stats[1] = 16;
										}
										break;
									}
									case 2:
									case 3:
									case 4: {
										anim.owner.checkTerrain((anim.owner.stats[2] == 0) ? 1 : 0);
										break;
									}
									case 9: {
										if (anim.owner.checkTerrain(3)) {
											anim.owner.stats[16] = 0;
											anim.owner.stats[17] = 0;
											anim.owner.setGravity(0);
										}
										else {
											anim.owner.setGravity(4);
										}
										anim.owner.checkTerrain(anim.owner.stats[2]);
										break;
									}
									case 16: {
										if (anim.owner.checkTerrain(3)) {
											anim.owner.stats[16] = 0;
											anim.owner.stats[17] = 0;
											anim.owner.setGravity(0);
											anim.owner.stats[1] = 0;
										}
										anim.owner.checkTerrain(anim.owner.stats[2]);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		this.updateEnemies();
		// Second pass, run after culling. Each actor in range moves through its AnimState, takes
		// any state change that AnimState raised, and stores its position in stats[30] and
		// stats[31].
		for (int i = 1; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null && (i < 40 || i > 43)) {
				for (int j = 0; j < this.sprites[i].length; ++j) {
					if (this.sprites[i][j].inRange && this.sprites[i][j].stats[1] != 6) {
						switch (i) {
							case 27:
							case 30:
							case 32:
							case 33:
							case 44:
							case 45: {
								this.sprites[i][j].anim.move(-1, 0);
								break;
							}
							case 37:
							case 40:
							case 41:
							case 48:
							case 49:
							case 50: {
								break;
							}
							default: {
								// In screenState 4 only groups above 23 keep moving.
								if (this.game.screenState != 4 || i > 23) {
									this.sprites[i][j].anim.move(0, 0);
								}
								break;
							}
						}
						if (this.sprites[i][j].anim != null && this.sprites[i][j].anim.changed) {
							this.sprites[i][j].stats[1] = this.sprites[i][j].anim.nextState;
							this.sprites[i][j].anim.changed = false;
						}
						this.sprites[i][j].stats[30] = this.sprites[i][j].stats[11];
						this.sprites[i][j].stats[31] = this.sprites[i][j].stats[12];
					}
					if (this.sprites[i][j].stats[1] == 6) {
						switch (i) {
							case 4: {
								// When group 4's actor is idle with no health in screenState 2,
								// stats[19] counts up. At 20 the ending sequence starts and
								// screenState becomes 4. Setting stats[19] to 21 makes this happen
								// only once.
								if (this.sprites[i][j].stats[5] <= 0 && this.sprites[i][j].stats[5] <= 0 && this.game.screenState == 2) {
									++this.sprites[i][j].stats[19];
								}
								if (this.sprites[i][j].stats[19] == 20) {
									this.game.ending.frame = 0;
									this.game.screenState = 4;
									this.game.screen.screenState = 0;
									this.game.ending.values[0] = 1;
									this.game.ending.phaseFrames = 0;
									this.game.ending.phase = 0;
									this.sprites[i][j].stats[19] = 21;
								}
								break;
							}
						}
					}
				}
			}
		}
		if (this.sprites[0] != null) {
			// while standing on another sprite the player rides along with it
			if (this.sprites[0][0].riding) {
				if (this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[1] != 6) {
					// The player's y is set to the ridden actor's y plus the value
					// frames[frame][1][1] of that actor's current frame. The player's x also moves
					// by the ridden actor's stats[16] in that actor's facing direction.
					this.sprites[0][0].stats[12] = this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[12] + this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].frames[this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[20]][1][1];
					if (this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[16] != 0) {
						if (this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[2] == 0) {
							this.sprites[0][0].stats[11] -= this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[16];
						}
						else {
							this.sprites[0][0].stats[11] += this.sprites[this.sprites[0][0].rideGroup][this.sprites[0][0].rideSlot].stats[16];
						}
					}
				}
				else {
					this.sprites[0][0].riding = false;
				}
			}
			this.updateSpriteState(0, 0);
			this.sprites[0][0].moveHorizontally();
			this.sprites[0][0].moveVertically();
			// The sign of stats[17] + gravity picks the vertical test. A positive sum checks
			// groups[2] for something to stand on (direction value 3) and locks onto the first
			// hit, then tests groups[0] in the player's facing. A negative sum tests groups[1]
			// with direction value 2. The lock ends the groups[2] scan; elsewhere a break only ends
			// the scan of one group. Any effect of a hit happens inside checkHit.
			if (this.ai.player.stats[17] + this.ai.player.gravity > 0) {
				if (!this.ai.player.riding) {
					for (int i = 0; i < this.ai.groups[2].length && !this.ai.player.riding; ++i) {
						if (this.ai.actors[this.ai.groups[2][i]] != null) {
							for (int j = 0; j < this.ai.actors[this.ai.groups[2][i]].length; ++j) {
								if (this.ai.actors[this.ai.groups[2][i]][j].onScreen && this.ai.player.checkHit(this.ai.actors[this.ai.groups[2][i]][j], 3, this.ai.actors[this.ai.groups[2][i]][j].frames[this.ai.actors[this.ai.groups[2][i]][j].stats[20]][1])) {
									this.ai.player.riding = true;
									this.ai.player.rideSlot = j;
									this.ai.player.rideGroup = this.ai.groups[2][i];
									break;
								}
							}
						}
					}
				}
				else if (this.ai.player.riding && (!this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot].onScreen || !this.ai.player.checkHit(this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot], 3, this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot].frames[this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot].stats[20]][1]))) {
					this.ai.player.riding = false;
				}
				for (int i = 0; i < this.ai.groups[0].length; ++i) {
					if (this.ai.actors[this.ai.groups[0][i]] != null) {
						for (int j = 0; j < this.ai.actors[this.ai.groups[0][i]].length; ++j) {
							if (this.ai.actors[this.ai.groups[0][i]][j].onScreen && this.ai.player.checkHit(this.ai.actors[this.ai.groups[0][i]][j], this.ai.player.stats[2], this.ai.actors[this.ai.groups[0][i]][j].frames[this.ai.actors[this.ai.groups[0][i]][j].stats[20]][1])) {
								break;
							}
						}
					}
				}
			}
			else if (this.ai.player.stats[17] + this.ai.player.gravity < 0) {
				for (int i = 0; i < this.ai.groups[1].length; ++i) {
					if (this.ai.actors[this.ai.groups[1][i]] != null) {
						for (int j = 0; j < this.ai.actors[this.ai.groups[1][i]].length; ++j) {
							if (this.ai.actors[this.ai.groups[1][i]][j].onScreen && this.ai.player.checkHit(this.ai.actors[this.ai.groups[1][i]][j], 2, this.ai.actors[this.ai.groups[1][i]][j].frames[this.ai.actors[this.ai.groups[1][i]][j].stats[20]][1])) {
								break;
							}
						}
					}
				}
			}
			// Any horizontal motion also ends a ride that no longer overlaps, then tests groups[0]
			// in the facing direction.
			if (this.ai.player.stats[16] + this.ai.player.acceleration != 0) {
				if (this.ai.player.riding && (!this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot].onScreen || !this.ai.player.checkHit(this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot], 3, this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot].frames[this.ai.actors[this.ai.player.rideGroup][this.ai.player.rideSlot].stats[20]][1]))) {
					this.ai.player.riding = false;
				}
				for (int i = 0; i < this.ai.groups[0].length; ++i) {
					if (this.ai.actors[this.ai.groups[0][i]] != null) {
						for (int j = 0; j < this.ai.actors[this.ai.groups[0][i]].length; ++j) {
							if (this.ai.actors[this.ai.groups[0][i]][j].onScreen && this.ai.player.checkHit(this.ai.actors[this.ai.groups[0][i]][j], this.ai.player.stats[2], this.ai.actors[this.ai.groups[0][i]][j].frames[this.ai.actors[this.ai.groups[0][i]][j].stats[20]][1])) {
								break;
							}
						}
					}
				}
			}
			this.ai.apply();
			this.sprites[0][0].stats[30] = this.sprites[0][0].stats[11];
			this.sprites[0][0].stats[31] = this.sprites[0][0].stats[12];
			// The camera redraws every tick while the player is on the ground or riding.
			if (!this.sprites[0][0].airborne || this.sprites[0][0].riding) {
				this.camera.needsRedraw = true;
			}
			// A player in state 6 waits 15 ticks. With no health left, the game is saved (failures
			// only print) and the game moves to screenState 3 with sub-state 23. Otherwise the
			// player goes back to state 0.
			if (this.sprites[0][0].stats[1] == 6) {
				if (this.sprites[0][0].stats[19] < 30) {
					++this.sprites[0][0].stats[19];
				}
				if (this.sprites[0][0].stats[19] >= 15) {
					if (this.sprites[0][0].stats[5] <= 0) {
						this.game.screen.eventPhase = 1;
						this.game.screen.eventTimer = 0;
						try {
							this.game.saveGame();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						this.game.screenState = 3;
						this.game.screen.screenState = 23;
					}
					else {
						this.sprites[0][0].stats[1] = 0;
					}
				}
			}
		}
		// The player is animated only after all of its logic has run, so frame checks in the next
		// tick see this tick's frame.
		this.animateSprite(0, 0);
		if (this.sprites[0] != null) {
			this.sprites[40 + this.weaponIndex][0].stats[2] = this.sprites[0][0].stats[2];
			this.sprites[40 + this.weaponIndex][0].stats[1] = this.sprites[0][0].stats[1];
			this.sprites[40 + this.weaponIndex][0].stats[11] = this.sprites[0][0].stats[11];
			this.sprites[40 + this.weaponIndex][0].stats[12] = this.sprites[0][0].stats[12];
			// The first idle slot of group 45 is launched on frame 10 of state 24 or frame 23 of
			// state 26. It is placed 50 to the left or 40 to the right of the player, depending on
			// facing, and 15 lower.
			switch (this.sprites[0][0].stats[1]) {
				case 24: {
					if (this.sprites[0][0].stats[20] == 10 && this.sprites[45] != null) {
						for (int i = 0; i < this.sprites[45].length; ++i) {
							if (this.sprites[45][i].stats[1] == 6) {
								this.sprites[45][i].stats[1] = 0;
								this.sprites[45][i].stats[20] = 0;
								this.sprites[45][i].stats[2] = this.sprites[0][0].stats[2];
								this.sprites[45][i].stats[11] = this.sprites[0][0].stats[11] + ((this.sprites[0][0].stats[2] == 0) ? -50 : 40);
								this.sprites[45][i].stats[12] = this.sprites[0][0].stats[12] + 15;
								break;
							}
						}
					}
					break;
				}
				case 26: {
					if (this.sprites[0][0].stats[20] == 23 && this.sprites[45] != null) {
						for (int i = 0; i < this.sprites[45].length; ++i) {
							if (this.sprites[45][i].stats[1] == 6) {
								this.sprites[45][i].stats[1] = 0;
								this.sprites[45][i].stats[20] = 0;
								this.sprites[45][i].stats[2] = this.sprites[0][0].stats[2];
								this.sprites[45][i].stats[11] = this.sprites[0][0].stats[11] + ((this.sprites[0][0].stats[2] == 0) ? -50 : 40);
								this.sprites[45][i].stats[12] = this.sprites[0][0].stats[12] + 15;
								break;
							}
						}
					}
					break;
				}
			}
		}
		if (this.sprites[0] != null) {
			this.ai.update();
		}
	}
	
	/**
	 * Draws the groups in the order given, so later groups cover earlier ones. Each on-screen
	 * actor is drawn part by part from partTables for its current frame. The image-id row of each
	 * part gives the source rectangle and chooses effectImages[0] or spriteImages. Positions are
	 * shifted by -viewX and -viewY.
	 */
	public final void drawSprites(final int[] groups) {
		for (int i = 0; i < groups.length; ++i) {
			if (this.sprites[groups[i]] != null) {
				for (int j = 0; j < this.sprites[groups[i]].length; ++j) {
					if (this.sprites[groups[i]][j].onScreen) {
						for (int k = 0; k < this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]].length; ++k) {
							// the player is skipped on every third tick of stats[21] (flicker)
							if (((groups[i] > 0 && this.sprites[groups[i]][j].stats[1] != 5) || groups[i] != 0 || this.sprites[groups[i]][j].stats[21] % 3 != 2) && (groups[i] < 1 || this.sprites[groups[i]][j].stats[1] != 6)) {
								// Facing 0 mirrors each part from the right edge: x + width -
								// clipW - offset. For example, with x = 100, width 33, clipW = 20
								// and offset 5 the part is drawn at 108. Facing 1 uses x + offset,
								// which here is 105. For facings 4 to 7, clipH replaces clipW.
								if (this.sprites[groups[i]][j].stats[2] == 0) {
									this.setFacing(0, this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][3]);
									this.setClipRect(this.animData.imageRects[groups[i]][this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][0]]);
									this.spriteSet = groups[i];
									if (this.animData.imageRects[groups[i]][this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][0]][0] != 0) {
										if (this.drawTransform == 4 || this.drawTransform == 7 || this.drawTransform == 5 || this.drawTransform == 6) {
											this.game.drawImageRegion(this.effectImages[0], this.clipX, this.clipY, this.clipW, this.clipH, this.sprites[groups[i]][j].stats[11] + this.sprites[groups[i]][j].stats[3] - this.clipH - this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][1], this.sprites[groups[i]][j].stats[12] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][2], 0, this.drawTransform, -this.camera.x, -this.camera.y);
										}
										else {
											this.game.drawImageRegion(this.effectImages[0], this.clipX, this.clipY, this.clipW, this.clipH, this.sprites[groups[i]][j].stats[11] + this.sprites[groups[i]][j].stats[3] - this.clipW - this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][1], this.sprites[groups[i]][j].stats[12] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][2], 0, this.drawTransform, -this.camera.x, -this.camera.y);
										}
									}
									else if (this.drawTransform == 4 || this.drawTransform == 7 || this.drawTransform == 5 || this.drawTransform == 6) {
										this.game.drawImageRegion(this.spriteImages[this.spriteSet], this.clipX, this.clipY, this.clipW, this.clipH, this.sprites[groups[i]][j].stats[11] + this.sprites[groups[i]][j].stats[3] - this.clipH - this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][1], this.sprites[groups[i]][j].stats[12] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][2], 0, this.drawTransform, -this.camera.x, -this.camera.y);
									}
									else {
										this.game.drawImageRegion(this.spriteImages[this.spriteSet], this.clipX, this.clipY, this.clipW, this.clipH, this.sprites[groups[i]][j].stats[11] + this.sprites[groups[i]][j].stats[3] - this.clipW - this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][1], this.sprites[groups[i]][j].stats[12] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][2], 0, this.drawTransform, -this.camera.x, -this.camera.y);
									}
								}
								else {
									this.setFacing(1, this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][3]);
									this.setClipRect(this.animData.imageRects[groups[i]][this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][0]]);
									this.spriteSet = groups[i];
									if (this.animData.imageRects[groups[i]][this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][0]][0] != 0) {
										this.game.drawImageRegion(this.effectImages[0], this.clipX, this.clipY, this.clipW, this.clipH, this.sprites[groups[i]][j].stats[11] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][1], this.sprites[groups[i]][j].stats[12] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][2], 0, this.drawTransform, -this.camera.x, -this.camera.y);
									}
									else {
										this.game.drawImageRegion(this.spriteImages[this.spriteSet], this.clipX, this.clipY, this.clipW, this.clipH, this.sprites[groups[i]][j].stats[11] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][1], this.sprites[groups[i]][j].stats[12] + this.animData.partTables[groups[i]][this.sprites[groups[i]][j].stats[20]][k][2], 0, this.drawTransform, -this.camera.x, -this.camera.y);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}

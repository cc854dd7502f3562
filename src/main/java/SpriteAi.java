import java.util.Random;

/**
 * The hero's terrain checks, the state exits EntityList never makes, and damage to the hero.
 *
 * Tables (from /Sprite/sprai.pak, plain integer rows):
 * <ul>
 * <li>frameTable (Enemy0_2): the hero's attack boxes {state, dx, dy, w, h, percent[, first tick]},
 * read by the
 * enemies' AnimState for attacker group 41 (box from the hero's left edge, mirrored when he faces
 * left, and from his feet; percent of his attack).</li>
 * <li>hitTable (Enemy0_3): hazards without an attack table of their own {group, state, dx, dy, w,
 * h, damage}: an actor of that group in that state hurts the hero with that box.</li>
 * </ul>
 * The groups in groupIds hurt the hero with the attack boxes of their AnimState.frames
 * ({state, dx, dy, w, h, percent of their params[0], optional first active tick in the state}) or
 * with the hitTable rows.
 */
public final class SpriteAi {
	Actor player;
	Actor[][] actors;
	int[][] groups;
	int[] groupIds;
	int[][] frameTable;
	int[][] hitTable;
	int[] interruptibleStates;
	private Random random;

	/** Ticks the hero flickers (cannot be hurt) after a hit. */
	private static final int FLICKER = 20;
	/** The hero's hurt state. */
	private static final int HURT = 2;

	public SpriteAi(Actor hero, Actor[][] sprites, Random random) {
		this.player = hero;
		this.actors = sprites;
		this.random = random;
		this.groups = new int[][] { {}, {}, { 50, 48 } };
	}

	/**
	 * Runs after the hero has moved and the platform scans: ground, walls and ceiling, then the
	 * state exits: landing (15, 16, 35 to 17, hurt 2 to 0, or to 6 without HP), leaving the ground
	 * (0, 1, 17 to 16), 17 back to 0 after its loop, attacks and skills back to 0 after one loop.
	 */
	public final void apply() {
		Actor p = this.player;
		int s = p.stats[1];
		// the charge (action 8) lock wears off
		if (p.stats[24] > 0 && s != 22) {
			p.stats[24]--;
		}
		// walls first (they keep the feet and head out of a wall's tiles), then ceiling and ground
		if (p.stats[16] != 0) {
			p.checkTerrain(p.stats[16] > 0 ? p.stats[2] : 1 - p.stats[2]);
		}
		boolean rising = p.airborne && p.stats[17] < 0;
		if (rising) {
			p.checkTerrain(2);
		}
		boolean ground = p.riding || (!rising && p.checkTerrain(3));
		boolean dead = p.stats[5] <= 0;
		switch (s) {
		case 0:
		case 1:
			if (!ground) {
				toAir(p);
			} else if (dead) {
				land(p, 6);
			}
			break;
		case HURT:
			if (ground && p.stats[19] >= 2 && p.stats[17] >= 0) {
				land(p, dead ? 6 : 0);
			}
			break;
		case 15:
		case 16:
		case 35:
			if (ground && p.stats[17] >= 0) {
				land(p, dead ? 6 : 17);
			}
			break;
		case 17:
			if (!ground) {
				toAir(p);
			} else if (dead) {
				land(p, 6);
			} else if (p.stats[18] >= 1) {
				land(p, 0);
			}
			break;
		case 6:
			if (p.airborne && ground && p.stats[17] >= 0) {
				p.stats[17] = 0;
				p.stats[16] = 0;
				p.airborne = false;
				p.gravity = 0;
			}
			break;
		default:
			if ((s >= 11 && s <= 14) || (s >= 18 && s <= 34)) {
				if (p.airborne) {
					// a dash or an air attack touching down; this also ends 29's hold on frame 42
					if (ground && p.stats[17] >= 0) {
						p.stats[17] = 0;
						p.airborne = false;
					}
				} else if (!ground) {
					p.airborne = true;
					p.gravity = 4;
				}
				if (p.stats[18] >= 1) {
					if (dead && ground) {
						land(p, 6);
					} else if (p.airborne && !ground) {
						toAir(p);
					} else {
						land(p, 0);
					}
				}
			}
			break;
		}
	}

	/**
	 * Damage to the hero, after EntityList copied his stats[29] = stats[5] this tick: the first
	 * actor of groupIds whose attack box (or hitTable hazard box) overlaps his body hurts him,
	 * once per flicker (stats[21]). A shot that hits goes idle. From the states in
	 * interruptibleStates, or without HP left, he is knocked back (state 2); without HP he ends in
	 * state 6 on landing.
	 */
	public final void update() {
		Actor p = this.player;
		if (p.stats[1] == 6 || p.stats[5] <= 0 || p.stats[21] > 0) {
			return;
		}
		int[] body = AnimState.bodyBox(p);
		for (int i = 0; i < this.groupIds.length; i++) {
			int g = this.groupIds[i];
			if (this.actors[g] == null) {
				continue;
			}
			for (int j = 0; j < this.actors[g].length; j++) {
				Actor e = this.actors[g][j];
				if (e.stats[1] == 6 || !e.onScreen || e.stats[5] <= 0) {
					continue;
				}
				boolean hit = false;
				int damage = 0;
				if (e.anim != null) {
					int[] row = AnimState.row(e.anim.frames, e.stats[1]);
					if (row != null && row.length >= 6 && (row.length < 7 || e.stats[19] >= row[6])
							&& AnimState.overlap(AnimState.place(e, row[1], row[2], row[3], row[4]), body)) {
						hit = true;
						damage = e.params[0] * row[5] / 100 - p.params[1];
					}
				}
				if (!hit && this.hitTable != null) {
					for (int k = 0; k < this.hitTable.length; k++) {
						int[] row = this.hitTable[k];
						if (row != null && row.length >= 7 && row[0] == g && row[1] == e.stats[1]
								&& AnimState.overlap(AnimState.place(e, row[2], row[3], row[4], row[5]), body)) {
							hit = true;
							damage = row[6] - p.params[1];
							break;
						}
					}
				}
				if (hit) {
					hurt(p, e, g, damage < 1 ? 1 : damage);
					return;
				}
			}
		}
	}

	private void hurt(Actor p, Actor e, int g, int damage) {
		p.stats[5] -= damage;
		if (p.stats[5] < 0) {
			p.stats[5] = 0;
		}
		p.stats[21] = FLICKER;
		if (g == 27) {
			e.stats[1] = 6;
			e.stats[18] = 0;
			e.stats[19] = 0;
		}
		if (p.stats[5] <= 0 || interruptible(p.stats[1])) {
			// face the attacker, so the hurt table pushes the hero away from it
			if (g == 27) {
				p.stats[2] = 1 - e.stats[2];
			} else {
				p.stats[2] = e.stats[11] + e.stats[3] / 2 > p.stats[11] + p.stats[3] / 2 ? 1 : 0;
			}
			p.stats[1] = HURT;
			p.stats[18] = 0;
			p.stats[19] = 0;
			p.stats[16] = 0;
			p.riding = false;
			p.airborne = true;
			p.gravity = 4;
		}
	}

	private boolean interruptible(int s) {
		for (int i = 0; i < this.interruptibleStates.length; i++) {
			if (this.interruptibleStates[i] == s) {
				return true;
			}
		}
		return false;
	}

	private static void land(Actor p, int s) {
		p.stats[1] = s;
		p.stats[18] = 0;
		p.stats[19] = 0;
		p.stats[17] = 0;
		if (s != 17) {
			p.stats[16] = 0;
		}
		p.airborne = false;
		p.gravity = 0;
	}

	private static void toAir(Actor p) {
		p.stats[1] = 16;
		p.stats[18] = 0;
		p.stats[19] = 0;
		if (p.stats[17] < 0) {
			p.stats[17] = 0;
		}
		p.airborne = true;
		p.gravity = 5;
	}
}

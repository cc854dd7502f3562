import java.util.Random;

/**
 * An actor's animation and state requests: EntityList applies nextState when changed is set.
 *
 * move() runs once per tick after EntityList has copied stats[29] = stats[5], so the damage it
 * deals to its owner shows up in BattleScene the same tick. Its tables come from
 * /Sprite/sprai.pak (all rows are plain integers):
 * <ul>
 * <li>frames (Enemy&lt;g&gt;_2): for 4, 6, 12, 27 and 45 the attack boxes {state, dx, dy, w, h,
 * percent[, first tick]}: while the actor is in that state (from its first tick on, stats[19]) the
 * box (from its left edge, mirrored when it faces left, and from its feet) deals percent % of its
 * attack. For the switch 36 the toggles
 * {state, state on a hit (-1 none), state after one loop (-1 none)}.</li>
 * <li>sequences (Enemy&lt;g&gt;_1): row 0 {sight x, sight y, cooldown ticks}; rows after it
 * {attack state, min distance, max distance}, the first that fits the hero's distance is used.</li>
 * <li>hitTable (Enemy&lt;g&gt;_3): row 0 {crit chance %, crit damage %, knockable 0/1}; row 1
 * (or "-") the states in which the owner takes no damage.</li>
 * </ul>
 */
public final class AnimState {
	Actor owner;
	int[][] frames;
	int[][] sequences;
	int[][] hitTable;
	boolean changed;
	int nextState;
	private Actor[][] actors;
	private int[] attackerGroups;
	/** Per attacker slot: the attacker state that already hit the owner (-1 none). */
	private int[][] latches;
	/** Ticks before the owner may attack again. */
	private int cooldown;

	private static Random dice = new Random();

	public AnimState(Actor owner, Actor[][] actors, int[] attackerGroups) {
		this.owner = owner;
		this.actors = actors;
		this.attackerGroups = attackerGroups;
	}

	/**
	 * move(-1, 0) for shots and effects, move(0, 0) for the others: damage and knock-back from the
	 * attacker groups, then the state exits EntityList does not make.
	 */
	public final void move(int a, int b) {
		Actor o = this.owner;
		if (o.stats[1] == 6) {
			return;
		}
		if (a < 0) {
			moveShot();
			return;
		}
		takeHits();
		if (this.changed) {
			return;
		}
		if (o.stats[0] == 36) {
			int[] row = row(this.frames, o.stats[1]);
			if (row != null && row.length > 2 && row[2] >= 0 && o.stats[18] >= 1) {
				setState(row[2]);
			}
			return;
		}
		think();
	}

	/** Shots (27) end on a wall or after a long flight, effects (45) after one loop. */
	private void moveShot() {
		Actor o = this.owner;
		if (o.stats[0] == 27) {
			if (o.stats[1] != 1 || o.checkTerrain(o.stats[2]) || o.stats[19] > 60) {
				setState(6);
			}
			return;
		}
		if (o.stats[18] >= 1) {
			setState(6);
		}
	}

	/** The enemy's own decisions: idle, walk, turn, attack, recover and die. */
	private void think() {
		Actor o = this.owner;
		int s = o.stats[1];
		if (this.cooldown > 0) {
			this.cooldown--;
		}
		Actor hero = hero();
		int[] sight = this.sequences[0];
		int dx = 0;
		int dy = 0;
		boolean sees = false;
		if (hero != null) {
			dx = hero.stats[11] + hero.stats[3] / 2 - (o.stats[11] + o.stats[3] / 2);
			dy = abs(hero.stats[12] - o.stats[12]);
			sees = hero.stats[1] != 6 && hero.stats[5] > 0 && abs(dx) <= sight[0] && dy <= sight[1];
		}
		boolean ahead = o.stats[2] == 1 ? dx >= 0 : dx <= 0;
		boolean dead = o.stats[5] <= 0;
		switch (s) {
		case 0:
			if (dead) {
				setState(5);
			} else if (sees) {
				if (!ahead && abs(dx) > 4) {
					setState(8);
				} else if (startAttack(abs(dx))) {
					// attacking
				} else if (o.stats[19] >= 3 && !atLimit() && abs(dx) >= minReach()) {
					setState(1);
				}
			}
			break;
		case 1:
			if (dead) {
				setState(5);
			} else if (o.checkTerrain(o.stats[2]) || (o.tileUnderFoot == -1 && o.stats[19] > 1 && o.checkTerrain(3))) {
				// a wall or a gap ahead
				setState(7);
			} else if (!sees) {
				setState(0);
			} else if (!ahead && abs(dx) > 8) {
				setState(7);
			} else if (startAttack(abs(dx))) {
				// attacking
			} else if (atLimit() || abs(dx) < minReach()) {
				setState(0);
			}
			break;
		case 2:
		case 3:
		case 4:
			if (o.stats[17] < 0) {
				o.checkTerrain(2);
			} else if (o.stats[19] >= 2 && o.checkTerrain(3)) {
				o.stats[16] = 0;
				o.stats[17] = 0;
				o.airborne = false;
				setState(dead ? 5 : 0);
			}
			break;
		case 5:
			if (o.airborne && o.stats[17] >= 0 && o.checkTerrain(3)) {
				o.stats[17] = 0;
				o.airborne = false;
			}
			if (o.stats[18] >= 1) {
				setState(6);
			}
			break;
		case 7:
			if (dead) {
				setState(5);
			} else if (o.stats[19] >= 4) {
				setState(8);
			}
			break;
		case 11:
		case 12:
			if (o.stats[16] != 0) {
				o.checkTerrain(o.stats[2]);
			}
			if (o.stats[18] >= 1) {
				this.cooldown = sight[2];
				setState(dead ? 5 : 0);
			}
			break;
		case 15:
			if (o.stats[17] >= 0) {
				setState(16);
			}
			break;
		case 8:
		case 16:
			// EntityList turns and lands them.
			break;
		default:
			if (dead) {
				setState(5);
			} else if (s == 10 || o.stats[18] >= 1) {
				setState(0);
			}
			break;
		}
	}

	/** Starts the first attack of sequences whose distance range holds dist. */
	private boolean startAttack(int dist) {
		if (this.cooldown > 0 || this.sequences == null) {
			return false;
		}
		for (int i = 1; i < this.sequences.length; i++) {
			int[] row = this.sequences[i];
			if (row != null && row.length >= 3 && dist >= row[1] && dist <= row[2]) {
				setState(row[0]);
				return true;
			}
		}
		return false;
	}

	/** The shortest distance any of its attacks starts from: a shooter keeps this far away. */
	private int minReach() {
		int reach = 0;
		if (this.sequences != null) {
			for (int i = 1; i < this.sequences.length; i++) {
				int[] row = this.sequences[i];
				if (row != null && row.length >= 3 && (i == 1 || row[1] < reach)) {
					reach = row[1];
				}
			}
		}
		return reach;
	}

	/** True when the owner stands at the end of its patrol (or the map) in its facing. */
	private boolean atLimit() {
		Actor o = this.owner;
		int g = o.stats[0];
		int t = o.map != null && o.map.tileWidth > 0 ? o.map.tileWidth : 16;
		boolean walker = (g >= 5 && g <= 9) || g == 12;
		if (o.stats[2] == 0) {
			if (o.stats[11] <= 0) {
				return true;
			}
			return walker && o.stats[13] != 0
					&& o.stats[11] <= o.baseX + (o.stats[23] == 1 ? 0 : -o.stats[13] * t);
		}
		if (o.map != null && o.map.mapColumnCounts != null
				&& o.stats[11] + o.stats[3] >= (o.map.mapColumnCounts[o.map.currentMap] - 1) * t) {
			return true;
		}
		return walker && o.stats[13] != 0
				&& o.stats[11] >= o.baseX + (o.stats[23] == 1 ? o.stats[13] * t : 0);
	}

	/**
	 * Hits from the attacker groups: 41 is the hero's weapon while he is in an attack state (box
	 * and percent from the hero's attack table), 45 the skill effects (their own table). Each
	 * attack hits once: the attacker's state is latched until it leaves that state.
	 */
	private void takeHits() {
		Actor o = this.owner;
		if (this.attackerGroups == null || this.attackerGroups.length == 0 || this.actors == null) {
			return;
		}
		if (o.stats[0] != 36 && (o.stats[5] <= 0 || o.stats[1] == 5)) {
			return;
		}
		if (this.latches == null) {
			this.latches = new int[this.attackerGroups.length][];
		}
		int[] body = bodyBox(o);
		for (int i = 0; i < this.attackerGroups.length; i++) {
			int g = this.attackerGroups[i];
			if (g < 0 || g >= this.actors.length || this.actors[g] == null) {
				continue;
			}
			if (this.latches[i] == null || this.latches[i].length != this.actors[g].length) {
				this.latches[i] = new int[this.actors[g].length];
				for (int j = 0; j < this.latches[i].length; j++) {
					this.latches[i][j] = -1;
				}
			}
			for (int j = 0; j < this.actors[g].length; j++) {
				Actor at = this.actors[g][j];
				Actor source = g >= 40 && g <= 43 ? hero() : at;
				int[] row = attackRow(g, at);
				if (row != null && source != null && row.length > 6 && source.stats[19] < row[6]) {
					// still winding up: the latch stays as it is
					continue;
				}
				if (row == null || source == null) {
					this.latches[i][j] = -1;
					continue;
				}
				if (this.latches[i][j] == source.stats[1]) {
					continue;
				}
				int[] box = place(source, row[1], row[2], row[3], row[4]);
				if (overlap(box, body)) {
					this.latches[i][j] = source.stats[1];
					hit(source, g, row.length > 5 ? row[5] : 100);
					return;
				}
			}
		}
	}

	/** The attack row of an attacker right now, or null when it is not attacking. */
	private int[] attackRow(int g, Actor at) {
		if (g >= 40 && g <= 43) {
			Actor hero = hero();
			if (hero == null || hero.stats[5] <= 0) {
				return null;
			}
			int s = hero.stats[1];
			if (!((s >= 11 && s <= 14) || (s >= 18 && s <= 35 && s != 22))) {
				return null;
			}
			int[][] table = heroTable();
			if (table == null) {
				return new int[] { s, hero.stats[3] / 2, -hero.stats[4] + 6, 36, hero.stats[4] - 10, 100 };
			}
			return row(table, s);
		}
		if (at == null || at.stats[1] == 6 || at.anim == null) {
			return null;
		}
		return row(at.anim.frames, at.stats[1]);
	}

	/** One hit on the owner from source (the hero or a skill effect of group g). */
	private void hit(Actor source, int g, int percent) {
		Actor o = this.owner;
		Actor hero = hero();
		if (o.stats[0] == 36) {
			int[] row = row(this.frames, o.stats[1]);
			if (row != null && row.length > 1 && row[1] >= 0) {
				setState(row[1]);
			}
			return;
		}
		int[] def = this.hitTable[0];
		int attack = heroAttack(hero);
		int damage = attack * percent / 100 - o.params[1];
		if (damage < 1) {
			damage = 1;
		}
		if (guarding(o.stats[1])) {
			damage = 0;
			o.hitKind = 5;
		} else if (roll() < def[0]) {
			damage = damage * def[1] / 100;
			o.hitKind = 3;
		}
		o.stats[5] -= damage;
		if (o.stats[5] < 0) {
			o.stats[5] = 0;
		}
		if (damage == 0) {
			return;
		}
		// face the attacker, so the knock-back tables push the owner away from it
		int sourceCentre = source.stats[11] + source.stats[3] / 2;
		o.stats[2] = sourceCentre > o.stats[11] + o.stats[3] / 2 ? 1 : 0;
		int s = o.stats[1];
		if (def[2] != 0) {
			int knock = g >= 40 && g <= 43 && hero != null ? hero.params[10] : source.params[10];
			if (knock < 2 || knock > 4) {
				knock = 2;
			}
			o.airborne = true;
			setState(knock);
		} else if (o.stats[5] <= 0 && s != 16) {
			o.stats[16] = 0;
			setState(5);
		} else {
			o.stats[21] = 6;
		}
	}

	private boolean guarding(int s) {
		if (this.hitTable == null || this.hitTable.length < 2 || this.hitTable[1] == null) {
			return false;
		}
		for (int i = 0; i < this.hitTable[1].length; i++) {
			if (this.hitTable[1][i] == s) {
				return true;
			}
		}
		return false;
	}

	private int heroAttack(Actor hero) {
		if (hero == null) {
			return 1;
		}
		if (hero.stats[10] > 0) {
			return hero.stats[10];
		}
		int attack = hero.params[0];
		if (this.actors.length > 41 && this.actors[41] != null && this.actors[41][0] != null) {
			attack += this.actors[41][0].params[0];
		}
		return attack > 0 ? attack : 1;
	}

	private int[][] heroTable() {
		Actor hero = hero();
		if (hero != null && hero.game != null && hero.game.level != null && hero.game.level.ai != null) {
			return hero.game.level.ai.frameTable;
		}
		return null;
	}

	private Actor hero() {
		if (this.actors == null || this.actors.length == 0 || this.actors[0] == null || this.actors[0].length == 0) {
			return null;
		}
		return this.actors[0][0];
	}

	private void setState(int s) {
		this.nextState = s;
		this.changed = true;
		this.owner.stats[18] = 0;
		this.owner.stats[19] = 0;
	}

	/** The first row of table whose state (value 0) is s. */
	static int[] row(int[][] table, int s) {
		if (table == null) {
			return null;
		}
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null && table[i].length >= 2 && table[i][0] == s) {
				return table[i];
			}
		}
		return null;
	}

	/** {left, top, right, bottom} of a box {dx, dy, w, h} placed on an actor by its facing. */
	static int[] place(Actor a, int dx, int dy, int w, int h) {
		int left = a.stats[2] == 1 ? a.stats[11] + dx : a.stats[11] + a.stats[3] - dx - w;
		int top = a.stats[12] + dy;
		return new int[] { left, top, left + w, top + h };
	}

	/** The actor's body box: box 1 of its current frame. */
	static int[] bodyBox(Actor a) {
		int[] b = a.frames[a.stats[20]][1];
		return place(a, b[0], b[1], b[2], b[3]);
	}

	static boolean overlap(int[] p, int[] q) {
		return p[0] < q[2] && q[0] < p[2] && p[1] < q[3] && q[1] < p[3];
	}

	private static int roll() {
		return abs(dice.nextInt() % 100);
	}

	private static int abs(int v) {
		return v < 0 ? -v : v;
	}
}

import java.util.Random;

/**
 * One actor of a stage (EntityList.sprites[group][slot]): the hero, his weapon companion, enemies,
 * shots, platforms and the switch.
 *
 * Positions are in pixels: stats[11] is the left edge, stats[12] the feet (bottom), stats[3] and
 * stats[4] the width and height. Speeds are pixels per tick: stats[16] along the facing stats[2]
 * (negative = backwards), stats[17] downwards. While airborne moveVertically moves the actor
 * by stats[17] and adds gravity to it; moveHorizontally moves it by stats[16] and adds
 * acceleration to it. Terrain is the current map's tile grid (16 px cells, tile id -1 = empty)
 * tested with the inclusive solid tile-id range tileRanges[dir] (0 left, 1 right, 2 up, 3 down).
 */
public final class Actor {
	int[] stats = new int[32];
	int[] params = new int[16];
	boolean airborne;
	boolean onScreen;
	boolean inRange = true;
	boolean riding;
	boolean activated;
	int gravity;
	int acceleration;
	int tileUnderFoot = -1;
	AnimState anim;
	int baseX;
	int homeY;
	int[][][] frames;
	GameCanvas game;
	MapRenderer map;
	int rideGroup;
	int rideSlot;
	int hitKind;
	int[] bounds = new int[4];
	private Random random;
	private int[][] tileRanges;
	/** State a moving platform takes when its travel ends; -1 when no travel is running. */
	private int travelEnd = -1;

	/** Fastest fall, in pixels per tick. */
	private static final int MAX_FALL = 24;
	/** How far the feet may sink into a rider's support and still count as standing on it. */
	private static final int RIDE_SLACK = 6;

	public Actor(MapRenderer map, GameCanvas game, Random random, int[][] tileRanges) {
		this.map = map;
		this.game = game;
		this.random = random;
		this.tileRanges = tileRanges;
	}

	public final void setGravity(int value) {
		this.gravity = value;
	}

	public final void setAcceleration(int value) {
		this.acceleration = value;
	}

	public final void setPosition(int x, int y, boolean home) {
		this.stats[11] = x;
		this.stats[12] = y;
		this.stats[30] = x;
		this.stats[31] = y;
		if (home) {
			this.baseX = x;
			this.homeY = y;
			this.travelEnd = -1;
		}
		refreshBounds();
	}

	/**
	 * A moving platform (groups 48 and 50) calls this every tick of a travel state: when the
	 * travel of stats[13] tiles away from (or back to) baseX/homeY ends, moveVertically puts it
	 * in state endState.
	 */
	public final void setTravelEnd(int endState) {
		this.travelEnd = endState;
	}

	public final void link(Actor[][] actors, int[] attackerGroups) {
		this.anim = new AnimState(this, actors, attackerGroups);
	}

	/**
	 * Vertical step: while airborne the actor moves by stats[17], then gravity is added
	 * to stats[17]. A platform's travel end is handled here. stats[5] is never touched.
	 */
	public final void moveVertically() {
		if (this.airborne) {
			this.stats[12] += this.stats[17];
			this.stats[17] += this.gravity;
			if (this.stats[17] > MAX_FALL) {
				this.stats[17] = MAX_FALL;
			}
			keepInside();
		}
		if ((this.stats[0] == 48 || this.stats[0] == 50) && this.travelEnd >= 0) {
			checkTravel();
		}
		refreshBounds();
	}

	/**
	 * Horizontal step along the facing, then the actor is kept inside the map, and tileUnderFoot
	 * becomes the tile id under its leading foot.
	 */
	public final void moveHorizontally() {
		if (this.stats[16] != 0) {
			this.stats[11] += this.stats[2] == 1 ? this.stats[16] : -this.stats[16];
		}
		this.stats[16] += this.acceleration;
		keepInside();
		int t = tile();
		int lead = this.stats[2] == 1 ? this.stats[11] + this.stats[3] - 1 : this.stats[11];
		this.tileUnderFoot = tileAt(div(lead, t), div(this.stats[12], t));
		refreshBounds();
	}

	/**
	 * Terrain test in direction dir (0 left, 1 right, 2 up, 3 down) against the tiles whose id is
	 * inside tileRanges[dir]. Returns true when blocked, after pushing the actor out. Down is true
	 * for an actor standing exactly on a tile top and for one whose feet crossed a tile top since
	 * the last tick (its feet are then put on that top). The map edges block too.
	 */
	public final boolean checkTerrain(int dir) {
		int t = tile();
		int mapW = this.map.mapColumnCounts[this.map.currentMap] * t;
		int mapH = this.map.mapRowCounts[this.map.currentMap] * t;
		int x = this.stats[11];
		int y = this.stats[12];
		int w = this.stats[3];
		int h = this.stats[4];
		int[] range = range(dir);
		switch (dir) {
		case 3: {
			if (y >= mapH) {
				this.stats[12] = mapH;
				refreshBounds();
				return true;
			}
			int left = x + w / 4;
			int right = x + w - 1 - w / 4;
			int prev = this.stats[31];
			if (y > prev) {
				// the first tile top crossed on the way down since the last tick
				for (int r = div(prev + t - 1, t); r * t <= y; r++) {
					if (solidRow(left, right, r, range)) {
						this.stats[12] = r * t;
						refreshBounds();
						return true;
					}
				}
				return false;
			}
			return y % t == 0 && solidRow(left, right, y / t, range);
		}
		case 2: {
			if (y - h < 0) {
				this.stats[12] = h;
				if (this.stats[17] < 0) {
					this.stats[17] = 0;
				}
				refreshBounds();
				return true;
			}
			int left = x + 2;
			int right = x + w - 3;
			int top = y - h;
			int prevTop = this.stats[31] - h;
			int from = div(top < prevTop ? prevTop : top, t);
			for (int r = from; r >= div(top, t); r--) {
				if (solidRow(left, right, r, range)) {
					this.stats[12] = (r + 1) * t + h;
					if (this.stats[17] < 0) {
						this.stats[17] = 0;
					}
					refreshBounds();
					return true;
				}
			}
			return false;
		}
		default: {
			// Only the rows the body covered both before and after this tick's vertical step:
			// a floor the feet sank into, or a ceiling the head rose into, is not a wall.
			int prevY = this.stats[31];
			int bottom = (y > prevY ? prevY : y) - 1;
			int top = (y > prevY ? y : prevY) - h + 1;
			if (bottom < top) {
				bottom = top;
			}
			int rTop = div(top, t);
			int rBottom = div(bottom, t);
			if (dir == 1) {
				int edge = x + w - 1;
				int prevEdge = this.stats[30] + w - 1;
				int from = prevEdge < edge && edge - prevEdge <= 64 ? prevEdge : edge;
				for (int c = div(from, t); c <= div(edge + 1, t); c++) {
					if (solidColumn(c, rTop, rBottom, range)) {
						this.stats[11] = c * t - w < 0 ? 0 : c * t - w;
						refreshBounds();
						return true;
					}
				}
				if (x + w >= mapW) {
					this.stats[11] = mapW - w;
					refreshBounds();
					return true;
				}
			} else {
				int prevEdge = this.stats[30];
				int from = prevEdge > x && prevEdge - x <= 64 ? prevEdge : x;
				for (int c = div(from, t); c >= div(x - 1, t); c--) {
					if (solidColumn(c, rTop, rBottom, range)) {
						this.stats[11] = (c + 1) * t + w > mapW ? mapW - w : (c + 1) * t;
						refreshBounds();
						return true;
					}
				}
				if (x <= 0) {
					this.stats[11] = 0;
					refreshBounds();
					return true;
				}
			}
			return false;
		}
		}
	}

	/**
	 * Box test against a solid actor. box is {dx, dy, w, h} from other's left edge (mirrored when
	 * other faces left) and feet; null means other's whole rectangle. dir 3: standing or landing on
	 * it (a falling actor gets its feet put on the box top; a riding one only checks it is still
	 * there); dir 0/1: pushed out sideways; dir 2: the head hits its bottom. True on contact.
	 */
	public final boolean checkHit(Actor other, int dir, int[] box) {
		int bw;
		int bh;
		int bl;
		int bt;
		if (box != null) {
			bw = box[2];
			bh = box[3];
			bl = other.stats[2] == 1 ? other.stats[11] + box[0] : other.stats[11] + other.stats[3] - box[0] - bw;
			bt = other.stats[12] + box[1];
		} else {
			bw = other.stats[3];
			bh = other.stats[4];
			bl = other.stats[11];
			bt = other.stats[12] - bh;
		}
		int br = bl + bw;
		int bb = bt + bh;
		int x = this.stats[11];
		int y = this.stats[12];
		int w = this.stats[3];
		int h = this.stats[4];
		switch (dir) {
		case 3: {
			int left = x + w / 4;
			int right = x + w - w / 4;
			if (right <= bl || left >= br) {
				return false;
			}
			if (this.riding) {
				return y >= bt - RIDE_SLACK && y <= bt + RIDE_SLACK;
			}
			if (this.stats[17] < 0) {
				return false;
			}
			int lift = other.stats[17] < 0 ? -other.stats[17] : other.stats[17];
			if (y >= bt && this.stats[31] <= bt + RIDE_SLACK + lift) {
				this.stats[12] = bt;
				this.stats[17] = 0;
				refreshBounds();
				return true;
			}
			return false;
		}
		case 2: {
			if (x + w <= bl || x >= br || y - h >= bb || y <= bt || this.stats[17] > 0) {
				return false;
			}
			this.stats[12] = bb + h;
			this.stats[17] = 0;
			refreshBounds();
			return true;
		}
		default: {
			if (x + w <= bl || x >= br || y - h >= bb || y <= bt) {
				return false;
			}
			this.stats[11] = dir == 1 ? bl - w : br;
			refreshBounds();
			return true;
		}
		}
	}

	/** Ends a platform's travel once it is stats[13] tiles out, or back home. */
	private void checkTravel() {
		int dist = this.stats[13] * tile();
		int dx = this.stats[11] - this.baseX;
		int dy = this.stats[12] - this.homeY;
		int step = this.stats[2] == 1 ? this.stats[16] : -this.stats[16];
		boolean end = false;
		if (this.travelEnd != 0) {
			// outbound
			if (this.stats[17] != 0 && Math.abs(dy) >= dist) {
				this.stats[12] = this.homeY + (dy < 0 ? -dist : dist);
				end = true;
			}
			if (step != 0 && Math.abs(dx) >= dist) {
				this.stats[11] = this.baseX + (dx < 0 ? -dist : dist);
				end = true;
			}
		} else {
			// back home
			if ((this.stats[17] > 0 && dy >= 0) || (this.stats[17] < 0 && dy <= 0)) {
				this.stats[12] = this.homeY;
				end = true;
			}
			if ((step > 0 && dx >= 0) || (step < 0 && dx <= 0)) {
				this.stats[11] = this.baseX;
				end = true;
			}
		}
		if (end) {
			this.stats[1] = this.travelEnd;
			this.stats[16] = 0;
			this.stats[17] = 0;
			this.stats[18] = 0;
			this.stats[19] = 0;
			this.travelEnd = -1;
		}
	}

	/** Keeps the actor inside the map: feet not below its bottom, head not above its top. */
	private void keepInside() {
		int t = tile();
		int mapW = this.map.mapColumnCounts[this.map.currentMap] * t;
		int mapH = this.map.mapRowCounts[this.map.currentMap] * t;
		if (this.stats[11] + this.stats[3] > mapW) {
			this.stats[11] = mapW - this.stats[3];
		}
		if (this.stats[11] < 0) {
			this.stats[11] = 0;
		}
		if (this.stats[12] > mapH) {
			this.stats[12] = mapH;
		}
		if (this.stats[12] - this.stats[4] < 0) {
			this.stats[12] = this.stats[4];
			if (this.stats[17] < 0) {
				this.stats[17] = 0;
			}
		}
	}

	private void refreshBounds() {
		this.bounds[0] = this.stats[11];
		this.bounds[1] = this.stats[12] - this.stats[4];
		this.bounds[2] = this.stats[11] + this.stats[3];
		this.bounds[3] = this.stats[12];
	}

	private int[] range(int dir) {
		return this.tileRanges[dir];
	}

	private int tile() {
		return this.map.tileWidth;
	}

	/** Tile id at a cell, -1 when empty or outside the map. */
	private int tileAt(int col, int row) {
		if (col < 0 || row < 0 || col >= this.map.currentTiles.length || row >= this.map.currentTiles[col].length) {
			return -1;
		}
		return this.map.currentTiles[col][row][0];
	}

	private boolean solid(int col, int row, int[] range) {
		int id = tileAt(col, row);
		return id >= 0 && id >= range[0] && id <= range[1];
	}

	private boolean solidRow(int left, int right, int row, int[] range) {
		int t = tile();
		for (int c = div(left, t); c <= div(right, t); c++) {
			if (solid(c, row, range)) {
				return true;
			}
		}
		return false;
	}

	private boolean solidColumn(int col, int rowTop, int rowBottom, int[] range) {
		for (int r = rowTop; r <= rowBottom; r++) {
			if (solid(col, r, range)) {
				return true;
			}
		}
		return false;
	}

	/** Division rounding toward minus infinity. */
	private static int div(int a, int b) {
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}
}

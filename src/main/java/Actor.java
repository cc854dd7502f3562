import java.util.Random;

/**
 * One actor of a stage (EntityList.sprites[group][slot]): the hero, his weapon companion, enemies,
 * shots, platforms and the switch.
 */
public final class Actor {
	int[] stats = new int[32];
	int[] params = new int[16];
	boolean visible;
	boolean onScreen;
	boolean inRange = true;
	boolean locked;
	boolean activated;
	int moveMode;
	int moveTimer;
	int actionKind = -1;
	AnimState anim;
	int baseX;
	int homeY;
	int[][][] frames;
	GameCanvas game;
	MapRenderer map;
	int stepIndex;
	int stepTicks;
	int state;
	int[] bounds = new int[4];
	private Random random;
	private int[][] tileRanges;

	public Actor(MapRenderer map, GameCanvas game, Random random, int[][] tileRanges) {
		this.map = map;
		this.game = game;
		this.random = random;
		this.tileRanges = tileRanges;
	}

	public final void setMode(int mode) {
		this.moveMode = mode;
	}

	public final void setFlip(int value) {
		this.moveTimer = value;
	}

	public final void setPosition(int x, int y, boolean home) {
		this.stats[11] = x;
		this.stats[12] = y;
		this.stats[30] = x;
		this.stats[31] = y;
		if (home) {
			this.baseX = x;
			this.homeY = y;
		}
	}

	public final void setSeq(int seq) {
	}

	public final void link(Actor[][] actors, int[] attackerGroups) {
		this.anim = new AnimState(this, actors, attackerGroups);
	}

	public final void updateAnim() {
	}

	public final void updateSprite() {
	}

	public final boolean checkFlag(int dir) {
		return false;
	}

	public final boolean checkHit(Actor other, int dir, int[] box) {
		return false;
	}
}

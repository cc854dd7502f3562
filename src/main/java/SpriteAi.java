import java.util.Random;

/**
 * The hero's terrain checks, the state exits EntityList never makes, and damage to the hero.
 */
public final class SpriteAi {
	Actor player;
	Actor[][] actors;
	int[][] groups;
	int[] groupIds;
	int[][] frameTable;
	int[][] hitTable;
	int[] offsets;
	private Random random;

	public SpriteAi(Actor hero, Actor[][] sprites, Random random) {
		this.player = hero;
		this.actors = sprites;
		this.random = random;
		this.groups = new int[][] { {}, {}, { 50, 48 } };
	}

	public final void apply() {
	}

	public final void update() {
	}
}

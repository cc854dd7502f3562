/**
 * An actor's animation and state requests: EntityList applies nextState when changed is set.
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

	public AnimState(Actor owner, Actor[][] actors, int[] attackerGroups) {
		this.owner = owner;
		this.actors = actors;
		this.attackerGroups = attackerGroups;
	}

	public final void move(int a, int b) {
	}
}

/**
 * A pickup (BattleScene.pickups) or a floating damage number (BattleScene.damageNumbers);
 * BattleScene does all the work. fields: 0 x, 1 y, 2 w, 3 h, 4 age, 5 dx, 6 dy, 7 spawn number. State 0 is free.
 */
public final class Enemy {
	int[] fields = new int[8];
	int state;
	int kind;
	int value;
	boolean highlight;
	int offset;
	boolean turning;
}

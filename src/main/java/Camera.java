/**
 * The view rectangle every drawer offsets by: x, y, width and height, clamped to the current map,
 * following the hero each play frame, with a short shake on heavy hits.
 */
public final class Camera {
	int x;
	int y;
	int width = 128;
	int height = 160;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int moveX;
	int moveY;
	/** Look-ahead: how far inside the view edge the hero is kept, on the side he comes from. */
	int margin = 80;
	/** Where the hero's feet sit below the view top. */
	int bottom = 144;
	int stepX = 144;
	boolean needsRedraw;
	boolean shaking;
	/** Frames of impact shake left. */
	int shakeFrames;
	int viewMode;

	/**
	 * Moves the view toward the hero by at most speed pixels a frame, then clamps it to the
	 * current map.
	 */
	public final void follow(Actor hero, MapRenderer map, int speed, int viewMode) {
		this.viewMode = viewMode;
		int targetX = hero.stats[2] == 1 ? hero.stats[11] + hero.stats[3] - this.margin
				: hero.stats[11] - this.width + this.margin;
		int targetY = hero.stats[12] - this.bottom;
		this.moveX = Math.max(-speed, Math.min(speed, targetX - this.x));
		// The hero falls faster than he walks, so the view follows up and down by up to a tile.
		this.moveY = Math.max(-16, Math.min(16, targetY - this.y));
		this.x += this.moveX;
		this.y += this.moveY;
		this.maxX = map.mapColumnCounts[map.currentMap] * map.tileWidth - this.width;
		this.maxY = map.mapRowCounts[map.currentMap] * map.tileHeight - this.height;
		if (this.x > this.maxX) {
			this.x = this.maxX;
		}
		if (this.x < this.minX) {
			this.x = this.minX;
		}
		if (this.y > this.maxY) {
			this.y = this.maxY;
		}
		if (this.y < this.minY) {
			this.y = this.minY;
		}
		if (this.shakeFrames > 0) {
			this.y += this.shakeFrames % 2 == 0 ? 3 : -3;
		}
	}

	/**
	 * End of a frame: counts the shake down; once it is over another hit may start one.
	 */
	public final void endFrame(boolean redraw) {
		if (this.shakeFrames > 0) {
			--this.shakeFrames;
		} else {
			this.shaking = false;
		}
		this.needsRedraw = redraw;
	}
}

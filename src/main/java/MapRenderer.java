/*
 * Loads the maps of a stage from binary .map resources and image packs, draws their layers and
 * tile grid relative to a Camera, and draws a room minimap. loadMap parses every map of the
 * stage's type once into layers, tileGrid, spawns, doors and triggers, then calls loadImages to
 * decode the images and record their sizes. selectMap then picks the map for the current room, and
 * drawLayer draws one layer kind of it. markVisited, centerOn and render keep and show the minimap
 * from the per-room triplets in mapData. release drops the caches, and tick advances the animation
 * counters that drawLayer reads.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MapRenderer {
	/**
	 * Holds {count, limit, remaining}. tick raises progress[0] toward progress[1] and keeps
	 * progress[2] equal to their difference, and loadMap resets progress[0] to 0.
	 */
	int[] progress;
	/**
	 * Set by tick when currentIndex is 10 and cleared by loadMap; while set, key 11 does nothing
	 * in tick.
	 */
	boolean finished;
	/**
	 * Indexed by map number and then by one of five sections. Each entry is {x, y, image index,
	 * transform}. Section 3 is set to null once loadMap has copied it into tileGrid.
	 */
	short[][][][] layers;
	/**
	 * Indexed by map, then [column][row][5]. Slot 0 is the tile image index, or -1 for an empty
	 * cell; slot 1 is the transform; a cell is drawn only while slot 2 is 0.
	 */
	short[][][][] tileGrid;
	/**
	 * Holds pairs per stage type: the even index is the number of maps and the odd index is the
	 * number of the first .map resource. Type 1 gives 4 maps, /2.map to /5.map.
	 */
	short[] mapBases;
	/**
	 * The tileGrid entry of the map chosen by selectMap, read by the kind 3 branch of drawLayer.
	 */
	short[][][] currentTiles;
	/**
	 * The layers entry of the map chosen by selectMap, read by the kind 0, 2 and 4 branches of
	 * drawLayer.
	 */
	private short[][][] activeLayers;
	/**
	 * Holds {width, height} per image group and image. loadMap allocates it and loadImages fills
	 * it.
	 */
	short[][][] imageSizes;
	/**
	 * Per map, section 6 entries as {kind, prefix flag, id, value, extra}.
	 */
	int[][][] spawns;
	/**
	 * A single array, not one per map: each map whose section 7 count is non-zero replaces it, so
	 * it holds the entries of the last such map read.
	 */
	int[][] triggers;
	/**
	 * Room number within the stage, used to index the triplets of mapData and the visited flags.
	 */
	byte currentIndex;
	/**
	 * Map number within the stage type, set by selectMap and used to index fillRects and the
	 * per-map counts.
	 */
	byte currentMap;
	int[] mapColumnCounts;
	int[] mapRowCounts;
	/**
	 * Tile size in pixels. It divides the pixel coordinates read by loadMap and multiplies the
	 * grid cells drawn by drawLayer.
	 */
	byte tileWidth;
	byte tileHeight;
	/**
	 * Built only on stages 0 and 21 and left null elsewhere. Entries are {x, y, 1, kind}.
	 */
	int[][][] doors;
	/**
	 * Cycles 0 to 11 in tick and drives the blinking and frame swaps in drawLayer.
	 */
	private byte animFrame;
	/**
	 * Cycles 0, 1, 2, advancing once per 12 ticks, and picks the frame of the animated stage type
	 * 5 tile.
	 */
	private byte animPhase;
	/**
	 * Maps a stage number to a stage type, which selects the mapBases pair and the rows of
	 * imageCounts, imageStarts, cellSizes and fillRects.
	 */
	int[] stageTypes;
	/**
	 * For each stage type, the number of images in each of the four groups. A zero leaves that
	 * group null.
	 */
	int[][] imageCounts;
	/**
	 * For each stage type, the first image number of each group inside /map<type>/.
	 */
	private int[][] imageStarts;
	/**
	 * Non-null only on stage 22 after a successful load. While set, drawLayer skips kinds 0, 2 and
	 * 4 and draws this image in place of the tiles.
	 */
	Image rainImage;
	/**
	 * Image group 0 serves layer 0, group 1 serves layer 1, group 2 serves layers 2 and 4, and
	 * group 3 serves the tile grid.
	 */
	private Image[][] images;
	GameCanvas host;
	/**
	 * One row per stage, made of triplets {map resource number, column, row}, one triplet per
	 * room.
	 */
	short[][] mapData;
	/**
	 * Per stage and room, groups of four values. The first two are the marker offset in minimap
	 * cells, and the third picks its orientation in render.
	 */
	int[][][] overlays;
	int[][][] spriteData;
	/**
	 * Per stage type, triplets {map resource number, width in cells, height in cells}. render
	 * reads a triplet by map index, not by its first value.
	 */
	short[][] cellSizes;
	private int[][][] fillRects;
	/**
	 * When positive, render draws a square of side twice this value around the player marker.
	 */
	short flashRadius;
	/**
	 * Minimap colours read by render: 0 panel, 1 room border, 2 and 3 legend and room fills, 5
	 * markers, 6 player marker, 7 flash square.
	 */
	private int[] palette;
	private String[] labels;
	/**
	 * Pixels per minimap cell: 40 across and 22 down.
	 */
	private int scaleX;
	private int scaleY;
	/**
	 * Minimap scroll set by centerOn and subtracted from every position that render draws.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Scratch rectangle for the room that render is drawing.
	 */
	private int drawX;
	private int drawY;
	private int drawWidth;
	private int drawHeight;
	byte mapIndex;
	/**
	 * One flag per room triplet for each stage. Render shows a room other than the first only when
	 * its flag is non-zero.
	 */
	short[][] visited;
	private int roomIndex;
	/**
	 * Bytes from the image pack, kept only while loadImages decodes them.
	 */
	private byte[][] pakData;
	int[] entryPoint;
	int[] flags;

	/**
	 * Each call advances the animation. With key 11 it raises progress[0] by one until it reaches
	 * progress[1], and then switches the host screens. Starting at {0, 2000, 2000}, 2000 calls
	 * bring progress[2] down to 0, and the 2001st call makes the switch.
	 */
	public final void tick(int key) {
		animFrame++;
		animFrame %= 12;
		// animFrame becomes 1 once in every 12 calls, so animPhase steps once per full cycle.
		if (animFrame == 1) {
			animPhase++;
			animPhase %= 3;
		}
		if (key == 11) {
			// Only when finished is false does key 11 advance the progress count.
			if (currentIndex == 10)
				finished = true;
			if (!finished) {
				if (progress[0] < progress[1]) {
					progress[0]++;
					progress[2] = progress[1] - progress[0];
					return;
				}
				// Reached once progress[0] has reached progress[1]. It sets host.screenState to 3
				// and host.screen to state 22, sub-state 3.
				this.host.screenState = 3;
				this.host.screen.screenState = 22;
				this.host.screen.subState = 3;
			}
		}
	}

	/**
	 * Reads currentIndex, so call it after markVisited has set the room and before render.
	 */
	public final void centerOn(int stage) {
		// These offsets put the current room's cell at (20, 46) on screen, because render
		// subtracts them from the same scaled position. For example, a room at column 3, row 2
		// gives offsets 100 and -2.
		offsetX = scaleX * mapData[stage][currentIndex * 3 + 1] - 20;
		offsetY = scaleY * mapData[stage][currentIndex * 3 + 2] - 46;
	}

	/**
	 * Clears the 128 x 160 screen, draws the panel and clips to its inside. It then draws each
	 * shown room as a bordered rectangle with its markers, then the player square in the current
	 * room, and finally, without the clip, the legend and buttons.
	 */
	public final void render(int stage) {
		this.host.screen.fillRect(0, 0, 128, 160, 205620);
		this.host.screen.fillRect(2, 14, 124, 118, palette[0]);
		this.host.setClipRect(4, 16, 120, 114);
		// cell steps over the triplets of mapData, so cell / 3 is the room number.
		for (int cell = 0; cell < mapData[stage].length; cell += 3) {
			// the first room is always shown, the others only once visited
			if (cell <= 0 || visited[stage][cell / 3] != 0) {
				// Places the room by its cell column and row: column 3 with offsetX 100 gives 3 *
				// 40 - 100 = 20.
				drawX = scaleX * mapData[stage][cell + 1] - offsetX;
				drawY = scaleY * mapData[stage][cell + 2] - offsetY;
				// The map index is the resource number minus the first resource of the stage type.
				// On stage 1 (type 1, first resource 2), resource 4 gives index 2, and
				// cellSizes[1][7] and [8] give 4 x 4 cells, so 160 x 88 pixels.
				mapIndex = (byte) (mapData[stage][cell] - mapBases[(stageTypes[stage] << 1) + 1]);
				drawWidth = scaleX * cellSizes[stageTypes[stage]][mapIndex * 3 + 1];
				drawHeight = scaleY * cellSizes[stageTypes[stage]][mapIndex * 3 + 2];
				this.host.screen.fillRect(drawX, drawY, drawWidth, drawHeight, palette[1]);
				// The one-pixel inset leaves a palette[1] border around a palette[2] fill.
				this.host.screen.fillRect(drawX + 1, drawY + 1, drawWidth - 2, drawHeight - 2, palette[2]);
				// Room number of this triplet, used to pick its marker list in overlays.
				this.roomIndex = cell < 1 ? 0 : cell / 3;
				for (int n = 0; n < overlays[stage][this.roomIndex].length; n += 4) {
					switch (overlays[stage][this.roomIndex][n + 2]) {
					case 0:
					case 1:
						this.host.screen.drawLine(
								drawX + scaleX * overlays[stage][this.roomIndex][n] - 3,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 4,
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 3,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 4,
								palette[5]);
						this.host.screen.drawLine(
								drawX + scaleX * overlays[stage][this.roomIndex][n] - 3,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 16,
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 3,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 16,
								palette[5]);
						this.host.screen.fillRect(
								drawX + scaleX * overlays[stage][this.roomIndex][n] - 1,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 4,
								2,
								12,
								palette[5]);
						break;
					case 2:
					case 3:
						this.host.screen.drawLine(
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 4,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] - 3,
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 4,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 3,
								palette[5]);
						this.host.screen.drawLine(
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 16,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] - 3,
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 16,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] + 3,
								palette[5]);
						this.host.screen.fillRect(
								drawX + scaleX * overlays[stage][this.roomIndex][n] + 4,
								drawY + scaleY * overlays[stage][this.roomIndex][n + 1] - 1,
								12,
								2,
								palette[5]);
						break;
					default:
					}
				}
			}
		}
		// Recomputes the current room's rectangle, because the loop above has left the drawX
		// fields holding the last room drawn.
		drawX = scaleX * mapData[stage][currentIndex * 3 + 1] - offsetX;
		drawY = scaleY * mapData[stage][currentIndex * 3 + 2] - offsetY;
		mapIndex = (byte) (mapData[stage][currentIndex * 3] - mapBases[(stageTypes[stage] << 1) + 1]);
		drawWidth = scaleX * cellSizes[stageTypes[stage]][mapIndex * 3 + 1];
		drawHeight = scaleY * cellSizes[stageTypes[stage]][mapIndex * 3 + 2];
		// The player marker is a 3 x 3 square offset into the room by (stats[11] + 1) / 16 and
		// (stats[12] + 1) / 16, minus 3 pixels up. A stats[11] of 319 gives 20 pixels.
		this.host.screen.fillRect(
				drawX + (this.host.level.sprites[0][0].stats[11] + 1) / 16,
				drawY + (this.host.level.sprites[0][0].stats[12] + 1) / 16 - 3,
				3,
				3,
				palette[6]);
		// The square's top-left corner sits flashRadius pixels left of and above the marker.
		if (flashRadius > 0)
			this.host.screen.drawRect(
					drawX + (this.host.level.sprites[0][0].stats[11] + 1) / 16 - flashRadius,
					drawY
					+ (this.host.level.sprites[0][0].stats[12] + 1) / 16
					- 3
					- flashRadius, flashRadius << 1, flashRadius << 1,
					palette[7]);
		// Restores the full-screen clip so the legend below the panel is drawn.
		this.host.setClipRect(0, 0, 128, 160);
		// Each legend row is a 10 x 10 palette[1] border around an 8 x 8 fill, palette[2] beside
		// labels[0] and palette[3] beside labels[1].
		this.host.screen.fillRect(4, 134, 10, 10, palette[1]);
		this.host.screen.fillRect(5, 135, 8, 8, palette[2]);
		this.host.screen.drawText(labels[0], 18, 133, 16765011, 0);
		this.host.screen.fillRect(4, 147, 10, 10, palette[1]);
		this.host.screen.fillRect(5, 148, 8, 8, palette[3]);
		this.host.screen.drawText(labels[1], 18, 146, 16765011, 0);
		this.host.screen.drawButtons(1);
	}

	public MapRenderer(GameCanvas host) {
		// The progress count starts at 0 of 2000, with 2000 remaining.
		progress = new int[] { 0, 2000, 2000 };
		mapBases = new short[] { 2, 0, 4, 2, 5, 6, 3, 11, 2, 14, 8, 16 };
		tileWidth = 16; tileHeight = 16; stageTypes = new int[] { 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 5, 5, 5, 5, 5, 1, 2, 4, 5, 5, 5 }; imageCounts = new int[][] { { 2, 3, 37, 30 }, { 2, 33, 20, 17 }, { 2, 0, 39, 50 }, { 1, 7, 24, 21 }, { 0, 3, 9, 16 }, { 1, 7, 30, 18 } }; imageStarts = new int[][] { { 0, 2, 5, 42 }, { 0, 2, 35, 55 }, { 0, 2, 2, 41 }, { 0, 1, 8, 32 }, { 0, 0, 3, 12 }, { 0, 1, 8, 38 } }; overlays = new int[][][] { { { 0, 0, 0, 1 }, { 1, 0, 1, 0 } }, { { 0, 1, 0, 102 }, { 0, 0, -1, 1 } }, { { 4, 1, 1, 103 }, { 0, 0, -1, 1 } }, { { 4, 0, 1, 117 }, { 0, 0, -1, 1 } }, { { 0, 0, 0, 105 }, { 0, 0, -1, 1 } }, { { 0, 0, 0, 106 }, { 0, 0, -1, 1 } }, { { 4, 0, 1, 107 }, { 0, 0, -1, 1 } }, { { 4, 2, 1, 118 }, { 0, 0, -1, 1 } }, { { 5, 1, 1, 109 }, { 0, 0, -1, 1 }, { 0, 0, -1, 1 } }, { { 5, 0, 1, 110 } }, { { 6, 1, 1, 111 } }, { { 11, 0, 1, 119 } }, { { 5, 0, -1, 1 } }, { { 5, 0, -1, 1 } }, { { 5, 0, -1, 1 } }, { { 5, 0, -1, 1 } }, { { 2, 0, -1, 1 } }, { { 1, 0, -1, 1 } }, { { 1, 0, -1, 1 } }, { { 1, 0, -1, 1 } }, { { 1, 0, -1, 1 } }, { { 0, 0, 0, 120 } }, { { 1, 0, -1, 1 } } }; spriteData = new int[][][] { { { 100 } }, { { 101 } }, { { 102 } }, { { 103 } }, { { 104 } }, { { 105 } }, { { 106 } }, { { 107 } }, { { 108 } }, { { 109 } }, { { 110 } }, { { 111 } }, { { 3, 83, 0, 2, 63, 4, 15, 0, 2, 41, 89, 15, 0, 88, 19, 192, 15, 0, 191, 41, 192, 37, 0, 196, 19, 131, 37, 0, 129, 63, 3, 37, 0, 3, 19, 3, 59, 0, 2, 87, 130, 59, 0, 130, 41, 191, 83, 213, 1, 19 } }, { { 185, 83, 214, 6, 19, 2, 15, 212, 190, 87, 193, 15, 0, 197, 41, 193, 37, 0, 197, 19, 119, 37, 0, 118, 63, 2, 37, 0, 1, 87, 119, 59, 0, 118, 41, 2, 83, 0, 1, 41 } }, { { 191, 83, 215, 89, 19, 2, 15, 213, 184, 87, 191, 15, 0, 190, 42, 191, 38, 0, 190, 19, 124, 38, 0, 123, 65, 36, 38, 0, 35, 87, 22, 61, 213, 1, 19, 124, 61, 0, 123, 42, 191, 61, 212, 88, 19, 36, 83, 0, 35, 42 } }, { { 183, 83, 216, 47, 19, 3, 15, 0, 2, 42, 90, 15, 214, 190, 87, 192, 15, 0, 191, 65, 192, 38, 213, 1, 19, 90, 38, 0, 89, 19, 3, 38, 0, 2, 19, 3, 61, 0, 2, 87, 90, 61, 214, 6, 19, 192, 61, 0, 191, 19, 90, 83, 212, 88, 19, 3, 83, 0, 2, 65 } }, { { 75, 15, 213, 1, 19, 2, 15, 214, 6, 19, 20, 15, 220, 15, 19, 29, 15, 212, 88, 19, 48, 15, 215, 182, 87, 57, 15, 215, 89, 19 } }, { { 117 } }, { { 118 } }, { { 119 } }, { { 120 } }, { { 234, 38, 0, 233, 19, 234, 15, 0, 233, 42 } }, { { 122 } } }; cellSizes = new short[][] { { 0, 1, 1, 1, 1, 1 }, { 2, 6, 2, 3, 4, 2, 4, 4, 4, 5, 1, 1 }, { 6, 5, 2, 7, 5, 2, 8, 4, 3, 9, 4, 3, 10, 1, 1 }, { 11, 5, 2, 12, 5, 2, 13, 6, 2 }, { 14, 11, 2, 15, 1, 1 }, { 16, 5, 4, 17, 5, 4, 18, 5, 4, 19, 5, 4, 20, 2, 1, 21, 6, 2, 22, 1, 1, 23, 1, 1 } }; fillRects = new int[][][] { { { -1 }, { -1 } }, { { 0, 41, 3840, 64, 526336 }, { 17, 0, 192, 192, 9326893, 55, 0, 192, 192, 9326893, 92, 0, 132, 96, 9326893 }, { 4 }, { 0, 21, 640, 32, 526336 } }, { { 6 }, { 7 }, { 8 }, { 9 }, { 10 } }, { { 0, 0, 3200, 720, 2105376 }, { 0, 0, 3200, 720, 2105376 }, { 0, 0, 3840, 720, 2105376 } }, { { 0, 40, 7040, 80, 263172, 0, 37, 224, 48, 263172, 48, 37, 304, 48, 263172, 99, 39, 128, 16, 263172, 138, 37, 272, 48, 263172, 191, 38, 176, 32, 263172, 216, 35, 144, 80, 263172, 269, 31, 176, 144, 263172, 308, 31, 176, 144, 263172, 359, 16, 1296, 384, 263172, 359, 14, 144, 32, 263172, 380, 11, 112, 80, 263172, 399, 11, 80, 80, 263172, 0, 0, 224, 592, 2105376, 14, 0, 544, 640, 2105376, 48, 0, 304, 592, 2105376, 67, 0, 512, 640, 2105376, 99, 0, 128, 624, 2105376, 107, 0, 496, 640, 2105376, 138, 0, 272, 592, 2105376, 155, 0, 576, 640, 2105376, 191, 0, 176, 592, 2105376, 202, 0, 224, 640, 2105376, 216, 0, 144, 560, 2105376, 225, 0, 704, 640, 2105376, 269, 0, 176, 480, 2105376, 280, 0, 448, 640, 2105376, 308, 0, 176, 480, 2105376, 319, 0, 640, 640, 2105376, 359, 0, 336, 224, 2105376, 368, 14, 192, 32, 2105376, 380, 0, 960, 176, 2105376, 387, 11, 192, 80, 2105376, 404, 11, 576, 80, 2105376 }, { 19, 0, 640, 64, 263172, 0, 0, 640, 256, 2105376 } }, { { 16 }, { 17 }, { 18 }, { 19 }, { 20 }, { 21 }, { 22 }, { 23 } } }; palette = new int[] { 10133665, 16777215, 2141696, 6381921, 16766807, 11684913, 16776960, 16711680 }; labels = new String[] { "已探索区域", "未探索区域", "BOSS" }; scaleX = 40; scaleY = 22;
		// visited gets one row per stage of mapData.
		entryPoint = new int[] { -1, -1, -1, -1 }; flags = new int[] { -1, -1, -1 }; this.host = host; mapData = new TextReader(this.getClass().getResourceAsStream("/uinum/maproomid.txt")).readSpriteAp(); visited = new short[mapData.length][];
		// One flag per triplet, all starting at 0, so only room 0 of a stage shows on the minimap
		// until markVisited sets more.
		for (int i = 0; i < visited.length; i++) visited[i] = new short[mapData[i].length / 3];
	}

	/**
	 * Resets the room and progress, parses the map files when layers is null, and then loads
	 * images. Because parsing is skipped while layers is set, release must run before loading a
	 * stage of another type. Any exception is printed rather than thrown.
	 */
	public final void loadMap(int stage) {
		try {
			if (stage == 22) {
				rainImage = null;
				try {
					// The rain image is used only on stage 22 once flagValues[1] reaches 3. A load
					// failure leaves it null, so the normal layers draw.
					if (this.host.eventFlags.flagValues != null && this.host.eventFlags.flagValues[1] >= 3)
						rainImage = Image.createImage("/rain/0.png");
					else rainImage = null;
				}
				catch (Exception ex) { ex.printStackTrace(); }
			}
			else rainImage = null;

			int stageId = stage;
			// map is only another name for this, and every map. access reads this object's fields.
			MapRenderer map = this;
			currentIndex = 0;
			map.finished = false;
			map.progress[0] = 0;
			if (map.layers == null) {
				// One entry per map of the stage type, with five sections each. Stage 4 is type 2,
				// so it gets 5 maps, read from /6.map to /10.map.
				map.layers = new short[map.mapBases[map.stageTypes[stageId] << 1]][5][][];
				map.spawns = new int[map.layers.length][][];
				map.tileGrid = new short[map.layers.length][][][];
				map.mapColumnCounts = new int[map.layers.length];
				map.mapRowCounts = new int[map.layers.length];
				// Doors exist only on stages 0 and 21. Section 5 entries on other stages are read
				// and dropped.
				if (stageId == 0 || stageId == 21) map.doors = new int[map.layers.length][][];
				map.imageSizes = new short[4][][];
				for (int group = 0; group < map.imageSizes.length; group++) {
					// Groups with a count of 0 stay null. Type 4 has no group 0 images.
					if (map.imageCounts[map.stageTypes[stageId]][group] > 0)
						map.imageSizes[group] = new short[map.imageCounts[map.stageTypes[stageId]][group]][2];
				}

				try {
					for (int m = 0; m < map.layers.length; m++) {
						InputStream resourceAsStream = map.getClass()
							.getResourceAsStream("/" + (map.mapBases[(map.stageTypes[stageId] << 1) + 1] + m) + ".map");
						DataInputStream stream;
						(stream = new DataInputStream(resourceAsStream)).readShort();
						stream.readShort();
						stream.readInt();
						// mapColumnCounts counts tiles along x and mapRowCounts along y, matching
						// tileGrid[x][y]. Pixel sizes are divided by the 16-pixel tile size, so a
						// 640 x 320 map gives 40 x 20.
						map.mapColumnCounts[m] = stream.readShort() / map.tileWidth;
						map.mapRowCounts[m] = stream.readShort() / map.tileHeight;
						map.tileGrid[m] = new short[map.mapColumnCounts[m]][map.mapRowCounts[m]][5];
						for (int x = 0; x < map.mapColumnCounts[m]; x++) {
							// -1 marks an empty cell, which the tile drawing in drawLayer skips.
							for (int y = 0; y < map.mapRowCounts[m]; y++) map.tileGrid[m][x][y][0] = -1;
						}

						// Each of the eight sections starts with a count. A count of 0 leaves that
						// section null, which drawLayer checks before drawing.
						for (int section = 0; section < 8; section++) {
							short count;
							if ((count = stream.readShort()) != 0) {
								switch (section) {
								case 0: case 1: case 2: case 3: case 4:
									map.layers[m][section] = new short[count][4];
									break;
								case 5:
									if (stageId == 0 || stageId == 21) map.doors[m] = new int[count][4];
									break;
								case 6:
									map.spawns[m] = new int[count][5];
									break;
								case 7:
									map.triggers = new int[count][5];
									break;
								}

								for (int entry = 0; entry < count; entry++) {
									// negative leading values are optional prefixes: -1..-7 a transform code, below that an extra value
									short first = stream.readShort();
									short transform = 0, extra = 0, id, value;
									// Reading -3, -4, 7 gives transform -3, extra 4 and id 7.
									// Reading -9, 7 gives extra 9 and id 7. Reading 7 gives only
									// id 7. After these come the value short and the kind byte.
									if (first < 0) {
										if (first >= -7) {
											transform = first;
											if ((value = stream.readShort()) < 0) {
												extra = (short) Math.abs(value);
												id = stream.readShort();
											} else id = value;
										} else {
											extra = (short) Math.abs(first);
											id = stream.readShort();
										}
									} else id = first;

									value = stream.readShort();
									byte kind = stream.readByte();
									if (section < 5) {
										// Maps file transform codes to the values passed to
										// drawImageRegion. Codes -1 and -7 have no case and stay
										// as read.
										switch (transform) {
										case -6: transform = 2; break;
										case -5: transform = 1; break;
										case -4: transform = 5; break;
										case -3: transform = 3; break;
										case -2: transform = 6; break;
										}
									} else if (section == 6) {
										// For spawns, an entry with a transform prefix stores 0
										// and an entry without one stores 1.
										if (transform == 0) transform = 1; else transform = 0;
									}

									if (section < 5) {
										map.layers[m][section][entry][0] = id;
										map.layers[m][section][entry][1] = value;
										map.layers[m][section][entry][2] = (short) kind;
										map.layers[m][section][entry][3] = transform;
										// Section 3 entries are placed in the grid at column x /
										// 16 and row y / 16 - 1, so x 48, y 32 fills column 3, row
										// 1. The kind byte becomes the tile image index. Entries
										// whose row falls outside the grid, or whose column is
										// beyond its width, are not copied.
										if (section == 3 && map.layers[m][3][entry][1] / map.tileHeight - 1 < map.mapRowCounts[m]
											&& map.layers[m][3][entry][1] / map.tileHeight - 1 >= 0
											&& map.tileGrid[m].length > map.layers[m][3][entry][0] / map.tileWidth) {
											map.tileGrid[m][map.layers[m][3][entry][0] / map.tileWidth][map.layers[m][3][entry][1] / map.tileHeight - 1][0] = map.layers[m][section][entry][2];
											map.tileGrid[m][map.layers[m][3][entry][0] / map.tileWidth][map.layers[m][3][entry][1] / map.tileHeight - 1][1] = map.layers[m][section][entry][3];
											map.tileGrid[m][map.layers[m][3][entry][0] / map.tileWidth][map.layers[m][3][entry][1] / map.tileHeight - 1][2] = 0;
										}
									} else if (section == 6) {
										map.spawns[m][entry][0] = kind;
										map.spawns[m][entry][1] = transform;
										map.spawns[m][entry][2] = id;
										map.spawns[m][entry][3] = value;
										// With no extra prefix, slot 4 keeps its initial 0.
										if (extra != 0) map.spawns[m][entry][4] = extra;
									} else if (section == 5) {
										// Doors with a kind of 8 or more keep an all-zero row.
										if (kind < 8 && (stageId == 0 || stageId == 21)) {
											map.doors[m][entry][0] = id;
											map.doors[m][entry][1] = value;
											map.doors[m][entry][2] = 1;
											map.doors[m][entry][3] = kind;
										}
									} else if (section == 7) {
										map.triggers[entry][0] = kind;
										map.triggers[entry][1] = transform;
										map.triggers[entry][2] = id;
										map.triggers[entry][3] = value;
										map.triggers[entry][4] = extra;
									}
								}
							}
						}
						// Section 3 is used only through tileGrid from this point.
						map.layers[m][3] = null;
						stream.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			loadImages(stage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs only while images is null. It takes each group's images from /mapimg<type>.pak and
	 * writes their sizes into imageSizes, which loadMap must already have allocated for the same
	 * stage type.
	 */
	public final void loadImages(int stage) {
		if (images == null) {
			images = new Image[4][];
			for (int group = 0; group < images.length; group++) {
				if (imageCounts[stageTypes[stage]][group] > 0) {
					images[group] = new Image[imageCounts[stageTypes[stage]][group]];
					if (images[group].length >= 1) {
						int stageType = stageTypes[stage];
						int startIndex = imageStarts[stageTypes[stage]][group];
						String[] names = new String[images[group].length];
						for (int n = 0; n < names.length; n++) {
							// Type 1 group 2 starts at 35 with 20 images, so the names run from
							// /map1/35.png to /map1/54.png.
							names[n] = new StringBuffer().append("/map").append(stageType).append("/")
								.append(startIndex + n).append(".png").toString();
						}

						pakData = MapLoader.loadPak(new StringBuffer()
							.append("/mapimg").append(stageType).append(".pak").toString(), names);
						for (int n = 0; n < images[group].length; n++) {
							try {
								// pakData[n] lines up with names[n], which is image start + n of
								// this group.
								images[group][n] = Image.createImage(pakData[n], 0, pakData[n].length);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						for (int n = 0; n < images[group].length; n++) {
							imageSizes[group][n][0] = (short) images[group][n].getWidth();
							imageSizes[group][n][1] = (short) images[group][n].getHeight();
						}
					}
				}
			}
			// The pack bytes are released once every group has been decoded.
			pakData = null;
		}
	}

	/**
	 * Picks the map for the current room: its resource number minus the first resource of the
	 * stage type. Call it after loadMap and after currentIndex changes.
	 */
	public final void selectMap(int stage) {
		currentMap = (byte) (mapData[stage][currentIndex * 3] - mapBases[(stageTypes[stage] << 1) + 1]);
		activeLayers = layers[currentMap];
		currentTiles = tileGrid[currentMap];
	}

	public final void markVisited(int stage, int packed) {
		// Only the last two decimal digits give the room, so 1204 selects room 4.
		currentIndex = (byte) (packed % 100);
		visited[stage][currentIndex] = 1;
	}

	/**
	 * kind 0 draws layer 0, the fill rectangles and layer 1. kind 2 draws layer 2, kind 4 draws
	 * layer 4, and kind 3 draws the tile grid or the rain image. Other values draw nothing. Kinds
	 * 0, 2 and 4 are skipped on stage 22 while rainImage is set.
	 */
	public final void drawLayer(Camera camera, int stage, int kind) {
		if (kind == 0 && (stage != 22 || rainImage == null)) {
			if (activeLayers[0] != null) {
				for (int idx = 0; idx < activeLayers[0].length; idx++) {
					// Layer 0 images get no camera offset, so they stay fixed on screen. Anchor 36
					// is Graphics.BOTTOM | LEFT, so y is the image's bottom edge.
					if (activeLayers[0][idx][3] != 0) {
						this.host.drawImageRegion(
							images[0][activeLayers[0][idx][2]], 0, 0,
							imageSizes[0][activeLayers[0][idx][2]][0],
							imageSizes[0][activeLayers[0][idx][2]][1],
							activeLayers[0][idx][0], activeLayers[0][idx][1], 36,
							activeLayers[0][idx][3], 0, 0);
					} else if (stageTypes[stage] == 2) {
						// scrolling background tiled across the screen
						if (camera.x > 0) {
							// The background moves at one tenth of the camera speed. Image 1
							// repeats every 320 pixels and the others every 160. A camera.x of
							// 4500 gives 450 % 320 = 130, so copies are drawn at -130, 190 and
							// 510.
							if (activeLayers[0][idx][2] == 1) {
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 320, activeLayers[0][idx][1], 36, 0, 0);
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 320 + 320, activeLayers[0][idx][1], 36, 0, 0);
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 320 + 640, activeLayers[0][idx][1], 36, 0, 0);
							} else {
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 160, activeLayers[0][idx][1], 36, 0, 0);
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 160 + 160, activeLayers[0][idx][1], 36, 0, 0);
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 160 + 320, activeLayers[0][idx][1], 36, 0, 0);
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 160 + 480, activeLayers[0][idx][1], 36, 0, 0);
								this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
									0 - camera.x / 10 % 160 + 640, activeLayers[0][idx][1], 36, 0, 0);
							}
						} else if (activeLayers[0][idx][2] == 1) {
							this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
								0, activeLayers[0][idx][1], 36, 0, 0);
							this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
								320, activeLayers[0][idx][1], 36, 0, 0);
						} else {
							this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
								0, activeLayers[0][idx][1], 36, 0, 0);
							this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
								160, activeLayers[0][idx][1], 36, 0, 0);
							this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
								320, activeLayers[0][idx][1], 36, 0, 0);
							this.host.drawImageAt(images[0][activeLayers[0][idx][2]],
								480, activeLayers[0][idx][1], 36, 0, 0);
						}
					} else if (stageTypes[stage] == 0 && activeLayers[0][idx][2] == 1) {
						// Stage type 0 image 1 scrolls at full camera speed with a 320-pixel
						// period.
						this.host.drawImageAt(images[0][1], 0 - camera.x % 320, activeLayers[0][idx][1], 36, 0, 0);
						this.host.drawImageAt(images[0][1], 0 - camera.x % 320 + 320, activeLayers[0][idx][1], 36, 0, 0);
						this.host.drawImageAt(images[0][1], 0 - camera.x % 320 + 640, activeLayers[0][idx][1], 36, 0, 0);
					} else
						this.host.drawImageAt(
							images[0][activeLayers[0][idx][2]],
							activeLayers[0][idx][0], activeLayers[0][idx][1], 36, 0, 0);
				}
			}

			// fillRects entries are groups of five: cell x and cell y (times 16 via the shift),
			// width and height in pixels, and fill colour. Entries with fewer than five values are
			// skipped.
			if (fillRects[stageTypes[stage]][currentMap].length > 4) {
				for (int idx = 0; idx < fillRects[stageTypes[stage]][currentMap].length; idx += 5) {
					this.host.screen.fillRect(
						(fillRects[stageTypes[stage]][currentMap][idx] << 4) - camera.x,
						(fillRects[stageTypes[stage]][currentMap][idx + 1] << 4) - camera.y,
						fillRects[stageTypes[stage]][currentMap][idx + 2],
						fillRects[stageTypes[stage]][currentMap][idx + 3],
						fillRects[stageTypes[stage]][currentMap][idx + 4]);
				}
			}

			if (activeLayers[1] != null) {
				for (int idx = 0; idx < activeLayers[1].length; idx++) {
					// An entry spans x to x + width and y - height to y, since y is the bottom
					// edge. It is drawn only when that span overlaps the camera rectangle.
					if (activeLayers[1][idx][0]
						+ imageSizes[1][activeLayers[1][idx][2]][0] >= camera.x
						&& activeLayers[1][idx][0] <= camera.x + camera.width
						&& activeLayers[1][idx][1]
						- imageSizes[1][activeLayers[1][idx][2]][1] <= camera.y
						+ camera.height
						&& activeLayers[1][idx][1] >= camera.y) {
						if (activeLayers[1][idx][3] != 0) {
							this.host.drawImageRegion(
								images[1][activeLayers[1][idx][2]], 0, 0,
								imageSizes[1][activeLayers[1][idx][2]][0],
								imageSizes[1][activeLayers[1][idx][2]][1],
								activeLayers[1][idx][0], activeLayers[1][idx][1],
								36, activeLayers[1][idx][3], -camera.x, -camera.y);
						} else if (stageTypes[stage] == 1 && activeLayers[1][idx][2] == 16 && animFrame % 3 > 0) {
							this.host.drawImageRegion(
								images[1][30 + animFrame % 3], 0, 0,
								imageSizes[1][activeLayers[1][idx][2]][0],
								imageSizes[1][activeLayers[1][idx][2]][1],
								activeLayers[1][idx][0], activeLayers[1][idx][1],
								36, 0, -camera.x, -camera.y);
						} else {
							this.host.drawImageRegion(
								images[1][activeLayers[1][idx][2]], 0, 0,
								imageSizes[1][activeLayers[1][idx][2]][0],
								imageSizes[1][activeLayers[1][idx][2]][1],
								activeLayers[1][idx][0], activeLayers[1][idx][1],
								36, 0, -camera.x, -camera.y);
						}
					}
				}
			}
		}

		if (kind == 2 && (stage != 22 || rainImage == null)) {
			if (activeLayers[2] != null) {
				for (int idx = 0; idx < activeLayers[2].length; idx++) {
					if (activeLayers[2][idx][0]
						+ imageSizes[2][activeLayers[2][idx][2]][0] >= camera.x
						&& activeLayers[2][idx][0] <= camera.x + camera.width
						&& activeLayers[2][idx][1]
						- imageSizes[2][activeLayers[2][idx][2]][1] <= camera.y
						+ camera.height
						&& activeLayers[2][idx][1] >= camera.y) {
						if (activeLayers[2][idx][3] != 0) {
							if (stageTypes[stage] == 0 && activeLayers[2][idx][2] == 36) {
								// Stage type 0 image 36 shows only once flagValues[2] is
								// at least 3. It then blinks: visible while animFrame % 6 is 0 to
								// 3, hidden at 4 and 5.
								if (this.host.eventFlags.flagValues[2] >= 3
									&& animFrame % 6 <= 3) {
									this.host.drawImageRegion(
										images[2][activeLayers[2][idx][2]], 0, 0,
										imageSizes[2][activeLayers[2][idx][2]][0],
										imageSizes[2][activeLayers[2][idx][2]][1],
										activeLayers[2][idx][0], activeLayers[2][idx][1],
										36, activeLayers[2][idx][3], -camera.x, -camera.y);
								}
							} else {
								this.host.drawImageRegion(
									images[2][activeLayers[2][idx][2]], 0, 0,
									imageSizes[2][activeLayers[2][idx][2]][0],
									imageSizes[2][activeLayers[2][idx][2]][1],
									activeLayers[2][idx][0], activeLayers[2][idx][1],
									36, activeLayers[2][idx][3], -camera.x, -camera.y);
							}
						} else if (stageTypes[stage] == 0 && activeLayers[2][idx][2] == 36) {
							// Entries without a transform follow the same show-and-blink rule as
							// the transformed ones above.
							if (this.host.eventFlags.flagValues[2] < 3
								|| animFrame % 6 > 3) {
								continue;
							}

							this.host.drawImageRegion(
								images[2][activeLayers[2][idx][2]], 0, 0,
								imageSizes[2][activeLayers[2][idx][2]][0],
								imageSizes[2][activeLayers[2][idx][2]][1],
								activeLayers[2][idx][0], activeLayers[2][idx][1],
								36, 0, -camera.x, -camera.y);
						} else {
							// Of images 25 and 26, only entries with image 25 draw, showing image
							// 25 + animPhase. Entries with image 26 draw nothing.
							if (stageTypes[stage] == 5
								&& activeLayers[2][idx][2] >= 25
								&& activeLayers[2][idx][2] < 27) {
								// animated tile: frames 25..27 cycle with animPhase
								if (activeLayers[2][idx][2] == 25)
									this.host.drawImageRegion(images[2][25 + animPhase], 0, 0,
										imageSizes[2][activeLayers[2][idx][2]][0],
										imageSizes[2][activeLayers[2][idx][2]][1],
										activeLayers[2][idx][0], activeLayers[2][idx][1], 36, 0,
										-camera.x, -camera.y);
							} else
								this.host.drawImageRegion(
									images[2][activeLayers[2][idx][2]], 0, 0,
									imageSizes[2][activeLayers[2][idx][2]][0],
									imageSizes[2][activeLayers[2][idx][2]][1],
									activeLayers[2][idx][0], activeLayers[2][idx][1],
									36, 0, -camera.x, -camera.y);
						}
					}
				}
			}
		}

		if (kind == 4 && (stage != 22 || rainImage == null)) {
			if (activeLayers[4] != null) {
				for (int idx = 0; idx < activeLayers[4].length; idx++) {
					// Layer 4 uses image group 2 and its sizes, the same group as layer 2.
					if (activeLayers[4][idx][0]
						+ imageSizes[2][activeLayers[4][idx][2]][0] >= camera.x
						&& activeLayers[4][idx][0] <= camera.x + camera.width
						&& activeLayers[4][idx][1]
						- imageSizes[2][activeLayers[4][idx][2]][1] <= camera.y
						+ camera.height
						&& activeLayers[4][idx][1] >= camera.y) {
						if (activeLayers[4][idx][3] != 0) {
							this.host.drawImageRegion(
								images[2][activeLayers[4][idx][2]], 0, 0,
								imageSizes[2][activeLayers[4][idx][2]][0],
								imageSizes[2][activeLayers[4][idx][2]][1],
								activeLayers[4][idx][0], activeLayers[4][idx][1],
								36, activeLayers[4][idx][3], -camera.x, -camera.y);
						} else {
							this.host.drawImageAt(images[2][activeLayers[4][idx][2]],
								activeLayers[4][idx][0], activeLayers[4][idx][1], 36,
								-camera.x, -camera.y);
						}
					}
				}
			}
		}

		if (kind == 3) {
			if (stage == 0) {
				// Stage 0 starts two columns left of the camera and the other stages one. Rows run
				// from the bottom up, so upper rows are drawn over lower ones.
				for (int col = camera.x / tileWidth - 2; col < (camera.x + camera.width) / tileWidth + 1; col++) {
					for (int row = (camera.y + camera.height) / tileHeight; row >= camera.y / tileHeight; row--) {
						if (col >= 0 && col < mapColumnCounts[currentMap] && row >= 0
							&& row < mapRowCounts[currentMap]
							&& currentTiles[col][row][0] != -1
							&& currentTiles[col][row][2] == 0) {
							if (currentTiles[col][row][1] != 0) {
								// The extra tileHeight undoes the -1 row applied in loadMap. A
								// tile read at y 32 sits in row 1 and is drawn with its bottom at
								// 32 - camera.y.
								this.host.drawImageRegion(
									images[3][currentTiles[col][row][0]], 0, 0,
									imageSizes[3][currentTiles[col][row][0]][0],
									imageSizes[3][currentTiles[col][row][0]][1],
									col * tileWidth, row * tileHeight, 36,
									currentTiles[col][row][1], -camera.x, -camera.y + tileHeight);
							} else {
								this.host.drawImageAt(images[3][currentTiles[col][row][0]],
									col * tileWidth, row * tileHeight, 36,
									-camera.x, -camera.y + tileHeight);
							}
						}
					}
				}
			} else if (stage == 22 && rainImage != null) {
				// The rain image is drawn at a fixed screen point in place of the whole tile grid.
				this.host.drawImageAt(rainImage, 200, 20, 0, 0, 0);
			} else {
				for (int col = camera.x / tileWidth - 1; col < (camera.x + camera.width) / tileWidth + 1; col++) {
					for (int row = (camera.y + camera.height) / tileHeight; row >= camera.y / tileHeight; row--) {
						if (col >= 0 && col < mapColumnCounts[currentMap] && row >= 0
							&& row < mapRowCounts[currentMap]
							&& currentTiles[col][row][0] != -1
							&& currentTiles[col][row][2] == 0) {
							if (currentTiles[col][row][1] != 0) {
								this.host.drawImageRegion(
									images[3][currentTiles[col][row][0]], 0, 0,
									imageSizes[3][currentTiles[col][row][0]][0],
									imageSizes[3][currentTiles[col][row][0]][1],
									col * tileWidth, row * tileHeight, 36,
									currentTiles[col][row][1], -camera.x, -camera.y + tileHeight);
							} else {
								this.host.drawImageAt(images[3][currentTiles[col][row][0]],
									col * tileWidth, row * tileHeight, 36,
									-camera.x, -camera.y + tileHeight);
							}
						}
					}
				}
			}
		}
	}

	public final void release() {
		// Clears what loadMap and loadImages cache so the next loadMap rebuilds them. tileGrid,
		// mapColumnCounts and mapRowCounts are replaced during that rebuild.
		layers = null;
		images = null;
		triggers = null;
		doors = null;
		currentTiles = null;
		spawns = null;
		activeLayers = null;
		imageSizes = null;
		rainImage = null;
	}
}

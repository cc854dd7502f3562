import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Loads what EntityList draws and drives its actors with: the sprite tables and sheets of each
 * group (/Sprite/<group>.txt and /Sprite/<group>.png) and the sprite scripts packed in paks. A
 * pak holds an int count, then for each entry its UTF name, an int length and the bytes.
 */
public final class MapLoader {
	private Resources resources;
	byte[][] pakEntries;
	int[][][] frameTables;
	int[][][] sequenceTables;
	int[][][] hitTables;
	/** [group][state]: the animation a state plays. */
	int[][] animMap;
	/** [group][animation][position]: {ticks, frame}. */
	int[][][][] frameDefs;
	/** [group][frame][part]: {image row, dx, dy, transform}. */
	int[][][][] partTables;
	/** [group][image row]: {0, source x, y, width, height} in the group's sheet. */
	int[][][] imageRects;
	/** [group][frame][box]: {dx, dy, width, height} from the actor's left and bottom; box 1 is the body. */
	int[][][][] frameBoxes;
	byte[][] imageData;

	public MapLoader(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Returns the entries named, in the order asked for; a name the pak lacks stays null.
	 */
	public static byte[][] loadPak(String pak, String[] names) {
		byte[][] entries = new byte[names.length][];
		try {
			InputStream in = MapLoader.class.getResourceAsStream(pak);
			DataInputStream data = new DataInputStream(in);
			int count = data.readInt();
			for (int i = 0; i < count; i++) {
				String name = data.readUTF();
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				for (int n = 0; n < names.length; n++) {
					if (name.equals(names[n])) {
						entries[n] = bytes;
					}
				}
			}
			data.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entries;
	}

	public final void loadFrameTable(int group, int entry) {
		this.frameTables[group] = Resources.parse(this.pakEntries[entry]);
	}

	public final void loadHitTable(int group, int entry) {
		this.hitTables[group] = Resources.parse(this.pakEntries[entry]);
	}

	/**
	 * Reads the sprite tables of the listed groups. Each table file has five pages: the state to
	 * animation row, then rows {animation, ticks, frame}, {frame, image row, dx, dy, transform},
	 * {0, x, y, width, height} and {frame, dx, dy, width, height}. which only tells the caller's
	 * list apart.
	 */
	public final void preload(int[] ids, int count, int total, int which) {
		if (this.animMap == null) {
			this.animMap = new int[total][];
			this.frameDefs = new int[total][][][];
			this.partTables = new int[total][][][];
			this.imageRects = new int[total][][];
			this.frameBoxes = new int[total][][][];
		}
		for (int i = 0; i < count; i++) {
			int group = ids[i];
			if (this.animMap[group] == null) {
				String[][] pages = TextReader.pages(TextReader.lines(TextReader.readAll(
						getClass().getResourceAsStream("/Sprite/" + group + ".txt"))));
				this.animMap[group] = Resources.rows(pages[0])[0];
				this.frameDefs[group] = byFirst(Resources.rows(pages[1]));
				this.partTables[group] = byFirst(Resources.rows(pages[2]));
				this.imageRects[group] = Resources.rows(pages[3]);
				this.frameBoxes[group] = byFirst(Resources.rows(pages[4]));
			}
		}
	}

	/**
	 * Reads the sheet PNG of each listed group.
	 */
	public final void preload(int[] ids, int count) {
		if (this.imageData == null) {
			this.imageData = new byte[this.animMap.length][];
		}
		for (int i = 0; i < count; i++) {
			this.imageData[ids[i]] = TextReader.readAll(getClass().getResourceAsStream("/Sprite/" + ids[i] + ".png"));
		}
	}

	/**
	 * Groups rows by their first value, which is dropped: out[key] lists the rest of each row with
	 * that key, in file order.
	 */
	private static int[][][] byFirst(int[][] rows) {
		int keys = 0;
		for (int i = 0; i < rows.length; i++) {
			keys = Math.max(keys, rows[i][0] + 1);
		}
		int[][][] out = new int[keys][][];
		for (int key = 0; key < keys; key++) {
			int n = 0;
			for (int i = 0; i < rows.length; i++) {
				if (rows[i][0] == key) {
					n++;
				}
			}
			out[key] = new int[n][];
			n = 0;
			for (int i = 0; i < rows.length; i++) {
				if (rows[i][0] == key) {
					out[key][n] = new int[rows[i].length - 1];
					System.arraycopy(rows[i], 1, out[key][n++], 0, rows[i].length - 1);
				}
			}
		}
		return out;
	}

	public final void reset() {
		this.pakEntries = null;
		this.frameTables = null;
		this.sequenceTables = null;
		this.hitTables = null;
		this.animMap = null;
		this.frameDefs = null;
		this.partTables = null;
		this.imageRects = null;
		this.frameBoxes = null;
		this.imageData = null;
	}
}

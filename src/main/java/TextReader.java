import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's text resources (UTF-8): lines, pages (blocks of lines separated by one blank
 * line) and integer tables (one row per line, values separated by commas, "-" for a null row).
 */
public final class TextReader {
	private InputStream in;

	public TextReader(InputStream in) {
		this.in = in;
	}

	/**
	 * The whole stream as bytes, or null when there is no stream or it cannot be read.
	 */
	static byte[] readAll(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Splits UTF-8 text into its lines, without line ends; a last empty line is dropped.
	 */
	static String[] lines(byte[] data) {
		Vector lines = new Vector();
		if (data != null) {
			String text;
			try {
				text = new String(data, "UTF-8");
			} catch (Exception e) {
				text = new String(data);
			}
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				lines.addElement(line);
				start = end + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Groups lines into pages: each run of non-empty lines is one page.
	 */
	static String[][] pages(String[] lines) {
		Vector pages = new Vector();
		Vector page = new Vector();
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || lines[i].length() == 0) {
				if (page.size() > 0) {
					String[] block = new String[page.size()];
					page.copyInto(block);
					pages.addElement(block);
					page.removeAllElements();
				}
			} else {
				page.addElement(lines[i]);
			}
		}
		String[][] result = new String[pages.size()][];
		pages.copyInto(result);
		return result;
	}

	public static String[] readLines(String path) {
		return lines(readAll(TextReader.class.getResourceAsStream(path)));
	}

	public static String[][] readPages(String path) {
		return pages(readLines(path));
	}

	public final short[][] readSpriteAp() {
		return toShorts(Resources.rows(lines(readAll(this.in))));
	}

	/**
	 * One table per page of the stream.
	 */
	public final short[][][] readEnemySetups() {
		String[][] pages = pages(lines(readAll(this.in)));
		short[][][] tables = new short[pages.length][][];
		for (int i = 0; i < pages.length; i++) {
			tables[i] = toShorts(Resources.rows(pages[i]));
		}
		return tables;
	}

	private static short[][] toShorts(int[][] rows) {
		short[][] table = new short[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				table[i] = new short[rows[i].length];
				for (int j = 0; j < rows[i].length; j++) {
					table[i][j] = (short) rows[i][j];
				}
			}
		}
		return table;
	}
}

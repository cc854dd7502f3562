import java.util.Vector;

/**
 * Parses the integer tables that the sprite scripts and sprite tables hold: one row per line,
 * values separated by commas, "-" for a null row; empty lines are skipped.
 */
public final class Resources {

	public static int[][] parse(byte[] data) {
		if (data == null) {
			return null;
		}
		return rows(TextReader.lines(data));
	}

	static int[][] rows(String[] lines) {
		Vector rows = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.equals("-")) {
				rows.addElement(null);
				continue;
			}
			Vector values = new Vector();
			int start = 0;
			while (start <= line.length()) {
				int end = line.indexOf(',', start);
				if (end < 0) {
					end = line.length();
				}
				values.addElement(line.substring(start, end).trim());
				start = end + 1;
			}
			int[] row = new int[values.size()];
			for (int j = 0; j < row.length; j++) {
				row[j] = Integer.parseInt((String) values.elementAt(j));
			}
			rows.addElement(row);
		}
		int[][] result = new int[rows.size()][];
		rows.copyInto(result);
		return result;
	}
}

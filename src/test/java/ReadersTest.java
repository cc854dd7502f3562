/*
 * Checks the text and pak readers against small inline inputs and the bundled resources, with the
 * emulator started once before any test in the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The readers against their formats and the shipped resources.
 */
public class ReadersTest {

	@BeforeClass
	public static void emulator() throws Exception {
		Game.start();
	}

	/**
	 * Turns the text into UTF-8 bytes so TextReader reads it as it would a resource stream.
	 */
	private static TextReader reader(String text) throws Exception {
		return new TextReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	public void tablesKeepSignsNullRowsAndSkipBlankLines() throws Exception {
		// "1,-2, 3\r\n-\n\n40\n" gives three rows: the minus sign is kept and the space before 3
		// is accepted, a lone "-" makes a null row, and the blank line is dropped. Null input
		// gives null.
		int[][] rows = Resources.parse("1,-2, 3\r\n-\n\n40\n".getBytes("UTF-8"));
		assertEquals(3, rows.length);
		assertArrayEquals(new int[] { 1, -2, 3 }, rows[0]);
		assertNull(rows[1]);
		assertArrayEquals(new int[] { 40 }, rows[2]);
		assertNull(Resources.parse(null));
		short[][] ap = reader("5,6\n-\n").readSpriteAp();
		assertEquals(2, ap.length);
		assertEquals(6, ap[0][1]);
		assertNull(ap[1]);
		// Blank lines split the enemy setups: "1,2" and "3" form one setup of two rows, and "4"
		// forms a second.
		short[][][] setups = reader("1,2\n3\n\n4\n").readEnemySetups();
		assertEquals(2, setups.length);
		assertEquals(2, setups[0].length);
		assertEquals(3, setups[0][1][0]);
		assertEquals(4, setups[1][0][0]);
	}

	@Test
	public void linesAndPagesFollowTheTextFiles() {
		assertEquals(4, TextReader.readLines("/read/propname.txt").length);
		String[][] help = TextReader.readPages("/read/helpstr.txt");
		assertEquals(4, help.length);
		assertEquals(3, help[0].length);
		assertEquals(7, TextReader.readPages("/read/dios.txt").length);
	}

	@Test
	public void shippedTablesHaveTheShapesTheirCallersIndex() {
		short[][] ap = new TextReader(ReadersTest.class.getResourceAsStream("/uinum/spriteAp.txt")).readSpriteAp();
		// Expected shapes are 51 sprite rows, 9 stages of 8 enemy setups each, and 9 room rows
		// whose lengths are multiples of 3.
		assertEquals(51, ap.length);
		assertNotNull(ap[0]);
		short[][][] setups = new TextReader(ReadersTest.class.getResourceAsStream("/uinum/setenemyAP.txt")).readEnemySetups();
		assertEquals(9, setups.length);
		for (int stage = 0; stage < 9; stage++) {
			assertEquals(8, setups[stage].length);
		}
		short[][] rooms = new TextReader(ReadersTest.class.getResourceAsStream("/uinum/maproomid.txt")).readSpriteAp();
		assertEquals(9, rooms.length);
		assertEquals(0, rooms[0].length % 3);
	}

	@Test
	public void pakEntriesComeInTheOrderAskedForAndMissingOnesStayNull() {
		// Entries come back in the order asked for. The missing name leaves a null at index 1,
		// while indices 0 and 2 decode as images and the first is 16 px wide.
		byte[][] entries = MapLoader.loadPak("/mapimg0.pak", new String[] { "/map0/42.png", "/map0/none.png", "/map0/0.png" });
		assertNull(entries[1]);
		Image tile = Image.createImage(entries[0], 0, entries[0].length);
		assertEquals(16, tile.getWidth());
		assertNotNull(Image.createImage(entries[2], 0, entries[2].length));
	}

	@Test
	public void musicKeepsAPlayerWithNoSoundDeviceAndStopsTwice() {
		// stop sets mediaPlayer to null and can be called again; loading a missing file still
		// leaves a non-null player.
		MusicPlayer music = new MusicPlayer();
		music.load("/Music/" + music.name + ".mid", -1);
		assertNotNull(music.mediaPlayer);
		music.volumeLevel = 2;
		music.play();
		music.stop();
		assertNull(music.mediaPlayer);
		music.stop();
		music.load("/Music/none.mid", -1);
		assertNotNull(music.mediaPlayer);
	}
}

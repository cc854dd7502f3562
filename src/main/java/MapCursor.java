/**
 * State of the ending sequence that GameCanvas state 4 runs inline: values[0] is 1 while it runs
 * and 3 once done, phase the phase and phaseFrames the frames spent in it.
 */
public final class MapCursor {
	GameCanvas host;
	int[] values = new int[1];
	int phase;
	int phaseFrames;
	int frame;

	public MapCursor(GameCanvas host) {
		this.host = host;
	}
}

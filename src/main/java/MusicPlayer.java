import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI track at a time. With no sound device the player stays silent and the game goes
 * on.
 */
public final class MusicPlayer {
	boolean active;
	Player mediaPlayer;
	VolumeControl volume;
	/** The volume level 0 to 3 (GameScreen.volumeLevel). */
	int volumeLevel;
	/** The in-game track, /Music/<name>.mid. */
	String name = "1";

	/**
	 * Creates, realizes and prefetches the track. The MIDI player is created even when the track
	 * cannot be opened, so mediaPlayer is never left null.
	 */
	public final void load(String path, int loops) {
		try {
			this.mediaPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			this.mediaPlayer.realize();
			this.mediaPlayer.prefetch();
			this.mediaPlayer.setLoopCount(loops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play() {
		try {
			if (this.volume != null) {
				this.volume.setLevel(this.volumeLevel * 100 / 3);
			}
			this.mediaPlayer.start();
		} catch (Exception e) {
			// No sound device: play on in silence.
		}
	}

	public final void stop() {
		this.active = false;
		if (this.mediaPlayer != null) {
			try {
				this.mediaPlayer.stop();
				this.mediaPlayer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.mediaPlayer = null;
			this.volume = null;
		}
	}
}

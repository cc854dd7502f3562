/*
 * Checks that hiding the canvas during play stops the music, pauses the game on the pause menu and
 * ignores keys. After showNotify, FIRE continues play and the music comes back. The music is
 * treated as playing while music.mediaPlayer is non-null, which MusicPlayer.stop sets back to
 * null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Losing the screen while playing (hideNotify) and getting it back (showNotify).
 */
public class FocusTest {

	@Test
	public void hiddenWhilePlayingTheMusicStopsAndThePauseMenuOpensShownAgainItGoesOn() throws Exception {
		final GameCanvas canvas = PurchaseTest.playing();
		// Waiting for a player first means the null after hideNotify shows that the music was
		// stopped, not that it never started.
		Game.waitFor("the music", new Game.Condition() {
			public boolean holds() {
				return canvas.music.mediaPlayer != null;
			}
		}, 3000);
		canvas.hideNotify();
		assertNull(canvas.music.mediaPlayer);
		assertEquals("paused", 3, canvas.screenState);
		assertEquals("the pause menu", 10, canvas.screen.screenState);
		Game.press(canvas, Game.FIRE);
		assertEquals("no keys while hidden", 10, canvas.screen.screenState);
		assertNull("no music while hidden", canvas.music.mediaPlayer);
		canvas.showNotify();
		Game.press(canvas, Game.FIRE);
		assertEquals("continue", 2, canvas.screenState);
		assertEquals(0, canvas.screen.screenState);
		Game.waitFor("the music again", new Game.Condition() {
			public boolean holds() {
				return canvas.music.mediaPlayer != null;
			}
		}, 3000);
	}
}

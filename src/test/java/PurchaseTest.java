/*
 * Checks the purchase list. playing gives a stage 0 game in free play, and buyAndLeave confirms
 * the offer on screen, then dismisses the SMS form. The tests assert that an unpaid purchase
 * grants nothing and that PaymentCallback.onPayment applies each offer's reward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Purchases (GameScreen state 4) through the SMS stand-in, which always answers unpaid.
 */
public class PurchaseTest {

	/**
	 * Marks stage 0's story beat done with flag value 3, as Game.playStage does, then taps FIRE
	 * until the canvas reaches play in state 2. HeroTest, PauseMenuTest, RoomsTest and RulesTest
	 * start from here.
	 */
	static GameCanvas playing() throws Exception {
		GameCanvas canvas = Game.newGame();
		canvas.eventFlags.flagValues[0] = 3;
		while (canvas.screenState != 2) {
			Game.press(canvas, Game.FIRE);
		}
		return canvas;
	}

	/**
	 * Confirms the offer on screen, then leaves the SMS form as a user does.
	 */
	static void buyAndLeave(final GameCanvas canvas) throws Exception {
		Game.press(canvas, Game.FIRE);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return Display.getDisplay(Game.midlet()).getCurrent() instanceof SmsPurchaseForm;
			}
		}, 3000);
		SmsPurchaseForm form = (SmsPurchaseForm) Display.getDisplay(Game.midlet()).getCurrent();
		// Calls the form's command handler directly with a null command; the canvas then gets
		// showNotify by hand and three frames before it must be current again.
		form.commandAction(null, form);
		canvas.showNotify();
		Thread.sleep(3 * Game.FRAME);
		assertSame(canvas, Display.getDisplay(Game.midlet()).getCurrent());
	}

	@Test
	public void everyListedOfferShowsTheFormAndUnpaidGrantsNothing() throws Exception {
		GameCanvas canvas = playing();
		Actor hero = canvas.level.sprites[0][0];
		int maxHp = hero.stats[6];
		int maxMp = hero.stats[8];
		int gold = canvas.level.scoreBoard[2];
		Game.press(canvas, Game.SOFT_RIGHT);
		// Four DOWNs and FIRE pick the fifth row of the SOFT_RIGHT menu, which must open the
		// purchase screen in state 4.
		for (int i = 0; i < 4; i++) {
			Game.press(canvas, Game.DOWN);
		}
		Game.press(canvas, Game.FIRE);
		assertEquals(4, canvas.screen.screenState);
		for (int offer = 0; offer < 4; offer++) {
			assertEquals(offer, canvas.screen.purchaseIndex);
			buyAndLeave(canvas);
			assertEquals("back on the list", 0, canvas.screen.subState);
			assertEquals(4, canvas.screen.screenState);
			assertEquals(0, canvas.screen.purchaseStatus[offer][0]);
			Game.press(canvas, Game.DOWN);
		}
		assertEquals(maxHp, hero.stats[6]);
		assertEquals(maxMp, hero.stats[8]);
		assertEquals(gold, canvas.level.scoreBoard[2]);
	}

	@Test
	public void paidSetFromTheTestGrantsWhatPaymentCallbackGives() throws Exception {
		GameCanvas canvas = playing();
		Actor hero = canvas.level.sprites[0][0];
		int maxHp = hero.stats[6];
		canvas.screen.purchaseIndex = 1;
		// With payment true, offer 1 adds 300 to max HP and refills HP, offer 3 adds 40000 gold
		// and sets purchaseState 3, and offer 0 marks double experience owned; with payment false,
		// purchaseState becomes 2.
		new PaymentCallback(canvas, canvas.screen).onPayment(true);
		assertEquals(maxHp + 300, hero.stats[6]);
		assertEquals(hero.stats[6], hero.stats[5]);
		canvas.screen.purchaseIndex = 3;
		int gold = canvas.level.scoreBoard[2];
		new PaymentCallback(canvas, canvas.screen).onPayment(true);
		assertEquals(gold + 40000, canvas.level.scoreBoard[2]);
		assertEquals(3, canvas.screen.purchaseState);
		canvas.screen.purchaseIndex = 0;
		new PaymentCallback(canvas, canvas.screen).onPayment(true);
		assertTrue("double experience owned", canvas.screen.purchaseStatus[0][0] >= canvas.screen.purchaseStatus[0][1]);
		new PaymentCallback(canvas, canvas.screen).onPayment(false);
		assertEquals(2, canvas.screen.purchaseState);
	}
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the operator's SMS billing, which is not part of this game. It shows the offer,
 * sends no SMS, and always answers unpaid: leaving it calls onPayment(false) and shows the game
 * canvas again.
 */
public final class SmsPurchaseForm extends Form implements CommandListener {
	private MIDlet midlet;
	private Displayable canvas;
	private PaymentCallback listener;

	public SmsPurchaseForm(MIDlet midlet, Displayable canvas, String port, String subCode, String code,
			String spCode, int count, String name, String desc, String service) {
		super(name);
		this.midlet = midlet;
		this.canvas = canvas;
		append(desc);
		append("(stand-in: no SMS is sent; this answers unpaid)");
		addCommand(new Command("OK", Command.OK, 1));
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public final void setListener(PaymentCallback listener) {
		this.listener = listener;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (this.listener != null) {
			this.listener.onPayment(false);
		}
		Display.getDisplay(this.midlet).setCurrent(this.canvas);
	}
}

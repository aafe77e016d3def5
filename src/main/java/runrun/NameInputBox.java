/*
 * Shows a text box over the game and reports the outcome back to the canvas as a name entered, an
 * input cancelled or a phone skipped. The stored values live in GameCanvas's static fields. The
 * box reads them as its start text and writes them only on an accepted OK.
 */
package runrun;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text entry for the player's name (mode 0) or phone number (mode 1), starting with the stored
 * value. OK stores the text and hands back to the canvas; back leaves the stored value as it was.
 */
public final class NameInputBox extends TextBox implements CommandListener {
	private GameCanvas canvas;
	private int mode;
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);

	public NameInputBox(GameCanvas canvas, String title, int mode) {
		// The text starts from the current static value and is limited to 32 characters. Phone
		// mode restricts the input to phone-number characters.
		super(title, mode == 0 ? GameCanvas.playerName : GameCanvas.phoneNumber, 32,
				mode == 0 ? TextField.ANY : TextField.PHONENUMBER);
		this.canvas = canvas;
		this.mode = mode;
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * A phone number is submitted with the score; an empty one counts as no phone, so OK on an
	 * empty field acts as back.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		String text = getString();
		// In name mode only OK changes the stored name, and every other command calls
		// inputCancelled.
		if (mode == 0) {
			if (command == okCommand) {
				GameCanvas.playerName = text;
				canvas.nameEntered();
				return;
			}
			canvas.inputCancelled();
			return;
		}
		if (command == okCommand && !text.equals("")) {
			GameCanvas.phoneNumber = text;
			// The number is already stored when nameEntered runs, and submitScore is called after
			// it.
			canvas.nameEntered();
			canvas.submitScore();
			return;
		}
		canvas.shareSkipped();
	}
}

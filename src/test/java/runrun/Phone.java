/*
 * Launches the game in a headless emulator, then reaches into GameCanvas by reflection. get and
 * set act on the fields of the one running canvas, call invokes its key and notify methods, and
 * the wait helpers poll until the game thread has caught up. A test chains start, startToMenu or
 * startLevel, then press and waitState, and ends with stop, so the next start in this JVM finds no
 * game MIDlet still running. GameCanvas is looked up through the MIDlet's own class loader, so
 * field lookups use the same class the running canvas belongs to.
 */
package runrun;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real runrun.GameMIDlet in MicroEmulator's Headless emulator and plays it: keys go to
 * the running canvas, and the game's static state is read through the loader that loaded it.
 */
final class Phone {
	/**
	 * These are the key codes passed to keyPressed for the arrows, fire and the two soft keys.
	 * Digit keys are passed as character codes, such as 49 for '1'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final Class<?> game;
	final Object canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		game = Class.forName("runrun.GameCanvas", true, midlet.getClass().getClassLoader());
		// get, set and call all act on this one canvas object. Static fields are read through it
		// too, because Field.get ignores the target for a static field.
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(midlet);
	}

	/**
	 * Starts the game; extra emulator arguments (such as "--rms", "file") go before the MIDlet.
	 */
	static Phone start(String... emulatorArguments) throws Exception {
		// Remembering the MIDlet that was current before the launch lets the wait below skip one
		// left over from an earlier start.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		List<String> arguments = new ArrayList<>(Arrays.asList(emulatorArguments));
		// The emulator's own options come first and the MIDlet class name last, with the game's
		// classes taken from target/classes.
		arguments.addAll(Arrays.asList("--appclasspath", "target/classes", "runrun.GameMIDlet"));
		Headless.main(arguments.toArray(new String[0]));
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null
				|| !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("runrun.GameMIDlet")) {
			assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Starts the game and answers the sound prompt: with sound on (yes) or off (no).
	 */
	static Phone startToMenu(boolean sound) throws Exception {
		Phone phone = start();
		// State 99 is the sound prompt: left soft answers yes and right soft answers no, and 11 is
		// the main menu.
		phone.waitState(99, 6000);
		phone.press(sound ? LEFT_SOFT : RIGHT_SOFT);
		phone.waitState(11, 2000);
		return phone;
	}

	/**
	 * Ends the game's loop (as the menu's exit does) and waits until the MIDlet is destroyed, so
	 * the next start in this JVM begins clean.
	 */
	void stop() {
		set("running", false);
		// Clearing running ends the game loop, after which the MIDlet is destroyed, and the wait
		// allows up to eight seconds for that.
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 8000, "the MIDlet was not destroyed");
	}

	/**
	 * Types the text into the open name or phone box and answers it with OK, or with back. As a
	 * person can, it answers only once the box is on screen, and the command is delivered on the
	 * emulator's event thread as the phone delivers it, after the canvas has been told it is hidden.
	 */
	void answerInputBox(String text, boolean ok) throws Exception {
		Display display = Display.getDisplay(midlet);
		// The box must be both created and on screen, so that setString and the command act on the
		// box the player would see.
		waitUntil(() -> get("inputBox") != null && display.getCurrent() == get("inputBox"), 2000, "no input box");
		Object box = get("inputBox");
		// setString and commandAction are public, so getMethod finds them. The command fields are
		// private and need getDeclaredField.
		box.getClass().getMethod("setString", String.class).invoke(box, text);
		Field command = box.getClass().getDeclaredField(ok ? "okCommand" : "backCommand");
		command.setAccessible(true);
		Method action = box.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class,
				javax.microedition.lcdui.Displayable.class);
		Object chosen = command.get(box);
		// callSerially queues the command on the emulator's event thread instead of running it on
		// the test thread.
		display.callSerially(() -> {
			try {
				action.invoke(box, chosen, box);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// inputBox turning null is taken as the sign that the answer was handled.
		waitUntil(() -> get("inputBox") == null, 3000, "the input box was not answered");
	}

	/**
	 * From the main menu on a first start: story mode, the intro story, a name, level select.
	 */
	void toLevelSelect() throws Exception {
		// Select on item 0 opens the intro story, state 40. A second select ends it and opens the
		// name box, and answering with Pig leads to level select, state 10.
		press(SELECT);
		waitState(40, 1000);
		press(SELECT);
		answerInputBox("Pig", true);
		waitState(10, 2000);
	}

	/**
	 * Moves the cursor onto the block at (column, row), waiting while the row is still below the
	 * screen, then turns it: key 49 ('1') clockwise, 51 ('3') counter-clockwise.
	 */
	void turnAt(int column, int row, int key) throws InterruptedException {
		// Column presses take effect at once. A row press that leaves cursorRow unchanged is
		// retried after 100 ms, for up to 15 seconds in all.
		while (getInt("cursorColumn") != column) {
			press(getInt("cursorColumn") < column ? RIGHT : LEFT);
		}
		long end = System.currentTimeMillis() + 15000;
		while (getInt("cursorRow") != row) {
			assertTrue("cursor did not reach row " + row, System.currentTimeMillis() < end);
			int before = getInt("cursorRow");
			press(before < row ? DOWN : UP);
			if (getInt("cursorRow") == before) {
				Thread.sleep(100);
			}
		}
		press(key);
		// Waiting for rotating to clear means the next turn or wait starts from a settled board.
		waitUntil(() -> !(Boolean) get("rotating"), 2000, "the turn did not end");
	}

	/**
	 * From a first start's main menu to the countdown of the given story level, with the levels
	 * before it opened.
	 */
	static Phone startLevel(int level) throws Exception {
		Phone phone = startToMenu(false);
		phone.toLevelSelect();
		// unlock runs at level select so that the right presses can reach the target. level - 1
		// presses move on from level 1, for example 4 presses to reach level 5.
		phone.unlock(level);
		phone.presses(RIGHT, level - 1);
		phone.press(SELECT);
		// A level with a story stops at state 40 first and takes one more select. Every level then
		// reaches the countdown, state 9.
		if (phone.state() == 40) {
			phone.press(SELECT);
		}
		phone.waitState(9, 5000);
		return phone;
	}

	/**
	 * The level's tile at (column, row), or null.
	 */
	Object tile(int column, int row) {
		// The tiles array is indexed by column first, then row, and a gap holds null.
		return ((Object[][]) get("tiles"))[column][row];
	}

	/**
	 * Saved progress as though the first levels were won: opens levels 1..unlocked.
	 */
	void unlock(int unlocked) {
		int[] scores = (int[]) get("levelScores");
		// Slots 0 to unlocked - 2 get 500. For example, unlock(3) fills slots 0 and 1 and sets
		// unlockedLevels to 3, changing memory only and not the record store.
		for (int i = 0; i < unlocked - 1; i++) {
			scores[i] = 500;
		}
		set("unlockedLevels", unlocked);
	}

	Object get(String name) {
		try {
			// getDeclaredField finds GameCanvas's own fields, private ones included, but not
			// inherited ones.
			Field field = game.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int getInt(String name) {
		return ((Integer) get(name)).intValue();
	}

	int state() {
		return getInt("state");
	}

	void set(String name, Object value) {
		try {
			Field field = game.getDeclaredField(name);
			field.setAccessible(true);
			field.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Presses the key, waits until the game thread has taken it, then releases it.
	 */
	void press(int key) {
		call("keyPressed", key);
		// keyCode returns to 0 once the game thread has taken the key. So press returns only after
		// the game has seen it, and the failure message names the state it was stuck in.
		waitUntil(() -> getInt("keyCode") == 0, 3000, "key " + key + " was not taken in state " + state());
		call("keyReleased", key);
	}

	void presses(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Calls the canvas method as the phone would: a key event with its code, or a notification.
	 */
	void call(String name, int... key) {
		try {
			// With a key, the int method is taken from the canvas's declared methods, so
			// non-public keyPressed is found. Without one, getMethod looks up a public no-argument
			// method, inherited ones included.
			Method method = key.length > 0 ? game.getDeclaredMethod(name, int.class) : game.getMethod(name);
			method.setAccessible(true);
			method.invoke(canvas, key.length > 0 ? new Object[] { key[0] } : new Object[0]);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void waitState(int expected, long millis) {
		waitUntil(() -> state() == expected, millis, "state " + expected + " not reached");
	}

	void waitUntil(BooleanSupplier condition, long millis, String message) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// The message adds the current state, to show where the game stood when the wait
				// gave up.
				throw new AssertionError(message + " (state " + state() + ")");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

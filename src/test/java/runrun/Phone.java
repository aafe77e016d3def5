package runrun;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real runrun.GameMIDlet in MicroEmulator's Headless emulator and plays it: keys go to
 * the running canvas, and the game's static state is read through the loader that loaded it.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final Class<?> game;
	final Object canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		game = Class.forName("runrun.GameCanvas", true, midlet.getClass().getClassLoader());
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(midlet);
	}

	/**
	 * Starts the game; extra emulator arguments (such as "--rms", "file") go before the MIDlet.
	 */
	static Phone start(String... emulatorArguments) throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		List<String> arguments = new ArrayList<>(Arrays.asList(emulatorArguments));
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
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000, "the MIDlet was not destroyed");
	}

	Object get(String name) {
		try {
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
		waitUntil(() -> getInt("keyCode") == 0, 3000, "key " + key + " was not taken in state " + state());
		call("keyReleased", key);
	}

	void presses(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Holds the key down for the given time (as 5 is held to run faster), then releases it.
	 */
	void hold(int key, long millis) throws InterruptedException {
		call("keyPressed", key);
		Thread.sleep(millis);
		call("keyReleased", key);
	}

	void call(String name, int key) {
		try {
			Method method = game.getDeclaredMethod(name, int.class);
			method.setAccessible(true);
			method.invoke(canvas, key);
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

/*
 * Base for emulator tests: a subclass keeps the Phone it starts in phone, and stopGame ends that
 * game after each test, doing nothing when none was started.
 */
package runrun;

import org.junit.After;

/**
 * Tests that play a started game: whatever game a test leaves running is stopped after it, so the
 * next test of the class starts its own in this JVM.
 */
public abstract class GameTest {
	protected Phone phone;

	@After
	public void stopGame() {
		if (phone != null) {
			phone.stop();
		}
	}
}

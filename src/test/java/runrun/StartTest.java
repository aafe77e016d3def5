/*
 * Runs without GameTest's stop, so the game it starts is left running after the test.
 */
package runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	/**
	 * Job 1: logo, sound prompt, main menu; the first start creates the record.
	 */
	@Test
	public void startShowsLogoThenSoundPromptThenMenu() throws Exception {
		Phone phone = Phone.start();
		// The logo state gets two seconds to appear, then the prompt after it gets six.
		phone.waitState(101, 2000);
		phone.waitState(99, 6000);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitState(11, 2000);
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("Game Mark"));
		assertEquals(1, ((Integer) phone.get("level")).intValue());
	}
}

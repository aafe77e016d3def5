/*
 * Runs the game twice against a file-backed record store under a new temporary home directory, so
 * the second start can only see what the first wrote. The first run answers no at the sound
 * prompt, wins level 2, then stores a phone through the level-select ranking menu. The second run
 * is checked while still on the logo, state 101.
 */
package runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {
	/**
	 * Job 18: a best score, the intro, the name, the phone and the level saved by one start are
	 * read by the next, from MicroEmulator's record store on disk.
	 */
	@Test
	public void progressSurvivesARestart() throws Exception {
		// user.home is set before the emulator starts, and the file store of this test is read
		// from there.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		Phone phone = Phone.start("--rms", "file");
		phone.waitState(99, 6000);
		phone.press(Phone.RIGHT_SOFT);
		phone.toLevelSelect();
		phone.unlock(2);
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		phone.turnAt(2, 8, 51);
		phone.waitState(12, 20000);
		int score = phone.getInt("score");
		phone.press(Phone.SELECT);
		// Right soft at level select opens the ranking menu, and item 2 opens the box because no
		// phone is stored yet.
		phone.press(Phone.RIGHT_SOFT);
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		phone.answerInputBox("13800138000", true);
		phone.waitState(204, 2000);
		phone.stop();

		phone = Phone.start("--rms", "file");
		phone.waitState(101, 3000);
		assertEquals(score, ((int[]) phone.get("levelScores"))[1]);
		assertEquals(3, phone.getInt("unlockedLevels"));
		assertTrue((Boolean) phone.get("introSeen"));
		assertEquals("Pig", phone.get("playerName"));
		assertEquals("13800138000", phone.get("phoneNumber"));
		// level already holds 2, the level last played, while the logo is still showing.
		assertEquals(2, phone.getInt("level"));
	}
}

/*
 * Follows the story screens, state 40, and the name box through Phone: the intro on the first
 * story start, the name stored in the record, the chapter-end stories, and how hiding and showing
 * the canvas affects play and menus. previousState tells which screen a story page goes back to.
 */
package runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryTest extends GameTest {

	/**
	 * Job 4: on a first start story mode shows the intro, marks it seen and asks for a name before
	 * level select; with both done it goes straight to level select.
	 */
	@Test
	public void storyModeShowsIntroAndAsksNameOnlyTheFirstTime() throws Exception {
		phone = Phone.startToMenu(false);
		assertFalse((Boolean) phone.get("introSeen"));
		phone.press(Phone.SELECT);
		assertEquals(40, phone.state());
		// introSeen is set as soon as the intro opens, not when it ends.
		assertTrue((Boolean) phone.get("introSeen"));
		phone.press(Phone.DOWN);
		// The second down leaves the scroll at 8, its last position.
		assertEquals(8, phone.getInt("storyScroll"));
		phone.press(Phone.DOWN);
		assertEquals(8, phone.getInt("storyScroll"));
		phone.press(Phone.SELECT);
		phone.answerInputBox("Pig", true);
		phone.waitState(10, 2000);
		assertEquals("Pig", phone.get("playerName"));
		phone.press(Phone.RIGHT_SOFT);
		// Right soft at level select opens its ranking menu, state 200. Item 3 returns to the main
		// menu, and story mode then goes straight to level select with no box.
		assertEquals(200, phone.state());
		phone.presses(Phone.DOWN, 3);
		phone.press(Phone.SELECT);
		assertEquals(11, phone.state());
		phone.press(Phone.SELECT);
		assertEquals(10, phone.state());
		assertNull(phone.get("inputBox"));
	}

	/**
	 * Job 5: the name box stores and saves the name on OK, and leaves it on back.
	 */
	@Test
	public void nameBoxStoresOnOkAndKeepsOnBack() throws Exception {
		phone = Phone.startToMenu(false);
		// Main menu item 3 opens the name box directly.
		phone.presses(Phone.DOWN, 3);
		phone.press(Phone.SELECT);
		phone.answerInputBox("Rabbit", true);
		phone.waitState(11, 2000);
		assertEquals("Rabbit", phone.get("playerName"));
		RecordStore store = RecordStore.openRecordStore("Game Mark", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// The read skips 22 ints, one byte and the first UTF string, and the name is the second
		// string.
		record.skipBytes(22 * 4 + 1);
		record.readUTF();
		assertEquals("Rabbit", record.readUTF());
		store.closeRecordStore();
		phone.press(Phone.SELECT);
		// The box opens with Rabbit, Tiger is typed, and back keeps Rabbit.
		phone.answerInputBox("Tiger", false);
		phone.waitState(11, 2000);
		assertEquals("Rabbit", phone.get("playerName"));
	}

	/**
	 * Job 11: winning level 5 leads through the gift story to level select; winning level 22
	 * through its story, the final picture, the ending story and the picture to the main menu.
	 */
	@Test
	public void chapterEndsShowTheirStories() throws Exception {
		phone = Phone.startLevel(5);
		// After level 5, select on the score screen shows a story with previousState 10, and
		// select goes on to level select.
		winRunning();
		phone.press(Phone.SELECT);
		assertEquals(40, phone.state());
		assertEquals(10, phone.getInt("previousState"));
		phone.press(Phone.SELECT);
		assertEquals(10, phone.state());
		phone.stop();
		phone = Phone.startLevel(22);
		winRunning();
		phone.press(Phone.SELECT);
		assertEquals(40, phone.state());
		// Level 22's story has eight lines. Then come the picture at state 82, a story that
		// returns to 81, picture 81, and the main menu.
		assertEquals(8, ((String[]) phone.get("textLines")).length);
		phone.press(Phone.SELECT);
		assertEquals(82, phone.state());
		phone.press(Phone.SELECT);
		assertEquals(40, phone.state());
		assertEquals(81, phone.getInt("previousState"));
		phone.press(Phone.SELECT);
		assertEquals(81, phone.state());
		phone.press(Phone.SELECT);
		assertEquals(11, phone.state());
	}

	/**
	 * Holds 5 to run fast until the level is won and its score screen shows.
	 */
	private void winRunning() {
		phone.waitState(1, 3000);
		// keyPressed without a release holds key 53 ('5') for the whole run, whereas press would
		// release it at once.
		phone.call("keyPressed", 53);
		phone.waitState(12, 20000);
		phone.call("keyReleased", 53);
	}

	/**
	 * Job 17: hidden while running, the game comes back paused; hidden in a menu or on a story
	 * page, it comes back there, and the story page still leads on.
	 */
	@Test
	public void hiddenCanvasPausesRunAndKeepsMenus() throws Exception {
		phone = Phone.startToMenu(false);
		// Hidden and shown again in the main menu, the state stays 11.
		phone.call("hideNotify");
		phone.call("showNotify");
		assertEquals(11, phone.state());
		phone.toLevelSelect();
		phone.press(Phone.SELECT);
		phone.call("hideNotify");
		phone.call("showNotify");
		assertEquals(40, phone.state());
		phone.press(Phone.SELECT);
		// Waiting for state 50 and stopping ends this game before the running case starts a new
		// one.
		phone.waitState(50, 5000);
		phone.stop();
		phone = Phone.startLevel(2);
		phone.waitState(1, 3000);
		phone.call("hideNotify");
		int row = phone.getInt("heroRow");
		// While hidden, 300 ms pass with heroRow unchanged, so the run is already stopped before
		// showNotify.
		Thread.sleep(300);
		assertEquals(row, phone.getInt("heroRow"));
		phone.call("showNotify");
		// Shown again, the run is paused at state 100 rather than resumed, and select resumes it.
		assertEquals(100, phone.state());
		phone.press(Phone.SELECT);
		assertEquals(1, phone.state());
	}
}

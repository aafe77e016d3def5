/*
 * Drives the main menu through Phone and checks the canvas's private fields by name: sound
 * toggling, the wrapping cursor, the help and about pages, and exit. Each test starts at the main
 * menu, state 11, with the sound prompt already answered.
 */
package runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameTest {

	/**
	 * Job 2: yes at the prompt plays the menu music in a loop; item 4 right turns it off.
	 */
	@Test
	public void soundOnPlaysMenuMusicAndMenuTurnsItOff() throws Exception {
		phone = Phone.startToMenu(true);
		assertTrue((Boolean) phone.get("soundOn"));
		phone.waitUntil(() -> {
			Player[] players = (Player[]) phone.get("players");
			return players[2] != null && players[2].getState() == Player.STARTED;
		}, 3000, "menu music did not start");
		// Four downs from item 0 reach item 4, where right switches sound off. The player slot is
		// then emptied, not merely stopped.
		phone.presses(Phone.DOWN, 4);
		phone.press(Phone.RIGHT);
		assertFalse((Boolean) phone.get("soundOn"));
		assertNull(((Player[]) phone.get("players"))[2]);
	}

	/**
	 * Job 3: eight items, up and down wrap.
	 */
	@Test
	public void menuMovesAndWraps() throws Exception {
		phone = Phone.startToMenu(false);
		// Up from item 0 wraps to 7, and down from 7 wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(7, phone.getInt("menuIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.getInt("menuIndex"));
		phone.presses(Phone.DOWN, 3);
		assertEquals(3, phone.getInt("menuIndex"));
	}

	/**
	 * Job 15: the rules text scrolls, then one page per special tile; about shows its text.
	 */
	@Test
	public void helpShowsRulesThenTilePagesAndAboutShowsText() throws Exception {
		phone = Phone.startToMenu(false);
		phone.presses(Phone.DOWN, 5);
		phone.press(Phone.SELECT);
		phone.waitState(41, 1000);
		String[] rules = (String[]) phone.get("textLines");
		// Each down scrolls eight lines. For 20 rule lines, (20 - 1) / 8 = 2 scrolls reach a start
		// of 16, the last scroll that still keeps helpPage at 0.
		int scrolls = (rules.length - 1) / 8;
		phone.presses(Phone.DOWN, scrolls);
		assertEquals(scrolls * 8, phone.getInt("helpScroll"));
		assertEquals(0, phone.getInt("helpPage"));
		phone.presses(Phone.DOWN, 6);
		assertEquals(5, phone.getInt("helpPage"));
		// Right soft leaves help for the main menu. Then one down and select open about, state 42.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitState(11, 1000);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitState(42, 1000);
		assertEquals(11, ((String[]) phone.get("textLines")).length);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitState(11, 1000);
	}

	/**
	 * Job 16: the last item ends the loop and the MIDlet is destroyed.
	 */
	@Test
	public void exitEndsLoopAndDestroysMidlet() throws Exception {
		phone = Phone.startToMenu(false);
		phone.press(Phone.UP);
		// Select is sent as keyPressed alone, without press's wait for keyCode to clear and
		// without keyReleased. The test then waits on running and on the MIDlet instead.
		phone.call("keyPressed", Phone.SELECT);
		phone.waitUntil(() -> !(Boolean) phone.get("running"), 2000, "loop still running");
		// Destruction shows as the bridge's current MIDlet no longer being this one.
		phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 2000, "MIDlet not destroyed");
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}

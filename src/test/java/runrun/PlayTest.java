/*
 * Plays story and bonus levels end to end through Phone: choosing levels, winning, losing to the
 * timer or by falling, and pausing. The tests follow the flow by state codes: 9 is the countdown,
 * 1 running, 3 lost, 4 at the goal, 12 the score screen, 13 the fail menu, 100 pause and 10 level
 * select.
 */
package runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends GameTest {

	/**
	 * Job 6: only unlocked levels can be chosen; level 1 shows its story, level 2 loads at once.
	 */
	@Test
	public void levelSelectMovesOverUnlockedLevelsOnly() throws Exception {
		phone = Phone.startToMenu(false);
		phone.toLevelSelect();
		// With only level 1 open, right leaves the level at 1. After unlock(3), three rights stop
		// at 3.
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.getInt("level"));
		phone.unlock(3);
		phone.presses(Phone.RIGHT, 3);
		assertEquals(3, phone.getInt("level"));
		phone.presses(Phone.LEFT, 2);
		// Two lefts return to level 1, whose story opens with previousState 20. Right soft and
		// select then lead on to state 50 before the game is stopped.
		phone.press(Phone.SELECT);
		assertEquals(40, phone.state());
		assertEquals(20, phone.getInt("previousState"));
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.SELECT);
		phone.waitState(50, 5000);
		phone.stop();
		phone = Phone.startToMenu(false);
		phone.toLevelSelect();
		phone.unlock(2);
		// Either 20 or the countdown 9 is accepted, depending on how far the game has got when the
		// state is read.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertTrue(phone.state() == 20 || phone.state() == 9);
	}

	/**
	 * Jobs 7 and 8: the level is run to the goal after a turn that connects the path; the score
	 * screen shows, the better score is saved and the next level opens; continue goes on.
	 */
	@Test
	public void levelRunToGoalSavesScoreAndUnlocksNext() throws Exception {
		phone = Phone.startLevel(2);
		// Column 2, row 8 and key 51 turn that block counter-clockwise.
		phone.turnAt(2, 8, 51);
		phone.waitState(4, 20000);
		phone.waitState(12, 5000);
		int score = phone.getInt("score");
		assertTrue(score > 0);
		// Level 2's best score sits at index 1, and winning level 2 opens level 3.
		assertEquals(score, ((int[]) phone.get("levelScores"))[1]);
		assertEquals(3, phone.getInt("unlockedLevels"));
		RecordStore store = RecordStore.openRecordStore("Game Mark", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// One int is skipped and the second one read, which matches levelScores index 1.
		record.readInt();
		assertEquals(score, record.readInt());
		store.closeRecordStore();
		phone.press(Phone.SELECT);
		// Select on the score screen goes to level select, where right moves to the newly opened
		// level 3.
		assertEquals(10, phone.state());
		phone.press(Phone.RIGHT);
		assertEquals(3, phone.getInt("level"));
	}

	/**
	 * Jobs 7 and 10: with the path left broken, time runs out on the tile before the goal; the
	 * fail menu restarts the level with full time and the score's counts begun again.
	 */
	@Test
	public void timeRunsOutThenFailMenuRestarts() throws Exception {
		phone = Phone.startLevel(2);
		phone.waitState(3, 25000);
		// The timer has reached zero or below, then the fail menu, state 13, follows.
		assertTrue(phone.getInt("timeLeft") <= 0);
		phone.waitState(13, 2000);
		phone.press(Phone.SELECT);
		assertEquals(9, phone.state());
		// Select on the fail menu's first item restarts the level at state 9, with its reset
		// fields checked below.
		assertEquals(phone.getInt("timeLimit"), phone.getInt("timeLeft"));
		assertEquals(1, phone.getInt("heroRow"));
		assertEquals(1, phone.getInt("vortexTotal"));
	}

	/**
	 * Job 7: left unturned, the hero runs off the speed tile into the gap and the level is lost;
	 * the fail menu's second item goes to level select.
	 */
	@Test
	public void runningOffTheTilesLoses() throws Exception {
		phone = Phone.startLevel(3);
		phone.waitState(3, 10000);
		// Time is still left here, so the loss comes from the empty cell in column 2 on the hero's
		// row, not from the timer.
		assertTrue(phone.getInt("timeLeft") > 0);
		assertNull(phone.tile(2, phone.getInt("heroRow")));
		phone.waitState(13, 2000);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(10, phone.state());
	}

	/**
	 * Job 9: the right soft key pauses; resume goes on, and the second item goes to level select.
	 */
	@Test
	public void pauseResumesAndGoesToLevelSelect() throws Exception {
		phone = Phone.startLevel(2);
		phone.waitState(1, 3000);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(100, phone.state());
		int row = phone.getInt("heroRow");
		// The hero must not move during 300 ms of pause.
		Thread.sleep(300);
		assertEquals(row, phone.getInt("heroRow"));
		phone.press(Phone.SELECT);
		assertEquals(1, phone.state());
		phone.press(Phone.RIGHT_SOFT);
		// On the pause menu item 0 resumes and item 1 goes to level select.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(10, phone.state());
	}

	/**
	 * Job 12: bonus level 14 runs on random chunks; once the path is broken and the hero lost,
	 * the bonus score shows on the score screen.
	 */
	@Test
	public void bonusModeIsScoredWhenLost() throws Exception {
		phone = Phone.startToMenu(false);
		// Main menu item 1 opens the bonus selection, state 15, where right chooses level 14.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(15, phone.state());
		phone.press(Phone.RIGHT);
		assertEquals(14, phone.getInt("level"));
		phone.press(Phone.SELECT);
		phone.waitState(1, 8000);
		// rows is checked as soon as the bonus level is running.
		assertEquals(53, phone.getInt("rows"));
		// A clockwise turn of the block two rows ahead breaks the path, so the run is lost and
		// still reaches the score screen, with gameMode 1 set.
		phone.turnAt(2, phone.getInt("heroRow") + 2, 49);
		phone.waitState(12, 15000);
		assertEquals(1, phone.getInt("gameMode"));
		assertTrue(phone.getInt("score") > 0);
	}
}

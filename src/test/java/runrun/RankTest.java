/*
 * Runs the ranking server script as a separate JVM for each test and talks to it two ways:
 * directly with post, and through the game's rank screens. Each request body's first int picks its
 * kind: 1 submits a name, a score and a phone, and 2 asks for a page. Direct posts seed entries
 * before the game starts and count entries afterwards, so the assertions compare the game's fields
 * with what the server holds.
 */
package runrun;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 13 and 14 against the ranking stand-in, started from stubs/ as the README starts it. The
 * game's server addresses reach it through the proxy setting of the test JVM (see pom.xml).
 */
public class RankTest extends GameTest {
	private Process server;

	@Before
	public void startServer() throws Exception {
		// The child JVM runs the source file directly, with its error output merged into its
		// normal output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java")
				.redirectErrorStream(true).start();
		// The test blocks until the server prints its first line, and only then goes on.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@After
	public void stopServer() {
		// destroy ends the process, and each test starts its own in startServer.
		server.destroy();
	}

	/**
	 * Sends one request body straight to the stand-in, as the game's submit does.
	 */
	private static DataInputStream post(int kind, String name, int score, String phone) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/gamewap/gamewap")
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.writeInt(kind);
		// The field order differs by kind. A submit carries the name, score and phone, while a
		// page request carries the phone and then the ints 62 and 1. 62 is also the page length
		// seen in the list test, where page 2 starts at position 63.
		if (kind == 1) {
			out.writeUTF(name);
			out.writeInt(score);
		}
		out.writeUTF(phone);
		if (kind == 2) {
			out.writeInt(62);
			out.writeInt(1);
		}
		out.close();
		return new DataInputStream(connection.getInputStream());
	}

	private int serverTotal() throws Exception {
		// This reads a page request's reply: it skips two ints and returns the third, the entry
		// count.
		DataInputStream in = post(2, null, 0, "0");
		in.readInt();
		in.readInt();
		return in.readInt();
	}

	/**
	 * Job 13: the list comes from the server three entries at a time over both connections, and
	 * scrolling past the 62-entry page fetches the next page and back.
	 */
	@Test
	public void rankListPagesThroughSubmittedEntries() throws Exception {
		for (int i = 0; i < 70; i++) {
			// Seventy entries with scores falling from 1000 to 931, so P0 ranks first. Seventy is
			// more than one 62-entry page.
			post(1, "P" + i, 1000 - i, "1380000" + (1000 + i)).close();
		}
		phone = Phone.startToMenu(false);
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		// Main menu item 2 opens the connection choice, state 204. Left soft picks the first
		// connection and shows the list, state 201.
		assertEquals(204, phone.state());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(201, phone.state());
		assertEquals(70, phone.getInt("rankTotal"));
		assertEquals("P0", ((String[]) phone.get("rankNames"))[0]);
		assertEquals(999, ((int[]) phone.get("rankScores"))[1]);
		// Each down moves three entries, so twenty downs reach entry 60. One more down fetches
		// page 2, which starts at position 63 with P62 and resets the cursor to 0.
		phone.presses(Phone.DOWN, 20);
		assertEquals(60, phone.getInt("rankCursor"));
		phone.press(Phone.DOWN);
		assertEquals(2, phone.getInt("rankPage"));
		assertEquals(63, ((int[]) phone.get("rankPositions"))[0]);
		assertEquals("P62", ((String[]) phone.get("rankNames"))[0]);
		assertEquals(0, phone.getInt("rankCursor"));
		// Up from the top of page 2 fetches page 1 again.
		phone.press(Phone.UP);
		assertEquals(1, phone.getInt("rankPage"));
		assertEquals(1, ((int[]) phone.get("rankPositions"))[0]);
		phone.stop();

		phone = Phone.startToMenu(false);
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		// Right soft picks the other connection, recorded as connectionType 1, and must list the
		// same entries.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, phone.getInt("connectionType"));
		assertEquals(201, phone.state());
		assertEquals(70, phone.getInt("rankTotal"));
		assertEquals("P0", ((String[]) phone.get("rankNames"))[0]);
	}

	/**
	 * Job 13 with the server down: the failed first request shows an empty list, and its keys
	 * still act.
	 */
	@Test
	public void failedFirstRequestShowsEmptyList() throws Exception {
		// Waiting for the process to exit means the server is gone before the game makes its
		// request.
		server.destroy();
		server.waitFor();
		phone = Phone.startToMenu(false);
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(201, phone.state());
		// The empty list still takes down, and right soft returns to the main menu.
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, phone.state());
	}

	/**
	 * Job 14: with no phone stored the phone box opens; OK on an empty number submits nothing; a
	 * number submits the score, a new best with its place; the same score again is not beaten.
	 */
	@Test
	public void submitAsksPhoneThenReportsBestOrNotBeaten() throws Exception {
		// One entry of 900 is seeded so that the new submission can place second.
		post(1, "Top", 900, "13800000001").close();
		phone = Phone.startToMenu(false);
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		phone.press(Phone.LEFT_SOFT);
		// Select on the list opens the rank menu, state 203, whose item 2 submits.
		phone.press(Phone.SELECT);
		assertEquals(203, phone.state());
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		// An empty OK counts as skipped: the list returns and the server still holds one entry.
		phone.answerInputBox("", true);
		phone.waitState(201, 2000);
		assertEquals(1, serverTotal());
		// Two selects go from the list through the rank menu to submit again, and with no phone
		// stored yet the box opens.
		phone.press(Phone.SELECT);
		phone.press(Phone.SELECT);
		phone.answerInputBox("13900000002", true);
		phone.waitState(202, 3000);
		// submitResult 1 marks a new best, placed second behind 900. With the phone now stored,
		// the next submit opens no box and gives result 2 at the same rank.
		assertEquals(1, phone.getInt("submitResult"));
		assertEquals(2, phone.getInt("rank"));
		assertEquals(2, serverTotal());
		phone.press(Phone.SELECT);
		assertEquals(203, phone.state());
		phone.press(Phone.SELECT);
		assertEquals(202, phone.state());
		assertEquals(2, phone.getInt("submitResult"));
		assertEquals(2, phone.getInt("rank"));
	}

	/**
	 * Job 14 from level select's ranking menu with no phone stored: back on the phone box returns
	 * to that menu, and OK with a number goes on to the connection choice and the result.
	 */
	@Test
	public void phoneBoxOfLevelSelectRankMenuReturnsToIt() throws Exception {
		phone = Phone.startToMenu(false);
		phone.toLevelSelect();
		// Right soft at level select opens its ranking menu, state 200, and item 2 asks for the
		// phone.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(200, phone.state());
		phone.presses(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		// Back on the box returns to state 200 at once, and the phone stays unset, so the next
		// select opens the box again.
		phone.answerInputBox("", false);
		assertEquals(200, phone.state());
		phone.press(Phone.SELECT);
		phone.answerInputBox("13900000003", true);
		// After a number is given, the connection choice, state 204, follows, and left soft sends
		// the submit.
		phone.waitState(204, 2000);
		phone.press(Phone.LEFT_SOFT);
		phone.waitState(202, 3000);
		assertEquals(1, phone.getInt("submitResult"));
		assertEquals(1, serverTotal());
	}
}

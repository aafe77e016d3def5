/*
 * Starts levels on the inherited phone and checks tile rules through named game fields and
 * numbered states; tile returns the object at a cell (its second argument being the row), so
 * assertSame shows that a turn moved that very object, and null means an empty cell. Each test
 * either waits on states with timeouts or polls fields every few milliseconds while the level
 * runs.
 */
package runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TileRulesTest extends GameTest {

	/**
	 * Turns move the four tiles of the block round, a pair at the field's edge swaps, and turns
	 * over the hero's row or at the goal are refused.
	 */
	@Test
	public void turnsMoveTilesAndAreRefusedAtHeroAndGoal() throws Exception {
		phone = Phone.startLevel(5);
		Object topLeft = phone.tile(2, 5), topRight = phone.tile(3, 5), bottomRight = phone.tile(3, 6);
		Object bottomLeft = phone.tile(2, 6);
		// The turn is clockwise: top-left goes to top-right, top-right to bottom-right, and so on
		// round the block.
		phone.turnAt(2, 5, 49);
		assertSame(bottomLeft, phone.tile(2, 5));
		assertSame(topLeft, phone.tile(3, 5));
		assertSame(topRight, phone.tile(3, 6));
		assertSame(bottomRight, phone.tile(2, 6));
		phone.press(51);
		// The tiles are read only after rotating clears; key 51 has turned the block back the
		// other way, so top-left and bottom-right are home again.
		phone.waitUntil(() -> !(Boolean) phone.get("rotating"), 2000, "the turn did not end");
		assertSame(topLeft, phone.tile(2, 5));
		assertSame(bottomRight, phone.tile(3, 6));
		Object top = phone.tile(4, 3), bottom = phone.tile(4, 4);
		phone.turnAt(4, 3, 49);
		assertEquals(120, phone.getInt("cursorX"));
		assertSame(bottom, phone.tile(4, 3));
		assertSame(top, phone.tile(4, 4));
		// One count for each turn: the turn, the turn back and the edge swap.
		assertEquals(3, phone.getInt("rotations"));
		phone.waitState(1, 3000);
		phone.presses(Phone.LEFT, 2);
		// The condition presses UP on each poll while the cursor is below the hero's row, so it
		// moves the cursor and waits for it at once.
		phone.waitUntil(() -> {
			if (phone.getInt("cursorRow") > phone.getInt("heroRow")) {
				phone.press(Phone.UP);
			}
			return phone.getInt("cursorRow") <= phone.getInt("heroRow");
		}, 5000, "the cursor did not reach the hero's row");
		phone.press(49);
		assertFalse((Boolean) phone.get("rotating"));
		// Both turns near the bottom, at the goal, are refused, so the count stays at 3.
		phone.turnAt(1, phone.getInt("rows") - 2, 49);
		phone.turnAt(2, phone.getInt("rows") - 2, 49);
		assertEquals(3, phone.getInt("rotations"));
	}

	/**
	 * Tile.isFixed: left without its turn, the hero stops on the fragile tile and it gives way;
	 * after the turn the hero crosses it without stopping and it holds.
	 */
	@Test
	public void fragileTileGivesWayOnlyUnderAStoppedHero() throws Exception {
		phone = Phone.startLevel(4);
		// By state 3 the hero has stopped on row 5, and the untouched fragile tile at (2, 5) is
		// gone.
		phone.waitState(3, 8000);
		assertEquals(5, phone.getInt("heroRow"));
		assertNull(phone.tile(2, 5));
		phone.waitState(13, 2000);
		phone.press(Phone.SELECT);
		assertEquals(9, phone.state());
		Object fragile = phone.tile(2, 5);
		assertNotNull(fragile);
		// With the block turned first, the hero crosses without stopping and the same object still
		// holds at (2, 5).
		phone.turnAt(2, 6, 49);
		phone.waitUntil(() -> phone.getInt("heroRow") == 6, 8000, "the hero did not cross");
		assertSame(fragile, phone.tile(2, 5));
		assertEquals(1, phone.state());
	}

	/**
	 * Tile.getVortexPhase: after its delay the vortex pulls in its three neighbours and then
	 * itself, once. A time tile adds 24 frames once.
	 */
	@Test
	public void vortexPullsInNeighboursOnceAndTimeTileAddsTimeOnce() throws Exception {
		phone = Phone.startLevel(5);
		List<Integer> raises = new ArrayList<>();
		int last = phone.getInt("timeLeft");
		long end = System.currentTimeMillis() + 20000;
		// Polls every 5 ms for at most 20 s; the assert below the loop fails if the time ran out.
		while (phone.state() != 4 && System.currentTimeMillis() < end) {
			int now = phone.getInt("timeLeft");
			// Only rises are recorded, so the normal countdown adds nothing and one time tile
			// gives exactly one entry.
			if (now > last) {
				raises.add(now - last);
			}
			last = now;
			Thread.sleep(5);
		}
		assertEquals(4, phone.state());
		assertEquals("[23]", raises.toString());
		assertEquals(1, phone.getInt("timeTilesHit"));
		assertEquals(4, phone.getInt("tilesDissolved"));
		assertNull(phone.tile(0, 10));
	}

	/**
	 * A speed tile makes the hero run two px a frame; the jump tile carries him over the empty row
	 * below it.
	 */
	@Test
	public void speedTileSpeedsUpAndJumpTileCarriesOverARow() throws Exception {
		phone = Phone.startLevel(13);
		phone.waitUntil(() -> phone.getInt("heroRow") == 5, 8000, "the speed tile was not passed");
		assertEquals(1, phone.getInt("tileBoost"));
		assertEquals(2, phone.getInt("speed"));
		List<Integer> rows = new ArrayList<>();
		boolean jumped = false;
		while (phone.getInt("heroRow") < 9) {
			jumped |= phone.state() == 2;
			int row = phone.getInt("heroRow");
			if (!rows.contains(row)) {
				rows.add(row);
			}
			Thread.sleep(5);
		}
		assertTrue(jumped);
		// Row 7 never appears: the hero jumps from row 6 to row 8 over the empty cell at (2, 7).
		assertEquals("[5, 6, 8]", rows.toString());
		assertNull(phone.tile(2, 7));
	}
}

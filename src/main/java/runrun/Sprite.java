/*
 * Reads one animation file into arrays and draws its frames. load must run first, then prepare
 * builds the sheet image, and only then can draw be used, because the sheet is null until prepare
 * runs. The query methods turn an action and a step into a frame id, a duration or a height, all
 * read from the same frame and action tables.
 */
package runrun;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation file: one sheet image, frames cut from it, and actions that show frames in turn.
 * File layout (all big-endian, as DataInputStream reads it): int length and the sheet's PNG bytes;
 * short frame count, then per frame short x, y, width, height (its region of the sheet) and
 * short offsetX, offsetY (where its top left corner sits from the draw point); short action
 * count, then per action short step count and per step short frame id and short duration (ticks
 * the step is shown).
 */
public final class Sprite {
	private byte[] sheetData;
	private Image sheet;
	/**
	 * Six values per frame: x, y, width, height, offsetX, offsetY.
	 */
	private short[][] frames;
	/**
	 * Two values per step: frame id, duration.
	 */
	private short[][] actions;

	public final void load(DataInputStream stream) throws IOException {
		// The length prefix sizes the buffer exactly, and readFully throws EOFException if the
		// stream ends before that many bytes.
		sheetData = new byte[stream.readInt()];
		stream.readFully(sheetData);
		frames = new short[stream.readShort()][6];
		for (int i = 0; i < frames.length; i++) {
			for (int j = 0; j < 6; j++) {
				frames[i][j] = stream.readShort();
			}
		}
		actions = new short[stream.readShort()][];
		for (int i = 0; i < actions.length; i++) {
			// Each step takes two shorts, so a step count of 3 gives a 6-slot row: id0, dur0, id1,
			// dur1, id2, dur2.
			actions[i] = new short[stream.readShort() * 2];
			for (int j = 0; j < actions[i].length; j++) {
				actions[i][j] = stream.readShort();
			}
		}
	}

	/**
	 * Turns the loaded sheet bytes into the drawable image and drops the bytes.
	 */
	public final void prepare() {
		// prepare must run exactly once after load, because a second call finds sheetData null.
		sheet = Image.createImage(sheetData, 0, sheetData.length);
		sheetData = null;
	}

	/**
	 * Draws frame frameId with its top left corner at its offset from (x, y). Flipping mirrors the
	 * frame in place; the Graphics' clip is not touched.
	 */
	public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frameId) {
		short[] frame = frames[frameId];
		// A vertical flip is a mirror turned by 180, and both flips are a turn by 180.
		int transform = flipX ? (flipY ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
				: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
				: (flipY ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
						: javax.microedition.lcdui.game.Sprite.TRANS_NONE);
		// The offsets move the top left corner away from the draw point. For example, a frame with
		// offset (-8, -16) drawn at (40, 100) lands at (32, 84).
		graphics.drawRegion(sheet, frame[0], frame[1], frame[2], frame[3], transform, x + frame[4], y + frame[5],
				Graphics.TOP | Graphics.LEFT);
	}

	public final int frameId(int action, int step) {
		// Step s of an action sits at index 2s, so the valid steps run from 0 to frameCount - 1. A
		// larger step throws ArrayIndexOutOfBoundsException.
		return actions[action][step * 2];
	}

	public final int frameCount(int action) {
		return actions[action].length / 2;
	}

	public final int frameDuration(int action, int step) {
		return actions[action][step * 2 + 1];
	}

	/**
	 * This is field 3 of the six for the frame that the step shows.
	 */
	public final int frameHeight(int action, int step) {
		return frames[frameId(action, step)][3];
	}
}

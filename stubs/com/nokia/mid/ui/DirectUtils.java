/*
 * Stand-in for the Nokia UI API's DirectUtils (a phone vendor API that no registry serves), with
 * the one member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	private DirectUtils() {
	}

	/**
	 * Wraps the given Graphics; the wrapper draws nothing of its own.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		// The graphics argument is ignored, unlike Nokia's, which draws through it.
		return new DirectGraphics() {
		};
	}
}

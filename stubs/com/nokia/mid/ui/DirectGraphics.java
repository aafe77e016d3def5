/*
 * Stand-in for the Nokia UI API's DirectGraphics (a phone vendor API that no registry serves).
 * The game only keeps a reference to it, so it has no members.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}

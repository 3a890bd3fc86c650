/*
 * Plain stand-in for the Siemens phone's direct screen access, which no registry serves and the
 * emulator has no screen for: blitToScreen draws nothing.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {

	public ExtendedImage(Image image) {
	}

	public void blitToScreen(int x, int y) {
	}
}

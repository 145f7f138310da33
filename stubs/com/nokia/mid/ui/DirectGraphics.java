// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws raw pixel arrays on a MIDP Graphics. */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws width x height pixels of format TYPE_USHORT_4444_ARGB (4 bits each), row r starting at
	 * offset + r * scanlength, mirrored by the flip bits of manipulation. Alpha counts only when
	 * transparency is true; otherwise every pixel is opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		// The format argument is never read, so every array decodes as 4444 ARGB and only the flip
		// bits of manipulation act; Nokia's drawPixels also handles other formats and rotations.
		int[] rgb = new int[width * height];
		for (int r = 0; r < height; r++) {
			int row = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - r : r;
			for (int c = 0; c < width; c++) {
				int col = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - c : c;
				int p = pixels[offset + r * scanlength + c];
				// Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
				int argb = ((p >> 12 & 0xF) * 17) << 24 | ((p >> 8 & 0xF) * 17) << 16 | ((p >> 4 & 0xF) * 17) << 8
						| (p & 0xF) * 17;
				rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
			}
		}
		// Not drawRGB: the emulator's drawRGB neither blends alpha nor clips. drawImage does both,
		// as the phone's drawPixels does.
		if (width > 0 && height > 0)
			g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}

// Stand-in of the Nokia UI API's DirectGraphics: draws 16-bit pixel arrays (4444 ARGB, 444 RGB)
// with the flip and rotation manipulations through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (pixels == null || width <= 0 || height <= 0)
            return;
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int rotation = manipulation & ~FLIP_HORIZONTAL;
        int outWidth = rotation == 90 || rotation == 270 ? height : width;
        int outHeight = rotation == 90 || rotation == 270 ? width : height;
        int[] out = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = flip ? width - 1 - col : col;
                int tx, ty;
                // rotations are counter-clockwise, applied after the flip
                if (rotation == 90) {
                    tx = row;
                    ty = width - 1 - c;
                } else if (rotation == 180) {
                    tx = width - 1 - c;
                    ty = height - 1 - row;
                } else if (rotation == 270) {
                    tx = height - 1 - row;
                    ty = c;
                } else {
                    tx = c;
                    ty = row;
                }
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12 & 0xF) * 17 : 255;
                out[ty * outWidth + tx] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        // drawn as an image, which the emulator blends and clips as the device would
        graphics.drawImage(Image.createRGBImage(out, outWidth, outHeight, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Written from this
 * project's callers only, on top of MIDP 2.0 Graphics: mirrored images, ARGB 4444 pixel arrays
 * and an ARGB colour (the alpha is dropped, since a MIDP Graphics cannot blend a fill).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 1;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Only TYPE_USHORT_4444_ARGB is drawn: each short holds 4-bit alpha, red, green and blue.
     * Only the part inside the clip is drawn.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (format != TYPE_USHORT_4444_ARGB || left >= right || top >= bottom) {
            return;
        }
        int[] rgb = new int[(right - left) * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int p = pixels[offset + (row - y) * scanlength + col - x];
                int argb = 0;
                for (int shift = 12; shift >= 0; shift -= 4) {
                    argb = (argb << 8) | (((p >> shift) & 15) * 17);
                }
                if (!transparency) {
                    argb |= 0xFF000000;
                }
                rgb[(row - top) * (right - left) + col - left] = argb;
            }
        }
        g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, transparency);
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}

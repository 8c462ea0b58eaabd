package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, written on MIDP 2.0
 * and the Graphics that MicroEmulator hands the game: flipped images, ARGB 4444 pixels drawn and
 * read back, and an ARGB fill colour.
 */
public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Other manipulations, such as Nokia's rotations, draw unchanged here, though the real API
     * applies them.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            transform = Sprite.TRANS_ROT180;
        } else if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // Draws 4444 pixels; FLIP_VERTICAL draws the rows bottom up. MicroEmulator's drawRGB honours
    // no clip, so only the part inside the clip and the image is handed to it.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        Image target = ((DisplayGraphics) g).getImage();
        int left = Math.max(Math.max(x, g.getClipX()), 0);
        int top = Math.max(Math.max(y, g.getClipY()), 0);
        int right = Math.min(Math.min(x + width, g.getClipX() + g.getClipWidth()), target.getWidth());
        int bottom = Math.min(Math.min(y + height, g.getClipY() + g.getClipHeight()), target.getHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int[] rgb = new int[(right - left) * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            // Only FLIP_VERTICAL is honoured and format is taken as 4444, unlike the real API.
            int source = (manipulation & FLIP_VERTICAL) != 0 ? y + height - 1 - row : row - y;
            for (int col = left; col < right; col++) {
                int p = pixels[offset + source * scanlength + col - x];
                int argb = ((p >> 12 & 0xF) * 0x11) << 24 | ((p >> 8 & 0xF) * 0x11) << 16
                        | ((p >> 4 & 0xF) * 0x11) << 8 | (p & 0xF) * 0x11;
                rgb[(row - top) * (right - left) + col - left] = transparency ? argb : argb | 0xFF000000;
            }
        }
        g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, transparency);
    }

    // Reads back, as 4444 pixels, the image that this Graphics draws on.
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        // Format is ignored; pixels always come back as 4444.
        int[] rgb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12
                        | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
            }
        }
    }

    // The colour of the fills that follow, with its alpha where the Graphics can take it.
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
        if (g instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
        }
    }
}

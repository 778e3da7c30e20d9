/*
 * Scrolls a tiled background by elapsed time rather than by ticks. start sets the step and the
 * period, update adds one step for each whole period that has passed, and paint tiles the image
 * from one tile before the offset so the screen stays covered. All state is static.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu's background: one image tiled over the screen, moving by (dx, dy) every period.
 */
final class MenuBackground {

    private static Image image;
    private static int offsetX;
    private static int offsetY;
    private static int stepX;
    private static int stepY;
    private static long period;
    private static long lastStep;

    static final void load(int imageId) {
        image = ResourceReader.loadImage(imageId);
    }

    static final void start(int dx, int dy, long periodMs) {
        stepX = dx;
        stepY = dy;
        period = periodMs;
        offsetX = 0;
        offsetY = 0;
        lastStep = Clock.now();
    }

    static final void update() {
        // For example, a period of 100 ms with 250 ms passed gives 2 steps. lastStep moves on by
        // 200 ms, so the remaining 50 ms count toward the next step.
        long steps = (Clock.now() - lastStep) / period;
        lastStep += steps * period;
        offsetX += stepX * (int) steps;
        offsetY += stepY * (int) steps;
        if (image != null) {
            // Keeps each offset within one image size, with the sign of the step.
            offsetX %= image.getWidth();
            offsetY %= image.getHeight();
        }
    }

    static final void paint(Graphics g) {
        if (image == null) {
            g.setColor(0);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = offsetY - h; y < Game.screenHeight; y += h) {
            for (int x = offsetX - w; x < Game.screenWidth; x += w) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

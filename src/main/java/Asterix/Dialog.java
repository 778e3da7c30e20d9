/*
 * Holds one timed message: show stores the text, the icon and an end time, isDone compares the
 * clock with that time, and paint draws the message over a black screen.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A message with an icon that fills the screen for a given time.
 */
final class Dialog {

    private String text;
    private Image icon;
    private long endTime;

    final void show(String text, Image icon, int milliseconds) {
        this.text = text;
        this.icon = icon;
        this.endTime = Clock.now() + milliseconds;
    }

    /**
     * endTime starts at 0, so a new dialog counts as done until its first show.
     */
    final boolean isDone() {
        return Clock.now() >= endTime;
    }

    final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int y = Game.screenHeight / 4;
        if (icon != null) {
            g.drawImage(icon, Game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += icon.getHeight();
        }
        if (text != null) {
            g.setColor(0xFFFFFF);
            // drawText takes the bottom of the first line, so this puts the text 4 px below the
            // icon.
            Clock.drawText(text, Game.screenWidth / 2, y + 4 + g.getFont().getHeight(), g);
        }
    }
}

package Asterix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Time, the game's flags, the level's counters and the wrapped text that the menu and the
 * dialogs draw.
 */
final class Clock {

    static int coinsCollected;
    static int totalCoins;
    static int bonusesCollected;
    static int totalBonuses;
    static int enemiesDefeated;
    static int totalEnemies;

    private static int flags;

    static final long now() {
        return System.currentTimeMillis();
    }

    static final void setFlag(int n) {
        flags |= 1 << n;
    }

    static final boolean isFlagSet(int n) {
        return (flags & (1 << n)) != 0;
    }

    /**
     * Height in pixels of the text as drawText lays it out.
     */
    static final int measureText(String text, Graphics g) {
        return layout(text, 0, 0, g, false);
    }

    /**
     * Wraps the text to the screen width and centres each line on centreX; y is the bottom of the
     * first line.
     */
    static final void drawText(String text, int centreX, int y, Graphics g) {
        layout(text, centreX, y, g, true);
    }

    private static int layout(String text, int centreX, int y, Graphics g, boolean draw) {
        Font font = g.getFont();
        int maxWidth = Game.screenWidth - 8;
        int lines = 0;
        int start = 0;
        int length = text.length();
        while (start < length) {
            // Take words while the line fits; a word wider than the screen stands alone.
            int end = start;
            int next = start;
            while (next < length && text.charAt(next) != '\n') {
                int wordEnd = next;
                while (wordEnd < length && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') {
                    wordEnd++;
                }
                if (end > start && font.substringWidth(text, start, wordEnd - start) > maxWidth) {
                    break;
                }
                end = wordEnd;
                next = wordEnd < length && text.charAt(wordEnd) == ' ' ? wordEnd + 1 : wordEnd;
            }
            if (draw) {
                g.drawString(text.substring(start, end), centreX, y + lines * font.getHeight(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            lines++;
            start = next < length && text.charAt(next) == '\n' ? next + 1 : next;
        }
        return lines * font.getHeight();
    }
}

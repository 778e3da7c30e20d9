/*
 * Tests Clock's text layout with the running emulator's font and screen size, and tests Dialog's
 * timing against the real clock.
 */
package Asterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ClockTest {

    @Test
    public void textWrapsToTheScreenWidthAndMeasuresItsLines() throws Exception {
        // Game.screenWidth and the font's metrics come from the running emulator, so it must start
        // first.
        Emulator.start();
        Graphics g = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
        g.setFont(Game.font);
        int line = Game.font.getHeight();
        assertEquals(line, Clock.measureText("Play", g));
        // The empty line between two line breaks counts as a line of its own.
        assertEquals(3 * line, Clock.measureText("one\n\nthree", g));

        String word = "robbers ";
        StringBuffer text = new StringBuffer();
        // Text at least 16 screen widths wide wraps to more lines than the screen can show.
        while (Game.font.stringWidth(text.toString()) < Game.screenWidth * 16) {
            text.append(word);
        }
        int lines = Clock.measureText(text.toString(), g) / line;
        assertTrue(lines * line > Game.screenHeight);
        // Each word is measured with its trailing space, and the last space on a line is not
        // drawn, so one space width is added to the 8 px narrower width.
        int perLine = (Game.screenWidth - 8 + Game.font.charWidth(' ')) / Game.font.stringWidth(word);
        // The expected line count is the number of words divided by the words per line, rounded
        // up.
        assertEquals((text.length() / word.length() + perLine - 1) / perLine, lines);

        // a word wider than the screen stands on its own line
        assertEquals(3 * line, Clock.measureText("a " + text.toString().replace(' ', '-') + " b", g));
    }

    @Test
    public void dialogIsDoneBeforeItsFirstShowAndOnceItsTimeIsOver() throws Exception {
        Dialog dialog = new Dialog();
        assertTrue(dialog.isDone());
        dialog.show("text", null, 200);
        assertFalse(dialog.isDone());
        // Waits 50 ms past the 200 ms display time.
        Thread.sleep(250);
        assertTrue(dialog.isDone());
    }
}

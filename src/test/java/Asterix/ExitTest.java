/*
 * Starts the emulated game and moves from the main menu's first item up to Exit, which wraps to
 * the last entry. It confirms the question with RIGHT then FIRE, and checks that the midlet has
 * dropped its game and the view's timer.
 */
package Asterix;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.jalvirel.mad.GameEngine;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.start();
        Asterix_2 midlet = (Asterix_2) GameEngine.midlet;
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertNull(midlet.game);
        assertNull(MenuTest.field(GameEngine.view, "timer"));
    }
}

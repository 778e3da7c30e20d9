/*
 * Plays a whole session in real time on the emulator's own timer: new game, intro, play, game
 * over, continue, and the level's end. Progress is checked by polling Game.screenId through
 * waitForScreen, with a time limit in milliseconds. State is forced through Game's static fields:
 * lives, and the player's fixed-point x.
 */
package Asterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    /**
     * Polls Emulator.waitFor until Game.screenId equals id, for at most millis.
     */
    private static void waitForScreen(final int id, long millis) throws InterruptedException {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.screenId == id;
            }
        }, millis);
    }

    @Test
    public void newGameRunsTheIntroThenPlayUntilItEndsAndContinueGoesStraightToPlay() throws Exception {
        Game game = Emulator.start();
        // Play, New game, then RIGHT and FIRE to confirm, which starts the intro.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(Game.SCREEN_INTRO, Game.screenId);

        // the intro shows its five messages with input locked, then play starts
        int shown = 0;
        // Keeps pressing FIRE while the intro runs and records the highest messageIndex, which
        // ends at 6 after the five messages.
        while (Game.screenId == Game.SCREEN_INTRO) {
            Emulator.press(Emulator.FIRE);
            Object intro = MenuTest.field(game, "intro");
            if (intro != null) {
                shown = Math.max(shown, ((Integer) MenuTest.field(intro, "messageIndex")).intValue());
            }
        }
        assertEquals(6, shown);
        assertEquals(Game.SCREEN_PLAY, Game.screenId);
        assertEquals(3, Game.lives);
        Thread.sleep(Game.TICK_MS * 10);
        int startX = Game.player.posX;
        Emulator.press(Emulator.RIGHT);
        assertTrue(Game.player.posX > startX);

        // the last life lost in the spikes is game over, then the menu
        Game.lives = 1;
        // At x 200 the spikes take the last life; waiting up to 15 s allows for the game-over
        // screen.
        Game.player.posX = 200 << 16;
        waitForScreen(Game.SCREEN_MENU, 15000);
        assertEquals(0, Game.lives);

        // Play, DOWN to Continue, then confirm: this goes straight to play, without the intro.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(Game.SCREEN_PLAY, Game.screenId);

        // the level's end shows the results, then the menu
        Game.player.posX = 750 << 16;
        Thread.sleep(Game.TICK_MS * 3);
        assertEquals(Boolean.TRUE, MenuTest.field(Game.class, "levelWon"));
        waitForScreen(Game.SCREEN_MENU, 6000);
    }
}

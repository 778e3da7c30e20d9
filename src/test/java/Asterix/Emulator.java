package Asterix;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.jalvirel.mad.GameEngine;

/**
 * Starts the real MIDlet in MicroEmulator without a window, once per test JVM, and presses its
 * keys.
 */
final class Emulator {

    static Game start() throws Exception {
        if (GameEngine.midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Asterix.Asterix_2"});
            waitFor(new Condition() {
                public boolean holds() {
                    return Game.screenId == Game.SCREEN_MENU;
                }
            }, 10000);
        }
        return game();
    }

    static Game game() {
        return ((Asterix_2) GameEngine.midlet).game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Presses a key (a Canvas game action) for two ticks, releases it and lets three pass. */
    static void press(int action) throws InterruptedException {
        int key = GameEngine.view.getKeyCode(action);
        Game game = game();
        game.onKeyPressed(key);
        Thread.sleep(Game.TICK_MS * 2);
        game.onKeyReleased(key);
        Thread.sleep(Game.TICK_MS * 3);
    }

    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int FIRE = Canvas.FIRE;
}

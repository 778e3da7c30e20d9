/*
 * MIDlet entry point that creates one Game on the first start, resumes that same Game on later
 * starts, forwards pauses to it, and drops it only on unconditional destruction.
 */
package Asterix;

import javax.microedition.midlet.MIDlet;

public final class Asterix_2 extends MIDlet {

    Game game;

    protected final void startApp() {
        System.gc();

        if (game == null) {
            game = new Game(this);
        }

        game.start();
    }

    protected final void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (unconditional) {
            game.destroy();
            game = null;
        }
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

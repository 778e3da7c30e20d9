package Asterix;

/**
 * The menu's view of Game's key state.
 */
final class KeyInput {

    static final int KEY_FIRE = 16;
    // No key of the game's key map gives this bit.
    static final int KEY_CANCEL = 32;

    final boolean wasPressed(int key) {
        return Game.keysPressed != -1 && (Game.keysPressed & key) != 0;
    }

    final boolean wasActivated() {
        return wasPressed(KEY_FIRE);
    }
}

/*
 * Drives the MIDlet's ticks. Each tick takes a snapshot of the key state gathered by the key
 * callbacks, performs any pending screen switch, and then updates the current screen, and painting
 * picks the screen by screenId in the same way. Screen requests go into nextScreen and
 * switchScreen carries them out, first unloading whatever the old screen held, so at most one of
 * menu, intro and world is loaded at a time. During play, the world stops updating while message
 * shows, and once endPlay sets playEnd it stays frozen until the menu returns.
 */
package Asterix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.jalvirel.mad.GameEngine;
import com.jalvirel.mad.SoundManager;

/**
 * Runs the current screen (1 menu, 5 intro, 2 play; 4 ends the game) and keeps the state that
 * the screens and the actors share.
 */
public final class Game extends GameEngine {

    /**
     * screenId is 0 until the first switch. SCREEN_EXIT is checked only after the menu's update.
     */
    static final int SCREEN_MENU = 1;
    static final int SCREEN_PLAY = 2;
    static final int SCREEN_EXIT = 4;
    static final int SCREEN_INTRO = 5;

    /**
     * The timer period: 25 ticks per second, so a 3000 ms dialog lasts about 75 ticks.
     */
    static final int TICK_MS = 40;
    static final int MUSIC_ID = 160;
    static final int[] LEVEL_IMAGES = {153, 154, 4, 0x6090E0};
    static final int[] LEVEL_FILES = {150, 151, 152};
    /**
     * Every frame table whose images frameImages loads on entering play and unloads on leaving it.
     */
    static final FrameData[][] FRAME_TABLES = {FrameData.playerFrames, FrameData.bonusFrames,
            FrameData.enemyFrames, FrameData.itemFrames, FrameData.dustFrames, FrameData.starFrames,
            FrameData.coinFrames, FrameData.flameFrames, FrameData.ballFrames,
            FrameData.moverFrames, FrameData.doorFrames};

    public static GameWorld world;
    public static Actor player;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontOffset;
    public static int keys;
    /**
     * -1 means no key in this tick. onTick sets both fields.
     */
    public static int keysPressed = -1;
    public static int keysHeld = -1;
    public static boolean keyInputEnabled;
    public static int score;
    public static int lives;
    public static int bonus;
    public static int screenId;
    public static boolean musicEnabled = true;
    public static String playerName = "";
    public static int playerRank;
    public static int collectedItems;

    /** Shows the strings of the level's triggers; play waits while it is up. */
    static Dialog message;

    /**
     * Bits held now. Presses set them and releases clear them.
     */
    private static int keysDown;
    /**
     * Bits pressed since the last tick, kept even if already released, so a quick tap between two
     * ticks still reaches keys.
     */
    private static int keysTapped;
    /**
     * Bits held at the last tick, used to tell a held key from a new press.
     */
    private static int keysDownLastTick;
    /**
     * Bit of the newest press since the last tick, or -1.
     */
    private static int newKey = -1;
    private static boolean inputLocked;
    private static int nextScreen = -1;
    // Set when play has ended: the time it goes back to the menu, and whether the level was won.
    private static long playEnd;
    private static boolean levelWon;

    private MainMenuScreen menu;
    private IntroScene intro;

    public Game(MIDlet midlet) {
        super(midlet, 176, 176);
        screenWidth = view.getWidth();
        screenHeight = view.getHeight();
        screenId = 0;
        // With nextScreen set, the first tick switches to the menu.
        nextScreen = SCREEN_MENU;
    }

    final void start() {
        view.startTimer(TICK_MS, 1);
    }

    final void pause() {
        view.stopTimer();
    }

    final synchronized void destroy() {
        view.stopTimer();
        SoundManager.releaseAll();
        unloadScreen();
    }

    /**
     * Switches to the screen id at the start of the next tick, or at once when now is true.
     */
    static final void changeScreen(int id, boolean now) {
        // With now, the switch runs at once on the caller's thread. switchScreen is synchronized
        // with the tick and paint.
        nextScreen = id;
        if (now) {
            ((Asterix_2) midlet).game.switchScreen();
        }
    }

    static final void lockInput(boolean lock) {
        inputLocked = lock;
        // Clears all gathered key state so presses from before the change do not carry over.
        keysDown = keysTapped = keysDownLastTick = 0;
        newKey = -1;
    }

    /**
     * Ends play: the results or game over show for a few seconds, then the menu comes back.
     */
    static final void endPlay(boolean won) {
        // Only the first call counts until entering play resets playEnd to 0, so a later loss
        // cannot replace a win.
        if (playEnd == 0) {
            levelWon = won;
            playEnd = Clock.now() + 4000;
        }
    }

    /**
     * Unloads first, then builds only the requested screen. Any other id, such as SCREEN_EXIT,
     * leaves nothing loaded.
     */
    private synchronized void switchScreen() {
        unloadScreen();
        int id = nextScreen;
        nextScreen = -1;
        switch (id) {
            case SCREEN_MENU:
                menu = new MainMenuScreen();
                menu.load();
                playMusic();
                break;
            case SCREEN_INTRO:
                intro = new IntroScene();
                intro.init();
                break;
            case SCREEN_PLAY:
                frameImages(true);
                world = new GameWorld();
                world.loadImages(LEVEL_IMAGES);
                world.loadLevel(LEVEL_FILES);
                world.resetCounters();
                message = new Dialog();
                playEnd = 0;
                Clock.setFlag(2);
                lockInput(false);
                playMusic();
                break;
        }
        screenId = id;
    }

    private void unloadScreen() {
        if (menu != null) {
            menu.unload();
            menu = null;
        }
        if (intro != null) {
            intro.release();
            intro = null;
        }
        if (world != null) {
            world.unload();
            world = null;
            message = null;
            frameImages(false);
        }
    }

    private static void frameImages(boolean load) {
        for (int t = 0; t < FRAME_TABLES.length; t++) {
            // Starts at 1 because entry 0 of each table is never used.
            for (int i = 1; i < FRAME_TABLES[t].length; i++) {
                if (load) {
                    FRAME_TABLES[t][i].loadImage();
                } else {
                    FRAME_TABLES[t][i].unloadImage();
                }
            }
        }
    }

    private static void playMusic() {
        if (musicEnabled) {
            SoundManager.playMidi(ResourceReader.loadBytes(MUSIC_ID));
        }
    }

    /**
     * The bits Actor reads: 1 left, 2 right, 4 up (jump), 8 down (crouch), 16 fire (punch). Every
     * other action gives 0.
     */
    private static int keyBit(int action) {
        switch (action) {
            case Canvas.LEFT:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.UP:
                return 4;
            case Canvas.DOWN:
                return 8;
            case Canvas.FIRE:
                return 16;
        }
        return 0;
    }

    public final synchronized void onKeyPressed(int key) {
        if (inputLocked) {
            return;
        }
        int bit = keyBit(view.getGameAction(key));
        // Auto-repeat presses a key that is already down: that is no new press.
        if ((keysDown & bit) != 0) {
            return;
        }
        keysDown |= bit;
        keysTapped |= bit;
        // A key pressed again since the last tick is a new press, not one held.
        keysDownLastTick &= ~bit;
        newKey = bit;
    }

    public final synchronized void onKeyReleased(int key) {
        // keysTapped still holds the bit, so a key released before the tick still counts for that
        // tick.
        keysDown &= ~keyBit(view.getGameAction(key));
    }

    public final void onShow() {
    }

    public final synchronized void onHide() {
        // Clears held keys so none stays down after the canvas comes back.
        keysDown = 0;
    }

    public final void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * For example, a key pressed and released between two ticks gives keys with its bit,
     * keysPressed equal to the bit and keysHeld -1 for one tick.
     */
    public final synchronized void onTick() {
        keys = keysDown | keysTapped;
        keysPressed = newKey;
        // A bit counts as held only if it was down at the last tick too, so a fresh press is not
        // held on its first tick.
        int held = keysDown & keysDownLastTick;
        keysHeld = held != 0 ? held : -1;
        keysDownLastTick = keysDown;
        keysTapped = 0;
        newKey = -1;

        if (nextScreen != -1) {
            switchScreen();
        }
        switch (screenId) {
            case SCREEN_MENU:
                menu.update();
                if (screenId == SCREEN_EXIT) {
                    ((Asterix_2) midlet).quit();
                }
                break;
            case SCREEN_INTRO:
                intro.update();
                break;
            case SCREEN_PLAY:
                // After endPlay the world no longer updates. After four seconds the menu is
                // requested for the next tick.
                if (playEnd != 0) {
                    if (Clock.now() >= playEnd) {
                        changeScreen(SCREEN_MENU, false);
                    }
                } else if (message.isDone()) {
                    world.update();
                }
                break;
        }
    }

    public final synchronized void onPaint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        switch (screenId) {
            case SCREEN_MENU:
                menu.paint(g);
                break;
            case SCREEN_INTRO:
                intro.paint(g);
                break;
            case SCREEN_PLAY:
                paintPlay(g);
                break;
        }
    }

    private void paintPlay(Graphics g) {
        // While a message is up it covers the whole play view, score included.
        if (!message.isDone()) {
            message.paint(g);
            return;
        }
        world.paint(g);
        // The clip is reset to the whole screen before the score and lives are drawn on top of the
        // world.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(ResourceReader.loadString(41) + " " + score, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(ResourceReader.loadString(42) + " " + lives, screenWidth - 2, 0,
                Graphics.TOP | Graphics.RIGHT);
        if (playEnd == 0) {
            return;
        }
        int lineHeight = font.getHeight();
        int y = screenHeight / 3;
        g.setColor(0);
        // A black band from one line above y, tall enough for the title and the four result lines.
        g.fillRect(0, y - lineHeight - 4, screenWidth, lineHeight * 5 + 8);
        g.setColor(0xFFFFFF);
        g.drawString(ResourceReader.loadString(levelWon ? 33 : 32), screenWidth / 2, y,
                Graphics.BOTTOM | Graphics.HCENTER);
        if (levelWon) {
            String[] lines = {
                ResourceReader.loadString(34) + " " + Clock.coinsCollected + "/" + Clock.totalCoins,
                ResourceReader.loadString(35) + " " + Clock.bonusesCollected + "/" + Clock.totalBonuses,
                ResourceReader.loadString(36) + " " + Clock.enemiesDefeated + "/" + Clock.totalEnemies,
                ResourceReader.loadString(41) + " " + score};
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenWidth / 2, y + (i + 1) * lineHeight,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
}

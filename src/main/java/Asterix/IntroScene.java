/*
 * Plays the intro before gameplay. The hero walks left from the right of the screen, five messages
 * are shown in turn, the hero turns and walks right, and then the play screen starts. update
 * advances the phase counter through these steps, and paint draws either the message box or the
 * backdrop scene with a camera that follows the hero. init must run before update and paint, and
 * release drops the images and the sprite.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IntroScene {

    private int phase;
    private Image leftStep;
    private Image rightStep;
    private Dialog messageBox;
    private int messageIndex;
    private Image backdrop;
    private Image frontLayer;
    private AnimatedSprite hero;
    private long lastFrameTime;
    private int groundY;
    private int heroX;

    public final void init() {
        leftStep = ResourceReader.loadImage(140);
        rightStep = ResourceReader.loadImage(139);
        messageIndex = 0;
        phase = 0;

        backdrop = ResourceReader.loadImage(142);
        frontLayer = ResourceReader.loadImage(143);
        Image heroSheet = ResourceReader.loadImage(105);
        // The hero sheet holds four frames side by side, and the mirror transform makes him face
        // left.
        hero = new AnimatedSprite(heroSheet, heroSheet.getWidth() / 4, heroSheet.getHeight());
        hero.setTransform(Sprite.TRANS_MIRROR);
        hero.defineReferencePixel(17, 0);

        // hero position is kept in 16.16 fixed point
        if (Game.screenWidth > heroSheet.getWidth()) {

            // << binds more loosely than - and +, so the whole pixel value is shifted: a 176-px
            // screen with a 136-px sheet starts the hero at 108 px. A screen no wider than the
            // sheet starts the hero past its right edge.
            heroX = Game.screenWidth - heroSheet.getWidth() / 2 << 16;
        } else {
            heroX = Game.screenWidth + heroSheet.getWidth() / 2 << 16;
        }

        if (backdrop != null) {
            // Centres the backdrop vertically and uses its bottom as the ground: a screen height
            // of 208 with a 120-px backdrop gives 164.
            groundY = Game.screenHeight + backdrop.getHeight() >> 1;

        } else {
            groundY = 0;
        }

        lastFrameTime = Clock.now();
    }

    public final void release() {
        rightStep = null;
        leftStep = null;
        messageBox = null;
        backdrop = null;
        frontLayer = null;
        hero = null;
    }

    public final void update() {
        switch (phase) {
            case 0:
                // The hero walks 2 pixels left per update.
                heroX -= 2 << 16;
                hero.setPosition(heroX >> 16, groundY - hero.getHeight() - 2);
                // The hero moves on every update, but the animation frame and the end check run
                // only once Clock.now() is 200 past lastFrameTime.
                if (Clock.now() < lastFrameTime + 200L) {
                    return;
                }
                lastFrameTime = Clock.now();
                hero.nextFrame();
                // heroX may pass below 50 between frame changes and is then clamped back to 50.
                if (heroX >= 50 << 16) {
                    return;
                }
                heroX = 50 << 16;
                // While the message box exists, paint shows it instead of the scene.
                messageBox = new Dialog();
                phase++;
                return;

            case 1:
                if (!messageBox.isDone()) {
                    return;
                }
                // Each finished message starts the next one, alternating leftStep and rightStep
                // for strings 27 to 31. The sixth pass removes the box, turns the hero to face
                // right and moves to phase 2.
                switch (messageIndex) {
                    case 0:
                        messageBox.show(ResourceReader.loadString(27), leftStep, 3000);
                        break;

                    case 1:
                        messageBox.show(ResourceReader.loadString(28), rightStep, 3000);
                        break;

                    case 2:
                        messageBox.show(ResourceReader.loadString(29), leftStep, 3000);
                        break;

                    case 3:
                        messageBox.show(ResourceReader.loadString(30), rightStep, 3000);
                        break;

                    case 4:
                        messageBox.show(ResourceReader.loadString(31), leftStep, 3000);
                        break;

                    default:
                        messageBox = null;
                        hero.setTransform(Sprite.TRANS_NONE);

                        phase++;
                        break;
                }
                messageIndex++;
                return;

            case 2:
                heroX += 2 << 16;
                hero.setPosition(heroX >> 16, groundY - hero.getHeight() - 2);
                if (Clock.now() < lastFrameTime + 200L) {
                    return;
                }
                lastFrameTime = Clock.now();
                hero.nextFrame();
                // The walk ends once the hero reaches x = 164.
                if (heroX < 164 << 16) {
                    return;
                }

                phase++;
                break;
        }

        // Reached when phase 2 ends, and on any later call, since no case matches a phase above 2.
        Game.changeScreen(Game.SCREEN_PLAY, false);
    }

    public final void paint(Graphics g) {
        if (messageBox != null) {
            messageBox.paint(g);
            return;
        }
        if (backdrop == null) {
            return;
        }
        int backdropWidth = backdrop.getWidth();
        int backdropHeight = backdrop.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

        int cameraX;
        if (phase < 1) {
            cameraX = 0;
        } else {
            // Keeps the hero 50 px from the left edge, capped so the backdrop's right edge stays
            // on screen.
            cameraX = (heroX >> 16) - 50;
            if (cameraX > backdropWidth - Game.screenWidth) {
                cameraX = backdropWidth - Game.screenWidth;
            }
        }

        g.drawImage(backdrop, -cameraX, groundY, Graphics.BOTTOM | Graphics.LEFT);

        if (frontLayer != null) {
            g.drawImage(frontLayer, -cameraX + 3, groundY - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (hero != null) {
            // Only x is converted to screen space, and y keeps the value set in update.
            hero.setPosition((heroX >> 16) - cameraX, hero.getY());
            hero.paint(g);
        }
    }
}

/*
 * A Sprite that keeps its own copies of the reference pixel and collision rectangle it passes to
 * the superclass, so callers can read the reference offset and the collision edges back.
 */
package Asterix;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends Sprite {

    protected int collisionX;
    protected int collisionY;
    protected int collisionRight;
    private int refPixelX;
    private int refPixelY;

    AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public final int getReferenceX() {
        return refPixelX;
    }

    public final int getReferenceY() {
        return refPixelY;
    }

    public final void defineReferencePixel(int refx, int refy) {
        refPixelX = refx;
        refPixelY = refy;

        super.defineReferencePixel(refx, refy);
    }

    public final void defineCollisionRectangle(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        // This is the inclusive right edge: x 2 with width 10 gives 11.
        collisionRight = (x + width) - 1;

        super.defineCollisionRectangle(x, y, width, height);
    }
}

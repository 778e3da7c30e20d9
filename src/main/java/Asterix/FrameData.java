/*
 * Static tables of sprite frame descriptions, one array per actor kind, each entry giving an image
 * resource id, a frame size and a reference pixel. loadImage must run before createSprite, since
 * the Sprite constructor rejects a null image with NullPointerException. unloadImage only clears
 * this object's reference.
 */
package Asterix;

import javax.microedition.lcdui.Image;

final class FrameData {

    /**
     * Index 0 of every table is an empty placeholder with id 0. Most reference pixels sit at the
     * horizontal centre of the bottom row, for example (12, 47) for 23x48, so a sprite is placed
     * by its feet. The dust frame uses its centre instead, and the mover frame uses a point near
     * its right edge.
     */
    public static final FrameData[] playerFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(104, null, 23, 48, 12, 47),
        new FrameData(105, null, 34, 44, 17, 43),
        new FrameData(106, null, 33, 23, 17, 22),
        new FrameData(107, null, 42, 48, 21, 47),
        new FrameData(108, null, 42, 35, 21, 34),
        new FrameData(109, null, 48, 48, 24, 47),
        new FrameData(110, null, 44, 47, 21, 46),};
    public static final FrameData[] bonusFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(111, null, 20, 25, 10, 24),};
    public static final FrameData[] enemyFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(112, null, 32, 49, 16, 48),
        new FrameData(113, null, 62, 48, 15, 47),
        new FrameData(114, null, 31, 47, 15, 46),};
    public static final FrameData[] itemFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(117, null, 30, 30, 15, 29),};
    public static final FrameData[] dustFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(115, null, 16, 16, 8, 8),};
    public static final FrameData[] starFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(118, null, 17, 22, 8, 21),};
    public static final FrameData[] coinFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(119, null, 18, 23, 11, 22),};
    public static final FrameData[] flameFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(120, null, 48, 8, 24, 7),};
    public static final FrameData[] ballFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(116, null, 31, 32, 16, 31),};
    public static final FrameData[] moverFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(121, null, 40, 16, 39, 12),};
    public static final FrameData[] doorFrames = {
        new FrameData(0, null, 0, 0, 0, 0),
        new FrameData(122, null, 10, 40, 5, 39),};
    public final int id;
    /**
     * Every shown table passes null here.
     */
    public final int[] tiles;
    public final int frameWidth;
    public final int frameHeight;
    public final int refX;
    public final int refY;
    protected Image image;

    final void loadImage() {
        image = ResourceReader.loadImage(id);
    }

    final void unloadImage() {
        image = null;
    }

    /**
     * Every sprite made from one FrameData shares its single image. The frame size must divide the
     * image into whole frames, or the Sprite constructor throws IllegalArgumentException.
     */
    public final AnimatedSprite createSprite() {
        return new AnimatedSprite(image, frameWidth, frameHeight);
    }

    private FrameData(int id, int[] tiles, int frameWidth, int frameHeight, int refX, int refY) {
        this.id = id;
        this.tiles = tiles;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.refX = refX;
        this.refY = refY;
    }
}

/*
 * Holds one loaded level: the tiled background, a 2-bit collision map, the actors and the camera
 * that follows the player. loadImages must run before loadLevel, which builds the background from
 * those images, reads the actor records, resolves actor links, puts every actor in state 0 and
 * aims the camera at the player. Each frame, update runs the per-type logic of active actors,
 * places their sprites, and then moves and clamps the camera. paint draws the background and the
 * sprites inside the view, and unload drops everything.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameWorld {

    private Actor actors;
    private Background background;
    private Image tileImage;
    private Image stripeImage;
    private int tileCountX;
    private int backgroundColor;
    protected byte[] collisionMap;
    public Follower camera;
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int viewOriginY;
    public int viewOriginX;
    /**
     * The camera keeps its target halfWidth px from the left of the view and floorY px from the
     * top.
     */
    public int halfWidth;
    public int floorY;

    public GameWorld() {
        actors = new Actor(-1);

        // actors is the sentinel of a circular doubly linked list
        actors.prev = actors.next = actors;
        camera = new Follower();
    }

    final int getMapHeight() {
        return background.getHeight();
    }

    final int getMapWidth() {
        return background.getWidth();
    }

    public final void unload() {
        for (Actor a = actors.next; a != actors; a = a.next) {
            a.dispose();
        }
        // Resets the list to the bare sentinel and clears Game.player, so loadLevel can build the
        // next level from scratch.
        actors.prev = actors.next = actors;
        Game.player = null;

        collisionMap = null;
        background = null;
        tileImage = null;
        stripeImage = null;

        ResourceReader.clearCache();
    }

    /**
     * imageIds holds the tile image id, the stripe image id, a value kept as tileCountX, and the
     * background fill colour.
     */
    public final void loadImages(int[] imageIds) {
        tileImage = ResourceReader.loadImage(imageIds[0]);
        stripeImage = ResourceReader.loadImage(imageIds[1]);

        tileCountX = imageIds[2];
        backgroundColor = imageIds[3];
    }

    public final void loadLevel(int[] resourceIds) {

        try {
            // Map cells are 8x8 px. resourceIds holds the map, collision map and actor list
            // resource ids, in that order.
            background = new Background(resourceIds[0], stripeImage,
                    tileCountX, this.backgroundColor, tileImage, 8, 8);

            viewWidth = Game.screenWidth;
            viewOriginX = 0;

            viewHeight = Game.screenHeight;
            viewOriginY = 0;

            halfWidth = viewWidth / 2;
            // A 176x208 screen gives halfWidth 88 and floorY 188.
            floorY = viewHeight - 20;

            collisionMap = ResourceReader.loadBytes(resourceIds[1]);

            ResourceReader resourceReader = new ResourceReader(resourceIds[2]);
            // Each record is big-endian: unsigned byte type, short x, short y, byte variant, byte
            // flags, short link index, short trigger data size, then that many bytes of trigger
            // data.
            short numActors = resourceReader.readShort();

            for (int i = 0; i < numActors; i++) {
                int type = resourceReader.readUnsignedByte();
                short x = resourceReader.readShort();
                short y = resourceReader.readShort();
                byte variant = resourceReader.readByte();
                byte flags = resourceReader.readByte();
                short linkedIndex = resourceReader.readShort();
                short triggerDataSize = resourceReader.readShort();

                byte[] triggerData = null;

                if (triggerDataSize != 0) {
                    triggerData = new byte[triggerDataSize];
                    resourceReader.readInto(triggerData);
                }

                Actor a;

                a = new Actor(type);
                if (type == 0) {
                    // If several records have type 0, the last one becomes the player. A level
                    // with none fails at the camera setup below, with the wrapped exception.
                    Game.player = a;
                }
                a.setPosition(x, y);
                a.flags = flags;
                a.data = triggerData;
                a.variant = variant;
                a.linkIndex = linkedIndex;
                // Appending keeps list order equal to file order, which the link indices rely on.
                addActor(a);
            }

            // resolve each actor's link index into a reference to the linked actor
            Actor a;
            for (a = actors.next; a != actors; a = a.next) {
                if (a.linkIndex != -1) {
                    Actor b = actors.next;

                    // The link index counts from the first actor, so index 2 links to the third
                    // record, and -1 means no link.
                    for (int linkedIndex = a.linkIndex; linkedIndex-- != 0;) {
                        b = b.next;
                    }
                    a.linked = b;
                }

                a.linkIndex = 0;
            }

            // States are set only after every link is resolved, so state 0 can use linked.
            for (a = actors.next; a != actors; a = a.next) {
                a.setState(0);
            }

            // The camera starts 64 px above the player.
            camera.posX = 256 << 16;
            camera.posY = Game.player.posY - (64 << 16);
            camera.setTarget(Game.player);

            // Flag 4 makes update run the player even when its sprite is outside the view.
            Game.player.flags |= 4;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load: " + e);
        }
    }

    public final void resetCounters() {
        Game.score = 0;

        Game.lives = 3;

        Game.bonus = 0;

        Clock.coinsCollected = 0;
        Clock.totalEnemies = 0;
        Clock.bonusesCollected = 0;
        Clock.totalBonuses = 0;
        Clock.enemiesDefeated = 0;
        Clock.totalCoins = 0;

        // Totals count level items: item variant 0 is one coin, variant 4 is ten coins and variant
        // 2 is a bonus. Each type 2 actor counts as one enemy.
        Actor a = actors.next;

        while (a != actors) {
            if (a.type == 4) {
                switch (a.variant) {
                    case 0:
                        Clock.totalCoins++;
                        break;

                    case 2:
                        Clock.totalBonuses++;
                        break;

                    case 4:
                        Clock.totalCoins += 10;
                        break;
                }

            } else if (a.type == 2) {
                Clock.totalEnemies++;

            }

            a = a.next;

        }

    }

    // collision map packs four 2-bit values per byte, one per 16x16 cell
    final byte getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= background.getWidth() || y >= background.getHeight()) {
            return 0;
        }

        // Example on a 256-px-wide map: there are 16 cells per row, so (40, 20) is cell 1*16+2 =
        // 18. It is found in byte 4 at bits 4-5, since 18 % 4 = 2 gives a shift of 4. Points
        // outside the map read as 0.
        int index = y / 16 * (background.getWidth() / 16) + x / 16;
        return (byte) (collisionMap[index / 4] >> index % 4 * 2 & 3);
    }

    public final void addActor(Actor a) {
        a.prev = actors.prev;
        a.next = actors;

        a.prev.next = a;
        a.next.prev = a;
    }

    public final void update() {
        for (Actor a = actors.next; a != actors; a = a.next) {

            // Actors without flag 4 are skipped when they have no sprite, or when their sprite,
            // still placed from the previous frame, lies wholly outside the view.
            if ((a.flags & 0x4) == 0) {

                AnimatedSprite s;
                if ((s = a.sprite) == null) {
                    continue;
                }

                int sX = s.getX();
                int sY = s.getY();
                int sRight = sX + s.getWidth() - 1;
                int sBottom = sY + s.getHeight() - 1;

                if (sRight < viewOriginX || sX > (viewOriginX + viewWidth - 1)
                        || sBottom < viewOriginY || sY > (viewOriginY + viewHeight - 1)) {
                    continue;
                }
            }

            // Types 0 to 9 each have their own update, and any other type only has its sprite
            // placed.
            switch (a.type) {
                case 1:
                    a.updateMover();
                    break;

                case 0:
                    a.updatePlayer();
                    break;

                case 8:
                    a.updateBoss();
                    break;

                case 5:
                    a.updateTrap();
                    break;

                case 3:
                    a.updateProjectile();
                    break;

                case 6:
                    a.updateSwitch();
                    break;

                case 2:
                    a.updateEnemy();
                    break;

                case 7:
                    a.updateDoor();
                    break;

                case 9:
                    a.updateTrigger();
                    break;

                case 4:
                    a.updateItem();
                    break;
            }

            if (a.sprite != null) {

                // Flag 1 mirrors the sprite. The reference pixel goes to the actor's 16.16
                // position in whole pixels, offset by the previous frame's camera.
                a.sprite.setTransform(((a.flags & 0x1) != 0)
                        ? Sprite.TRANS_MIRROR
                        : Sprite.TRANS_NONE);
                a.sprite.setRefPixelPosition((a.posX >> 16) - cameraX + viewOriginX,
                        (a.posY >> 16) - cameraY + viewOriginY);
            }

        }

        // The camera moves after all actors, so the sprite positions just set lag it by one frame.
        // paint places them again.
        camera.update();
        cameraX = (camera.posX >> 16) - halfWidth;
        cameraY = (camera.posY >> 16) - floorY;

        int maxX = background.getWidth() - viewWidth;
        int maxY = background.getHeight() - viewHeight;
        if (cameraX < 0) {
            cameraX = 0;
        }

        // The upper clamp runs last, so on a map narrower than the view cameraX ends negative: a
        // 160-px map against a 176-px view gives maxX -16.
        if (cameraX > maxX) {
            cameraX = maxX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > maxY) {
            cameraY = maxY;
        }
    }

    public final void paint(Graphics g) {
        background.setScroll(cameraX, cameraY);
        background.paint(g);

        // Walks from the last actor back to the first, so earlier actors are drawn on top of later
        // ones.
        for (Actor a = actors.prev; a != actors; a = a.prev) {
            AnimatedSprite sprite;

            if ((sprite = a.sprite) != null) {
                // Sprites are placed again with the camera that update just settled, then culled
                // against the view.
                sprite.setRefPixelPosition((a.posX >> 16) - Game.world.cameraX + Game.world.viewOriginX,
                        (a.posY >> 16) - Game.world.cameraY + Game.world.viewOriginY);

                int x = sprite.getX();
                int y = sprite.getY();
                int right = x + sprite.getWidth() - 1;
                int bottom = y + sprite.getHeight() - 1;

                if (right >= viewOriginX && x <= (viewOriginX + viewWidth) - 1 && bottom >= viewOriginY && y <= (viewOriginY + viewHeight) - 1) {
                    sprite.paint(g);
                }
            }
        }
    }
}

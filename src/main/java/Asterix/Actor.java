/*
 * Holds one level actor's position, motion and sprite, and runs its behaviour each tick through
 * one update method per kind of actor, working against the shared fields of Game and the tile map
 * in Game.world. setState picks the frame for a state and builds a new sprite only when the frame
 * changes. touches compares frame rectangles, so an actor with no frame never collides. The
 * player's update reads Game's key fields, walks, falls and checks harm, and a mover can then
 * carry the player. Several updates take their actor out of the ring with remove, and switches and
 * bosses change a linked actor's state.
 */
package Asterix;

/**
 * One thing in the level, kept in GameWorld's ring. Positions are 16.16 fixed point, at the
 * sprite's reference pixel (mostly its bottom centre). Collision cells: 0 free, 1 solid, 2 a
 * platform stood on from above, 3 harmful.
 */
final class Actor {

    /**
     * 1.0 in 16.16 fixed point: x << 16 turns pixels into positions and >> 16 turns them back into
     * whole pixels.
     */
    private static final int ONE = 1 << 16;
    /**
     * Added to speed every tick, half a pixel per tick per tick.
     */
    private static final int GRAVITY = ONE / 2;
    /**
     * Caps a fall at 8 px a tick, half a 16 px cell, so in one tick the feet cross at most one
     * cell boundary, and that boundary is all fall checks.
     */
    private static final int MAX_FALL = 8 * ONE;
    /**
     * fall adds GRAVITY before it moves, so a jump climbs 6.5 + 6 + ... + 0.5 = 45.5 px over 13
     * ticks.
     */
    private static final int JUMP = 7 * ONE;
    private static final int WALK = 2 * ONE;
    /**
     * While the player's timer is above zero the player is punching, and enemies, the boss and
     * switches test for this.
     */
    private static final int PUNCH_TICKS = 8;
    /**
     * The head is this many pixels above posY, for head bumps and for the check that the player
     * has fallen out of the map.
     */
    private static final int BODY_HEIGHT = 40;
    private static final int BOSS_HITS = 3;

    /**
     * Neighbours in GameWorld's circular ring. remove relies on both being set.
     */
    Actor prev;
    Actor next;
    int type;
    int variant;
    int flags;
    byte[] data;
    int linkIndex;
    /**
     * The actor this one acts on: a mover's end point, and the actor a switch or a beaten boss
     * moves to state 1.
     */
    Actor linked;
    int posX;
    int posY;
    /** Vertical speed, 16.16, positive downwards. */
    int speed;
    AnimatedSprite sprite;
    /**
     * Passed to frameFor to pick the frame.
     */
    int state;
    boolean onGround;
    /** Player: ticks left of a punch; others: their own count of ticks. */
    int timer;
    /** Player: ticks left without harm; boss: ticks left before the next punch counts. */
    int hurtTimer;
    /**
     * When null the actor has no sprite and touches always returns false.
     */
    private FrameData frame;
    /**
     * Start point in 16.16. setPosition sets it, the player respawns here, and a mover uses it as
     * one end of its run.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Whether the mover is heading back to its start rather than to its end.
     */
    private boolean returning;
    /**
     * Punches the boss has taken so far.
     */
    private int hits;

    Actor(int type) {
        this.type = type;
    }

    /**
     * Takes whole pixels and also stores them as the start point. A mover's end is computed from
     * startX in setState, so setPosition must come first.
     */
    final void setPosition(int x, int y) {
        posX = startX = x << 16;
        posY = startY = y << 16;
    }

    /**
     * The mover's end is recomputed even when the state and frame stay the same.
     */
    final void setState(int n) {
        FrameData f = frameFor(n);
        // If the state, the frame and the sprite are all unchanged, the current sprite is kept so
        // its animation frame is not reset.
        boolean same = n == state && f == frame && sprite != null;
        state = n;
        if (type == 1 && n == 0) {
            // A mover runs between its start and its linked actor, or 64 px to the right.
            endX = linked != null ? linked.posX : startX + 64 * ONE;
            endY = linked != null ? linked.posY : startY;
        }
        if (same) {
            return;
        }
        frame = f;
        if (f == null) {
            sprite = null;
            return;
        }
        sprite = f.createSprite();
        sprite.defineReferencePixel(f.refX, f.refY);
    }

    /**
     * Entry 0 of each table is never used, so the tables are indexed from 1. The player's state n
     * maps to entry n + 1. An enemy (type 2) walks with its frame in state 0 and shows dust in
     * state 1. A boss (type 8) uses enemy entries 2 and 3 for states 0 and 1.
     */
    private FrameData frameFor(int n) {
        FrameData[] table;
        switch (type) {
            case 0:
                return FrameData.playerFrames[n + 1];
            case 2:
                return n == 0 ? FrameData.enemyFrames[1] : n == 1 ? FrameData.dustFrames[1] : null;
            case 8:
                return n < 2 ? FrameData.enemyFrames[n + 2] : null;
            case 1:
                table = FrameData.moverFrames;
                break;
            case 3:
                table = FrameData.ballFrames;
                break;
            case 4:
                table = variant == 2 ? FrameData.bonusFrames
                        : variant == 4 ? FrameData.itemFrames : FrameData.coinFrames;
                break;
            case 5:
                table = FrameData.flameFrames;
                break;
            case 6:
                table = FrameData.starFrames;
                break;
            case 7:
                table = FrameData.doorFrames;
                break;
            default:
                return null;
        }
        // Single-frame actors show their frame in state 0 and nothing after (taken, open, used).
        return n == 0 ? table[1] : null;
    }

    /**
     * Drops the references to the sprite, the frame, the data and the linked actor.
     */
    final void dispose() {
        sprite = null;
        frame = null;
        data = null;
        linked = null;
    }

    /**
     * Takes the actor out of the ring; its next link stays, so GameWorld's loop goes on.
     */
    private void remove() {
        // The ring is circular, so prev and next are never null here. After the sprite is cleared,
        // touches on this actor still use its frame.
        prev.next = next;
        next.prev = prev;
        sprite = null;
    }

    /** The frame's left edge in the map; flag 1 mirrors the sprite about its reference pixel. */
    private int left() {
        // For example, posX at 100 px with refX 10 and a width of 32 gives a left edge of 90.
        // Mirrored, it gives 100 - (31 - 10) = 79.
        return (posX >> 16) - ((flags & 1) != 0 ? frame.frameWidth - 1 - frame.refX : frame.refX);
    }

    /**
     * Uses strict comparisons, so two frames that only share an edge do not touch.
     */
    private boolean touches(Actor o) {
        if (frame == null || o.frame == null) {
            return false;
        }
        int ax = left();
        int ay = (posY >> 16) - frame.refY;
        int bx = o.left();
        int by = (o.posY >> 16) - o.frame.refY;
        return ax < bx + o.frame.frameWidth && bx < ax + frame.frameWidth
                && ay < by + o.frame.frameHeight && by < ay + frame.frameHeight;
    }

    private static boolean solid(int x, int y) {
        return Game.world.getTile(x, y) == 1;
    }

    /** The player loses a life and starts again, or the game is over. */
    final void hurt() {
        // Does nothing while the player is already unharmable or no lives are left. Each hit then
        // grants 40 ticks without harm.
        if (hurtTimer > 0 || Game.lives <= 0) {
            return;
        }
        Game.lives--;
        if (Game.lives == 0) {
            Game.endPlay(false);
            return;
        }
        posX = startX;
        posY = startY;
        speed = 0;
        hurtTimer = 40;
    }

    final void updatePlayer() {
        int keys = Game.keys;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (timer > 0) {
            timer--;
        }
        // on a mover, onGround is set by the mover's update, after this one
        boolean ground = onGround;
        // The player can crouch only on the ground. While crouching or punching (timer > 0) the
        // player does not walk, but facing is still kept.
        boolean crouch = ground && (keys & 8) != 0;
        int dx = 0;
        if (!crouch && timer == 0) {
            if ((keys & 1) != 0) {
                dx = -WALK;
                flags |= 1;
            } else if ((keys & 2) != 0) {
                dx = WALK;
                flags &= ~1;
            }
        }
        // keysPressed holds only the bit of the newest press in this tick, so the player jumps
        // only when up is that press, and only from the ground.
        if (Game.keysPressed == 4 && onGround) {
            speed = -JUMP;
        }
        // A new punch can start only after the previous one has ended.
        if (Game.keysPressed == 16 && timer == 0) {
            timer = PUNCH_TICKS;
        }

        int y = posY >> 16;
        // Probes 8 px past the new centre on the side the player moves toward. A solid cell at the
        // feet, 16 px up or 32 px up cancels the whole step.
        int front = ((posX + dx) >> 16) + (dx > 0 ? 8 : -8);
        if (dx != 0 && !solid(front, y) && !solid(front, y - 16) && !solid(front, y - 32)) {
            posX += dx;
        }
        fall();

        int x = posX >> 16;
        y = posY >> 16;
        if (y - BODY_HEIGHT > Game.world.getMapHeight()) {
            // A fall below the map must cost a life even during the harmless ticks, so the timer
            // is cleared first.
            hurtTimer = 0;
            hurt();
        } else if (Game.world.getTile(x, y) == 3 || Game.world.getTile(x, y - 20) == 3) {
            hurt();
        }

        // The first test that holds wins: just hurt (the first 10 of the 40 ticks), punch
        // (crouching or standing), in the air, crouch, walk, stand. For example, walking with no
        // punch and no hit gives 1.
        int next = hurtTimer > 30 ? 6 : timer > 0 ? (crouch ? 4 : 5)
                : !ground && !onGround ? 3 : crouch ? 2 : dx != 0 ? 1 : 0;
        setState(next);
        // At 2 px a tick, an even x is a multiple of 8 every 4 ticks, so the walk animation moves
        // on every fourth tick.
        if (next == 1 && (x & 7) == 0) {
            sprite.nextFrame();
        }
    }

    /**
     * Gravity, landing on solid and platform cells when falling, and the head stopped by solid
     * cells when rising.
     */
    private void fall() {
        // Platform cells (2) stop only a fall, because the head check below tests for solid cells
        // only.
        speed += GRAVITY;
        if (speed > MAX_FALL) {
            speed = MAX_FALL;
        }
        int oldY = posY >> 16;
        posY += speed;
        int x = posX >> 16;
        int y = posY >> 16;
        onGround = false;
        if (speed >= 0) {
            // top is the upper edge of the cell row that holds pixel y + 1. For example, falling
            // from oldY 40 to y 48 gives top 48 > 40. On landing the feet are put at 47, one pixel
            // above the row. On later ticks y stays 47 and the player lands again, so standing is
            // stable.
            int top = (y + 1) / 16 * 16;
            // The feet are probed 6 px left and right of the centre, so the player lands if either
            // side is over ground.
            if (top > oldY && (landsOn(x - 6, top) || landsOn(x + 6, top))) {
                posY = (top - 1) << 16;
                speed = 0;
                onGround = true;
            }
        } else if (solid(x, y - BODY_HEIGHT)) {
            // When the head hits a solid cell while rising, the vertical move of this tick is
            // undone, down to a whole pixel, and the rise stops.
            posY = oldY << 16;
            speed = 0;
        }
    }

    private static boolean landsOn(int x, int y) {
        int tile = Game.world.getTile(x, y);
        return tile == 1 || tile == 2;
    }

    /**
     * Moves at most one pixel on each axis per tick toward the current target, and turns back once
     * both axes have arrived. The player is carried when not rising, horizontally within the
     * frame, and with feet from 2 px above to 8 px below the mover's top as it was before this
     * move.
     */
    final void updateMover() {
        int oldTop = (posY >> 16) - frame.refY;
        int dx = step(posX, returning ? startX : endX);
        int dy = step(posY, returning ? startY : endY);
        posX += dx;
        posY += dy;
        if (dx == 0 && dy == 0) {
            returning = !returning;
        }
        Actor p = Game.player;
        int left = left();
        int px = p.posX >> 16;
        int py = p.posY >> 16;
        if (p.speed >= 0 && px >= left && px < left + frame.frameWidth && py >= oldTop - 2
                && py <= oldTop + 8) {
            p.posX += dx;
            // Puts the player's feet one pixel above the mover's new top, as fall does on landing,
            // and moves the player by the mover's dx.
            p.posY = ((posY >> 16) - frame.refY - 1) << 16;
            p.speed = 0;
            p.onGround = true;
        }
    }

    private static int step(int from, int to) {
        int d = to - from;
        // Clamps the move to one pixel. For example, 3.5 px to go gives 1 px, and 0.25 px gives
        // 0.25 px, so the target is reached exactly.
        return d > ONE ? ONE : d < -ONE ? -ONE : d;
    }

    /**
     * Walks one pixel a tick, turning at walls and at edges.
     */
    private void patrol() {
        // Looks 12 px ahead. A wall at the feet, or no solid or platform cell just below the feet,
        // turns the actor, and the tick that turns it does not move it.
        int dir = (flags & 1) != 0 ? -1 : 1;
        int ahead = (posX >> 16) + dir * 12;
        int y = posY >> 16;
        if (solid(ahead, y) || !landsOn(ahead, y + 1)) {
            flags ^= 1;
        } else {
            posX += dir * ONE;
        }
    }

    final void updateEnemy() {
        // State 1 is the defeated dust: timer counts down from 10 and then the enemy leaves the
        // ring.
        if (state == 1) {
            if (--timer <= 0) {
                remove();
            }
            return;
        }
        patrol();
        // A touch while the player punches defeats the enemy. Any other touch hurts the player.
        if (touches(Game.player)) {
            if (Game.player.timer > 0) {
                setState(1);
                timer = 10;
                Clock.enemiesDefeated++;
                Game.score += 100;
            } else {
                Game.player.hurt();
            }
        }
    }

    final void updateBoss() {
        // The 20 ticks after a counted punch count down, and the boss returns to state 0 when they
        // end.
        if (hurtTimer > 0 && --hurtTimer == 0) {
            setState(0);
        }
        patrol();
        // Every 60 ticks the boss throws a ball 36 px above its feet. Flag 1 sends the ball left
        // when the player is to the left.
        if (++timer >= 60) {
            timer = 0;
            Actor ball = new Actor(3);
            ball.setPosition(posX >> 16, (posY >> 16) - 36);
            ball.flags = (Game.player.posX < posX ? 1 : 0) | 4;
            ball.setState(0);
            Game.world.addActor(ball);
        }
        if (!touches(Game.player)) {
            return;
        }
        // The boss hurts on contact only when the player is not punching and the boss is outside
        // its 20-tick window.
        if (Game.player.timer == 0) {
            if (hurtTimer == 0) {
                Game.player.hurt();
            }
        } else if (hurtTimer == 0) {
            hurtTimer = 20;
            setState(1);
            if (++hits >= BOSS_HITS) {
                Game.score += 500;
                if (linked != null) {
                    linked.setState(1);
                }
                remove();
            }
        }
    }

    final void updateProjectile() {
        // A ball moves 3 px a tick, left when flag 1 is set.
        posX += (flags & 1) != 0 ? -3 * ONE : 3 * ONE;
        int x = posX >> 16;
        // The ball leaves the ring at either side of the map, or when a solid cell lies 16 px
        // above its reference pixel.
        if (x < 0 || x >= Game.world.getMapWidth() || solid(x, (posY >> 16) - 16)) {
            remove();
        } else if (touches(Game.player)) {
            Game.player.hurt();
            remove();
        }
    }

    final void updateItem() {
        if (!touches(Game.player)) {
            return;
        }
        // A variant not listed here is still taken away on touch, with no score.
        switch (variant) {
            case 0:
                Clock.coinsCollected++;
                Game.score += 10;
                break;
            case 2:
                Clock.bonusesCollected++;
                Game.bonus++;
                Game.score += 50;
                break;
            case 4:
                Clock.coinsCollected += 10;
                Game.score += 100;
                break;
        }
        remove();
    }

    final void updateTrap() {
        // A flame: 75 ticks on, 75 off.
        if (++timer >= 75) {
            timer = 0;
            sprite.setVisible(!sprite.isVisible());
        }
        if (sprite.isVisible() && touches(Game.player)) {
            Game.player.hurt();
        }
    }

    final void updateSwitch() {
        // A switch needs a punch. It moves its linked actor and itself to state 1, and a state
        // with no frame leaves nothing to touch afterwards.
        if (Game.player.timer > 0 && touches(Game.player)) {
            if (linked != null) {
                linked.setState(1);
            }
            setState(1);
        }
    }

    final void updateDoor() {
        Actor p = Game.player;
        if (touches(p)) {
            int left = left();
            // Pushes the player back out on the side the player came from: 9 px left of the frame,
            // or 8 px past its right edge.
            p.posX = ((p.posX >> 16) < (posX >> 16) ? left - 9 : left + frame.frameWidth + 8) << 16;
        }
    }

    final void updateTrigger() {
        // The trigger waits until the player reaches its x. From then on state 1 keeps it running
        // whatever the player does.
        if (state == 0 && Game.player.posX < posX) {
            return;
        }
        state = 1;
        if (data == null) {
            // A trigger with no data ends play as won.
            Game.endPlay(true);
            remove();
        } else if (timer >= data.length) {
            remove();
        } else if (Game.message.isDone()) {
            // timer is the index into data. Each byte is a string id from 0 to 255, shown for 3000
            // ms, and the next is shown only after the previous one is done.
            Game.message.show(ResourceReader.loadString(data[timer++] & 0xFF), null, 3000);
        }
    }
}

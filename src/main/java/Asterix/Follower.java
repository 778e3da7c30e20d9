/*
 * Moves a point smoothly toward a spot beside an Actor, closing part of the gap on each update
 * call. With no target set, update leaves position and velocity unchanged.
 */
package Asterix;

final class Follower {

    /**
     * Null means update does nothing, which is the state the constructor leaves it in.
     */
    private Actor target;
    public int posX;
    public int posY = 0;
    public int velX;
    public int velY;

    Follower() {
        this.posX = 0;
        this.velY = 0;
        this.velX = 0;
        setTarget(null);
    }

    public final void setTarget(Actor actor) {
        this.target = actor;
    }

    public final void update() {
        if (this.target != null) {
            int tx = this.target.posX;
            int ty = this.target.posY;
            // Target flag bit 0 picks the negative side.
            tx += (this.target.flags & 1) != 0 ? -(40 << 16) : 40 << 16;
            // Only a positive speed lowers the goal: speed 5 adds 20 to ty, while zero or negative
            // speed adds nothing.
            if (this.target.speed > 0) {
                ty += this.target.speed * 4;
            }
            // Close a quarter of the remaining distance each step
            this.velX = (tx - this.posX) / 4;
            this.velY = (ty - this.posY) / 4;
            this.posX += this.velX;
            this.posY += this.velY;
        }
    }
}

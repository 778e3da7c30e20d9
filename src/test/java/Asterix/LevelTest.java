/*
 * Plays the level deterministically: Emulator.start runs the midlet, pause stops the screen's
 * timer, and every tick is then driven by ticks or hold. Setup switches to the play screen,
 * captures the first 18 actors by following next links from the player, and moves past the opening
 * trigger. Positions are 16.16 fixed point: place and placePlayer shift pixels left by 16, and x
 * and y shift back. Actors are disposed or repositioned so that each test isolates one behaviour.
 * Each test reads the static state in Game and Clock, so this setup must run before every test.
 */
package Asterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.Test;

/**
 * Plays the real level tick by tick: the timer is stopped and the test calls Game's tick.
 */
public class LevelTest {

    private Game game;
    /**
     * The actors in the level's next-chain order, so tests can name them by index; index 0 is the
     * player.
     */
    private Actor[] actors = new Actor[18];

    @Before
    public void loadLevel() throws Exception {
        game = Emulator.start();
        // Only the test's own calls advance the game after this, so positions and counters are
        // exact at each assertion.
        game.pause();
        screen = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
        // Reading the actor chain below needs the level, and Game.player, to exist first.
        Game.changeScreen(Game.SCREEN_PLAY, true);
        actors[0] = Game.player;
        // Follows next links; a chain shorter than 18 actors would throw a NullPointerException
        // here.
        for (int i = 1; i < actors.length; i++) {
            actors[i] = actors[i - 1].next;
        }
        // past the first trigger, whose two messages would hold play
        placePlayer(70, 159);
        // Each round ticks once and then replaces Game.message with a fresh Dialog, so a message
        // raised by the trigger is cleared before the next tick. Three rounds go past the
        // trigger's two messages.
        for (int i = 0; i < 3; i++) {
            ticks(1);
            Game.message = new Dialog();
        }
        // Back at x 40, which the movement and ball tests treat as the starting point.
        placePlayer(40, 159);
    }

    private Actor actor(int index) {
        return actors[index];
    }

    private Graphics screen;

    /** Ticks and paints, as the screen's timer does. */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.onTick();
            game.onPaint(screen);
        }
    }

    /**
     * The key stays pressed for all n ticks and is released only afterwards, so n measures how
     * long the action lasts.
     */
    private void hold(int action, int n) {
        int key = Game.view.getKeyCode(action);
        game.onKeyPressed(key);
        ticks(n);
        game.onKeyReleased(key);
    }

    /**
     * For example, x 70 becomes 70 << 16 = 4587520. Zeroing speed removes motion left over from
     * before the jump.
     */
    private static void place(Actor a, int x, int y) {
        a.posX = x << 16;
        a.posY = y << 16;
        a.speed = 0;
    }

    /** Puts the player there with the camera settled on it, as after a walk. */
    private void placePlayer(int x, int y) {
        place(Game.player, x, y);
        // With the camera already at the player and cameraX at x minus halfWidth, the paint below
        // does not scroll, so the camera's catch-up cannot disturb the test.
        Game.world.camera.posX = Game.player.posX;
        Game.world.camera.posY = Game.player.posY;
        Game.world.cameraX = x - Game.world.halfWidth;
        game.onPaint(screen);
    }

    /**
     * The arithmetic shift drops the 16 fraction bits; for example, 4587520 >> 16 gives 70.
     */
    private static int x(Actor a) {
        return a.posX >> 16;
    }

    private static int y(Actor a) {
        return a.posY >> 16;
    }

    /**
     * getTile takes pixel coordinates and returns 0 off the map, as x -1 shows, and also for empty
     * space.
     */
    @Test
    public void levelLoadsWithItsMapsLinksAndTotals() throws Exception {
        GameWorld world = Game.world;
        assertEquals(768, world.getMapWidth());
        assertEquals(192, world.getMapHeight());
        assertEquals(1, world.getTile(100, 170));
        assertEquals(2, world.getTile(500, 130));
        assertEquals(3, world.getTile(200, 180));
        assertEquals(0, world.getTile(100, 100));
        assertEquals(0, world.getTile(-1, 170));

        // the tile map's run-length data, decoded into the layer
        Object background = MenuTest.field(world, "background");
        TiledLayer layer = (TiledLayer) MenuTest.field(background, "layer");
        assertEquals(5, layer.getCell(0, 0));
        assertEquals(1, layer.getCell(10, 20));
        assertEquals(2, layer.getCell(10, 21));
        assertEquals(0, layer.getCell(10, 10));
        // -1 marks a run: the run -1, 4, 9 expands to four 9s. The third argument, 8, matches the
        // asserted output length.
        byte[] packed = {7, -1, 4, 9, -1, 2, 3};
        byte[] decoded = ((Background) background).unpackRle(packed, 0, 8, (byte) -1);
        assertEquals("[7, 9, 9, 9, 9, -1, -1, 3]", java.util.Arrays.toString(decoded));
        // without a map (id -1) the layer is one empty cell
        Image tiles = Image.createImage(16, 16);
        layer = (TiledLayer) MenuTest.field(new Background(-1, tiles, 1, 0, tiles, 16, 16), "layer");
        assertEquals(0, layer.getCell(0, 0));

        assertEquals(0, Game.player.type);
        // The switch at 11 and the boss at 14 are linked to the doors that the switch and boss
        // tests open.
        assertSame(actor(8), actor(7).linked);
        assertSame(actor(13), actor(11).linked);
        assertSame(actor(16), actor(14).linked);
        assertNull(actor(2).linked);

        // These totals come from loading the actors, before any play.
        assertEquals(14, Clock.totalCoins);
        assertEquals(1, Clock.totalBonuses);
        assertEquals(2, Clock.totalEnemies);
        assertEquals(3, Game.lives);
        assertEquals(0, Game.score);
        assertTrue(Clock.isFlagSet(2));
    }

    @Test
    public void playerWalksJumpsLandsAndIsStoppedByWalls() {
        Actor p = Game.player;
        // Ground level puts the player's y at 159.
        ticks(2);
        assertEquals(159, y(p));
        assertTrue(p.onGround);

        hold(Emulator.RIGHT, 10);
        // Ten ticks to the right move the player from 40 to 60. A clear bit 0 in flags means
        // facing right; the LEFT hold below sets it.
        assertEquals(60, x(p));
        assertEquals(0, p.flags & 1);
        // the camera follows the player
        ticks(20);
        // The camera settles 40 px ahead of the player, within 3 px.
        assertEquals(x(p) + 40 - Game.world.halfWidth, Game.world.cameraX, 3);

        hold(Emulator.LEFT, 40);
        // Forty ticks to the left stop at x 24, so a wall holds the player there.
        assertEquals(24, x(p));
        assertEquals(1, p.flags & 1);

        hold(Emulator.UP, 3);
        assertTrue(y(p) < 159);
        ticks(40);
        assertEquals(159, y(p));

        // a platform is passed from below and stood on from above
        placePlayer(500, 159);
        // Actor 9 is removed so it cannot interfere at x 500.
        actor(9).dispose();
        hold(Emulator.UP, 20);
        ticks(20);
        // The jump passes up through the platform, and the fall ends standing on its top at y 127.
        assertEquals(127, y(p));
        assertTrue(p.onGround);

        hold(Emulator.DOWN, 2);
        // State 2 is the crouch that DOWN gives, the same one that lets the ball pass in the enemy
        // test.
        assertEquals(2, p.state);
    }

    @Test
    public void harmLosesLivesUntilNoneIsLeft() {
        Actor p = Game.player;
        placePlayer(200, 150);
        // The spot at 200 hurts: one life goes, and the player is put back at x 40.
        ticks(10);
        assertEquals(2, Game.lives);
        assertEquals(40, x(p));

        // hurtTimer is cleared before each further harm, so the next one also costs a life.
        p.hurtTimer = 0;
        placePlayer(425, 100);
        ticks(40);
        assertEquals(1, Game.lives);

        p.hurtTimer = 0;
        placePlayer(200, 150);
        ticks(10);
        // The third harm takes the last life, leaving lives at 0.
        assertEquals(0, Game.lives);
    }

    @Test
    public void itemsCountCoinsAndBonuses() {
        // The enemy at 4 is removed, so the bonus at 240 can be collected without harm.
        actor(4).dispose();
        placePlayer(240, 159);
        ticks(1);
        assertEquals(1, Clock.bonusesCollected);
        assertEquals(1, Game.bonus);
        placePlayer(512, 127);
        ticks(1);
        assertEquals(10, Clock.coinsCollected);
        assertEquals(150, Game.score);
        // A second tick on the same spot adds nothing, so collected coins count only once.
        ticks(1);
        assertEquals(10, Clock.coinsCollected);
    }

    @Test
    public void enemiesHurtUnlessPunchedAndProjectilesFly() {
        Actor enemy = actor(4);
        // Actor 9 is removed so the enemy can be placed at 470.
        actor(9).dispose();
        place(enemy, 470, 159);
        placePlayer(470, 159);
        ticks(1);
        // Touching the enemy costs one life.
        assertEquals(2, Game.lives);

        placePlayer(x(enemy), 159);
        // The hurt timer is cleared first, so the punch is tested from a clean state.
        Game.player.hurtTimer = 0;
        // A single tick of FIRE at the enemy's position defeats it and adds 100 points.
        hold(Emulator.FIRE, 1);
        assertEquals(1, Clock.enemiesDefeated);
        assertEquals(100, Game.score);
        ticks(12);
        // Twelve ticks later the enemy has no sprite, and the player lost nothing more.
        assertNull(enemy.sprite);
        assertEquals(2, Game.lives);

        Actor ball = actor(12);
        place(ball, 120, 123);
        placePlayer(40, 159);
        ticks(5);
        // The ball moves left 3 px per tick: 120 − 5 × 3 = 105.
        assertEquals(105, x(ball));
        // a crouching player lets it pass over, a standing one is hit
        int down = Game.view.getKeyCode(Emulator.DOWN);
        game.onKeyPressed(down);
        ticks(25);
        game.onKeyReleased(down);
        assertEquals(2, Game.lives);
        assertTrue(x(ball) < 40);
        place(ball, 120, 123);
        placePlayer(100, 159);
        // From x 120 the ball reaches the standing player at x 100 within 3 ticks.
        ticks(3);
        assertEquals(1, Game.lives);
        // After the hit the ball is no longer linked after actor 11.
        assertTrue(actor(11).next != ball);
    }

    @Test
    public void switchOpensTheDoorThatBlocksThePlayer() {
        Actor door = actor(13);
        // The actors at 9 and 12 are removed, so only the door stands in the way.
        actor(9).dispose();
        actor(12).dispose();
        placePlayer(590, 159);
        hold(Emulator.RIGHT, 5);
        // With the door closed, five ticks to the right end short of x 590.
        assertTrue(x(Game.player) < 590);

        placePlayer(560, 159);
        // The punch at 560 works the switch, which sets the linked door's state to 1 and removes
        // its sprite.
        hold(Emulator.FIRE, 1);
        assertEquals(1, door.state);
        assertNull(door.sprite);
        ticks(8);
        placePlayer(590, 159);
        hold(Emulator.RIGHT, 5);
        // Once the door is open, five ticks to the right reach x 600.
        assertEquals(600, x(Game.player));
    }

    @Test
    public void flameHurtsOnlyWhileItBurns() {
        Actor flame = actor(6);
        placePlayer(320, 159);
        ticks(1);
        // While burning, the flame at 320 costs a life on contact.
        assertEquals(2, Game.lives);
        actor(4).dispose();
        placePlayer(240, 159);
        Game.player.hurtTimer = 0;
        // The loop ticks at most 75 times, until the flame's sprite is hidden; the player waits at
        // 240 with the enemy removed.
        for (int i = 0; i < 75 && flame.sprite.isVisible(); i++) {
            ticks(1);
        }
        placePlayer(320, 159);
        ticks(5);
        assertEquals(2, Game.lives);
    }

    /**
     * The mover at 7 travels 1 px per tick. The player standing on it keeps the same horizontal
     * offset, and stands 13 px above the mover's y.
     */
    @Test
    public void moverCarriesThePlayerTowardsItsLink() {
        Actor mover = actor(7);
        placePlayer(380, 150);
        ticks(8);
        int start = x(mover);
        assertTrue(Game.player.onGround);
        int offset = x(Game.player) - start;
        ticks(20);
        assertEquals(start + 20, x(mover));
        assertEquals(offset, x(Game.player) - x(mover));
        assertEquals(y(mover) - 13, y(Game.player));
        hold(Emulator.DOWN, 2);
        assertEquals(2, Game.player.state);
    }

    @Test
    public void bossThrowsTakesThreePunchesAndOpensItsDoor() {
        Actor boss = actor(14);
        Actor door = actor(16);
        actor(9).dispose();
        actor(12).dispose();
        // Actors 9, 12 and 15 are removed, so only the boss can hurt or block the player.
        actor(15).dispose();
        // facing left it is drawn mirrored, its body 47 px to the left of its position
        placePlayer(x(boss) - 40, 159);
        ticks(1);
        assertEquals(2, Game.lives);
        placePlayer(560, 159);
        // The loop waits at most 80 ticks for a type-3 actor to be appended after actor 17, the
        // chain's last captured actor.
        for (int i = 0; i < 80 && actor(17).next.type != 3; i++) {
            ticks(1);
        }
        Actor thrown = actor(17).next;
        assertSame(actor(17), thrown.prev);
        assertEquals(3, thrown.type);
        // Bit 0 set means the thrown actor faces left, towards the player.
        assertEquals(1, thrown.flags & 1);

        // one punch counts at a time; the thrown balls may cost lives meanwhile
        Game.lives = 9;
        for (int i = 0; i < 3; i++) {
            placePlayer(x(boss), 159);
            hold(Emulator.FIRE, 1);
            placePlayer(560, 159);
            // Twenty-five ticks after each punch let the boss recover, so each of the three
            // punches counts separately.
            ticks(25);
        }
        assertNull(boss.sprite);
        // Beating the boss brings the score to 500, and its linked door opens.
        assertEquals(500, Game.score);
        assertEquals(1, door.state);
    }

    @Test
    public void triggersShowTheirStringsAndTheLastEndsTheLevel() throws Exception {
        // The level is reloaded, so the first trigger is active again after setup passed it.
        Game.changeScreen(Game.SCREEN_PLAY, true);
        placePlayer(70, 159);
        ticks(1);
        assertTrue(!Game.message.isDone());
        ticks(1);
        // With a message open the player does not move, so x stays 70.
        assertEquals(70, x(Game.player));

        Game.message = new Dialog();
        // as far right as the wall lets the player stand
        placePlayer(743, 159);
        ticks(4);
        // Reaching the last trigger sets playEnd and levelWon, which end the level.
        assertTrue(((Long) MenuTest.field(Game.class, "playEnd")).longValue() != 0);
        assertEquals(Boolean.TRUE, MenuTest.field(Game.class, "levelWon"));
    }
}

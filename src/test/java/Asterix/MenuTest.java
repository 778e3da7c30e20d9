/*
 * Checks the menu screens against a running emulator whose timer keeps ticking. Tests therefore
 * sleep for a few tick periods, and read or write the menu's private fields through field and set.
 * The start method runs before each test: it unlocks input and calls showMenu, which requests the
 * menu, waits until the tick has done the switch, and then waits for the game's lock. The tests
 * cover list navigation and wrapping, held and quick key presses, confirmation dialogs, scrolling
 * texts, idle captions, music and pausing.
 */
package Asterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import com.jalvirel.mad.GameEngine;
import com.jalvirel.mad.SoundManager;

public class MenuTest {

    private Game game;

    /**
     * If o is a Class, this reads a static field, with a null receiver; otherwise it reads o's own
     * field. getDeclaredField only searches the exact class, so an inherited field would throw
     * NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /**
     * Writes with the same static/instance rule as field.
     */
    static void set(Object o, String name, Object value) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o instanceof Class ? null : o, value);
    }

    private MainMenuScreen menu() throws Exception {
        return (MainMenuScreen) field(game, "menu");
    }

    /**
     * Only the first itemCount entries count, because menuItems can hold more entries than are
     * shown. They are joined with single spaces.
     */
    private String items() throws Exception {
        String[] all = (String[]) field(menu(), "menuItems");
        int count = ((Byte) field(menu(), "itemCount")).intValue();
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < count; i++) {
            shown.append(i == 0 ? "" : " ").append(all[i]);
        }
        return shown.toString();
    }

    private int selected() throws Exception {
        return ((Byte) field(menu(), "selectedIndex")).intValue();
    }

    private Object message() throws Exception {
        return field(menu(), "message");
    }

    @Before
    public void start() throws Exception {
        game = Emulator.start();
        // Input is unlocked, so key presses reach the menu.
        Game.lockInput(false);
        showMenu();
    }

    /** Asks for the menu and waits until the tick has switched to it. */
    private static void showMenu() throws Exception {
        Game.changeScreen(Game.SCREEN_MENU, false);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // nextScreen returns to -1 once the requested switch has been carried out.
                    return ((Integer) field(Game.class, "nextScreen")).intValue() == -1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 5000);
        // the switch runs inside the tick, which holds the game's lock
        synchronized (Emulator.game()) {
        }
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        assertEquals("Play Options About Exit", items());
    }

    @Test
    public void listsAndDialogsFollowTheKeys() throws Exception {
        Emulator.press(Emulator.UP);
        // UP from the first item wraps to the last, index 3. Two DOWN presses then go 3 to 0 to 1.
        assertEquals(3, selected());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, selected());
        Emulator.press(Emulator.FIRE);
        assertEquals("Instructions Music Back", items());

        // a held key acts once
        int down = GameEngine.view.getKeyCode(Emulator.DOWN);
        game.onKeyPressed(down);
        Thread.sleep(Game.TICK_MS * 6);
        game.onKeyReleased(down);
        // The new list starts at 0, so a held key that acted once gives 1; a repeat would give 2.
        assertEquals(1, selected());

        Emulator.press(Emulator.FIRE);
        assertEquals("Play music?", message());
        // a press and release between two ticks still answers
        int fire = GameEngine.view.getKeyCode(Emulator.FIRE);
        game.onKeyPressed(fire);
        // Press and release both happen before the next tick, yet the tick still sees the press.
        game.onKeyReleased(fire);
        Thread.sleep(Game.TICK_MS * 3);
        // The first answer turns music off and returns to the list.
        assertFalse(Game.musicEnabled);
        assertEquals("Instructions Music Back", items());

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        // RIGHT selects the other answer, which turns music on.
        Emulator.press(Emulator.FIRE);
        assertTrue(Game.musicEnabled);

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("Play Options About Exit", items());

        // Continue before any game was started runs the intro
        Emulator.press(Emulator.FIRE);
        assertEquals("New game Continue Back", items());
        Emulator.press(Emulator.FIRE);
        assertEquals("Start a new game?", message());
        // Firing the first answer to the new-game question returns to the list without starting.
        Emulator.press(Emulator.FIRE);
        assertEquals("New game Continue Back", items());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Continue the game?", message());
        Emulator.press(Emulator.RIGHT);
        // Confirming Continue with no game running starts the intro screen.
        Emulator.press(Emulator.FIRE);
        assertEquals(Game.SCREEN_INTRO, Game.screenId);
    }

    @Test
    public void scrollingTextsReturnToTheirList() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Two DOWN presses select About, whose list is Credits and Back.
        Emulator.press(Emulator.FIRE);
        assertEquals("Credits Back", items());
        Emulator.press(Emulator.FIRE);
        assertNotNull(message());
        Emulator.press(Emulator.FIRE);
        assertNull(message());
        assertEquals("Credits Back", items());

        // FIRE on Credits starts the scrolling text, whose offset grows while time passes.
        Emulator.press(Emulator.FIRE);
        int start = ((Integer) field(menu(), "scrollOffset")).intValue();
        Thread.sleep(500);
        assertTrue(((Integer) field(menu(), "scrollOffset")).intValue() > start);
        int limit = ((Integer) field(menu(), "scrollLimit")).intValue();
        assertTrue(limit > 0);
        set(menu(), "scrollOffset", new Integer((limit - 1) << 16));
        Thread.sleep(500);
        assertNull(message());
        assertEquals("Credits Back", items());
    }

    @Test
    public void idleShowsThreeCaptionsUntilAKey() throws Exception {
        set(menu(), "introStart", new Long(Clock.now() - 31000));
        Thread.sleep(Game.TICK_MS * 3);
        Dialog splash = (Dialog) field(menu(), "splash");
        assertEquals(ResourceReader.loadString(38), field(splash, "text"));
        set(splash, "endTime", new Long(0));
        Thread.sleep(Game.TICK_MS * 3);
        assertEquals(ResourceReader.loadString(39), field(splash, "text"));
        // Any key clears the captions and sets splash back to null.
        Emulator.press(Emulator.LEFT);
        assertNull(field(menu(), "splash"));
    }

    @Test
    public void musicPlaysOnlyWhenEnabled() throws Exception {
        Game.musicEnabled = false;
        set(SoundManager.class, "currentPlayer", null);
        showMenu();
        assertNull(field(SoundManager.class, "currentPlayer"));
        Game.musicEnabled = true;
        showMenu();
        assertNotNull(field(SoundManager.class, "currentPlayer"));
    }

    @Test
    public void pauseStopsTheTicksUntilResumed() throws Exception {
        Asterix_2 midlet = (Asterix_2) GameEngine.midlet;
        // Pausing stops the ticks, so the DOWN press stays unhandled and the selection stays at 0.
        midlet.pauseApp();
        Emulator.press(Emulator.DOWN);
        assertEquals(0, selected());
        midlet.startApp();
        Thread.sleep(Game.TICK_MS * 3);
        // After startApp the held-back press is handled within three ticks, moving the selection
        // to 1.
        assertEquals(1, selected());
    }
}

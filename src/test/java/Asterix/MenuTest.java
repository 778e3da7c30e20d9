package Asterix;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String[] items() throws Exception {
        MainMenuScreen menu = (MainMenuScreen) field(Emulator.game(), "menu");
        String[] all = (String[]) field(menu, "menuItems");
        String[] shown = new String[((Byte) field(menu, "itemCount")).intValue()];
        System.arraycopy(all, 0, shown, 0, shown.length);
        return shown;
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        Emulator.start();
        assertEquals("Play Options About Exit", String.join(" ", items()));
    }
}

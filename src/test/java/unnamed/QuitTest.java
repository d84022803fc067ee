/*
 * From the main menu, four presses of key 8 reach Quit, and fire opens its question (screenState
 * 8); fire again leaves the question open, and the left soft key ends the MIDlet.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuitTest {

    @Test
    public void quitAsksThenExits() throws Exception {
        MainMenuCanvas menu = Phone.toMenu();
        for (int i = 0; i < 4; i++) {
            menu.keyPressed(56);
        }
        menu.keyPressed(Phone.FIRE);
        assertEquals(8, Phone.get(MainMenuCanvas.class, "screenState"));
        menu.keyPressed(Phone.FIRE);
        assertEquals("only a soft key answers", 8, Phone.get(MainMenuCanvas.class, "screenState"));
        menu.keyPressed(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(Phone::destroyed));
    }
}

/*
 * Walks the main menu's screens in the headless phone, reading screenState, selectedIndex and the
 * page fields by reflection. It covers selection wrapping, the paged instructions, and the options
 * screen with save and cancel. screenState 5 is the main menu, 6 the instructions and 7 the
 * options. Each test returns to 5, because the menu is booted only once for the whole class.
 */
package unnamed;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    private static MainMenuCanvas menu;

    @BeforeClass
    public static void boot() throws Exception {
        menu = Phone.toMenu();
    }

    private static int state() throws Exception {
        return (Integer) Phone.get(MainMenuCanvas.class, "screenState");
    }

    private static int selected() throws Exception {
        return (Integer) Phone.get(MainMenuCanvas.class, "selectedIndex");
    }

    /**
     * open() insists on starting from the main menu, so each test depends on the previous one
     * having returned there.
     */
    private static void open(int item) throws Exception {
        assertEquals(5, state());
        Phone.select(menu, item);
        menu.keyPressed(Phone.FIRE);
    }

    // with no saved game, Continue is skipped when the selection wraps around
    @Test
    public void menuWrapsAroundWithoutContinue() throws Exception {
        open(5);
        menu.keyPressed(Phone.RIGHT_SOFT);
        // Key 8 (code 56) moves down and wraps to 1, past Continue at 0; key 2 (code 50) wraps
        // back up to 5.
        menu.keyPressed(56);
        assertEquals(1, selected());
        menu.keyPressed(50);
        assertEquals(5, selected());
    }

    @Test(timeout = 20000)
    public void instructionsPageUpAndDownAndGoBack() throws Exception {
        open(2);
        assertEquals(6, state());
        int pages = (Integer) Phone.get(MainMenuCanvas.class, "pageCount");
        assertTrue("the text fills more than one page", pages > 1);
        // One press more than there are pages: the last page holds, with no wrap.
        for (int i = 0; i < pages + 1; i++) {
            menu.keyPressed(56);
        }
        assertEquals(pages - 1, Phone.get(MainMenuCanvas.class, "pageIndex"));
        menu.keyPressed(50);
        assertEquals(pages - 2, Phone.get(MainMenuCanvas.class, "pageIndex"));
        menu.keyPressed(Phone.LEFT_SOFT);
        assertEquals(5, state());

        // a key that s.bin lacks reads as none; a tilde before a letter that is no tag is plain text
        assertNull(GameMain.strings.getString("NO_SUCH_KEY"));
        ((Hashtable) Phone.get(GameMain.strings, "cache")).put("INSTRUCTION_TEXT", "Five in a row ~x wins.");
        open(2);
        assertEquals(6, state());
        assertEquals(1, Phone.get(MainMenuCanvas.class, "pageCount"));
        menu.keyPressed(Phone.LEFT_SOFT);
    }

    // Save keeps the options in RMS (read back as at a restart), Back drops the changes
    @Test
    public void optionsSaveKeepsAndBackDrops() throws Exception {
        open(3);
        assertEquals(7, state());
        // In the options, key 6 raises the selected volume, key 4 lowers it and key 8 moves to the
        // next option.
        menu.keyPressed(54);
        assertEquals(100, SoundManager.musicVolume);
        menu.keyPressed(54);
        assertEquals("the music volume stops at 100", 100, SoundManager.musicVolume);
        menu.keyPressed(56);
        menu.keyPressed(52);
        assertEquals(25, SoundManager.sfxVolume);
        menu.keyPressed(56);
        // Fire toggles vibration off.
        menu.keyPressed(Phone.FIRE);
        assertFalse(SoundManager.vibrationEnabled);
        menu.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(5, state());

        // Overwriting the statics and reloading shows that the values came from the saved
        // settings.
        SoundManager.musicVolume = 0;
        SoundManager.sfxVolume = 0;
        SoundManager.vibrationEnabled = true;
        GameMain.midlet.loadSettings();
        assertEquals(100, SoundManager.musicVolume);
        assertEquals(25, SoundManager.sfxVolume);
        assertFalse(SoundManager.vibrationEnabled);

        // A change made without saving: the left soft key brings the music volume back to 100.
        open(3);
        menu.keyPressed(52);
        assertEquals(75, SoundManager.musicVolume);
        menu.keyPressed(Phone.LEFT_SOFT);
        assertEquals(5, state());
        assertEquals(100, SoundManager.musicVolume);
    }
}

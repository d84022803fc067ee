/*
 * Boots the game with the ad server up and follows the opening: screenState 0 asks about music, 1
 * to 3 are the splash screens, each with its image loaded, and 5 is the main menu once the map has
 * loaded.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

    private static int screenState() throws Exception {
        return (Integer) Phone.get(MainMenuCanvas.class, "screenState");
    }

    // the music question, the three splash screens, then the main menu
    @Test
    public void startAsksForMusicShowsSplashesThenMenu() throws Exception {
        Phone.start(true);
        MainMenuCanvas menu = Phone.await(MainMenuCanvas.class);
        assertEquals(0, screenState());

        menu.keyPressed(Phone.FIRE);
        assertEquals("only a soft key answers the question", 0, screenState());
        // The right soft key declines music; forcing musicEnabled back on and reloading the
        // settings shows the answer was stored, with sound effects turned off as well.
        menu.keyPressed(Phone.RIGHT_SOFT);
        SoundManager.musicEnabled = true;
        GameMain.midlet.loadSettings();
        assertFalse("the answer is saved", SoundManager.musicEnabled);
        assertFalse(SoundManager.sfxEnabled);

        for (int state = 1; state <= 3; state++) {
            assertEquals(state, screenState());
            assertNotNull(AssetLoader.screenImage);
            // Fire skips each splash screen in turn.
            menu.keyPressed(Phone.FIRE);
        }
        assertEquals(5, screenState());
        assertTrue(Phone.waitFor(AssetLoader::isMapLoaded));
        assertSame(menu, Phone.await(MainMenuCanvas.class));
    }
}

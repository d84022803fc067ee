/*
 * Starts the game with no ad server up and expects the MIDlet to be destroyed without the menu
 * thread ever being created.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

public class NoAdServerTest {

    @Test
    public void gameQuitsWhenTheAdServerCannotBeReached() throws Exception {
        Phone.start(false);
        assertTrue(Phone.destroyed());
        assertNull("the menu was never shown", GameMain.menuThread);
    }
}

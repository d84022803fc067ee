package unnamed;

import org.junit.Test;

import iasdk.Iasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdSdkTest {

    // GameMain's start asks the ad server for a campaign; with none the game goes on to its menu
    @Test
    public void startAsksTheServerAndFailsWithoutIt() throws Exception {
        Phone.toMenu();
        String request = Phone.server.requests();
        assertTrue(request, request.startsWith("GET /IA/ClientStart?ca=0&cn="));
        assertTrue(request, request.contains("&w=176&h=220&v=1896&po="));

        Phone.server.stop();
        assertEquals("no server on a first launch: the game must quit", 1, Iasdk.start(GameMain.midlet));
    }
}

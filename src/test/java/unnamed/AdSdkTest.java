package unnamed;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import iasdk.Iasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdSdkTest {

    // GameMain's start asks the ad server for a campaign; with none the game goes on to its menu
    @Test
    public void startAsksTheServerAndFailsWithoutIt() throws Exception {
        Phone.toMenu();
        String request = Phone.server.requests();
        // Only the start of the campaign request is fixed. The rest of the query is checked by its
        // middle part.
        assertTrue(request, request.startsWith("GET /IA/ClientStart?ca=0&cn="));
        assertTrue(request, request.contains("&w=176&h=220&v=1896&po="));

        // an answer without a content length is read to its end, and no further
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("offlineReportOK".getBytes("UTF-8"));
            exchange.close();
        });
        chunked.start();
        String url = "http://localhost:" + chunked.getAddress().getPort() + "/IA/OfflineReport";
        assertEquals("offlineReportOK", new String(AdClient.httpRequest(url, ""), "UTF-8"));
        chunked.stop(0);

        // two offer rows, only the first with an audio clip: the second row's record holds its image alone
        DataLoader.offeringInfo = new String[] {"7", "", "", "", "", "", "2", ""};
        DataLoader.offeringItems = new Vector[] {row("11", "12"), row("21", "-1")};
        // processRowQueue is private, so it is reached through reflection.
        Method rows = DataLoader.class.getDeclaredMethod("processRowQueue", int.class, boolean.class);
        rows.setAccessible(true);
        rows.invoke(new DataLoader(), 1, false);
        RecordStore media = RecordStore.openRecordStore("cur_IAFirstOfferingMedia", false);
        // The first row's record joins its image and audio with the separator. The second row,
        // with audio -1, stores the image alone.
        assertEquals("offlineReportOK$*sep*$offlineReportOK", new String(media.getRecord(1), "UTF-8"));
        assertEquals("offlineReportOK", new String(media.getRecord(2), "UTF-8"));
        media.closeRecordStore();

        Phone.server.stop();
        // The server is stopped first, so the start request cannot be answered.
        assertEquals("no server on a first launch: the game must quit", 1, Iasdk.start(GameMain.midlet));
    }

    // an offer row of the picture kind: its image id and its audio id (-1: none)
    private static Vector row(String image, String audio) {
        Vector fields = new Vector();
        fields.addElement("2");
        fields.addElement("");
        fields.addElement(image);
        fields.addElement(audio);
        Vector row = new Vector();
        row.addElement(fields);
        return row;
    }
}

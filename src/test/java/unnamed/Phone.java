package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import adserver.AdServer;

import static org.junit.Assert.assertTrue;

// Starts the game in MicroEmulator's headless phone, as GameMain starts it, with the ad server stand-in up.
final class Phone {
    /**
     * The port can be set with the system property adserver.port.
     */
    static final int PORT = Integer.getInteger("adserver.port", 18096);
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * 53 is the 5 key.
     */
    static final int FIRE = 53;
    static AdServer server;

    static void start(boolean withServer) throws Exception {
        if (withServer) {
            server = new AdServer(PORT);
        }
        // The system class loader lets the tests and the game share the same static fields.
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMain"});
        // Returns once the MIDlet is destroyed or shows a screen. Callers check which of the two
        // happened.
        waitFor(() -> destroyed() || current() != null);
    }

    // the emulator has ended the MIDlet (notifyDestroyed)
    static boolean destroyed() {
        // The emulator drops the MIDlet's context once it is destroyed.
        return MIDletBridge.getMIDletContext(GameMain.midlet) == null;
    }

    // answers the music question and skips the splash screens: the main menu is shown
    static MainMenuCanvas toMenu() throws Exception {
        start(true);
        MainMenuCanvas menu = await(MainMenuCanvas.class);
        // Only a soft key answers the music question. The three FIRE presses then skip the splash
        // screens.
        menu.keyPressed(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(FIRE);
        }
        assertTrue(waitFor(AssetLoader::isMapLoaded));
        return menu;
    }

    // moves the menu's selection down to the item
    static void select(MainMenuCanvas menu, int item) throws Exception {
        // Stops after 6 presses, so an item that is never reached leaves the selection where it
        // ended.
        for (int i = 0; i < 6 && (Integer) get(MainMenuCanvas.class, "selectedIndex") != item; i++) {
            menu.keyPressed(56);
        }
    }

    // waits until the emulator shows a screen of this kind (setCurrent is carried out on its event thread)
    static <T> T await(Class<T> type) throws Exception {
        assertTrue(type.getSimpleName(), waitFor(() -> type.isInstance(current())));
        return type.cast(current());
    }

    static Displayable current() {
        return Display.getDisplay(GameMain.midlet).getCurrent();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 400 × 50 ms, that is 20 seconds.
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }
}

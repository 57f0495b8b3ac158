import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: runs ProjectMain in MicroEmulator's headless launcher in this JVM and sends it keys. */
final class GameHarness {
    /**
     * MIDP keypad codes equal the digit characters: '2', '8', '4', '6', '5'.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private GameHarness() {}

    /** Starts the MIDlet with record stores in files under the given home, so a second start sees them. */
    static void start(String home) throws Exception {
        // The home directory is set before launch so that file record stores land under it. A
        // fresh directory holds no stored settings, which is why the first start shows the
        // language menu.
        System.setProperty("user.home", home);
        // The system class loader lets the game's static fields, such as Level.phase, be the ones
        // these tests read and write.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--usesystemclassloader",
            "ProjectMain", "--propertiesjad", "target/bubbles.jad"});
    }

    /** A first start to the main menu: language 0, sound on, then the logos. */
    static void startToMainMenu() throws Exception {
        start(tempHome());
        waitFor("language menu", new Check() { boolean ok() { return GameScreen.getScene() == 1 && MenuScreen.screen == 0; } });
        press(FIRE);
        waitFor("sound menu", new Check() { boolean ok() { return MenuScreen.screen == 1; } });
        press(FIRE);
        waitScene(5);
    }

    static String tempHome() throws Exception {
        // The temp file only reserves a unique name; it is replaced by a directory of that name.
        java.io.File f = java.io.File.createTempFile("home", "");
        f.delete();
        f.mkdirs();
        return f.getPath();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameScreen.app).getDisplayAccess();
    }

    /** One key press through the emulator's display, held for a few frames, then released. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        // The key is held long enough for the game loop to see it in a frame. The pause after
        // release keeps the next press a separate press.
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Types a cheat code such as "#9908" on the keypad; the game matches codes as keys come in. */
    static void cheat(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            // The char widens to its code, so '#' and the digits arrive as MIDP keypad codes.
            display().keyPressed(code.charAt(i));
            Thread.sleep(40);
            display().keyReleased(code.charAt(i));
            Thread.sleep(40);
        }
        // This gives the game time to act on the finished code before the caller checks.
        Thread.sleep(200);
    }

    /** A private static field of a game class. */
    static Object field(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads static fields only; an instance field would throw NullPointerException
        // here.
        return f.get(null);
    }

    static void waitScene(final int scene) throws Exception {
        waitFor("scene " + scene, new Check() { boolean ok() { return GameScreen.getScene() == scene; } });
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 50 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (check.ok()) {
                return;
            }
        }
        // The scene and menu screen are reported to show where the game stopped.
        throw new AssertionError("timed out waiting for " + what + " (scene " + GameScreen.getScene()
            + ", screen " + MenuScreen.screen + ")");
    }

    /** Record stores in memory for tests that run the game's classes without starting the MIDlet. */
    static void recordStoresInMemory() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        // The proxy answers only getRecordStoreManager and returns null for everything else. It
        // therefore suits code that asks the emulator for nothing but record stores.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getRecordStoreManager") ? manager : null;
                    }
                }));
    }

    static byte[] record(String store) throws Exception {
        // false: the store must already exist, or RecordStoreNotFoundException is thrown.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            // Closed even when the read fails, so the open count stays balanced.
            rs.closeRecordStore();
        }
    }

    abstract static class Check {
        abstract boolean ok();
    }
}

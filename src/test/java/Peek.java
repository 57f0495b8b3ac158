import java.lang.reflect.Field;

/** Test helper: reads a private static field of a game class, and types cheat codes on the keypad. */
final class Peek {
    private Peek() {}

    static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(Class c, String name) throws Exception {
        return ((Integer) field(c, name)).intValue();
    }

    /** Presses each character's key code, e.g. "#9908". */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            GameHarness.press(keys.charAt(i));
        }
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from its jad in MicroEmulator's Headless host, with record stores kept in files
 * under a home of its own, and drives the canvas with key presses. The game's classes live in the
 * emulator's class loader, so their members are reached by name.
 */
final class Phone {
    /**
     * Canvas key codes as keyPressed receives them: negative for the soft, arrow and fire keys;
     * number keys are passed as their characters, as in press('8').
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final String JAD = "src/main/jad/dance.jad";
    static final File HOME = new File("target/phone-home");

    static {
        // Set when Phone is first used, before any start, so the emulator's .microemulator
        // directory lies under HOME.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    final Object midlet;
    final Object layout;

    private Phone(Object midlet) {
        this.midlet = midlet;
        this.layout = get(midlet, "layout");
    }

    /** A phone on which the game has never run. */
    static Phone firstStart(String jad) {
        // Dropping the emulator's directory drops the saved records.
        delete(new File(HOME, ".microemulator"));
        return start(jad);
    }

    /** Starts the game again, with what earlier runs saved. */
    static Phone start(String jad) {
        // "--rms file" keeps the record stores in files, so a later start sees what this run
        // saved.
        Headless.main(new String[] {"--propertiesjad", jad, "--rms", "file", "DanceMIDlet"});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Compared by name: the class lives in the emulator's class loader, not the test's.
        if (!midlet.getClass().getName().equals("DanceMIDlet")) {
            throw new IllegalStateException("the MIDlet did not start: " + midlet);
        }
        Phone phone = new Phone(midlet);
        phone.waitFor(() -> phone.layout != null && (Boolean) get(phone.layout, "taskIdle"), 5000);
        return phone;
    }

    /** Through the first start: the language (by its place in the list), sound off, the splash screens, the main menu. */
    static Phone atMenu(String jad, int language) {
        Phone phone = firstStart(jad);
        // 12 is the language list, 2 the sound question, 3 the menu, as in MenuTest.
        phone.waitState(12);
        for (int i = 0; i < language; i++) {
            phone.press(DOWN);
        }
        phone.press(SOFT_LEFT);
        phone.waitState(2);
        // Right answers no to the sound question.
        phone.press(SOFT_RIGHT);
        phone.waitState(3);
        return phone;
    }

    /** Through the first start (English, the sound on or off) to the club choice, as New game goes there. */
    static Phone atClubs(String jad, boolean sound) {
        Phone phone = firstStart(jad);
        phone.waitState(12);
        phone.press(SOFT_LEFT);
        phone.waitState(2);
        phone.press(sound ? SOFT_LEFT : SOFT_RIGHT);
        // changeScreen 5 opens the club choice directly, skipping the splash screens and the menu.
        call(phone.layout, "changeScreen", 5);
        phone.waitScreen("ClubScreen");
        return phone;
    }

    /**
     * Children first, as a directory is deleted only when empty; a missing file gives null from
     * listFiles, and failed deletes are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    Object screen() {
        return get(this.layout, "screen");
    }

    Object game() {
        return get(this.layout, "gameState");
    }

    int state() {
        return (Integer) get(screen(), "state");
    }

    /** A line of text as the canvas wrapped it onto a page. */
    String pageLine(int page, int line) {
        // Rows are zero-padded; a row without a zero is used whole.
        char[] chars = ((char[][][]) get(this.layout, "pageText"))[page][line];
        int end = 0;
        while (end < chars.length && chars[end] != 0) {
            end++;
        }
        return new String(chars, 0, end);
    }

    /** The pack image that AssetCache holds under the id, or null. */
    Object image(int id) {
        try {
            // Found through the MIDlet's class loader, whose AssetCache holds the game's images.
            return Class.forName("AssetCache", true, this.midlet.getClass().getClassLoader()).getMethod("getImage", int.class).invoke(null, id);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour of a point of the screen, as the canvas paints it now. */
    int pixel(int x, int y) {
        try {
            // A fresh image of the screen's size is painted each time, so the point shows what
            // paint draws now.
            Object image = Class.forName("javax.microedition.lcdui.Image", true, this.midlet.getClass().getClassLoader())
                    .getMethod("createImage", int.class, int.class).invoke(null, call(this.layout, "getWidth"), call(this.layout, "getHeight"));
            call(this.layout, "paint", call(image, "getGraphics"));
            int[] rgb = new int[1];
            call(image, "getRGB", rgb, 0, 1, x, y, 1, 1);
            // Alpha is dropped, so colours compare as 0xRRGGBB.
            return rgb[0] & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    boolean ended() {
        // The emulator's current MIDlet changes once this one ends.
        return MIDletBridge.getCurrentMIDlet() != this.midlet;
    }

    void press(int keyCode) {
        call(this.layout, "keyPressed", keyCode);
        // Gives the game time to handle the key before the next press or assertion.
        sleep(250);
    }

    void waitState(int state) {
        // The class is checked too, as other screens have state numbers of their own.
        waitFor(() -> screen() != null && screen().getClass().getName().equals("MainMenuScreen") && state() == state, 25000);
    }

    void waitScreen(String name) {
        waitFor(() -> screen() != null && screen().getClass().getName().equals(name) && (Boolean) get(this.layout, "taskIdle"), 10000);
    }

    void waitFor(java.util.function.BooleanSupplier condition, long millis) {
        waitUntil(condition, millis);
        sleep(100);
    }

    /** Returns as soon as the condition holds. */
    static void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tried at least once; a timeout fails the test as an AssertionError.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    void exit() {
        if (!ended()) {
            // changeScreen 0 ends the MIDlet; a phone already ended is only waited on.
            call(this.layout, "changeScreen", 0);
        }
        waitFor(this::ended, 5000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The first field of that name from the class up through its superclasses, private ones
        // included.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with the name and argument count; between overloads of equal
                // count the choice follows getDeclaredMethods' order. Primitive parameters take
                // boxed arguments.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}

import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts BBManMIDlet in MicroEmulator's headless mode, in this JVM, and drives it by its keys. */
class Harness {
    /**
     * MicroEmulator codes for the arrows, fire and the two soft keys. Digit keys are passed as
     * their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    interface Condition { boolean holds() throws Exception; }

    interface Painter { void paint(Graphics g); }

    static BBManMIDlet start() throws Exception {
        // The MIDlet has to share the test's class loader. Otherwise the cast below fails and the
        // static fields the tests set are not the game's.
        Headless.main(new String[] {"--usesystemclassloader", "BBManMIDlet"});
        final BBManMIDlet midlet = (BBManMIDlet) MIDletBridge.getCurrentMIDlet();
        // The canvas is built after main returns, so wait for it.
        waitFor(() -> midlet.gameCanvas != null);
        return midlet;
    }

    /** Starts the MIDlet and waits through the splash and the title to the menu. */
    static BBManMIDlet startAtMenu() throws Exception {
        final BBManMIDlet midlet = start();
        final GameCanvas canvas = midlet.gameCanvas;
        waitFor(() -> canvas.state == canvas.introState);
        // Any key passes the title. '5' is not special.
        press('5');
        waitFor(() -> canvas.state == canvas.menuState);
        return midlet;
    }

    /**
     * Starts the MIDlet and opens the game from the first menu item. Every random draw then gives
     * the top of its range, so on the first level the monsters never move or drop bombs and no
     * bomb leaves pickups.
     */
    static GameCanvas2 startGame() throws Exception {
        set(MathUtils.class, "random", new Random() {
            public int nextInt(int bound) {
                // Top of the range: randomInRange(min, max) then always returns max.
                return bound - 1;
            }
        });
        startAtMenu();
        // SOFT1 picks the highlighted item, and index 0 opens the game.
        press(SOFT1);
        waitFor(() -> current() instanceof GameCanvas2);
        return (GameCanvas2) current();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Both events go to the same display, even when the press ends the MIDlet. */
    static void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void waitFor(Condition condition) throws Exception {
        // After ten seconds a condition that never holds fails with "timed out" instead of
        // hanging. An exception in the condition fails the test at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The strings one paint draws, in order. */
    static List<String> drawnStrings(Painter painter) {
        final List<String> strings = new ArrayList<String>();
        // 176x220 screen, with the clip set to match.
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 220);
        painter.paint(new J2SEDisplayGraphics(awt, image) {
            // Records the text and draws nothing.
            public void drawString(String text, int x, int y, int anchor) {
                strings.add(text);
            }
        });
        return strings;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // A Class owner means a static field. getDeclaredField finds only fields declared on that
        // exact class, not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        // Lets private fields be read and written.
        field.setAccessible(true);
        return field;
    }
}

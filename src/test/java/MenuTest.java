/*
 * Checks that the menu index wraps both ways over four items, 0 up to 3 and 3 down to 0, that DOWN
 * then steps to 1, and that the right soft key on the menu ends the MIDlet, seen when the bridge
 * no longer reports it as current.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void upAndDownWrapAndTheRightSoftKeyExits() throws Exception {
        final BBManMIDlet midlet = Harness.startAtMenu();
        final GameCanvas canvas = midlet.gameCanvas;
        // menuIndex is a short, so the expected values are cast to short for equals to match.
        assertEquals((short) 0, Harness.get(canvas, "menuIndex"));
        Harness.press(Harness.UP);
        Harness.waitFor(() -> Harness.get(canvas, "menuIndex").equals((short) 3));
        Harness.press(Harness.DOWN);
        Harness.waitFor(() -> Harness.get(canvas, "menuIndex").equals((short) 0));
        Harness.press(Harness.DOWN);
        Harness.waitFor(() -> Harness.get(canvas, "menuIndex").equals((short) 1));
        Harness.press(Harness.SOFT2);
        Harness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

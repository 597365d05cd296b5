import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void leftSoftKeyTogglesSoundAndRightSoftKeyGoesBack() throws Exception {
        final BBManMIDlet midlet = Harness.startAtMenu();
        final GameCanvas canvas = midlet.gameCanvas;
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> canvas.state == canvas.settingsState);
        assertTrue(midlet.isEnabled(0));
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> !midlet.isEnabled(0));
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> midlet.isEnabled(0));
        Harness.press(Harness.SOFT2);
        Harness.waitFor(() -> canvas.state == canvas.menuState);
    }
}

/*
 * Opens settings from menu item 1, checks that SOFT1 turns isEnabled(0) off and then on again, and
 * that SOFT2 goes back to the menu. It then builds an InfoForm while in the settings state; its
 * first field takes a score, and firing its back command stores 700 as the top high score and
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void leftSoftKeyTogglesSoundAndRightSoftKeyGoesBack() throws Exception {
        final BBManMIDlet midlet = Harness.startAtMenu();
        final GameCanvas canvas = midlet.gameCanvas;
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> canvas.state == canvas.settingsState);
        // The flag starts on, so the first SOFT1 must turn it off and the second must restore it.
        assertTrue(midlet.isEnabled(0));
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> !midlet.isEnabled(0));
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> midlet.isEnabled(0));
        Harness.press(Harness.SOFT2);
        Harness.waitFor(() -> canvas.state == canvas.menuState);

        // The form built in the settings state takes a score.
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> canvas.state == canvas.settingsState);
        InfoForm form = new InfoForm("", midlet);
        midlet.showScreen(form);
        ((TextField) form.get(0)).setString("700");
        Harness.display().commandAction((Command) Harness.get(form, "backCommand"), form);
        Harness.waitFor(() -> Harness.current() == canvas && canvas.state == canvas.menuState);
        assertEquals(700, GameCanvas.highScores[0]);
    }
}

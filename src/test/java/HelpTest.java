/*
 * Walks from the menu into the help form and back, then opens the about page and returns. UP wraps
 * the selection to the last menu item, whose SOFT1 opens an InfoForm. The form's back and about
 * commands are read from its private fields and fired through the display's commandAction.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpShowsInstructionsBackReturnsAndAboutOpensTheAboutPage() throws Exception {
        final BBManMIDlet midlet = Harness.startAtMenu();
        final GameCanvas canvas = midlet.gameCanvas;
        Harness.press(Harness.UP);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> Harness.current() instanceof InfoForm);
        InfoForm form = (InfoForm) Harness.current();
        // Item 2 of the help form must hold this heading text.
        assertEquals("[基本操作方式]", ((StringItem) form.get(2)).getText());
        Harness.display().commandAction((Command) Harness.get(form, "backCommand"), form);
        Harness.waitFor(() -> Harness.current() == canvas && canvas.state == canvas.menuState);

        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> Harness.current() instanceof InfoForm);
        form = (InfoForm) Harness.current();
        Harness.display().commandAction((Command) Harness.get(form, "aboutCommand"), form);
        Harness.waitFor(() -> Harness.current() == canvas && canvas.state == canvas.aboutState);
        // SOFT2 on the about page returns the same canvas to its menu state.
        Harness.press(Harness.SOFT2);
        Harness.waitFor(() -> canvas.state == canvas.menuState);
    }
}

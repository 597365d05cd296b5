/*
 * Starts the MIDlet without skipping ahead: the canvas begins in loadingState, becomes the current
 * display, reaches introState, and then a key press moves it to the menu with the same canvas
 * still shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenAnyKeyShowsTheMenu() throws Exception {
        BBManMIDlet midlet = Harness.start();
        final GameCanvas canvas = midlet.gameCanvas;
        assertEquals(canvas.loadingState, canvas.state);
        Harness.waitFor(() -> Harness.current() == canvas);
        Harness.waitFor(() -> canvas.state == canvas.introState);
        // The harness uses '5' to pass the title; '7' here shows that the step is not tied to a
        // single key.
        Harness.press('7');
        Harness.waitFor(() -> canvas.state == canvas.menuState);
        assertSame(canvas, Harness.current());
    }
}

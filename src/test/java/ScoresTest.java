/*
 * Checks the scores menu item: with no scores it shows an alert and leaves the canvas in its menu
 * state; after three addScore calls the scores page paints rank and score pairs, highest first. It
 * then checks that an InfoForm built in nameEntryState stores the typed name with the scores when
 * OK is fired.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ScoresTest {
    @Test
    public void noScoreShowsAnAlertAndScoresShowHighestFirst() throws Exception {
        final BBManMIDlet midlet = Harness.startAtMenu();
        final GameCanvas canvas = midlet.gameCanvas;
        // Two DOWN presses from index 0 select menu item 2, the scores entry.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> Harness.current() instanceof Alert);
        assertEquals("沒有任何分數紀錄", ((Alert) Harness.current()).getString());
        assertEquals(canvas.menuState, canvas.state);
        Harness.display().commandAction(Alert.DISMISS_COMMAND, Harness.current());
        Harness.waitFor(() -> Harness.current() == canvas);

        // Scores are added as 300, 900, 500, so the painted order 900, 500, 300 shows they are
        // sorted and not kept in insertion order.
        midlet.addScore(300);
        midlet.addScore(900);
        midlet.addScore(500);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> canvas.state == canvas.scoresState);
        // The two header strings come first, then one rank and one score string per entry.
        assertEquals(Arrays.asList("排名", "分數", "1", "900", "2", "500", "3", "300"),
                Harness.drawnStrings(canvas::paint));

        // The form built in the name entry state keeps the name with the scores.
        canvas.state = canvas.nameEntryState;
        // The state is set before the form is built, because the test relies on the form taking
        // its contents from that state; in this state item 1 is the name field.
        InfoForm form = new InfoForm("", midlet);
        midlet.showScreen(form);
        ((TextField) form.get(1)).setString("Ann");
        Harness.display().commandAction((Command) Harness.get(form, "okCommand"), form);
        Harness.waitFor(() -> Harness.current() == canvas && canvas.state == canvas.menuState);
        // Blanking playerName before loadScores shows that "Ann" is read back from storage.
        GameCanvas.playerName = "";
        canvas.loadScores();
        assertEquals("Ann", GameCanvas.playerName);
        assertEquals(900, GameCanvas.highScores[0]);
    }
}

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ScoresTest {
    @Test
    public void noScoreShowsAnAlertAndScoresShowHighestFirst() throws Exception {
        final BBManMIDlet midlet = Harness.startAtMenu();
        final GameCanvas canvas = midlet.gameCanvas;
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> Harness.current() instanceof Alert);
        assertEquals("沒有任何分數紀錄", ((Alert) Harness.current()).getString());
        assertEquals(canvas.menuState, canvas.state);
        Harness.display().commandAction(Alert.DISMISS_COMMAND, Harness.current());
        Harness.waitFor(() -> Harness.current() == canvas);

        midlet.addScore(300);
        midlet.addScore(900);
        midlet.addScore(500);
        Harness.press(Harness.SOFT1);
        Harness.waitFor(() -> canvas.state == canvas.scoresState);
        assertEquals(Arrays.asList("排名", "分數", "1", "900", "2", "500", "3", "300"),
                Harness.drawnStrings(canvas::paint));
    }
}

/*
 * Plays the loss of the last life on the running game and checks four results: only the game-over
 * text is painted, the right soft key returns to the canvas menu, the score goes into the first
 * high-score slot, and it is written as one record in the "BBManScoreDB" record store.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void lastLifeLostShowsGameOverAndTheScoreIsKept() throws Exception {
        final GameCanvas2 game = Harness.startGame();
        final BBManMIDlet midlet = (BBManMIDlet) Harness.get(game, "midlet");
        // With lives at 1, the next life lost ends the game; after SELECT the test only waits for
        // the status text and does not assert how the life was lost.
        Harness.set(game, "lives", 1);
        Harness.set(game, "score", 1234);

        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> Harness.get(game, "statusText").equals("Game Over"));
        assertEquals(Arrays.asList("Game Over"), Harness.drawnStrings(game::paint));

        Harness.press(Harness.SOFT2);
        Harness.waitFor(() -> Harness.current() == midlet.gameCanvas);
        assertEquals(midlet.gameCanvas.menuState, midlet.gameCanvas.state);
        assertEquals(1234, GameCanvas.highScores[0]);
        assertEquals(1, RecordStore.openRecordStore("BBManScoreDB", false).getNumRecords());

        // Zeroing the in-memory slot before loadScores shows that the 1234 is read back from the
        // record store, not left over in the static array.
        GameCanvas.highScores[0] = 0;
        midlet.gameCanvas.loadScores();
        assertEquals(1234, GameCanvas.highScores[0]);
    }
}

/*
 * Plays the first level through real key presses on the running loop, with monsters held still by
 * the harness. The player turns, drops a bomb and walks away while the flame burns the block
 * beside the start. Bombs placed straight on each monster then clear the level. Pausing and
 * resuming the MIDlet must keep the same canvas and game on screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
    @Test
    public void playMovesBombsBurnsABlockAndClearsTheLevel() throws Exception {
        final GameCanvas2 game = Harness.startGame();
        final BBManMIDlet midlet = (BBManMIDlet) Harness.get(game, "midlet");
        final GameCanvas canvas = midlet.gameCanvas;
        // Paused, as by a call, and resumed: the running game stays.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, midlet.gameCanvas);
        assertSame(game, Harness.current());
        final int[] enemyX = (int[]) Harness.get(game, "enemyX");
        final int[] enemyY = (int[]) Harness.get(game, "enemyY");
        // Scene.0: the player's M at (1,1), a wall left of it, a block right of it, two N.
        assertEquals(1, Harness.get(game, "playerX"));
        assertEquals(1, Harness.get(game, "playerY"));
        assertEquals(2, Harness.get(game, "enemyCount"));
        assertArrayEquals(new int[] {9, 6}, Arrays.copyOf(enemyX, 2));
        assertArrayEquals(new int[] {2, 9}, Arrays.copyOf(enemyY, 2));
        assertEquals(2, game.tiles[0][1]);
        assertEquals(3, game.tiles[2][1]);
        assertEquals(4, game.tiles[2][2]);

        // LEFT with the wall at (0,1) only turns the player to direction 3; x stays 1.
        Harness.press(Harness.LEFT);
        Harness.waitFor(() -> Harness.get(game, "playerDir").equals(3));
        assertEquals(1, Harness.get(game, "playerX"));
        // The bomb lands at (1,1); two DOWN presses, each after a 250 ms pause, take the player to
        // (1,3), and the test then waits for the block at (2,1) to burn to 0.
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> game.findBombAt(1, 1) >= 0);
        Thread.sleep(250);
        Harness.press(Harness.DOWN);
        Harness.waitFor(() -> Harness.get(game, "playerY").equals(2));
        Thread.sleep(250);
        Harness.press(Harness.DOWN);
        Harness.waitFor(() -> Harness.get(game, "playerY").equals(3));
        Harness.waitFor(() -> game.tiles[2][1] == 0);

        // After the first kill, the second bomb again uses index 0, so the one monster left is
        // expected to sit in slot 0.
        Harness.waitFor(() -> Harness.get(game, "bombCount").equals(0));
        game.addBomb(enemyX[0], enemyY[0], GameCanvas2.TYPE_BOMB, 0);
        Harness.waitFor(() -> Harness.get(game, "enemyCount").equals(1));
        Harness.waitFor(() -> Harness.get(game, "bombCount").equals(0));
        // The score is read between the two kills; clearing the last monster must load level 1 and
        // add exactly 500 to it.
        int score = (Integer) Harness.get(game, "score");
        game.addBomb(enemyX[0], enemyY[0], GameCanvas2.TYPE_BOMB, 0);
        Harness.waitFor(() -> Harness.get(game, "level").equals(1) && Harness.get(game, "enemyCount").equals(3));
        // The level-up message holds the game still for a while: Scene.1 as loaded.
        assertEquals(score + 500, Harness.get(game, "score"));
        assertEquals(1, Harness.get(game, "playerX"));
        assertEquals(1, Harness.get(game, "playerY"));
        // Scene 1 puts the player back at (1,1) and its three monsters at (8,1), (4,5) and (2,9).
        assertArrayEquals(new int[] {8, 4, 2}, Arrays.copyOf(enemyX, 3));
        assertArrayEquals(new int[] {1, 5, 9}, Arrays.copyOf(enemyY, 3));
    }
}

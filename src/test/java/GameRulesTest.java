/*
 * Tests the rules by calling the game's methods directly instead of pressing keys. Each test edits
 * tiles, item counts or enemy fields through the harness and reads back the same arrays the game
 * uses. One GameCanvas2 is shared by every test, and scene 0 is reloaded before each test so each
 * starts from that scene's layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, on the GameCanvas2 the menu opens, with its loop stopped and Scene.0 loaded. */
public class GameRulesTest {
    private static GameCanvas2 game;

    @BeforeClass
    public static void openTheGame() throws Exception {
        game = Harness.startGame();
        // With the loop stopped, the game thread leaves alone the fields the tests change; the 300
        // ms sleep gives a loop pass that is already running time to finish.
        game.setRunning(false);
        Thread.sleep(300);
    }

    @Before
    public void loadTheFirstScene() {
        game.loadScene(0);
    }

    private static int[] items() throws Exception {
        return (int[]) Harness.get(game, "playerItems");
    }

    /** Sets off bomb 0 and lets its flame grow to its full range. */
    private static byte[][] explode() throws Exception {
        ((boolean[]) Harness.get(game, "bombExploding"))[0] = true;
        // Five updateExplosions calls grow the flame to its full range; bombCells[0] marks bomb
        // 0's flame per cell, indexed [x][y] like tiles.
        for (int i = 0; i < 5; i++) {
            game.updateExplosions();
        }
        return game.bombCells[0];
    }

    @Test
    public void flamesBurnBlocksAndStopAtWallsAndPillars() throws Exception {
        items()[0] = 1; // a 101 charge: range 4, three cells each way
        assertTrue(game.addBomb(1, 2, GameCanvas2.TYPE_BOMB, 0));
        byte[][] flame = explode();
        // Bomb at (1,2): downward the flame burns the block at (1,4) to 0 and still reaches (1,5);
        // left it stops at the wall (tile 2) at (0,2); right it stops at the pillar (tile 4) at
        // (2,2), so (3,2) gets no flame.
        assertEquals(1, flame[1][4]);
        assertEquals(0, game.tiles[1][4]); // the block burned
        assertEquals(1, flame[1][5]);      // and the flame went on
        assertEquals(0, flame[0][2]);
        assertEquals(2, game.tiles[0][2]); // the wall stands
        assertEquals(0, flame[2][2]);
        assertEquals(4, game.tiles[2][2]); // so does the pillar
        assertEquals(0, flame[3][2]);
    }

    @Test
    public void pickupsCountSpeedUpAndShield() throws Exception {
        // Each of pickups 101 to 103 is dropped under the player nine times and every one is
        // accepted, yet each count ends at 8.
        int x = (Integer) Harness.get(game, "playerX");
        int y = (Integer) Harness.get(game, "playerY");
        for (int code = GameCanvas2.PICKUP_101; code <= GameCanvas2.PICKUP_103; code++) {
            for (int i = 0; i < 9; i++) {
                game.tiles[x][y] = (byte) code;
                assertTrue(game.collectPickup());
            }
            assertEquals(8, items()[code - GameCanvas2.PICKUP_101]);
        }
        // A single PICKUP_104 sets the player's move delay to 180.
        game.tiles[x][y] = GameCanvas2.PICKUP_104;
        game.collectPickup();
        assertEquals(180, Harness.get(game, "playerMoveDelay"));

        // The flame from a bomb on the player's own cell covers the player; shield slot 6 from
        // PICKUP_107 makes checkPlayerHit give -1 and keeps lives at 3, and clearing that slot
        // makes the same flame give 0 and take a life.
        assertTrue(game.addBomb(x, y, GameCanvas2.TYPE_BOMB, 0));
        explode();
        game.tiles[x][y] = GameCanvas2.PICKUP_107;
        game.collectPickup();
        assertEquals(-1, game.checkPlayerHit());
        assertEquals(3, Harness.get(game, "lives"));
        items()[6] = 0;
        assertEquals(0, game.checkPlayerHit());
        assertEquals(2, Harness.get(game, "lives"));
    }

    @Test
    public void aShieldedMonsterOutlastsTheFlame() throws Exception {
        // Enemy 0 gets its shield through applyEnemyPickup from the tile under it, so it stays
        // free in its own flame until enemyItems[0][6] is cleared.
        int x = ((int[]) Harness.get(game, "enemyX"))[0];
        int y = ((int[]) Harness.get(game, "enemyY"))[0];
        game.tiles[x][y] = GameCanvas2.PICKUP_107;
        game.applyEnemyPickup(0);
        assertTrue(game.addBomb(x, y, GameCanvas2.TYPE_BOMB, 0));
        explode();
        assertTrue(game.isEnemyFree(0));
        ((int[][]) Harness.get(game, "enemyItems"))[0][6] = 0;
        assertFalse(game.isEnemyFree(0));
    }

    @Test
    public void aSecondBombNeedsA103Charge() throws Exception {
        // A second bomb is refused until a 103 charge is present; the charge is spent on it and
        // bombCount reaches 2.
        assertTrue(game.addBomb(1, 1, GameCanvas2.TYPE_BOMB, 0));
        assertFalse(game.addBomb(1, 2, GameCanvas2.TYPE_BOMB, 0));
        items()[2] = 1;
        assertTrue(game.addBomb(1, 2, GameCanvas2.TYPE_BOMB, 0));
        assertEquals(0, items()[2]);
        assertEquals(2, Harness.get(game, "bombCount"));
    }

    @Test
    public void aBombIsNearOnlyWithinThreeCellsOfItsRowOrColumn() {
        // Bomb at (5,5): (5,3) and (3,5) are two cells away in its column and row; (5,10) and
        // (0,5) are five away, and (6,6) is diagonal, so these three are not near.
        assertTrue(game.addBomb(5, 5, GameCanvas2.TYPE_BOMB, 0));
        assertTrue(game.isNearBomb(5, 3));
        assertTrue(game.isNearBomb(3, 5));
        assertFalse(game.isNearBomb(5, 10));
        assertFalse(game.isNearBomb(0, 5));
        assertFalse(game.isNearBomb(6, 6));
    }
}

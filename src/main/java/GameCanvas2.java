import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can hand this canvas to a new thread; that thread and the
 * UI event thread (paint, keyPressed, keyReleased, hideNotify) read and write the same fields
 * below.
 */
class GameCanvas2 extends FullCanvas implements Runnable {

    private Command quitCommand = new Command("Quit", Command.CANCEL, 1);

    // Miscellaneous.
    private int clipX, clipY, clipWidth=100, clipHeight=100;
    private int frameCounter = 0;
    private int screenWidth, screenHeight;
    private Thread gameThread;
    /**
     * Loop condition of run. It is cleared by hideNotify, by the leave key after a finished game,
     * and by run itself once gameState is nonzero, after which paint no longer draws the map.
     */
    private boolean running = true;
    private Image titleImage, titleImage2;
    /**
     * Held-direction flags. keyPressed sets one and clears the other three, keyReleased clears its
     * own, and run steps the player in the first set flag in the order left, right, up, down on
     * every pass.
     */
    private boolean moveLeftHeld = false;
    private boolean moveRightHeld = false;
    private boolean moveUpHeld = false;
    private boolean moveDownHeld = false;

    //Frame Delay.
    private int frameDelay = 100;

    /**
     * Bomb owner codes stored in bombType. TYPE_BOMB marks player bombs; TYPE_10 to TYPE_19 mark
     * bombs of enemy slots 0 to 9 through indexToType and typeToIndex, which also picks that
     * enemy's fuse and item slots.
     */
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_BOMB = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;
    public static final byte TYPE_16 = 16;
    public static final byte TYPE_17 = 17;
    public static final byte TYPE_18 = 18;
    public static final byte TYPE_19 = 19;

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_HURT = 3;
    public static final byte STATE_DIE = 4;

    // Bonus codes.
    public static final byte PICKUP_101 = 101;
    /**
     * Pickup codes, with PICKUP_101 above, are stored directly in tiles cells; any cell value
     * above 100 counts as a walkable pickup. Code minus PICKUP_101 gives the item slot in
     * playerItems and enemyItems, so PICKUP_102 is slot 1 and PICKUP_109 is slot 8.
     */
    public static final byte PICKUP_102 = 102;
    public static final byte PICKUP_103 = 103;
    public static final byte PICKUP_104 = 104;
    public static final byte PICKUP_105 = 105;
    public static final byte PICKUP_106 = 106;
    public static final byte PICKUP_107 = 107;
    public static final byte PICKUP_108 = 108;
    public static final byte PICKUP_109 = 109;

    // Map images.
    private Image tile1, tile2, tile3, tile4;
    /**
     * Standing sprites by direction: 1 up, 2 down, 3 left, 4 right. The walk images named _1 and
     * _2 are drawn when the frame counter is 1 or 2.
     */
    private Image playerSprite1, playerSprite2, playerSprite3, playerSprite4;
    private Image playerWalk1_1, playerWalk1_2;
    private Image playerWalk2_1, playerWalk2_2;
    private Image playerWalk3_1, playerWalk3_2;
    private Image playerWalk4_1, playerWalk4_2;
    private Image bombImage, explodeImage;

    // Monster images.
    private Image npcSprite1, npcSprite2, npcSprite3, npcSprite4;
    /**
     * Monster walk frames, picked by enemyDir and enemyFrame the same way as the player's.
     */
    private Image npcWalk1_1, npcWalk1_2;
    private Image npcWalk2_1, npcWalk2_2;
    private Image npcWalk3_1, npcWalk3_2;
    private Image npcWalk4_1, npcWalk4_2;

    // Item images.
    private Image[] objectImages = null;

    // Miscellaneous images.
    private Image leaveImage;

    // Map sizes.
    public int mapWidth = 18;
    /**
     * mapWidth and mapHeight are the size of the loaded scene, set by loadLevel from the widest
     * row and the row count. The grids are allocated at maxMapWidth by maxMapHeight, so a scene
     * file must fit within 18 by 18 cells.
     */
    public int mapHeight = 18;
    public int maxMapWidth = 18;
    public int maxMapHeight = 18;
    /**
     * Pixel size of one cell; every draw position is cell coordinate minus view origin, times
     * this.
     */
    public int tileWidth = 16;
    public int tileHeight = 16;
    /**
     * Replaced in the constructor from the screen size. Example: a 128 by 128 screen gives 128 /
     * 16 = 8 columns and 128 / 16 - 1 = 7 rows, the last pixel row band being left for lives and
     * score.
     */
    public int viewCols = 10;
    public int viewRows = 10;
    /**
     * Map cell shown at the top-left of the screen. scrollCamera, teleportPlayer and centerCamera
     * move it; drawMap clamps it before drawing.
     */
    public int viewX = 0;
    public int viewY = 0;
    /**
     * Figures are drawn this many pixels above their cell top, so a sprite overlaps the row above
     * it.
     */
    public int spriteOffsetY = 8;
    /**
     * Distance in cells from a view edge at which scrollCamera shifts the view by one cell.
     */
    public int scrollMargin = 2;
    /**
     * Indexed [column][row]. Codes: 0 floor, 2, 3 and 4 from scene characters '1', '2' and '3',
     * above 100 a pickup. Cells are walkable when 0 or above 100, and flames pass 0, 3 and
     * pickups, turning code 3 into floor.
     */
    public byte[][] tiles = new byte[maxMapWidth][maxMapHeight]; // Map data.
    private int playerX = 0;
    private int playerY = 0;
    private int playerDir = 2; // 1: up, 2: down, 3: left, 4: right
    /**
     * 0 shows the standing sprite; 1 and 2 alternate while walking through advancePlayerFrame.
     */
    private int playerFrame = 0;
    /**
     * Set to -5 by a jump. Any nonzero value raises the sprite and makes checkPlayerHit ignore
     * flames; expirePlayerItem returns it to 0.
     */
    private int playerOffsetY = 0;
    private int prevPlayerX = 0;
    private int prevPlayerY = 0;
    /**
     * Number of item slots per figure, one for each pickup code from 101 to 109.
     */
    private int itemCount = 9;
    /**
     * Slots: 0 range-4 charges, 1 full-range charges, 2 extra-bomb charges used by tryUseItem, 4
     * kick-ahead charges, 5 kick-in-place charges, 6 shield, 7 teleport (1) or jump (2), 8 a
     * random effect from 1 to 9. Slot 3 stays unchanged because PICKUP_104 lowers playerMoveDelay
     * instead.
     */
    private int[] playerItems = new int[itemCount];
    /**
     * Start times of the shield, teleport-or-jump and random-effect pickups; expirePlayerItem ends
     * each one 12000 ms after its start.
     */
    private long shieldStartTime;
    private long eggStartTime;
    private long effectStartTime;
    /**
     * Time of the last jump; the jump offset is kept for at least 500 ms after it.
     */
    private long jumpStartTime;
    /**
     * Minimum milliseconds between player steps. PICKUP_104 lowers it by 20 while it is above 60,
     * so from 200 it can fall to 60 after seven pickups.
     */
    private int baseMoveDelay = 200;
    /**
     * Fuse length in milliseconds from placement to the start of an explosion; random effects 8
     * and 9 set 1000 or 6000 instead.
     */
    private int baseBombDelay = 2700;
    private int playerMoveDelay = baseMoveDelay;
    private int bombDelay = baseBombDelay;
    /**
     * Set under random effect 7: each game tick continuePlayerMove walks the player one cell in
     * playerDir until blocked, and movePlayer ignores input meanwhile.
     */
    private boolean playerAutoMove = false;
    private boolean showMap = true;
    /**
     * Capacity of every bomb array; live bombs use slots 0 to bombCount - 1.
     */
    private int maxBombs = 40;
    /**
     * Number of live bombs. removeBomb shifts later slots down, so a bomb's index changes when an
     * earlier bomb is removed.
     */
    private int bombCount = 0;
    private int[] bombX = new int[maxBombs];
    private int[] bombY = new int[maxBombs];
    private long[] bombTime = new long[maxBombs];
    /**
     * Current flame radius; updateExplosions marks cells up to this distance and then grows it by
     * one, up to bombRange - 1.
     */
    private int[] bombStep = new int[maxBombs];
    /**
     * Flame length from takeBombRange; the flames reach bombRange - 1 cells from the bomb.
     */
    private int[] bombRange = new int[maxBombs];
    private int[] bombType = new int[maxBombs]; // 1: player bomb, 10-19: enemy bombs
    /**
     * Set when the fuse runs out; updateExplosions keeps it set while at least one flame arm
     * reaches the current radius.
     */
    private boolean[] bombExploding = new boolean[maxBombs];
    /**
     * Flames have finished growing. bombTime is reset at that moment, and run removes the bomb 500
     * ms later.
     */
    private boolean[] bombDone = new boolean[maxBombs];
    /**
     * Kick direction, 0 for a resting bomb. A moving bomb does not start exploding, and
     * updateBombWalker moves it each tick until blocked.
     */
    private int[] bombDir = new int[maxBombs];
    /**
     * Flame mask per bomb: 1 marks a cell in that bomb's flames. Hit tests, drawing, the monster
     * danger check and pickup scattering read it.
     */
    public byte[][][] bombCells = new byte[maxBombs][maxMapWidth][maxMapHeight];
    /**
     * Time of the last accepted movePlayer call, used for its playerMoveDelay rate limit.
     */
    private long lastMoveTime = 0;
    /**
     * Time of the last game tick; run spreads flames and continues auto-moves only when more than
     * 100 ms have passed.
     */
    private long lastTickTime = 0;
    /**
     * Ten enemy slots, matching the ten enemy bomb types TYPE_10 to TYPE_19.
     */
    private int maxEnemies = 10;
    private int[] enemyX = new int[maxEnemies];
    private int[] enemyY = new int[maxEnemies];
    private int[] enemyDir = new int[maxEnemies];
    private int[] enemyFrame = new int[maxEnemies];
    private int[] enemyOffsetY = new int[maxEnemies];
    /**
     * Item slots per enemy with the same layout as playerItems.
     */
    private int[][] enemyItems = new int[maxEnemies][itemCount];
    private long[] enemyShieldTime = new long[maxEnemies];
    private long[] enemyEggTime = new long[maxEnemies];
    private long[] enemyEffectTime = new long[maxEnemies];
    private long[] enemyJumpTime = new long[maxEnemies];
    /**
     * Default step delay and fuse for enemies, copied into each slot by resetEnemy and
     * resetEnemyTimers.
     */
    private int enemyMoveDelay = baseMoveDelay;
    private int enemyBombDelay = baseBombDelay;
    private int[] enemyMoveDelays = new int[maxEnemies];
    private int[] enemyBombDelays = new int[maxEnemies];
    private boolean[] enemyAutoMove = new boolean[maxEnemies];
    /**
     * Time of each enemy's last step attempt that passed the rate limit in moveEnemyDir.
     */
    private long[] enemyLastMove = new long[maxEnemies];
    /**
     * Aggression set at load between level * 100 and (level + 1) * 100. updateEnemyAi compares it
     * with random draws up to 200, 300 and 100, so a monster on level 2 (200 to 300) acts on
     * nearly every draw while one on level 0 acts on few.
     */
    private int[] enemyAggro = new int[maxEnemies];
    private int enemyCount = 0;
    /**
     * 0 while playing, -1 after the last life is lost, 1 after the last level is cleared. A
     * nonzero value stops run and lets the right soft key leave the game.
     */
    private int gameState = 0; // win or lose
    /**
     * Set by FIRE on the UI thread and consumed by run, which places the bomb on its own thread.
     */
    private boolean pendingBomb = false;
    /**
     * Current scene number, loaded from the resource /Scene.<level>; maxLevel is the last one,
     * after which clearing the scene wins the game.
     */
    private int level = 0;
    private int maxLevel = 5;
    /**
     * A non-empty text makes paint show only the message. run plays an alarm, then either stops
     * the game (gameState nonzero) or waits 3 s and clears it.
     */
    private String statusText = "";
    /**
     * checkPlayerHit subtracts one per hit; the game ends on the hit that brings it to 0, and
     * drawLives shows lives - 1 spare icons.
     */
    private int lives = 3;
    /**
     * Cleared when the player leaves a finished game, after which paint draws nothing.
     */
    private boolean paintEnabled = true;
    /**
     * In demo mode the scene is drawn without player or monsters, and bombs, movement, pickups and
     * hit checks return early.
     */
    private boolean demoMode = true;

    private int spareInt;
    
    /**
     * Owner MIDlet, used for sound flags, score saving and switching screens.
     */
    private BBManMIDlet midlet;
    /**
     * Used only to play the sounds of alert types.
     */
    private Display display = BBManMIDlet.getDisplay();

    private boolean spareFlagA = false;
    private boolean spareFlagB = false;

    /**
     * Raw tone data read into fixed-size buffers by loadSounds and wrapped in Sound objects.
     */
    private byte[] boomSoundData;
    private byte[] fireSoundData;
    private byte[] passSoundData;
    private byte[] overSoundData;
    private Sound boomSound;
    private Sound fireSound;
    private Sound passSound;
    private Sound overSound;

    /**
     * Set once loadSounds has built the Sound objects; playSound loads them on first use if this
     * is false.
     */
    private boolean soundsLoaded = false;

    /**
     * Rises by 10 per collected pickup and by 500 per cleared level; saved on leaving only when
     * between 1 and 99999.
     */
    private int score = 0;

    public String formatInt(int i) {
        return Integer.toString(i);
    }

    public void logMessage(String s) {
    }

    public void onError(Exception e) {
    }

    /**
     * Decodes the bytes with the platform's default encoding; Integer.valueOf throws
     * NumberFormatException on an empty or non-numeric text.
     */
    public int parseNumber(byte[] b) {
        String str = new String(b);
        return Integer.valueOf(str).intValue();
    }

    public int getDelay() {
        return frameDelay;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean iRun) {
        running = iRun;
    }

    public int getScore() {
        return score;
    }

    public boolean isDemo() {
        return demoMode;
    }

    public void setDemo(boolean sDemo) {
        demoMode = sDemo;
    }

    /**
     * Order matters: sound data first, screen size before the view size is derived from it, images
     * and the first scene before the thread starts, so run and paint see initialized fields.
     */
    public GameCanvas2(boolean demoMode, BBManMIDlet midlet) {
	super();
        this.midlet = midlet;

        loadSounds();

        screenWidth = getWidth();
        screenHeight = getHeight();
        // Example: a 176-pixel-wide screen gives 176 / 16 = 11 columns.
        viewCols = screenWidth / tileWidth;
        // One row fewer than fits, so drawLives and drawScore can use the band starting at
        // viewRows * tileHeight.
        viewRows = (screenHeight / tileHeight)-1;

        this.demoMode = demoMode;

        // Runs with the default 18 by 18 map size, so every flame mask starts cleared over the
        // whole grid.
        clearBombs();

        loadTiles();
        loadSprites();
        loadBombImages();
        loadObjectImages();

        // level is 0 here, so the first scene is /Scene.0; loadScene also resets the player, bombs
        // and enemies.
        loadScene(level);

        // Started last; from here on run updates the same fields the UI thread uses.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * One try block covers all five images, so the first missing resource leaves it and the later
     * ones null; drawing a null Image throws NullPointerException.
     */
    protected void loadTiles() {
        try {
                tile1 = Image.createImage("/tile1.png");
                tile2 = Image.createImage("/tile2.png");
                tile3 = Image.createImage("/tile3.png");
                tile4 = Image.createImage("/tile4.png");
                leaveImage = Image.createImage("/leave.png");
        } catch (Exception E) { }
    }

    /**
     * As in loadTiles, a failure leaves that sprite and the ones after it null.
     */
    protected void loadSprites() {
        try {
                playerSprite1 = Image.createImage("/bbmans1.png");
                playerSprite2 = Image.createImage("/bbmans2.png");
                playerSprite3 = Image.createImage("/bbmans3.png");
                playerSprite4 = Image.createImage("/bbmans4.png");

                // Player Walking.
                playerWalk1_1 = Image.createImage("/bbmanw1_1.png");
                playerWalk1_2 = Image.createImage("/bbmanw1_2.png");
                playerWalk2_1 = Image.createImage("/bbmanw2_1.png");
                playerWalk2_2 = Image.createImage("/bbmanw2_2.png");
                playerWalk3_1 = Image.createImage("/bbmanw3_1.png");
                playerWalk3_2 = Image.createImage("/bbmanw3_2.png");
                playerWalk4_1 = Image.createImage("/bbmanw4_1.png");
                playerWalk4_2 = Image.createImage("/bbmanw4_2.png");
                
                npcSprite1 = Image.createImage("/npcs1.png");
                npcSprite2 = Image.createImage("/npcs2.png");
                npcSprite3 = Image.createImage("/npcs3.png");
                npcSprite4 = Image.createImage("/npcs4.png");
                
                npcWalk1_1 = Image.createImage("/npcw1_1.png");
                npcWalk1_2 = Image.createImage("/npcw1_2.png");
                npcWalk2_1 = Image.createImage("/npcw2_1.png");
                npcWalk2_2 = Image.createImage("/npcw2_2.png");
                npcWalk3_1 = Image.createImage("/npcw3_1.png");
                npcWalk3_2 = Image.createImage("/npcw3_2.png");
                npcWalk4_1 = Image.createImage("/npcw4_1.png");
                npcWalk4_2 = Image.createImage("/npcw4_2.png");
        } catch (Exception E) { }
    }

    protected void loadBombImages() {
        try {
                bombImage = Image.createImage("/bomb.png");
                explodeImage = Image.createImage("/explode.png");
        } catch (Exception E) { }
    }

    /**
     * Array index is pickup code minus PICKUP_101; if any image fails, the array stays null and
     * drawMap fails on the first pickup cell.
     */
    protected void loadObjectImages() {
        try {
            objectImages = new Image[] {
                Image.createImage("/object1.png"),
                Image.createImage("/object2.png"),
                Image.createImage("/object3.png"),
                Image.createImage("/object4.png"),
                Image.createImage("/object5.png"),
                Image.createImage("/object6.png"),
                Image.createImage("/object7.png"),
                Image.createImage("/object8.png"),
                Image.createImage("/object9.png") };
        }
        catch (Exception E) { }
    }

    /*
     * Run method for the game canvas.
     */
    public void run() {
        // Each pass ends with a sleep of frameDelay (100 ms), so timed checks below run at most
        // about ten times a second.
        while (running) {
            // Show status on win or die.
            if (!statusText.equals("")) {
                // repaint lets paint show statusText alone; the Alert is never shown, it only
                // serves to play the ALARM sound.
                try {
                    repaint();
                    final Alert alert = new Alert(statusText, statusText, null, AlertType.ALARM);
                    alert.getType().playSound(display);
                    // A finished game (win or loss) ends the thread here, leaving statusText set
                    // so paint keeps showing it with the leave icon.
                    if (gameState != 0) {
                        running = false;
                        return;
                    }
                    // Level-up message: the new scene is already loaded, and the text stays on
                    // screen for these 3 s.
                    Thread.sleep(3000);
                } catch (Exception E) { }
            }
            // Cleared only after the wait, so the next paint draws the map again.
            statusText = "";

            // Cycle through the bombs.
            if (!demoMode && bombCount > 0) {
                // Fuse check. Player bombs use bombDelay, enemy bombs the fuse of their owner
                // slot. Example: fuse 2700 ms, placed at t = 0, the first pass after t = 2700 sets
                // bombExploding; a bomb still sliding (bombDir not 0) waits until it stops.
                for (int i = 0; i < bombCount; i++) {
                    if (bombType[i] == TYPE_BOMB) {
                        if (System.currentTimeMillis() - bombTime[i] > bombDelay) {
                            if (!bombExploding[i] && !bombDone[i] && bombDir[i] == 0) {
                                bombExploding[i] = true;
                                playSound(0); // play sound
                            }
                        }
                    } else {
                        // Enemy bomb types 10 to 19 map to owner slots 0 to 9.
                        int bombTypeIdx = typeToIndex((byte)bombType[i]);
                        if (System.currentTimeMillis() - bombTime[i] > enemyBombDelays[bombTypeIdx]) {
                            if (!bombExploding[i] && !bombDone[i] && bombDir[i] == 0) {
                                bombExploding[i] = true;
                                playSound(0); // play sound
                            }
                        }
                    }
                    // Remove exploded bombs.
                    if (bombDone[i]) {
                        // bombTime was reset when the flames finished, so the flames stay visible
                        // and deadly for 500 ms before removal.
                        if (System.currentTimeMillis() - bombTime[i] > 500) {
                            // Pickups are scattered before removal because scatterPickups reads
                            // this bomb's flame mask. removeBomb then shifts the next bomb into
                            // slot i, which this loop reaches again only on the next pass.
                            scatterPickups(i);
                            removeBomb(i);
                        }
                    }
                }
            }

            // Get rid of expired bonuses.
            if (!demoMode)
            {
                // Timed pickups (shield, teleport or jump, random effect) are checked on every
                // pass for the player and for each enemy.
                expirePlayerItem(PICKUP_107);
                expireEnemyItems(PICKUP_107);

                expirePlayerItem(PICKUP_108);
                expireEnemyItems(PICKUP_108);

                expirePlayerItem(PICKUP_109);
                expireEnemyItems(PICKUP_109);
            }

            // Drop pending bombs.
            if (pendingBomb || playerItems[8] == 5) {
                // Random effect 5 tries to drop a bomb on every pass without FIRE. A bomb goes
                // down only if none is already on the player's cell, and addBomb may still refuse
                // it.
                if (!demoMode) {
                    int bombHit = findBombAt(playerX, playerY);
                    if(bombHit == -1) {
                        addBomb(playerX, playerY, TYPE_BOMB,0);
                    //Use kicking skill.
                    } else if (getPlayerItem(PICKUP_106) > 0) {
                        // With a bomb already on the cell and a kick-in-place charge, one charge
                        // is spent and the bomb starts sliding in playerDir.
                        playerItems[5]--;
                        bombDir[bombHit]=playerDir;
                    }
                    // The request is dropped whether or not a bomb was placed, so FIRE does not
                    // queue.
                    pendingBomb = false;
                } else {
                    pendingBomb = false;
                }
            }

            // Control game flow.
            if (!demoMode && System.currentTimeMillis() - lastTickTime > 100) {
                // Game tick: flames grow, kicked bombs and auto-walking figures move one cell, at
                // most once per 100 ms.
                lastTickTime = System.currentTimeMillis();
                // Update explosions.
                updateExplosions();

                // Only kicked bombs move; updateBombWalker stops a bomb and clears its direction
                // when the next cell is blocked.
                for (int i = 0; i < bombCount; i++)
                {
                  if(bombDir[i] > 0)
                    updateBombWalker(i);
                }

                // Continue player movement.
                continuePlayerMove();

                // Monsters.
                for (int i = 0; i < enemyCount; i++)
                {
                  // Only enemies under random effect 7 with enemyAutoMove set actually move here.
                  continueEnemyMove(i);
                }
            }

            // Held keys keep the player moving.
            if (moveLeftHeld) {
                // Only one held direction acts per pass; movePlayer rate-limits, so a held key
                // steps every playerMoveDelay ms (200 by default).
                moveRightHeld = false;
                moveUpHeld = false;
                moveDownHeld = false;
                movePlayer(3);
            } else if (moveRightHeld) {
                moveLeftHeld = false;
                moveUpHeld = false;
                moveDownHeld = false;
                movePlayer(4);
            } else if (moveUpHeld) {
                moveLeftHeld = false;
                moveRightHeld = false;
                moveDownHeld = false;
                movePlayer(1);
            } else if (moveDownHeld) {
                moveLeftHeld = false;
                moveRightHeld = false;
                moveUpHeld = false;
                movePlayer(2);
            }

            // Monsters are moving.
            if (!demoMode)
            {
                // Monster logic runs on every pass, not just on ticks; moveEnemyDir rate-limits
                // each monster by its own delay.
                for(int i = 0; i < enemyCount; i++)
                {
                  updateEnemyAi(i);
                }
            }

            repaint();
            
            // Only compared with -1; the index of the hitting bomb is not otherwise used.
            int bombHit;
            
            // Detect player collision with explosion.
            if (!demoMode && (bombHit = checkPlayerHit()) != -1) {
                // checkPlayerHit has already taken the life. From 3 lives: 3 to 2 and 2 to 1
                // restart, and the third hit leaves 0 and ends the game.
                if (lives <= 0) {
                        gameState = -1;
                        statusText = "Game Over";
                        repaint();
                } else {
                        // Clearing every bomb removes the flames, so the same explosion does not
                        // hit again on the next pass. resetPlayer drops items and effects but
                        // keeps the player's position.
                        clearBombs();
                        resetPlayer();
                        repaint();
                        try {
                            // The alert is not shown; it only plays the CONFIRMATION sound.
                            final Alert alert = new Alert("Kill One", "Kill One", null, AlertType.CONFIRMATION);
                            alert.getType().playSound(display);
                        } catch (Exception E) { }
                }
            }

            // Detect monster collision with explosion.
            if (!demoMode) {
                // An enemy inside flames is removed; removeEnemy shifts the next enemy into slot
                // i, which is then skipped until the next pass.
                for (int i = 0; i < enemyCount; i++) {
                    if(!isEnemyFree(i)) {
                        removeEnemy(i);
                        if(enemyCount <= 0) {
                            // Clearing levels 0 to 4 adds 500 points and loads the next scene,
                            // which also resets enemyCount so this loop ends; clearing level 5
                            // wins the game.
                            if(level < maxLevel) {
                                level++;
                                statusText = "Level Up!!!";
                                score = score + 500;
                                loadScene(level);
                            } else {
                                statusText = "You Win!!!";
                                gameState = 1;
                            }
                            repaint();
                        }
                    }
                }
            }
        
            try {
                // Pass length is this sleep plus the work above.
                Thread.sleep(frameDelay);
            } catch (Exception E) { }
        }
    }

    /*
     * Paint method for the game canvas.
     */
    public void paint(Graphics g) {
	// Cleared when leaving a finished game, so no further frames are drawn.
	if (!paintEnabled) {
            return;
        }

	// The clip is kept only to centre the status message.
	clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        g.setColor(255, 255, 255);
        // Starts at the clip origin but fills a whole screen size, which covers the screen for a
        // full-screen clip.
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

	g.setColor(255,0,0);
        // About 5 pixels per character are assumed for centring. Example: "Game Over" on a
        // 128-pixel clip starts at (128 - 45) / 2 = 41.
        if (!statusText.equals("")) {
            g.drawString(statusText, (clipWidth-statusText.length()*5)/2, (clipHeight)/2, Graphics.LEFT | Graphics.TOP);
            if (gameState != 0) {
              drawLeaveIcon(g);
            }
        } else {
            // After running is cleared the screen stays white apart from this fill.
            if (running) {
                if (showMap) {
                    drawMap(g);
                }
                drawLives(g);
                drawScore(g);
                // Flames are drawn after the map, so they cover tiles, figures and bombs.
                drawExplosions(g);
            }
        }

	g.setColor(0,0,255);
    }

    /*
     * Stops the game when the canvas is hidden.
     */
    protected void hideNotify() {
        // The run loop exits after its current pass; the game is not resumed when the canvas is
        // shown again.
        running = false;
        midlet.showGameCanvas();
    }

    /*
     * Will be invoked when the key is pressed.
     */
    protected void keyPressed(int keyCode) {
        // Leave game.
        if(keyCode == FullCanvas.KEY_SOFT2 && gameState != 0) {
          // The right soft key acts only after a win or loss: it resets the game, saves a score
          // between 1 and 99999, plays the game-over sound and hands control back to the MIDlet.
          resetLevel();
          clearBombs();
          clearEnemies();
          // Only a positive score below 100000 is stored.
          if(score > 0 && score < 100000) {
            midlet.addScore(score);
            midlet.saveScores();
          }
          playSound(3); // play sound
	  midlet.showGameCanvas();
          paintEnabled = false;
          running = false;
          gameState = 0;
          statusText = "";
        }

        // Each direction key steps at once (subject to movePlayer's rate limit) and marks itself
        // as the only held direction, so run keeps stepping while it is held.
        switch (getGameAction(keyCode)) {
            case UP:
                movePlayer(1);
                moveUpHeld = true;
                moveLeftHeld = false;
                moveRightHeld = false;
                moveDownHeld = false;
                if (!demoMode) {
                    repaint();
                }
                break;
            case LEFT:
                movePlayer(3);
                moveLeftHeld = true;
                moveRightHeld = false;
                moveUpHeld = false;
                moveDownHeld = false;
                if (!demoMode) {
                    repaint();
                }
                break;
            case RIGHT:
                movePlayer(4);
                moveRightHeld = true;
                moveLeftHeld = false;
                moveUpHeld = false;
                moveDownHeld = false;
                if (!demoMode) {
                    repaint();
                }
                break;
            case DOWN:
                movePlayer(2);
                moveDownHeld = true;
                moveLeftHeld = false;
                moveRightHeld = false;
                moveUpHeld = false;
                if (!demoMode) {
                    repaint();
                }
                break;
            case FIRE:
                // Bomb drop.
                pendingBomb = true;
                // The sound plays on every FIRE press, whether or not run can place the bomb.
                playSound(1); // play sound
                break;
            case GAME_A:
                // Teleport or jump, depending on the held item.
                if (getPlayerItem(PICKUP_108) == 1) {
                    // Slot 7 value 1 means teleport; the charge is not used up and works until the
                    // pickup expires.
                    if (!demoMode) {
                        teleportPlayer();
                    }
                } else if (getPlayerItem(PICKUP_108) == 2) {
                    if (!demoMode) {
                        // Jump: the offset of -5 lifts the sprite and makes flames miss the
                        // player; expirePlayerItem lowers it after 500 ms unless the cell is still
                        // in flames.
                        jumpStartTime = System.currentTimeMillis();
                        playerOffsetY = -5;
                    }
                }
                break;
        }
    }

    /*
     * Will be invoked when the key is released.
     */
    protected void keyReleased(int keyCode) {
        // Releasing a key clears only its own flag and shows the standing sprite.
        switch (getGameAction(keyCode)) {
            case UP:
                moveUpHeld = false;
                resetPlayerFrame();
                if (!demoMode) {
                    repaint();
                }
                break;
            case LEFT:
                moveLeftHeld = false;
                resetPlayerFrame();
                if (!demoMode) {
                    repaint();
                }
                break;
            case RIGHT:
                moveRightHeld = false;
                resetPlayerFrame();
                if (!demoMode) {
                    repaint();
                }
                break;
            case DOWN:
                moveDownHeld = false;
                resetPlayerFrame();
                if (!demoMode) {
                    repaint();
                }
                break;
        }
    }

    /**
     * Reads the scene byte by byte: i is the column and row the line. '1', '2' and '3' become tile
     * codes 2, 3 and 4, and other bytes such as '\r' are ignored without moving the column.
     * Example: "1 1\n N \n" gives width 3, height 2 and a monster at (1, 1).
     */
    protected void loadLevel(InputStream stream, int level) {
        int i = 0;
        int c;

        int row = 0, maxWidth = 0;

        try {
            // Cells written for 'M' and 'N' keep their previous code, which clearMap has set to 0
            // within the old map size.
            while ((c = stream.read()) != -1) {
                switch (c) {
                // Each of these cases writes one cell and moves one column right.
                case '1': // Map data type 1.
                    tiles[i++][row] = 2;
                    break;
                case '2': // Map data type 2.
                    tiles[i++][row] = 3;
                    break;
                case '3': // Map data type 3.
                    tiles[i++][row] = 4;
                    break;
                // In demo mode the player cell is skipped, so the player stays at (0, 0) where
                // drawPlayer hides it.
                case 'M': // Player start position.
                    if (!demoMode) {
                        playerX = i++;
                        playerY = row;
                        
                        prevPlayerX = playerX;
                        prevPlayerY = playerY;
                    } else {
                        i++;
                    }
                    break;
                // Monster cells fill slots in file order; in demo mode no monsters are created.
                case 'N': // Monster start position.
                    if (!demoMode) {
                        enemyX[enemyCount] = i++;
                        enemyY[enemyCount] = row;
                        // Aggression uses the field level rather than the parameter; on level 1 it
                        // lies between 100 and 200.
                        enemyAggro[enemyCount] = MathUtils.randomInRange(this.level * 100, (this.level + 1) * 100);
                        ++enemyCount;
                    } else {
                        i++;
                    }
                    break;
                // Spaces are the only character that writes floor explicitly.
                case ' ': // Empty cell.
                    tiles[i++][row] = 0;
                    break;
                // mapHeight counts newline-terminated rows, so a last line without a newline is
                // stored but lies outside the map size.
                case '\n': // New line.
                    if (i > maxWidth) {
                        maxWidth = i;
                    }
                    ++row;
                    // Width is the longest row seen so far; shorter rows leave their missing cells
                    // as cleared by clearMap.
                    mapWidth = maxWidth;
                    mapHeight = row;
                    i = 0;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when /Scene.<no> was found and read. Clearing happens before the open, so a
     * missing scene leaves an empty map and no enemies, and returns false.
     */
    protected boolean loadScene(int no) {
        // Clear map.
        clearMap();

        // Reset game objects.
        resetLevel();
        clearBombs();
        clearEnemies();

        InputStream stream = null;
        try {
            // Open level stream.
            stream = getClass().getResourceAsStream("/Scene." + no);
            // getResourceAsStream returns null for a missing resource, which is why the null check
            // guards the read.
            if (stream != null) {
                loadLevel(stream, no);
                stream.close();
                return true;
            }
            // logMessage has an empty body, so nothing records the missing scene.
            logMessage("Could not find the scene number " + no);
        } catch (IOException e) {
             return false;
        }
    return false;
    }

    /*
     * Clear map tiles.
     */
    protected void clearMap() {
        // Clears only within the current mapWidth and mapHeight, which still hold the previous
        // scene's size at this point.
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                tiles[i][j] = 0;
            }
        }

        // The view returns to the top-left corner; scrolling later follows the player.
        viewX = 0;
        viewY = 0;
    }

    /*
     * Reset player.
     */
    protected void resetPlayer() {
        // Drops every item and timed effect and restores the base delays. Position, lives and
        // score are untouched.
        for (int j = 0; j < itemCount; ++j) {
            playerItems[j] = 0;
        }
        shieldStartTime = 0;
        eggStartTime = 0;
        effectStartTime = 0;
        playerMoveDelay = baseMoveDelay;
        bombDelay = baseBombDelay;
        playerAutoMove = false;
    }

    /*
     * Reset level.
     */
    protected void resetLevel() {
        // Puts the player at (0, 0) facing down; loadLevel then overwrites the position from the
        // 'M' cell.
        playerX = 0;
        playerY = 0;
        playerDir = 2;
        playerFrame = 0;
        playerOffsetY = 0;

        resetPlayer();
    }

    /*
     * Clear bombs.
     */
    protected void clearBombs() {
        // All 40 slots are cleared, but each flame mask only within the current map size.
        for (int i = 0; i < maxBombs; i++) {
            bombX[i] = 0;
            bombY[i] = 0;
            bombTime[i] = 0;
            bombStep[i] = 0;
            bombRange[i] = 0;
            bombType[i] = 0;
            bombExploding[i] = false;
            bombDone[i] = false;
            bombDir[i] = 0;
            // Clearing masks costs maxBombs * mapWidth * mapHeight steps, 12960 on an 18 by 18
            // map.
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    bombCells[i][x][y] = 0;
                }
            }
        }
        bombCount = 0;
    }

    /*
     * Reset enemy.
     */
    protected void resetEnemy(int index) {
        // Restores one enemy's items, timers and delays to the defaults; position and aggression
        // are left as they are.
        for (int j = 0; j < itemCount; ++j) {
            enemyItems[index][j] = 0;
        }
        enemyShieldTime[index] = 0;
        enemyEggTime[index] = 0;
        enemyEffectTime[index] = 0;
        enemyMoveDelays[index] = enemyMoveDelay;
        enemyBombDelays[index] = enemyBombDelay;
        enemyAutoMove[index] = false;
    }

    /*
     * Clear enemies.
     */
    protected void clearEnemies() {
        // Coordinates of -1 mark an empty slot, which drawEnemy skips.
        for (int i = 0; i < maxEnemies; i++) {
            enemyX[i] = -1;
            enemyY[i] = -1;
            enemyDir[i] = 0;
            enemyFrame[i] = 0;
            enemyOffsetY[i] = 0;
            enemyAggro[i] = 0;
            resetEnemy(i);
         }
         enemyCount = 0;
    }

    /*
     * Draw map tiles.
     */
    protected void drawTile(Graphics g, int x, int y, int vX, int vY) {
        // Checkerboard floor: cells whose column and row have the same parity use tile1, the
        // others tile4. Example: (2, 4) gives tile1, (3, 4) gives tile4.
        if ((x % 2 == 0 && y % 2 == 0) || (x % 2 == 1 && y % 2 == 1)) {
            g.drawImage(tile1, vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(tile4, vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    /*
     * Draw map tiles.
     */
    protected void drawMap(Graphics g) {
        // View boundaries check.
        if (viewX + viewCols - 1 >= maxMapWidth) {
          // Clamped against the 18-cell grid maximum rather than the scene size. Example: 8
          // columns and viewX 12 give 12 + 7 = 19 >= 18, so viewX becomes 10.
          viewX = maxMapWidth - viewCols;
        }
        if (viewY + viewRows - 1 >= maxMapHeight) {
          viewY = maxMapHeight - viewRows;
        }
        // A view wider than the grid makes the step above negative; these lower clamps bring it
        // back to 0.
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }

        // Loop through the map tiles.
        for (int i = viewY; i < viewY + viewRows; i++) {
            // j is the map column and i the row, matching the [column][row] order of tiles.
            for (int j = viewX; j < viewX + viewCols; j++) {
                int vX = j - viewX;
                int vY = i - viewY;

                // Select tile type.
                switch (tiles[j][i]) {
                    // Code 2 is drawn as a plain tile4; codes 3 and 4 draw their image over the
                    // checkerboard floor, and codes not listed draw nothing.
                    case 0:
                        drawTile(g, j, i, vX, vY);
                    break;
                    case 2:
                        g.drawImage(tile4, vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 3:
                        drawTile(g, j, i, vX, vY);
                        g.drawImage(tile2, vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 4:
                        drawTile(g, j, i, vX, vY);
                        g.drawImage(tile3, vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    // Bonus items.
                    case PICKUP_101:
                        // Pickups are drawn without floor beneath them.
                        g.drawImage(objectImages[0], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_102:
                        g.drawImage(objectImages[1], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_103:
                        g.drawImage(objectImages[2], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_104:
                        g.drawImage(objectImages[3], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_105:
                        g.drawImage(objectImages[4], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_106:
                        g.drawImage(objectImages[5], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_107:
                        g.drawImage(objectImages[6], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_108:
                        g.drawImage(objectImages[7], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                    case PICKUP_109:
                        g.drawImage(objectImages[8], vX * tileWidth, vY * tileHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }

            // Draw the player on its row.
            if (playerY == i) {
                // Figures and bombs are drawn right after their row's tiles, so the next row's
                // tiles are drawn over the lower part of any sprite raised by spriteOffsetY.
                drawPlayer(g);
            }
            // Draw monsters on this row.
            for (int e = 0; e < enemyCount; e++) {
                if (enemyY[e] == i) {
                    drawEnemy(g, e);
                }
            }
            // Draw bombs on this row.
            for (int b = 0; b < bombCount; b++) {
                if (bombY[b] == i) {
                    drawBomb(g, b);
                }
            }
        }
    }

    /*
     * Draw player.
     */
    protected void drawPlayer(Graphics g) {
        // In demo mode the player is never placed, so it is hidden at (0, 0).
        if (demoMode && playerX == 0 && playerY == 0) {
            return;
        }
        // Direction 0 falls through to the downward sprites.
        switch (playerDir) {
            case 0:
            case 2:
                switch (playerFrame) {
                    case 0:
                        // Screen y is the row offset in pixels plus the jump offset minus
                        // spriteOffsetY. Example: row 5, viewY 2, no jump: 3 * 16 + 0 - 8 = 40.
                        g.drawImage(playerSprite2, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(playerWalk2_1, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(playerWalk2_2, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 1:
                switch (playerFrame) {
                    case 0:
                        g.drawImage(playerSprite1, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(playerWalk1_1, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(playerWalk1_2, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 3:
                switch (playerFrame) {
                    case 0:
                        g.drawImage(playerSprite3, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(playerWalk3_1, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(playerWalk3_2, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 4:
                switch (playerFrame) {
                    case 0:
                        g.drawImage(playerSprite4, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(playerWalk4_1, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(playerWalk4_2, (playerX - viewX) * tileWidth, (playerY - viewY) * tileHeight + playerOffsetY - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
        }
    }

    protected void drawLives(Graphics g) {
        if (demoMode) {
            return;
        }
        // Draws lives - 1 icons from the left along the band below the map, so the last life shows
        // no icon.
        for (int i = 0; i < lives - 1; i++) {
            g.drawImage(playerSprite2, i * tileWidth, viewRows * tileHeight, Graphics.LEFT | Graphics.TOP);
        } 
    }

    protected int digitCount(int value) 
    {
        // Digit count used to right-align the score; negative values and values of 100000 or more
        // count as 6.
        if (value >= 0 && value <= 9) 
        {
            return 1;
	} else if (value >= 10 && value <= 99) 
        {
            return 2;
	} else if (value >= 100 && value <= 999) 
        {
            return 3;
	} else if (value >= 1000 && value <= 9999) 
        {
            return 4;
	} else if (value >= 10000 && value <= 99999) 
        {
            return 5;
	} else 
        {
            return 6;
	}
    }

    protected void drawScore(Graphics g) {
        if (demoMode) {
                return;
        }

        // About 10 pixels per digit are reserved from the right edge. Example: score 510 has 3
        // digits and starts at screenWidth - 30.
        g.drawString(formatInt(score), screenWidth - 10 * digitCount(score), viewRows * tileHeight, Graphics.LEFT | Graphics.TOP);
    }

    // Draw enemies.
    protected void drawEnemy(Graphics g, int index) {
        // Slots cleared by clearEnemies or removeEnemy hold -1 and are skipped.
        if (enemyX[index] < 0 || enemyY[index] < 0) {
            return;
        }

        // Same sprite choice as drawPlayer: direction 0 or 2 down, 1 up, 3 left, 4 right, frame 0
        // standing, 1 and 2 walking.
        switch (enemyDir[index]) {
            case 0:
            case 2:
                switch (enemyFrame[index]) {
                    case 0:
                        g.drawImage(npcSprite2, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(npcWalk2_1, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(npcWalk2_2, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 1:
                switch (enemyFrame[index]) {
                    case 0:
                        g.drawImage(npcSprite1, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(npcWalk1_1, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(npcWalk1_2, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 3:
                switch (enemyFrame[index]) {
                    case 0:
                        g.drawImage(npcSprite3, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(npcWalk3_1, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(npcWalk3_2, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 4:
                switch (enemyFrame[index]) {
                    case 0:
                        g.drawImage(npcSprite4, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 1:
                        g.drawImage(npcWalk4_1, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                    case 2:
                        g.drawImage(npcWalk4_2, (enemyX[index] - viewX) * tileWidth, (enemyY[index] - viewY) * tileHeight + enemyOffsetY[index] - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            break;
        }
    }

    protected void drawBomb(Graphics g, int index) {
        // bombTime is 0 only for an empty slot, so only placed bombs are drawn.
        if (bombTime[index] != 0) {
            g.drawImage(bombImage, (bombX[index] - viewX) * tileWidth, (bombY[index] - viewY) * tileHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void drawExplosions(Graphics g) {
        for (int i = 0; i < bombCount; i++) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                        // The row limit keeps flames off the lives-and-score band below the map.
                        // Example: viewY 0 and viewRows 7 allow rows 0 to 6.
                        if (bombCells[i][x][y] == 1 && y - viewY <= viewRows - 1) {
                            g.drawImage(explodeImage, (x - viewX) * tileWidth, (y - viewY) * tileHeight, Graphics.LEFT | Graphics.TOP);
                        }
                }
            }
        }
    }

    protected void drawLeaveIcon(Graphics g) {
        // The icon is centred 10 pixels from the right edge, 21 pixels above the bottom.
        g.drawImage(leaveImage, screenWidth - 10, screenHeight - 21, Graphics.HCENTER | Graphics.TOP);
    }

    /*
     * Returns the index of the explosion hitting the player, or -1.
     */
    protected int checkPlayerHit() {
        //Player is shild.         
        if (playerItems[6] > 0) {
          // A shield (slot 6) or a jump offset keeps the player out of every hit test.
          return -1;
        } else if (playerOffsetY != 0) { //Player is in jump.
          return -1;
        }

        // The first bomb whose flame mask covers the player's cell costs one life and plays the
        // hit sound; the bomb's index is returned.
        for (int i = 0; i < bombCount; i++) {
            if (bombCells[i][playerX][playerY] == 1) {
                //Dec. Player's lives.
                lives = lives - 1;
                playSound(2); // play sound
                return i;
            }
        }
    return -1;
    }

    /*
     * Returns false when an explosion covers the monster, unless a shield or a jump keeps it safe
     * as for the player.
     */
    protected boolean isEnemyFree(int index) {
        // The shield is slot 6 as for the player; enemyOffsetY acts as the jump offset.
        if (enemyItems[index][6] > 0 || enemyOffsetY[index] != 0) {
            return true;
        }
        for (int i = 0; i < bombCount; i++) {
            if (bombCells[i][enemyX[index]][enemyY[index]] == 1) {
              return false;
            }
        }
    return true;
    }

    protected void removeEnemy(int index) {
        // Shifts every later enemy down one slot across the parallel arrays. Example: count 3,
        // removing slot 0 copies 1 to 0 and 2 to 1, clears slot 2 and leaves count 2.
        for (int j = index; j < enemyCount - 1; ++j) {
            enemyX[j] = enemyX[j + 1];
            enemyY[j] = enemyY[j + 1];
            enemyDir[j] = enemyDir[j + 1];
            enemyFrame[j] = enemyFrame[j + 1];
            enemyOffsetY[j] = enemyOffsetY[j + 1];

            for (int k = 0; k < itemCount; ++k) {
                enemyItems[j][k] = enemyItems[j + 1][k];
            }
            enemyShieldTime[j] = enemyShieldTime[j + 1];
            enemyEggTime[j] = enemyEggTime[j + 1];
            enemyEffectTime[j] = enemyEffectTime[j + 1];

            enemyMoveDelays[j] = enemyMoveDelays[j + 1];
            enemyBombDelays[j] = enemyBombDelays[j + 1];

            enemyAutoMove[j] = enemyAutoMove[j + 1];
            enemyAggro[j] = enemyAggro[j + 1];
        }
        // The vacated last slot gets the empty markers used by drawEnemy and clearEnemies.
        enemyX[enemyCount - 1] = -1;
        enemyY[enemyCount - 1] = -1;
        enemyDir[enemyCount - 1] = 0;
        enemyFrame[enemyCount - 1] = 0;
        enemyOffsetY[enemyCount - 1] = 0;

        for (int j = 0; j < itemCount; ++j) {
          enemyItems[enemyCount - 1][j] = 0;
        }
        enemyShieldTime[enemyCount - 1] = 0;
        enemyEggTime[enemyCount - 1] = 0;
        enemyEffectTime[enemyCount - 1] = 0;
        // Base delays here, the same values enemyMoveDelay and enemyBombDelay start with.
        enemyMoveDelays[enemyCount - 1] = baseMoveDelay;
        enemyBombDelays[enemyCount - 1] = baseBombDelay;

        enemyAutoMove[enemyCount - 1] = false;
        enemyAggro[enemyCount - 1] = 0;

        --enemyCount;
    }
    
    protected void kickBombAhead(int dir) {
        if (demoMode) {
          return;
        }
 
        // The bomb looked for is one cell ahead of the player's new position; isWalkable keeps the
        // player from stepping onto a bomb, so a bomb can only be met ahead.
        int bombHit = -1;
        switch (dir) {
          case 1:
            bombHit = findBombAt(playerX, playerY - 1);
            break;
          case 2:
            bombHit = findBombAt(playerX, playerY + 1);
            break;
          case 3:
            bombHit = findBombAt(playerX - 1, playerY);
            break;
          case 4:
            bombHit = findBombAt(playerX + 1, playerY);
            break;
        }
        //Kick over the bomb.
        if (bombHit >= 0 && getPlayerItem(PICKUP_105) > 0) {
            // One kick-ahead charge is spent per kick, and the bomb then slides in the direction
            // of the step.
            playerItems[4]--;
            bombDir[bombHit] = dir;
        }
    }

    protected void continuePlayerMove() {
        // Runs only when random effect 7 is active and auto-walk is on; it ignores
        // playerMoveDelay, so the player moves one cell per tick.
        if(playerItems[8] == 7 && playerAutoMove) {
          if (demoMode) {
            return;
          }
    
          // Each branch repeats one movePlayer step: move, animate, collect, kick and scroll.
          switch (playerDir) {
              case 1: // Up.
                  if (isWalkable(playerX, playerY - 1)) {
                      playerY--;
    
                      advancePlayerFrame();
    
                      // Picked up an item?
                      collectPickup();
              
                      kickBombAhead(playerDir);
                      
                      // Update viewport.
                      scrollCamera();
                  } else {
                      // Reaching a blocked cell ends auto-walk so movePlayer accepts keys again;
                      // the next accepted key turns it back on while effect 7 lasts.
                      playerAutoMove = false;
                      resetPlayerFrame();
                  }
              break;
              case 2: // Down.
                  if (isWalkable(playerX, playerY + 1)) {
                      playerY++;
    
                      advancePlayerFrame();
    
                      // Picked up an item?
                      collectPickup();
                      
                      kickBombAhead(playerDir);
    
                      // Update viewport.
                      scrollCamera();
                  } else {
                      playerAutoMove = false;
                      resetPlayerFrame();
                  }
              break;
              case 3: // Left.
                  if (isWalkable(playerX - 1, playerY)) {
                      playerX--;
    
                      advancePlayerFrame();
    
                      collectPickup();
                      
                      kickBombAhead(playerDir);
    
                      // Update viewport.
                      scrollCamera();
                  } else {
                      playerAutoMove = false;
                      resetPlayerFrame();
                  }
                  break;
      
              case 4: // Right.
                  if (isWalkable(playerX + 1, playerY)) {
                      playerX++;
    
                      advancePlayerFrame();
    
                      collectPickup();
    
                      kickBombAhead(playerDir);
    
                      // Update viewport.
                      scrollCamera();
                  } else {
                      playerAutoMove = false;
                      resetPlayerFrame();
                  }
              break;
          }
        }
    }

    protected void continueEnemyMove(int index) {
        // Auto-walk for a monster under effect 7; unlike the player's version the view does not
        // follow.
        if(enemyItems[index][8] == 7 && enemyAutoMove[index]) {
          if (demoMode) {
            return;
          }
    
          // Walks in the last direction that moveEnemyDir stored on a successful step.
          switch (enemyDir[index]) {
            case 1: // Up.
                if (isWalkable(enemyX[index], enemyY[index] - 1)) {
                    enemyY[index]--;
    
                    advanceEnemyFrame(index);
    
                    // Picked up an item?
                    applyEnemyPickup(index);

                    kickBombAheadOfEnemy(index, enemyDir[index]);
    
                } else {
                    enemyAutoMove[index] = false;
                    resetEnemyFrame(index);
                }
            break;
            case 2: // Down.
                if (isWalkable(enemyX[index], enemyY[index] + 1)) {
                    enemyY[index]++;
    
                    advanceEnemyFrame(index);
    
                    // Picked up an item?
                    applyEnemyPickup(index);
                    
                    kickBombAheadOfEnemy(index, enemyDir[index]);
                } else {
                    enemyAutoMove[index] = false;
                    resetEnemyFrame(index);
                }
            break;
            case 3: // Left.
                if (isWalkable(enemyX[index] - 1, enemyY[index])) {
                    enemyX[index]--;
    
                    advanceEnemyFrame(index);
    
                    // Picked up an item?
                    applyEnemyPickup(index);
    
                    kickBombAheadOfEnemy(index, enemyDir[index]);
                } else {
                        enemyAutoMove[index] = false;
                        resetEnemyFrame(index);
                }
            break;    
            case 4: // Right.
                if (isWalkable(enemyX[index] + 1, enemyY[index])) {
                    enemyX[index]++;
                    advanceEnemyFrame(index);
                      
                    //Picked up an item?
                    applyEnemyPickup(index);
    
                    kickBombAheadOfEnemy(index, enemyDir[index]);
                } else {
                    enemyAutoMove[index] = false;
                    resetEnemyFrame(index);
                }
            break;    
            }
        }
    }

    protected void kickBombAheadOfEnemy(int index, int dir) {
        if (demoMode) {
            return;
        }
  
        int bombHit = -1;
        switch (dir) 
        {
          case 1:
            bombHit = findBombAt(enemyX[index], enemyY[index] - 1);
            break;
    
          case 2:
            bombHit = findBombAt(enemyX[index], enemyY[index] + 1);
            break;
          case 3:
            bombHit = findBombAt(enemyX[index] - 1, enemyY[index]);
            break;
          case 4:
            bombHit = findBombAt(enemyX[index] + 1, enemyY[index]);
            break;
        }
    
        // Unlike the player's kick, a monster only kicks a resting bomb (bombDir 0), so a sliding
        // bomb keeps its direction.
        if (bombHit >= 0 && getEnemyItem(index, PICKUP_105) > 0 && bombDir[bombHit] == 0) 
        {
          enemyItems[index][4]--;
          bombDir[bombHit]=dir;
        }
    }
    
    protected void centerCamera() {
        // Centres the view on the player when the scene is larger than the view; only the lower
        // edge is clamped here, drawMap clamps the upper one. Example: player (15, 3), 8 by 7
        // view: viewX 11, viewY 0.
        if (mapWidth > viewCols || mapHeight > viewRows) {
            viewX = playerX - viewCols / 2;
                if (viewX < 0) {
                    viewX = 0;
                }
            viewY = playerY - viewRows / 2;
                if (viewY < 0) {
                    viewY = 0;
                }
        }
    }

    protected void scrollCamera() {
        // Margin size in tiles.
        if (playerX < viewX + scrollMargin || playerX > viewX + viewCols - 1 - scrollMargin || playerY < viewY + scrollMargin || playerY > viewY + viewRows - 1 - scrollMargin) {
            // Left and right boundary
            if (playerX < viewX + scrollMargin) {
                // The view moves by at most one cell per step, and not past the map's left edge.
                if (viewX > 0) {
                    viewX--;
                }
            } else if (playerX > viewX + viewCols - 1 - scrollMargin) {
                if (viewX < mapWidth - viewCols) {
                    viewX++;
                }
            }
            // Top and bottom boundary
            if (playerY < viewY + scrollMargin) {
                // Vertical works the same way. Example: viewY 0, 7 rows, margin 2: a player at row
                // 5 is past 0 + 7 - 1 - 2 = 4, so viewY becomes 1 if the map is taller than 7.
                if (viewY > 0) {
                  viewY--;
                }
            } else if (playerY > viewY + viewRows - 1 - scrollMargin) {
                if (viewY < mapHeight - viewRows) {
                    viewY++;
                }
            }
        }
    }

    protected byte oppositeDirection(int dir) {
        // Unknown directions, including 0, give 1 (up).
        switch (dir) {
            // 1: up, 2: down, 3: left, 4: right
            case 1: return 2;
            case 2: return 1;
            case 3: return 4;
            case 4: return 3;
        }
        
    return 1;
    }

    protected void advancePlayerFrame() {
        // Frames run 0, 1, 2, 1, 2; (1 % 2) + 1 = 2 and (2 % 2) + 1 = 1.
        if (playerFrame > 0) {
            playerFrame = (playerFrame % 2) + 1;
        } else {
            playerFrame = 1;
        }
    }

    protected void resetPlayerFrame() {
        playerFrame = 0;
    }

    protected void advanceEnemyFrame(int index) {
        if (enemyFrame[index] > 0) {
            enemyFrame[index] = (enemyFrame[index] % 2) + 1;
        } else {
            enemyFrame[index] = 1;
        }
    }

    protected void resetEnemyFrame(int index) {
        enemyFrame[index] = 0;
    }
    
    /*
     * Move player in a specified direction.
     *NOTE: 1: up, 2: down, 3: left, 4: right
     */
        protected void movePlayer(int dir) 
        {
          // While auto-walking, keys cannot steer; continuePlayerMove alone moves the player.
          if (playerAutoMove) 
          {
            return;
          }
      
          // Rate limit: a second call within playerMoveDelay ms does nothing, including turning.
          if (System.currentTimeMillis() - lastMoveTime < playerMoveDelay) 
          {
            return;
          }
      
          // Stamped before the move is checked, so a blocked attempt also starts a new wait.
          lastMoveTime = System.currentTimeMillis();
      
          // Random effect 3 reverses every direction: up becomes down and left becomes right.
          if (playerItems[8] == 3) {
            switch (dir) {
              case 1:
                dir = 2;
              break;
              case 2:
                dir = 1;
              break;
              case 3:
                dir = 4;
              break;
              case 4:
                dir = 3;
              break;
            }
          }
          
          // The map-bound test comes first, then canPlayerMove checks the target cell's contents;
          // in demo mode only the facing changes.
          switch (dir) 
          {
            case 1: // Up.
              if (playerY > 0) 
              {
                  if (canPlayerMove(0, -1)) 
                  {
                    prevPlayerX = playerX;
                    prevPlayerY = playerY;
                    // Move, animate, collect any pickup on the new cell, kick a bomb ahead, then
                    // scroll; collection must follow the move because it reads the new position.
                    if (!demoMode) 
                    {
                      playerY--;
                      advancePlayerFrame();
                      collectPickup();
                      
                      kickBombAhead(dir);
                      // Update viewport.
                      scrollCamera();
                    }
                  }
              }
              // The facing changes even when the step is blocked, so a blocked key still turns the
              // sprite and aims the next kick.
              playerDir = dir;
              break;
              case 2: // Down.
                if (playerY < mapHeight - 1) 
                {
                  if (canPlayerMove(0, 1)) 
                  {
                    prevPlayerX = playerX;
                    prevPlayerY = playerY;
                    if (!demoMode) 
                    {
                      playerY++;
                      advancePlayerFrame();
                      collectPickup();
                      kickBombAhead(dir);
                      // Update viewport.
                      scrollCamera();
                    }
                      
                  }
                }
                playerDir = dir;
              break;
              case 3: // Left.
                if (playerX > 0) 
                {
                  if (canPlayerMove(-1, 0)) 
                  {
                    prevPlayerX = playerX;
                    prevPlayerY = playerY;
                    if (!demoMode) 
                    {
                      playerX--;
                      advancePlayerFrame();
                      collectPickup();
                      
                      kickBombAhead(dir);
                      // Update viewport.
                      scrollCamera();
                    }
                  }
                }
                playerDir = dir;
              break;
              case 4: // Right.
                if (playerX < mapWidth - 1) 
                {
                  if (canPlayerMove(1, 0)) 
                  {
                    prevPlayerX = playerX;
                    prevPlayerY = playerY;
                    if (!demoMode) 
                    {
                      playerX++;
                      advancePlayerFrame();
                      collectPickup();
                      kickBombAhead(dir);
                      // Update viewport.
                      scrollCamera();
                    }
                  }
                }
                playerDir = dir;
              break;
          }
      
          // Effect 7 turns auto-walk on after any accepted attempt, so continuePlayerMove takes
          // over from the next tick.
          if (playerItems[8] == 7) {
            playerAutoMove = true;
          }
        }

    protected void teleportPlayer() {
        // One slot per map cell is enough, since each cell is counted at most once.
        int[][] locations= new int[mapWidth * mapHeight][2]; // Allocate enough slots.
        int size = 0;

        // Collect free tiles.
        for (int i = 0; i < mapWidth; ++i) {
            for (int j = 0; j < mapHeight; ++j) {
                // Skip non-walkable and dangerous tiles.
                if (!isWalkable(i, j) || isExplosionAt(i, j)) {
                    continue;
                }

                // Candidates are walkable and not in flames; isWalkable rejects the player's own
                // cell, so the player always lands somewhere else.
                locations[size][0] = i;
                locations[size][1] = j;
                ++size;
            }
        }

        // With no free cell the player stays put.
        if (size > 0) {
            // MathUtils.randomInRange chooses the slot among the size entries collected.
            int index = MathUtils.randomInRange(0, size - 1);

            playerX = locations[index][0];
            playerY = locations[index][1];

            // The view is recentred as in centerCamera; drawMap clamps its far edge.
            if (mapWidth > viewCols || mapHeight > viewRows) {
                // Update the area the player can see.
                viewX = playerX - viewCols / 2;
                if (viewX < 0) {
                    viewX = 0;
                }
                viewY = playerY - viewRows / 2;
                if (viewY < 0) {
                    viewY = 0;
                }
            }
        }
    }

    /**
     * Tries one rate-limited monster step and returns true if it moved. It refuses a dir of 0 or
     * less, which chooseEnemyDir gives when the monster stands on the player's cell. The step is
     * also refused into flames or within 3 cells of a bomb in its row or column.
     */
    protected boolean moveEnemyDir(int index, int dir) {
        // An auto-walking monster is moved only by continueEnemyMove.
        if (enemyAutoMove[index]) {
            return false;
        }

        if (System.currentTimeMillis() - enemyLastMove[index] < enemyMoveDelays[index]) {
            return false;
        }

        // Checked after the rate limit, so a monster on the player's cell does not stamp
        // enemyLastMove and tries again on the next pass.
        if (dir <= 0) {
            return false;
        }

        // Stamped before the step is checked, so a refused step still waits a full delay.
        enemyLastMove[index] = System.currentTimeMillis();

        // Random effect 3 reverses the monster's direction, as for the player.
        if (enemyItems[index][8] == 3) {
            switch (dir) {
                case 1:
                    dir = 2;
                    break;
                case 2:
                    dir = 1;
                    break;
                case 3:
                    dir = 4;
                    break;
                case 4:
                    dir = 3;
                    break;
            }
        }

        switch (dir) {
            case 1: // Up.
                // A step needs a walkable cell outside flames and outside every bomb's line within
                // 3 cells.
                if (isWalkable(enemyX[index], enemyY[index] - 1) && !isExplosionAt(enemyX[index], enemyY[index] - 1) && !isNearBomb(enemyX[index], enemyY[index] - 1)) {
                    enemyY[index]--;
                    //Picks an bonus.
                    applyEnemyPickup(index);

                    kickBombAheadOfEnemy(index, dir);

                    // The direction is stored only on success; continueEnemyMove walks in it.
                    enemyDir[index] = dir;
                    advanceEnemyFrame(index);
                    return true;
                }
                break;
            case 2: // Down.
                if (isWalkable(enemyX[index], enemyY[index] + 1) && !isExplosionAt(enemyX[index], enemyY[index] + 1) && !isNearBomb(enemyX[index], enemyY[index] + 1)) {
                    enemyY[index]++;
                    //Picks an bonus.
                    applyEnemyPickup(index);

                    kickBombAheadOfEnemy(index, dir);

                    enemyDir[index] = dir;
                    advanceEnemyFrame(index);
                    return true;
                }
                break;
            case 3: // Left.
                if (isWalkable(enemyX[index] - 1, enemyY[index]) && !isExplosionAt(enemyX[index] - 1, enemyY[index]) && !isNearBomb(enemyX[index] - 1, enemyY[index])) {
                    enemyX[index]--;
                    //Picks an bonus.
                    applyEnemyPickup(index);

                    kickBombAheadOfEnemy(index, dir);

                    enemyDir[index] = dir;
                    advanceEnemyFrame(index);
                    return true;
                }
                break;
            case 4: // Right.
                if (isWalkable(enemyX[index] + 1, enemyY[index]) && !isExplosionAt(enemyX[index] + 1, enemyY[index]) && !isNearBomb(enemyX[index] + 1, enemyY[index])) {
                        enemyX[index]++;
                        //Picks an bonus.
                        applyEnemyPickup(index);

                        kickBombAheadOfEnemy(index, dir);

                        enemyDir[index] = dir;
                        advanceEnemyFrame(index);
                        return true;
                }
                break;
        }

        // Reached only when the step was refused, so effect 7 turns on auto-walk after a blocked
        // attempt.
        if (enemyItems[index][8] == 7) {
            enemyAutoMove[index] = true;
        }
    return false;
    }

    // Step a monster one cell without any checks.
    protected boolean stepEnemy(int index, int dir) {
        // No walkability, flame or rate checks here; callers must have checked the cells. It picks
        // up any pickup on the new cell.
        switch (dir) {
            case 1: // Up.
                enemyY[index]--;
                applyEnemyPickup(index);
                return true;
            case 2: // Down.
                enemyY[index]++;
                applyEnemyPickup(index);
                return true;
            case 3: // Left.
                enemyX[index]--;
                applyEnemyPickup(index);
                return true;
            case 4: // Right.
                enemyX[index]++;
                applyEnemyPickup(index);
                return true;
        }
    return false;
    }

    // Look for a diagonal cell out of a bomb's line to hide in; step there when move is set.
    protected boolean hasFreePath(int index, boolean move) {
        // When only probing, a random draw above the monster's aggression reports a free path
        // without looking, so a low-aggression monster often bombs without an escape check.
        if (!move && MathUtils.randomInRange(0, 200) > enemyAggro[index]) {
            return true;
        }
        // Eight two-step routes end on one of the four diagonal cells: both cells must be walkable
        // and the diagonal cell out of every bomb's line. A bomb on the monster's own cell shares
        // neither row nor column with a diagonal, so that bomb never blocks the escape.
        if (isWalkable(enemyX[index] + 1, enemyY[index]) && isWalkable(enemyX[index] + 1, enemyY[index] - 1) && !isNearBomb(enemyX[index] + 1, enemyY[index] - 1)) {
            if (move) {
                stepEnemy(index, 4);
                stepEnemy(index, 1);
            }
            return true;
        }
        if (isWalkable(enemyX[index], enemyY[index] - 1) && isWalkable(enemyX[index] + 1, enemyY[index] - 1) && !isNearBomb(enemyX[index] + 1, enemyY[index] - 1)) {
            if (move) {
                stepEnemy(index, 1);
                stepEnemy(index, 4);
            }
            return true;
        }
        if (isWalkable(enemyX[index] + 1, enemyY[index]) && isWalkable(enemyX[index] + 1, enemyY[index] + 1) && !isNearBomb(enemyX[index] + 1, enemyY[index] + 1)) {
            if (move) {
                stepEnemy(index, 4);
                stepEnemy(index, 2);
            }
            return true;
        }
        if (isWalkable(enemyX[index], enemyY[index] + 1) && isWalkable(enemyX[index] + 1, enemyY[index] + 1) && !isNearBomb(enemyX[index] + 1, enemyY[index] + 1)) {
            if (move) {
                stepEnemy(index, 2);
                stepEnemy(index, 4);
            }
            return true;
        }
        if (isWalkable(enemyX[index] - 1, enemyY[index]) && isWalkable(enemyX[index] - 1, enemyY[index] - 1) && !isNearBomb(enemyX[index] - 1, enemyY[index] - 1)) {
            if (move) {
                stepEnemy(index, 3);
                stepEnemy(index, 1);
            }
            return true;
        }
        if (isWalkable(enemyX[index], enemyY[index] - 1) && isWalkable(enemyX[index] - 1, enemyY[index] - 1) && !isNearBomb(enemyX[index] - 1, enemyY[index] - 1)) {
            if (move) {
                stepEnemy(index, 1);
                stepEnemy(index, 3);
            }
            return true;
        }
        if (isWalkable(enemyX[index] - 1, enemyY[index]) && isWalkable(enemyX[index] - 1, enemyY[index] + 1) && !isNearBomb(enemyX[index] - 1, enemyY[index] + 1)) {
            if (move) {
                stepEnemy(index, 3);
                stepEnemy(index, 2);
            }
            return true;
        }
        if (isWalkable(enemyX[index], enemyY[index] + 1) && isWalkable(enemyX[index] - 1, enemyY[index] + 1) && !isNearBomb(enemyX[index] - 1, enemyY[index] + 1)) {
            if (move) {
                stepEnemy(index, 2);
                stepEnemy(index, 3);
            }
            return true;
        }
    return false;
    }

    protected byte indexToType(int index) {
        // Enemy slot i owns bomb type TYPE_10 + i; any other index gives TYPE_NONE, which stops
        // updateEnemyAi from placing bombs.
        switch (index) {
            case 0: return TYPE_10;
            case 1: return TYPE_11;
            case 2: return TYPE_12;
            case 3: return TYPE_13;
            case 4: return TYPE_14;
            case 5: return TYPE_15;
            case 6: return TYPE_16;
            case 7: return TYPE_17;
            case 8: return TYPE_18;
            case 9: return TYPE_19;
        }
    return TYPE_NONE;
    }

    protected int typeToIndex(byte type) {
        // Inverse of indexToType; every other type, TYPE_BOMB included, gives -1.
        switch (type) {
            case TYPE_10: return 0;
            case TYPE_11: return 1;
            case TYPE_12: return 2;
            case TYPE_13: return 3;
            case TYPE_14: return 4;
            case TYPE_15: return 5;
            case TYPE_16: return 6;
            case TYPE_17: return 7;
            case TYPE_18: return 8;
            case TYPE_19: return 9;
        }
    return -1;
    }
    
    protected byte chooseEnemyDir(int index) {
        int x = enemyX[index];
        int y = enemyY[index];

        // The monster heads for the player along one axis. When both axes differ, the parity of a
        // random draw picks one; when one matches, it moves along the other.
        if (x < playerX) {
            if (y < playerY) {
                //2: down, 4: right
                if (MathUtils.randomInRange(0, 10) % 2 == 0) {
                    return 2;
                } else {
                    return 4;
                }
            } else if (y > playerY) {
                //1: up, 4: right
                if (MathUtils.randomInRange(0, 10) % 2 == 0) {
                    return 1;
                } else {
                    return 4;
                }
            } else {
                //4: right
                return 4;
            }
        } else if (x > playerX) {
            if (y < playerY) {
                //2: down, 3: left
                if (MathUtils.randomInRange(0, 10) % 2 == 0) {
                    return 2;
                } else {
                    return 3;
                }
            } else if (y > playerY) {
                //1: up, 3: left
                if (MathUtils.randomInRange(0, 10) % 2 == 0) {
                    return 1;
                } else {
                    return 3;
                }
            } else {
                //3: left
                return 3;
            }
        } else {
            // Same column: only a vertical move is returned.
            if (y < playerY) {
                //2: down
                return 2;
            } else if (y > playerY) {
               //1: up
               return 1;
            }
        }
    // 0 means the monster stands on the player's cell; moveEnemyDir refuses it.
    return 0;
    }
    
    protected int absDiff(int a, int b) {
        return Math.abs(a - b);
    }

    protected void updateEnemyAi(int index) {
        if (demoMode) {
            return;
        }
        
        // Chase step: a random draw below the aggression triggers one step toward the player.
        if (MathUtils.randomInRange(0, 200) < enemyAggro[index]) {
            moveEnemyDir(index, chooseEnemyDir(index));
        }
        
        // In-line test: the player is in the monster's column at most 3 rows away, or in its row
        // at most 3 columns away.
        if (MathUtils.randomInRange(0, 300) < enemyAggro[index] && ((enemyX[index] == playerX && absDiff(enemyY[index], playerY) <= 3) || (enemyY[index] == playerY && absDiff(enemyX[index], playerX) <= 3))) {
            // In line with the player: drop a bomb and try to get away.
            if (indexToType(index) > 0 && hasFreePath(index, false) && addBomb(enemyX[index], enemyY[index], indexToType(index),0) && !hasFreePath(index, true)) {
                // In line with the player: bomb only if the slot has a bomb type, the probe finds
                // an escape and addBomb succeeds; the escape is then taken, and if it fails one
                // step toward the player is tried instead.
                moveEnemyDir(index, chooseEnemyDir(index));
            }
        } else if (MathUtils.randomInRange(0, 100) < enemyAggro[index] && indexToType(index) > 0 && hasFreePath(index, false) && addBomb(enemyX[index], enemyY[index], indexToType(index),0) && !hasFreePath(index, true)) {
            // Out of line, a lower random bound (0 to 100) gives a chance to bomb anyway under the
            // same conditions.
            moveEnemyDir(index, chooseEnemyDir(index));
        }

        // Each monster's update requests its own repaint.
        repaint();
    }

    /**
     * Only the first enemyCount slots are searched, so cleared slots at -1 never match.
     */
    protected boolean isEnemyAt(int x, int y) {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyX[i] == x && enemyY[i] == y) {
                return true;
            }
        }
    return false;
    }
    
    protected boolean isBombAt(int x, int y) {
        for (int i = 0; i < bombCount; i++) {
            if (bombX[i] == x && bombY[i] == y) {
                return true;
            }
        }
    return false;
    }

    protected boolean isPlayerAt(int x, int y) {
        if (playerX == x && playerY == y) {
            return true;
        }
    return false;
    }

    // Check if player can move.
    protected boolean canPlayerMove(int dx, int dy) {
        // The target cell must be on the map, free of figures and bombs, and floor or a pickup.
        int tx = playerX + dx;
        int ty = playerY + dy;

        // Bounds come first so the tiles lookup below stays in range.
        if (tx < 0 || tx > mapWidth - 1 || ty < 0 || ty > mapHeight - 1) {
            return false;
        }

        if (isEnemyAt(tx, ty) || isBombAt(tx, ty) || isPlayerAt(tx, ty)) {
            return false;
        }

        // Codes 1 to 100 are solid; 0 and pickups above 100 can be entered.
        if(tiles[playerX + dx][playerY + dy] != 0 && tiles[playerX + dx][playerY + dy] <= 100) {
            return false;
        }
    return true;
    }

    // Check if a cell can be entered.
    protected boolean isWalkable(int x, int y) {
        // Same rules as canPlayerMove for an absolute cell; out-of-map cells are never walkable,
        // which keeps neighbour lookups in range.
        if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1) {
            return false;
        }

        if (isEnemyAt(x, y) || isBombAt(x, y) || isPlayerAt(x, y)) {
            return false;
        }

        // Block codes 2, 3 and 4 are in the solid range.
        if(tiles[x][y] != 0 && tiles[x][y] <= 100) {
            return false;
        }
    return true;
    }

    // Move a kicked bomb, wrapping around the map edges.
    protected boolean moveBomb(int x, int y, int bombIdx) {
        //Checking map boundaries.
        if (x < 0) {
            // Edges wrap: on an 18-wide map a bomb at x 17 kicked right arrives at x 0, and one at
            // x 0 kicked left at x 17.
            x = mapWidth - 1;
        }
        if (x > mapWidth - 1) {
            x = 0;
        }
        if (y < 0) {
            y = mapHeight - 1;
        }
        if (y > mapHeight - 1) {
            y = 0;
        }

        // A figure or another bomb stops the slide.
        if (isEnemyAt(x, y) || isBombAt(x, y) || isPlayerAt(x, y)) {
            return false;
        }

        // Solid tiles stop it too; pickup cells let it pass.
        if (tiles[x][y] != 0 && tiles[x][y] <= 100) {
            return false;
        }

        // Only the position changes; the flame mask is built later from this cell when the bomb
        // explodes.
        bombX[bombIdx] = x;
        bombY[bombIdx] = y;

        return true;
    }

    protected boolean tryUseItem(byte type) {
        // Finds any live bomb of this owner. If there is one, another bomb needs an extra-bomb
        // charge (slot 2), which is spent; with none the owner may place freely.
        for (int i = 0; i < bombCount; i++) {
            if (bombType[i] == type) {
                if (type == TYPE_BOMB) {
                    if (playerItems[2] > 0) {
                        playerItems[2]--;
                        return true;
                    }
                } else {
                    if (typeToIndex(type) >= 0 && enemyItems[typeToIndex(type)][2] > 0) {
                        enemyItems[typeToIndex(type)][2]--;
                        return true;
                    }
                }
                return false;
            }
        }
    // No bomb of this owner is live, so the first bomb costs no charge.
    return true;
    }
    
    /**
     * Returns the flame range for a new bomb and spends the charge that grants it. A PICKUP_102
     * charge gives the larger map side, 18 on an 18x18 map. A PICKUP_101 charge gives 4, and no
     * charge gives 2. PICKUP_102 is checked first, so it is spent before PICKUP_101.
     */
    protected int takeBombRange(byte type) {
        if (type == TYPE_BOMB) {
            if (playerItems[1] > 0) {
                playerItems[1]--;
                return MathUtils.max(mapWidth, mapHeight);
            } else if (playerItems[0] > 0) {
                playerItems[0]--;
                return 4;
            }
        } else {
          if (typeToIndex(type) >= 0 && enemyItems[typeToIndex(type)][1] > 0) {
            enemyItems[typeToIndex(type)][1]--;
            return MathUtils.max(mapWidth, mapHeight);
          } else if (typeToIndex(type) >= 0 && enemyItems[typeToIndex(type)][0] > 0) {
            enemyItems[typeToIndex(type)][0]--;
            return 4;
          }
    }
    return 2;
    }

    protected boolean addBomb(int x, int y, byte type, int dir) {
        //Try to decrement the maximum number of bomb.
        if (!tryUseItem(type)) {
            // tryUseItem may already have spent an extra-bomb charge when the effect-4 check below
            // refuses the bomb.
            return false;
        }

        // Item effect 4 blocks placing bombs.
        if (type == TYPE_BOMB) {
          // Random effect 4 stops its holder from placing bombs.
          if (playerItems[8] == 4) {
            return false;
          }
        } else {
          if (enemyItems[typeToIndex(type)][8] == 4) {
            return false;
          }
        }

        // The new bomb goes into the next free slot, bombCount.
        bombX[bombCount] = x;
        bombY[bombCount] = y;
        bombTime[bombCount] = System.currentTimeMillis();
        bombStep[bombCount] = 0;
        // The range charge is taken only here, after every refusal above, so a refused bomb keeps
        // its range charges.
        bombRange[bombCount] = takeBombRange(type);
        bombType[bombCount] = type;
        bombExploding[bombCount] = false;
        bombDone[bombCount] = false;
        bombDir[bombCount] = dir;

        // The slot may hold flames of an earlier bomb, so its mask is cleared before use.
        for (int mx = 0; mx < mapWidth; ++mx)
        {
          for (int my = 0; my < mapHeight; ++my)
          {
            bombCells[bombCount][mx][my] = 0;
          }
        }
        ++bombCount;

        // Shows the new bomb without waiting for the end of the pass.
        repaint();
    return true;
    }

    protected void removeBomb(int index) {
        // Shifts later bombs down one slot with their flame masks, keeping slots 0 to bombCount -
        // 1 filled.
        for (int j = index; j < bombCount - 1; ++j) {
            bombX[j] = bombX[j + 1];
            bombY[j] = bombY[j + 1];
            bombTime[j] = bombTime[j + 1];
            bombStep[j] = bombStep[j + 1];
            bombRange[j] = bombRange[j + 1];
            bombType[j] = bombType[j + 1];
            bombExploding[j] = bombExploding[j + 1];
            bombDone[j] = bombDone[j + 1];
            bombDir[j] = bombDir[j + 1];
            for (int cx = 0; cx < mapWidth; cx++) {
                for (int cy = 0; cy < mapHeight; cy++) {
                    bombCells[j][cx][cy] = bombCells[j + 1][cx][cy];
                }
            }
        }

        // The freed last slot gets the empty values, including bombTime 0, which drawBomb skips.
        bombX[bombCount - 1] = 0;
        bombY[bombCount - 1] = 0;
        bombTime[bombCount - 1] = 0;
        bombStep[bombCount - 1] = 0;
        bombRange[bombCount - 1] = 0;
        bombType[bombCount - 1] = 0;
        bombExploding[bombCount - 1] = false;
        bombDone[bombCount - 1] = false;
        bombDir[bombCount - 1] = 0;
        for (int cx = 0; cx < mapWidth; cx++) {
          for (int cy = 0; cy < mapHeight; cy++) {
            bombCells[bombCount - 1][cx][cy] = 0;
          }
        }
        
        --bombCount;
    }

    protected void updateExplosions() {
        if (demoMode) {
          return;
        }

            // Each tick re-marks the flames of every exploding bomb for distances 0 to bombStep in
            // the four directions.
            for (int i = 0; i < bombCount; i++) {
                    if (bombExploding[i]) {
                        // Cleared first; it is set again only if some arm reaches the full current
                        // radius.
                        bombExploding[i] = false;

                          // Once an arm meets a cell canExplodeAt refuses (map edge or a solid
                          // tile other than 3), it stops for the rest of this tick.
                          boolean flag_up = true;
                          boolean flag_down = true;
                          boolean flag_left = true;
                          boolean flag_right = true;
            
                        // Example, range 4: ticks mark radius 0, then 1, then 2, and at that third
                        // tick bombStep reaches 3 and the bomb is done; the next tick marks radius
                        // 3, the flames reaching 3 cells out.
                        for(int j=0;j<bombStep[i]+1;j++) {
                            // Check up cells from the bomb.
                            if (canExplodeAt(bombX[i], bombY[i] - j) && flag_up) {
                                // The bomb's own cell is marked on every tick because j starts at
                                // 0.
                                bombCells[i][bombX[i]][bombY[i] - j] = 1;
                                if (!demoMode) {
                                    // Flamed cells become floor, removing breakable tile 3 and any
                                    // pickup; clearMapCell then finds nothing above 100 left to
                                    // clear.
                                    tiles[bombX[i]][bombY[i] - j] = 0;
                                    clearMapCell(bombX[i], bombY[i] - j);
                                    // Reaching the current radius keeps the bomb exploding for the
                                    // next tick.
                                    if (j == bombStep[i]) {
                                      bombExploding[i] = true;
                                    }
                                }
                            } else {
                                flag_up = false;
                            }
                            // Check down cells from the bomb.
                            if (canExplodeAt(bombX[i], bombY[i] + j) && flag_down) {
                                bombCells[i][bombX[i]][bombY[i] + j] = 1;
                                if (!demoMode) {
                                    tiles[bombX[i]][bombY[i] + j] = 0;
                                    clearMapCell(bombX[i], bombY[i] + j);
                                    if (j == bombStep[i]) {
                                        bombExploding[i] = true;
                                    }
                                }
                            } else {
                                flag_down = false;
                            }
                            // Check left cells from the bomb.
                            if (canExplodeAt(bombX[i] - j, bombY[i]) && flag_left) {
                                bombCells[i][bombX[i] - j][bombY[i]] = 1;
                                if (!demoMode) {
                                    tiles[bombX[i] - j][bombY[i]] = 0;
                                    clearMapCell(bombX[i] - j, bombY[i]);
                                    if (j == bombStep[i]) {
                                        bombExploding[i] = true;
                                    }
                                }
                            } else {
                                flag_left = false;
                            }
                            // Check right cells from the bomb.
                            if (canExplodeAt(bombX[i] + j, bombY[i]) && flag_right) {
                                bombCells[i][bombX[i] + j][bombY[i]] = 1;
                                if (!demoMode) {
                                    tiles[bombX[i] + j][bombY[i]] = 0;
                                    clearMapCell(bombX[i] + j, bombY[i]);
                                    if (j == bombStep[i]) {
                                        bombExploding[i] = true;
                                    }
                                }
                            } else {
                                flag_right = false;
                            }
                        }

                        // The radius stops at bombRange - 1; with range 2 the flames reach one
                        // cell beyond the bomb.
                        if (bombStep[i] < bombRange[i] - 1) {
                          ++bombStep[i];
                        }
                        // Update explosion timer.
                        if (!bombExploding[i] || bombStep[i] >= bombRange[i] - 1) {
                            // Explosion is finishing.
                            if (!bombDone[i]) {
                              // bombTime is reset once, when the flames finish, so run removes the
                              // bomb 500 ms later; the finished bomb keeps re-marking while
                              // bombExploding stays set.
                              bombTime[i] = System.currentTimeMillis();
                            }
                            bombDone[i] = true;
                        }
                    }
            }
    }

    /**
     * Moves a kicked bomb one cell per tick. Its fuse keeps counting from placement, but it starts
     * exploding only once it has stopped.
     */
    protected void updateBombWalker(int index) {
        if (demoMode) {
          return;
        }

        // Move a kicked bomb.
        if(!bombExploding[index] && !bombDone[index])
        {
          // A refused move stops the bomb for good by clearing bombDir.
          switch(bombDir[index])
          {
              case 0:
              break;
              case 1: // Up.
              if(!moveBomb(bombX[index], bombY[index] - 1, index)) bombDir[index] = 0;
          break;
                  case 2: // Down.
                  if(!moveBomb(bombX[index], bombY[index] + 1, index)) bombDir[index] = 0;
              break;
          case 3: // Left.
              if(!moveBomb(bombX[index] - 1, bombY[index], index)) bombDir[index] = 0;
          break;
                  case 4: // Right.
                  if(!moveBomb(bombX[index] + 1, bombY[index], index)) bombDir[index] = 0;
                  break;
          }
        }
    }

    /**
     * True when any live bomb's flames cover the cell.
     */
    protected boolean isExplosionAt(int x, int y) {
        for (int i = 0; i < bombCount; i++) {
            if (bombCells[i][x][y] == 1) {
              return true;
            }
        }
    return false;
    }

    /**
     * True for any bomb in the same column at most 3 rows away, or in the same row at most 3
     * columns away. Monsters use this to avoid stepping into a bomb's line.
     */
    protected boolean isNearBomb(int x, int y) {
        for (int i = 0; i < bombCount; i++) {
            if ((bombX[i] == x && absDiff(bombY[i], y) <= 3) || ((bombY[i] == y && absDiff(bombX[i], x) <= 3))) {
                return true;
            }
        }
    return false;
    }

    /**
     * Returns the first bomb on the cell, or -1.
     */
    protected int findBombAt(int x, int y) {
        for (int i = 0; i < bombCount; i++) {
            if (bombX[i] == x && bombY[i] == y) {
                return i;
            }
        }
    return -1;
    }
    
    /**
     * Off-map cells stop a flame arm.
     */
    protected boolean canExplodeAt(int x, int y) {
        if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1) {
            return false;
        }

        // Flames pass floor, breakable tile 3 and pickups; codes 1, 2, 4 and 5 to 100 stop them.
        if(tiles[x][y] != 0 && tiles[x][y] <= 100 && tiles[x][y] != 3) {
            return false;
        }
    return true;
    }

    /**
     * Places a pickup code on a cell.
     */
    protected void setMapCell(int type, int x, int y) {
        if (!demoMode) {
            // In play, only empty floor with no figure or bomb takes a pickup, so an occupied or
            // solid cell is skipped.
            if (tiles[x][y] != 0) {
                return;
            }
            if (isEnemyAt(x, y) || isBombAt(x, y) || isPlayerAt(x, y)) {
                return;
            }
            tiles[x][y] = (byte)type;
        } else {
            // The demo branch stores the given type plus 100.
            tiles[x][y] = (byte)(type + 100);
        }
    }

    protected boolean clearMapCell(int x, int y) {
        // Erases a pickup and reports whether one was there; floor and solid cells are untouched.
        if (tiles[x][y] > 100) {
            tiles[x][y] = 0;
            return true;
	}
    return false;
    }

    /**
     * Ends the player's random effect: restores base speed and fuse and stops auto-walk. The speed
     * gained from PICKUP_104 is lost too, since playerMoveDelay returns to its base value.
     */
    protected void resetTimers()
    {
      playerMoveDelay = baseMoveDelay;
      bombDelay = baseBombDelay;
      playerAutoMove = false;
  
      effectStartTime = 0;
    }

    /**
     * Called after each player step. Returns true when the new cell held a pickup, which is then
     * applied and erased.
     */
    protected boolean collectPickup() {
        if (demoMode) {
            return false;
        }

        int x = playerX;
        int y = playerY;

        // Every pickup plays the fire sound and scores 10 points, even when its effect is refused
        // below.
        if (tiles[x][y] > 100) {
            playSound(1); // play sound
            score = score + 10;

            switch (tiles[x][y]) {
                case PICKUP_101:
                // Slots 0 to 2 stop at 8 charges and cannot grow under random effect 6. Example: 7
                // range charges become 8, and later PICKUP_101s are used up with no gain.
                if (playerItems[8] != 6 && playerItems[tiles[x][y] - PICKUP_101] < 8) {
                    playerItems[tiles[x][y] - PICKUP_101]++;
                }
                break;

                case PICKUP_102:
                if (playerItems[8] != 6 && playerItems[tiles[x][y] - PICKUP_101] < 8) {
                    playerItems[tiles[x][y] - PICKUP_101]++;
                }
                break;

                case PICKUP_103:
                if (playerItems[8] != 6 && playerItems[tiles[x][y] - PICKUP_101] < 8) {
                  playerItems[tiles[x][y] - PICKUP_101]++;
                }
                break;
                
                case PICKUP_104:
                // Speed steps of 20 ms down to 60: 200, 180, ..., 80, 60.
                if (playerMoveDelay > 60) {
                    playerMoveDelay -= 20;
                }
                break;
                
                case PICKUP_105:
                // Kick charges have no cap.
                playerItems[tiles[x][y] - PICKUP_101]++;
                break;
                
                case PICKUP_106:
                playerItems[tiles[x][y] - PICKUP_101]++;
                break;
                
                case PICKUP_107:
                // Sets the shield and starts its 12-second timer; a second shield restarts the
                // timer.
                playerItems[tiles[x][y] - PICKUP_101] = 1;
                        
                shieldStartTime = System.currentTimeMillis();
                break;
                
                case PICKUP_108:
                // Gives teleport (1) or jump (2), which GAME_A uses.
                playerItems[tiles[x][y] - PICKUP_101] = MathUtils.randomInRange(1, 2);
                
                eggStartTime = System.currentTimeMillis();
                break;
                
                case PICKUP_109:
                // Any earlier random effect is undone first, then a new one from 1 to 9 is drawn.
                resetTimers();
                playerItems[tiles[x][y] - PICKUP_101] = MathUtils.randomInRange(1, 9);
                // Effects applied here: 1 slow, 2 fast, 6 clears bomb charges, 7 auto-walk, 8
                // short fuse, 9 long fuse. Effects 3, 4 and 5 are read elsewhere from slot 8.
                switch (playerItems[tiles[x][y] - PICKUP_101]) {
                  case 1:
                    playerMoveDelay = 400;
                  break;
                  case 2:
                    playerMoveDelay = 50;
                  break;
                  case 6:
                    // Reset bombs for the player.
                    playerItems[0] = 0;
                    playerItems[1] = 0;
                    playerItems[2] = 0;
                  break;
                  case 7:
                    playerAutoMove = true;
                  break;
                  case 8:
                    bombDelay = 1000;
                  break;
                  case 9:
                    bombDelay = 6000;
                  break;
                }

                effectStartTime = System.currentTimeMillis();
                break;
            }

            // The cell becomes floor whatever the pickup did.
            tiles[x][y] = 0;

            return true;
        }
    return false;
    }

    /**
     * Applies whatever pickup lies under each enemy.
     */
    protected void updateAllEnemyCells() {
        for (int i = 0; i < enemyCount; i++) {
            applyEnemyPickup(i);
        }
    }

    /**
     * Ends an enemy's random effect as resetTimers does for the player, restoring the default
     * speed and fuse.
     */
    protected void resetEnemyTimers(int index)
    {
      enemyMoveDelays[index] = enemyMoveDelay;
      enemyBombDelays[index] = enemyBombDelay;

      enemyAutoMove[index] = false;

      enemyEffectTime[index] = 0;
    }

    /**
     * Same pickup rules as collectPickup for an enemy, without sound or score.
     */
    protected void applyEnemyPickup(int index) {
        if (demoMode) {
            return;
        }
  
        int x = enemyX[index];
        int y = enemyY[index];

        // Only pickup codes above 100 count; the cell is cleared afterwards.
        if (tiles[x][y] > 100) {
            switch (tiles[x][y]) {
                case PICKUP_101:
                    if (enemyItems[index][8] != 6 && enemyItems[index][tiles[x][y] - PICKUP_101] < 8) {
                        enemyItems[index][tiles[x][y] - PICKUP_101]++;
                    }
                break;
                
                case PICKUP_102:
                    if (enemyItems[index][8] != 6 && enemyItems[index][tiles[x][y] - PICKUP_101] < 8) {
                        enemyItems[index][tiles[x][y] - PICKUP_101]++;
                    }
                break;
                
                case PICKUP_103:
                    if (enemyItems[index][8] != 6 && enemyItems[index][tiles[x][y] - PICKUP_101] < 8) {
                        enemyItems[index][tiles[x][y] - PICKUP_101]++;
                    }
                break;
                
                case PICKUP_104:
                    if (enemyMoveDelays[index] > 60) {
                        enemyMoveDelays[index] -= 20;
                }
                break;
          
                case PICKUP_105:
                    enemyItems[index][tiles[x][y] - PICKUP_101]++;
                break;
          
                case PICKUP_106:
                    enemyItems[index][tiles[x][y] - PICKUP_101]++;
                break;
          
                case PICKUP_107:
                    enemyItems[index][tiles[x][y] - PICKUP_101] = 1;
        
                    enemyShieldTime[index] = System.currentTimeMillis();
                break;
                
                case PICKUP_108:
                    enemyItems[index][tiles[x][y] - PICKUP_101] = MathUtils.randomInRange(1, 2);
            
                    enemyEggTime[index] = System.currentTimeMillis();
                break;
            
                case PICKUP_109:
                    resetEnemyTimers(index);
                    enemyItems[index][tiles[x][y] - PICKUP_101] = MathUtils.randomInRange(1, 9);
                switch (enemyItems[index][tiles[x][y] - PICKUP_101]) {
                  case 1:
                    enemyMoveDelays[index] = 400;
                  break;
                  case 2:
                    enemyMoveDelays[index] = 50;
                  break;
                  case 6:
                    // Reset bombs for the enemy.
                    enemyItems[index][0] = 0;
                    enemyItems[index][1] = 0;
                    enemyItems[index][2] = 0;
                  break;
                  case 7:
                    enemyAutoMove[index] = true;
                  break;
                  case 8:
                    enemyBombDelays[index] = 1000;
                  break;
                  case 9:
                    enemyBombDelays[index] = 6000;
                  break;
                }

                enemyEffectTime[index] = System.currentTimeMillis();
                break;
            }

            tiles[x][y] = 0;
        }
    }

    /**
     * Valid only for PICKUP_101 to PICKUP_109; any other code indexes outside the nine slots.
     */
    protected int getPlayerItem(byte type) {
        return playerItems[type - PICKUP_101];
    }

    protected int getEnemyItem(int index, byte type) {
        return enemyItems[index][type - PICKUP_101];
    }

    // Expire player bonuses.
    protected void expirePlayerItem(byte type) {
        // Player.
        switch (type) {
            case PICKUP_107:
                // The shield holds 1, so one decrement 12 s after pickup ends it.
                if (getPlayerItem(type) > 0) {
                    // 12 sec.
                    if (System.currentTimeMillis() - shieldStartTime > 12000) {
                        playerItems[type - PICKUP_101]--;
                    }
                }
            break;

            case PICKUP_108:
                if (getPlayerItem(type) > 0) {
                    // 12 sec.
                    if (System.currentTimeMillis() - eggStartTime > 12000) {
                        // Expiry also ends any jump.
                        playerItems[type - PICKUP_101] = 0;

                        playerOffsetY = 0;
                        jumpStartTime = 0;
                    }
                    // A jump lasts at least 500 ms and goes on while the cell is in flames, so a
                    // player who jumps into an explosion lands only once the flames are gone.
                    if (System.currentTimeMillis() - jumpStartTime > 500) {
                        if(playerOffsetY != 0)
                                if(!isExplosionAt(playerX, playerY)) playerOffsetY = 0;
                    }
                }
            break;
            
            case PICKUP_109:
                if (getPlayerItem(type) > 0) {
                    // 12 sec.
                    if (System.currentTimeMillis() - effectStartTime > 12000) {
                        // Expiry of the random effect restores the normal speed and fuse through
                        // resetTimers.
                        playerItems[type - PICKUP_101] = 0;
          
                        resetTimers();
                    }
                }
            break;
        }
    }

    //Expire monster bonuses.
    protected void expireEnemyItems(byte type) {
      // Same expiry rules as expirePlayerItem, run for each live enemy with its own timers.
      switch (type)
      {
        case PICKUP_107:
          // The loop stops at enemyCount, so empty slots are skipped.
          for (int i = 0; i < enemyCount; i++)
          { 
                  if (getEnemyItem(i, type) > 0) 
                  {   
                          // 12 sec.
                          if (System.currentTimeMillis() - enemyShieldTime[i] > 12000) 
                          {
                                  enemyItems[i][type - PICKUP_101]--;
                          }
                  }
          }
        break;
          
        case PICKUP_108:
          for (int i = 0; i < enemyCount; i++) 
          { 
                  if(getEnemyItem(i, type) > 0) 
                  {
                          // 12 sec.
                          if(System.currentTimeMillis() - enemyEggTime[i] > 12000) 
                          {   
                                  enemyItems[i][type - PICKUP_101]=0;

                                  enemyOffsetY[i]=0;
                                  enemyJumpTime[i] = 0;
                          }
                          if(System.currentTimeMillis() - enemyJumpTime[i] > 500) 
                          {
                                  if(enemyOffsetY[i] != 0) 
                                  {
                                          if(!isExplosionAt(enemyX[i], enemyY[i])) enemyOffsetY[i] = 0;
                                  }
                          }
                  }
          }
        break;

        case PICKUP_109:
          for (int i = 0; i < enemyCount; i++) {
            if(getEnemyItem(i, type) > 0) {
              // 12 sec.     
              if(System.currentTimeMillis() - enemyEffectTime[i] > 12000) {
                enemyItems[i][type - PICKUP_101] = 0;
                        
                resetEnemyTimers(i);
              }
            }
          }
        break;
      }
    }

    protected void scatterPickups(int index) {
        // A draw below 80 lets pickups drop.
        if (MathUtils.randomInRange(1, 100) < 80) {
            // Search for in-bomb-cells positions.
            int[] xPositions = new int[mapWidth + mapHeight];
            // A bomb's flames lie on its own row and column, at most mapWidth + mapHeight - 1
            // cells, so these arrays hold every flame cell.
            int[] yPositions = new int[mapWidth + mapHeight];
            int size = 0;

            // The bombCells mask has not been cleared yet, since run calls this before removeBomb.
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (bombCells[index][x][y] == 1) {
                        xPositions[size] = x;
                        yPositions[size] = y;
                        size++;
                    }
                }
            }

            // Drop new bonus items.
            if (size > 0) {
                int[] positions = new int[size];
                // Drops up to size - 1 pickups on random flame cells; cells may repeat and
                // setMapCell skips occupied ones. Example: 5 flame cells allow up to 4 drops.
                int count = MathUtils.randomInRange(0, size - 1);
                for (int i = 0; i < count; ++i) {
                    positions[i] = MathUtils.randomInRange(0, size - 1);
                    // The pickup code is drawn from PICKUP_101 to PICKUP_109; flamed cells are
                    // already floor, so most drops land.
                    setMapCell(MathUtils.randomInRange(PICKUP_101, PICKUP_109), xPositions[positions[i]], yPositions[positions[i]]);
                }
            }
        }
    }

    /**
     * Flag 0 switches every sound on or off.
     */
    public boolean checkFlag(int flag) {
        return midlet.isEnabled(flag);
    }
    
    // Load sounds.
    public void loadSounds() {
        // Sounds are built only when flag 0 is on; otherwise playSound and stopSounds do nothing
        // either.
        if (checkFlag(0)) {
            // Fixed sizes: one read call fills at most this many bytes, and a shorter resource
            // leaves the rest zero. Only IOException is caught, so a missing resource, which makes
            // getResourceAsStream return null, ends the method with a NullPointerException.
            boomSoundData = new byte[21];
            fireSoundData = new byte[16];
            passSoundData = new byte[44];
            overSoundData = new byte[30];
            try {
                InputStream input = this.getClass().getResourceAsStream("/boom.ott");
                input.read(boomSoundData);
                input.close();
                input = this.getClass().getResourceAsStream("/fire.ott");
                input.read(fireSoundData);
                input.close();
                input = this.getClass().getResourceAsStream("/pass.ott");
                input.read(passSoundData);
                input.close();
                input = this.getClass().getResourceAsStream("/over.ott");
                input.read(overSoundData);
                input.close();
            } catch (IOException e) {}
            
            // The buffers are wrapped as tone data, and each gain is set to 255.
            boomSound = new Sound(boomSoundData, Sound.FORMAT_TONE);
            fireSound = new Sound(fireSoundData, Sound.FORMAT_TONE);
            passSound = new Sound(passSoundData, Sound.FORMAT_TONE);
            overSound = new Sound(overSoundData, Sound.FORMAT_TONE);
            boomSound.setGain(255);
            fireSound.setGain(255);
            passSound.setGain(255);
            overSound.setGain(255);
            // Marked once, so playSound does not load the sounds again.
            soundsLoaded = true;
        }
    }
    
    // Play sounds.
    public void playSound(int no) {
        // Loads the sounds on first use, stops whatever plays, then plays one: 0 explosion, 1 fire
        // and pickup, 2 player hit, 3 leaving. Other numbers only stop sound.
        if (checkFlag(0)) {
            if (!soundsLoaded) {
                loadSounds();
            }
            // Stopping first keeps a single sound playing at a time.
            stopSounds();
            switch (no) {
                case 0: boomSound.play(1); break;
                case 1: fireSound.play(1); break;
                case 2: passSound.play(1); break;
                case 3: overSound.play(1); break;
            }
        }
    }


    // Stop sounds.
    public void stopSounds() {
        // Stops all four sounds; with flag 0 off nothing is touched, since the Sound objects were
        // never built.
        if (checkFlag(0)) {
            boomSound.stop();
            fireSound.stop();
            passSound.stop();
            overSound.stop();
        }
    }
}

/*
 * Runs the game's front end on one full-screen canvas: a splash with a progress bar, a title
 * screen, a looping menu, a settings page, a high-score table and an about page. The state field
 * selects the screen, and both paint and keyPressed switch on it. A SplashThread raises splashTick
 * every 500 ms and repaints, then moves state to the intro; any key then opens the menu, whose
 * left soft key copies menuIndex into state. High scores, option toggles and the player's name and
 * message live in static fields. loadScores and saveScores move them to and from one record in an
 * RMS record store, and insertScore ranks new scores into the table.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Extends the Nokia FullCanvas, so the whole screen is drawn here, soft-key area included, and the
 * soft keys arrive as raw key codes in keyPressed.
 */
public class GameCanvas extends FullCanvas
{
  
    public BBManMIDlet midlet;
    public InfoForm infoForm;
    /**
     * The current screen, read by both paint and keyPressed. The constructor sets it to
     * loadingState before the splash starts.
     */
    public short state = 0;
    /**
     * Values 0 to 3 double as menu positions, because the menu's left soft key assigns menuIndex
     * straight to state: 0 opens play, 1 settings, 2 scores and 3 help.
     */
    public final short playItem = 0;
    public final short settingsState = 1;
    public final short scoresState = 2;
    public final short helpState = 3;
    public final short aboutState = 4;
    public final short loadingState = 5;
    public final short nameEntryState = 6;
    public final short menuState = 7;
    public final short introState = 8;
    public final short soundOption = 1;
    public final short advancedOption = 2;
    public final short vibrateOption = 3;
    public final short creditsOption = 4;
    /**
     * Tick limit for the splash; SplashThread stops at this count, so the splash lasts about 5 ×
     * 500 ms = 2.5 s.
     */
    public final short loadingTicks = 5;
    public final short bombItem = 6;
    public final short spareItem = 7;
    public final short exitItem = 8;
   
    /**
     * Selects the smaller title image, bar size, box geometry and fonts throughout the class;
     * setFontStyle also downgrades style and size when it is set.
     */
    boolean smallScreen = false;
    public final int textAnchor = Graphics.HCENTER | Graphics.TOP;
   
    public final int rowHeight = 20;
    //Splash
  
    private boolean splashDone = false;
    /**
     * Splash step from 0 up to loadingTicks, written by SplashThread and read by paint: 0 draws
     * the logo, 1 to 4 each fill another quarter of the bar, and higher values draw nothing.
     */
    private int splashTick = 0;
    /**
     * Volatile because the splash thread clears this reference itself when it finishes.
     */
    private volatile SplashThread splashThread = null;
    /** Width of the progress bar during splash, in pixels. */
    private int barWidth;
    private int barHeight;
    /**
     * Top of the progress bar. It is computed only while drawing tick 0, from the logo height, and
     * reused for ticks 1 to 4.
     */
    private int barY;
    
    
    /**
     * Number of menu rows that are drawn and cycled through by up and down.
     */
    private static final short MENU_COUNT = 4;
    
    /**
     * Static, so the highlighted menu row carries over to any later GameCanvas instance.
     */
    private static short menuIndex = 0;
    /** Selected set-up option. */
    private short optionIndex = 0;
    private static final short FIRST_ITEM = 1;

    /**
     * One flag per setting. Its length bounds the settings rows drawn, the rows the cursor can
     * reach and the booleans written to the score record.
     */
    private static boolean[] optionToggles = new boolean[1];

    /**
     * Canvas size, captured once in the constructor and used for all layout.
     */
    private int screenHeight;
    private int screenWidth;
    
    private Image logoImage;
    private Image restartImage;
    private Image selectImage;
    private Image leaveImage;
    private Image uploadImage;
    private Image titleImage;
    private Image bombImage;
    
    private String[] menuItems = {
        "遊戲開始",
        "系統設定",
        "分數排行","遊戲說明", "關於"
    };
    
    private String[] optionItems = {
        "聲音","進階","振動"
    };
    
    //Score
    private static final short STAGE_COUNT = 20;
    /**
     * highScores holds SCORE_COUNT + 1 = 11 ints. All 11 are stored and loaded, while insertScore
     * ranks only the first 10.
     */
    private static final short SCORE_COUNT = 10;
    private static int[] stageScores = new int[STAGE_COUNT];
    public static int[] highScores = new int[SCORE_COUNT+1];
    public static String playerName = "";
    public static String playerMessage = "";
    /**
     * When true, the 20 stage scores follow the high scores in the record. loadScores and
     * saveScores both test it, so the record layout stays the same on both sides.
     */
    private static boolean extendedScores = false;
    
    /**
     * Name of the RMS record store that holds the single saved record.
     */
    public static String SCORE_STORE_NAME = "BBManScoreDB";
    
    public GameCanvas(BBManMIDlet midlet)
    {
        this.midlet = midlet;
        
        screenHeight = getHeight();
        screenWidth = getWidth();

        // loadImage returns null on failure, but bombImage is created directly. If that call
        // throws, the catch also skips loading the title image.
        try {
            logoImage = loadImage("/mugelogo.png");
            
            restartImage = loadImage("/restar.png");
            selectImage = loadImage("/select.png");
            leaveImage = loadImage("/leave.png");
            uploadImage = loadImage("/upload.png");
            bombImage = Image.createImage("/bomb.png");
            if (!smallScreen) {
               titleImage = loadImage("/title.png");
        } else {
             titleImage = loadImage("/title1.png");
        }
        } catch (Exception e) {
            // ignore
        }
         //Splash
        if (smallScreen) {
            // Progress bar size for each layout; the splash drawing centres the bar using these
            // values.
            barWidth = 90;
            barHeight = 10;
    } else {
            barWidth = 110;
            barHeight = 13;
    }

        // splashDone starts false, so each new canvas begins in loadingState with its own splash
        // thread, which later moves the state on to introState.
        if (!splashDone) {
            state = loadingState;
            // Start a splash thread to change the state.
            splashThread = new SplashThread(this);
            splashThread.start();
         
        }
        
        
       
    }
    /**
     * Draws the screen for the current state. States without a case here, such as nameEntryState,
     * leave the canvas as it was.
     */
    public void paint(Graphics g) {
        switch (state) 
        {
            case settingsState:
            {
                 fillBackground(g, screenWidth, screenHeight, 0xffffff);
                int x;
                int y;
                int insetX;
                int step;
                
                // Check Buttons.
                if (smallScreen) 
                {
                    x = screenWidth / 2;
                    y = 50;
                    insetX = x + 20;
                    step = 20;
                    
                    g.setColor(0xB4B4B4);
                    g.drawRect(24, 28, 83, 80);
                    g.drawRect(24 + 1, 28 + 1, 83 - 2, 80 - 2);
                    
                    g.setColor(0xff0000);
                    g.fillRect(24 + 2, 28 + 2, 83 - 3, 80 - 3);
                    // Each row draws a 12 px check box, filled blue when the toggle is on, then
                    // the option label: yellow under the cursor, white otherwise. drawText returns
                    // y + step, so rows sit 20 px apart.
                    for (int i = 0; i < optionToggles.length; i++) 
                    {
                        if (optionToggles[i]) 
                        {
                            g.setColor(0x0000ff);
                            g.fillRect(x / 2 + 15, y, 12, 12);
                        }
                        g.setColor(0);
                        g.drawRect(x / 2 + 15, y, 12, 12);
                        // 32 | 2 is 0x22, which setFontStyle maps to bold large; y - 2 lifts the
                        // label slightly beside its box.
                        y = drawText(g, optionItems[i], insetX, y - 2, step, textAnchor,
                                32 | 2, optionIndex == i ? 0xffff00 : 0xffffff);
                    }
                } else {
                    x = screenWidth / 2 + 15;
                    y = 110;
                    insetX = x;
                    step = 20;
                    
                    g.setColor(0xB4B4B4);
                    g.drawRect(38 - 1, 78 - 1, 102, 102);
                    g.drawRect(38, 78, 100, 100);
                    
                    g.setColor(0xff0000);
                    g.fillRect(39, 79, 99, 99);
                    for (int i = 0; i < optionToggles.length; i++) 
                    {
                        if (optionToggles[i]) 
                        {
                            g.setColor(0x0000ff);
                            g.fillRect(x / 2 + 15, y, 12, 12);
                        }
                        g.setColor(0);
                        g.drawRect(x / 2 + 15, y, 12, 12);
                        y = drawText(g, optionItems[i], insetX, y - 1, step,
                                textAnchor, 32 | 2,
                                optionIndex == i ? 0xffff00 : 0xffffff);
                    }
                }
          
            // Soft-key icons: select at bottom left, return at bottom right.
            drawImage(g, selectImage, 13, screenHeight-21, Graphics.HCENTER | Graphics.TOP);
            drawImage(g, restartImage, screenWidth-10, screenHeight-21, Graphics.HCENTER | Graphics.TOP); 
            
         }   break;
            case scoresState:
            {
                fillBackground(g, screenWidth, screenHeight, 0xffffff);
                int x = screenWidth / 2 - 25;
                int y;
                int step;
                int startY;
                int rows;
                    if (smallScreen) 
                    {
                        
                        // rows caps how many scores fit the box: 5 on small screens, 8 otherwise.
                        step = 15;
                        startY = 13;
                        rows = 5;
                        
                        g.setColor(0xB4B4B4);
                        g.drawRect(22, 8, 83, 100);
                        g.drawRect(22 + 1, 8 + 1, 83 - 2, 100 - 2);
                        
                        g.setColor(0xff0000);
                        g.fillRect(22 + 2, 8 + 2, 83 - 3, 100 - 3);
                        
                    } else {
                        
                        step = 15;
                        startY = 50;
                        rows = 8;
                        g.setColor(0xB4B4B4);
                        g.drawRect(37, 47, 102, 152);
                        g.drawRect(38, 48, 100, 150);
                        
                        g.setColor(0xff0000);
                        g.fillRect(39, 49, 99, 149);
                    }

                   // The rank heading is drawn with step 0, so the score heading shares its line;
                   // only the second call advances y.
                   y = drawText(g, "排名", x, startY, 0, textAnchor, 33, 0xffff00);
                   y = drawText(g, "分數", x + 50, y, step, textAnchor, 33, 0xffff00);
                   int j = 0;    
                     // The do-while always draws the first entry, then stops after rows entries or
                     // at the first zero score. For example, scores 900, 400, 0 draw ranks 1 and
                     // 2. keyPressed does not open this page when highScores[0] is 0.
                     do 
                     {
                        // As with the headings, the rank uses step 0 and the score call advances y
                        // by step.
                        int stringY = drawText(g, (j + 1) + "", x, y, 0, textAnchor, 32, 0xffff00);
                        y = drawText(g, highScores[j] + "", x + 50, stringY, step,
                                textAnchor, 32, 0xffff00);

                    } while (++j != rows && highScores[j] > 0);   
                drawImage(g, restartImage, screenWidth - 10, screenHeight - 21, Graphics.HCENTER | Graphics.TOP);
            }   break;
            case aboutState:
            {
                fillBackground(g, screenWidth, screenHeight, 0xffffff);
                
                int x = 3;
                int step;
                int startY;
                if (smallScreen) 
                {
                    step = 15;
                    startY = 5;
                } 
                else 
                {
                    step = 23;
                    startY = 10;
                }
                String about0 = "Published by:";
                String about1 = "Sample Games Ltd";
                String about2 = "Copyright, 2003";
                String about3 = "All Rights Reserved";
                String about4 = "www.sample-games.example";
                String about5 = "範例遊戲工作室";
                String about6 = "版權所有";

                int y;
                // Each line advances y by step; font style 33 is 0x21, bold medium.
                y = drawText(g, about0, x,  startY, step,
                        Graphics.LEFT | Graphics.TOP, 33, 0);
                y = drawText(g, about1, x, y, step,
                        Graphics.LEFT | Graphics.TOP, 33, 0);
                y = drawText(g, about2, x, y, step,
                        Graphics.LEFT | Graphics.TOP, 33, 0);
                y = drawText(g, about3, x, y, step,
                        Graphics.LEFT | Graphics.TOP, 33, 0);
                y = drawText(g, about4, x, y, step,
                        Graphics.LEFT | Graphics.TOP, 33, 255);
                y = drawText(g, about5, x, y, step,
                        Graphics.LEFT | Graphics.TOP, 33, 0xde0000);
                drawText(g, about6, x, y, step,
                        Graphics.LEFT | Graphics.TOP, 33, 0xde0000);
                     
                drawImage(g, restartImage, screenWidth - 10, screenHeight - 21, Graphics.HCENTER | Graphics.TOP);
            }   break;

            case loadingState:
            {
                
                // Tick 0 falls through into the bar case, so the logo and the bar outline appear
                // together.
                switch (splashTick) 
                {
                case 0:
                {
                    // Display logo.
                    logoImage = loadImage("/mugelogo.png");
                    int logoHeight = 0;
                    if (logoImage != null) {
                        logoHeight = logoImage.getHeight();
                    }
                    // Centres the logo, a 10 px gap and the bar vertically. For example, height
                    // 208, logo 100 and bar 13 give y = (208 - 123) / 2 = 42 and barY = 42 + 100 +
                    // 10 = 152, or 160 on large screens.
                    int y = (screenHeight - (logoHeight + barHeight + 10)) / 2;
                    drawImage(g, logoImage, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    barY = y + logoHeight + 10;
                    if (!smallScreen) {
                        barY = barY + 8;
                    }
                }
                // Fall through:
                case 1: 
                case 2: 
                case 3: 
                case 4:
                {
                    // At tick 0 only the outline is drawn. Tick n fills barWidth * n / 4; for
                    // example, tick 2 with width 110 fills 55 px.
                    int barX = (screenWidth - barWidth) / 2;
                    // Draw the rectangle.
                    setDrawColor(g, 0x0000ff);
                    if (splashTick > 0) {
                        g.fillRect(barX, barY, barWidth * splashTick / 4, barHeight);
                    }
                    setDrawColor(g, 0);
                    g.drawRect(barX, barY, barWidth, barHeight);
                }
                break;
                // Ticks past 4 draw nothing; SplashThread switches state once the count reaches
                // loadingTicks.
                default: 
                {
                    return;
                }
                
                }
            }   break;
            case menuState:
            {
                
                fillBackground(g, screenWidth, screenHeight, 0xffffff);
                drawImage(g, titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);  
               
                int insetX;
                int y;
                int step;
                
                if (smallScreen) 
                {
                    
                    insetX = screenWidth / 2 + 10;
                    y = 37;
                    step = 18;
                    g.setColor(0xB4B4B4);
                    g.drawRect(24, 28, 83, 88);
                    g.drawRect(24 + 1, 28 + 1, 83 - 2, 88 - 2);
                    
                    g.setColor(0xff0000);
                    g.fillRect(24 + 2, 28 + 2, 83 - 3, 88 - 3);
                    
                } else {
                    
                    insetX = screenWidth / 2 + 10;
                    y = 90;
                    step = 20;
                    g.setColor(0xB4B4B4);
                    g.drawRect(38 - 1, 78 - 1, 102, 102);
                    g.drawRect(38, 78, 100, 100);
                    
                    g.setColor(0xff0000);
                    g.fillRect(39, 79, 99, 99);
                }
                
                  // The selected row gets the bomb icon at its left and white text, and the other
                  // rows are yellow; 34 is bold large.
                  for (int i = 0; i < MENU_COUNT; i++) 
                  {
                     if (menuIndex == i) 
                     {
                        if (smallScreen) 
                          drawImage(g, bombImage, 28, y, Graphics.LEFT | Graphics.TOP);
                       else
                          drawImage(g, bombImage, 40, y, Graphics.LEFT | Graphics.TOP);
                     } 
                      y = drawText(g, menuItems[i], insetX, y, step,
                            textAnchor, 34, menuIndex == i ? 0xffffff : 0xffff00);
                  }  
                
                  drawImage(g, selectImage, 13, screenHeight-21, Graphics.HCENTER | Graphics.TOP);
                  drawImage(g, leaveImage, screenWidth-10, screenHeight-21, Graphics.HCENTER | Graphics.TOP);
              
            }   break;
            // Title only; keyPressed leaves this state on any key.
            case introState:
            {
                fillBackground(g, screenWidth, screenHeight, 0xffffff);
                drawImage(g, titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }   break;
        }
        
    }
    /**
     * Maps the raw code through mapKey, then acts on the current state. States without a case
     * ignore keys.
     */
    public synchronized void keyPressed(int keyCode) 
    {
        int key = mapKey(keyCode);

        switch (state) 
        {
            case menuState:
            {
                switch (key) 
                {
                   case 1: // up
                   {
                        menuIndex--;
                        // Up from the first row wraps to the last.
                        if (menuIndex == -1) 
                        {
                            menuIndex = MENU_COUNT - 1;
                        }
                        repaint();
                    }   break;
                    case 2: // down
                    {
                        menuIndex++;
                        // Down from the last row wraps to the first.
                        if (menuIndex == MENU_COUNT) 
                        {
                            menuIndex = 0;
                        }
                        repaint();
                    }   break;
                    case 6: // left soft key
                    {
                        // The menu position becomes the state number. Play, scores and help get
                        // special routing below, while settings (1) simply repaints into its page.
                        state = menuIndex;
                        if (state == helpState)
                        {
                             // state must already be helpState here, because InfoForm reads
                             // gameCanvas.state while it builds to choose the help content.
                             infoForm = new InfoForm("", midlet);
                             Display.getDisplay(midlet).setCurrent(infoForm);      
                        } 
                        else if (state == playItem)
                        {
                            // Resets to menuState before leaving, so returning to this canvas
                            // shows the menu again.
                            state = menuState;
                            midlet.showPlayCanvas();
                        } 
                        else if (state == scoresState) 
                        {
                            // With no score saved, an alert shows and then returns to this canvas,
                            // and the state reverts to the menu, so the empty table is not drawn.
                            if (highScores[0] == 0) 
                            {
                                midlet.showAlert("", "沒有任何分數紀錄", AlertType.INFO, this);
                                returnToMenu();
                            } 
                            else 
                            {
                                repaint();
                            }
                        } 
                        else 
                        {
                            repaint();
                        }
                          
                    }   break;
                    case 7: // right soft key
                    {
                        midlet.exitApp();
                    }   break;
                }
            }   break;
            case settingsState:
            {
                switch (key)
                {
                    case 1: // up
                    {
                        // Clamped rather than wrapped, unlike the menu.
                        if (optionIndex > 0) 
                        {
                            optionIndex--;
                        }
                        repaint();
                    }   break;
                    
                    case 2: // down
                    {
                        if (optionIndex < optionToggles.length - 1) 
                        {
                            optionIndex++;
                        }
                        repaint();
                    }   break;

                    case 6: // left soft key
                    {
                        // Flips the highlighted option in memory; it reaches the record store only
                        // when saveScores runs.
                        optionToggles[optionIndex] = !optionToggles[optionIndex];
                        repaint();
                    }   break;
                    case 7: // right soft key
                    {
                        returnToMenu();
                    }   break; 
                }        
            }   break;

            case scoresState:
            {
                switch (key)
                {
                case 7: // right soft key
                    {
                        returnToMenu();
                    }   break; 
                }
            }   break;
            
            case introState:
            { 
                state = menuState;
                repaint();
            }   break;
            
            case aboutState:
            {
                switch (key) {
                case 7: // right soft key
                    {
                        returnToMenu();
                    }   break;
                }
            }   break;  
        }
    }
 
    /** Returns to the menu. */
    public void returnToMenu() {
        // Also drops the form reference, so the next help visit builds a fresh InfoForm.
        state = menuState;
        infoForm = null;
        repaint();
    }
    /** Convenience method to load an image. */
    public static Image loadImage(String name) {
        // Returns null when the resource is missing or unreadable; drawImage then skips it.
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (Exception e) {
            // img remains null.
        }
        return img;
    }
    public void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        try {
            if (img != null) {g.drawImage(img, x, y, anchor);}
        } catch (Exception e) {
           
        }
    }
    /** Draws "soft keys" at the bottom of the screen. */
    public void drawSoftKeys(Graphics g, String leftText, String rightText) 
    {
        // 64 is 0x40, which matches no style bits, so the labels are plain small.
        setFontStyle(g, 64);
        
        int x;
        int y;
        // x and y are the width and height of each soft-key button.
        if (smallScreen) 
        {
            x = 36;
            y = 16;
        } 
        else 
        {
            x = 56;
            y = 21;
        }
        
        Font font = g.getFont();
        int fontHeight = font.getHeight();
        
        // Draw the Left Button
        if (leftText.length() > 0) 
        {
            g.setColor(0xf9ad81);
            g.fillRect(0, screenHeight - y, x, y);   
            setDrawColor(g, 0);
            g.drawRect(0, screenHeight - y, x - 1, y - 1);
            // Centres the label horizontally in the left button; the bottom anchor places it about
            // midway up the button.
            g.drawString(leftText, (x - font.stringWidth(leftText)) / 2,
                screenHeight - (y - fontHeight) / 2 - 1, Graphics.BOTTOM | Graphics.LEFT);       
        }
        
        // Draw the Right Button
        if (rightText.length() > 0) 
        {
            g.setColor(0xf9ad81);
            g.fillRect(screenWidth - x, screenHeight - y, x, y);      
            setDrawColor(g, 0);
            g.drawRect(screenWidth - x, screenHeight - y, x - 1, y - 1);
            int rightWidth = font.stringWidth(rightText);
            // Anchored RIGHT at screenWidth - (x - width) / 2, which centres the text in the right
            // button. For example, x = 56 and width 30 put its right edge 13 px in from the screen
            // edge.
            g.drawString(rightText, screenWidth - (x - rightWidth) / 2,
                    screenHeight - (y - fontHeight) / 2 - 1, Graphics.BOTTOM | Graphics.RIGHT);          
        }
    }
    
    /** Fills the whole canvas with the given color. */
    public void fillBackground(Graphics g, int width, int height, int color) {
        // -1 means white, and colours below -1 keep the current colour; the fill always covers the
        // cached screen size.
        if (color >= -1) {
            setDrawColor(g, color);
        }

        g.fillRect(0, 0, screenWidth, screenHeight);
    }
 
    /**
     * Returns the y for the next line: y plus incrementY when incrementY is positive, otherwise y
     * unchanged. A negative fontStyle keeps the current font.
     */
    public int drawText(Graphics g, String text, int x, int y,
            int incrementY, int anchor, int fontStyle, int color) {
        // Negative font styles and colours below -1 leave the current Graphics settings in place.
        if (fontStyle >= 0) {
            setFontStyle(g, fontStyle);
        }
        if (color >= -1) {
            setDrawColor(g, color);
        }
        g.drawString(text, x, y, anchor);
        if (incrementY > 0) {
            return y + incrementY;
        }
        return y;
    }
    
    public void setDrawColor(Graphics g, int color) {
        // -1 is the white shorthand shared by drawText and fillBackground.
        if (color == -1) {
            g.setColor(0xffffff);
        } else {
            g.setColor(color);
        }
    }

    public void setFontStyle(Graphics g, int fontStyle) {
        // The low nibble picks the size (1 medium, 2 large, anything else small) and the high
        // nibble the style (0x10 underlined, 0x20 bold, 0x30 both, else plain). For example, 34 =
        // 0x22 gives bold large. On small screens only the underline bit survives and the size
        // drops one step, so 34 becomes plain medium.
        int size = Font.SIZE_SMALL;
        int style = Font.STYLE_PLAIN;
        int face = Font.FACE_MONOSPACE; 
        int fSize = (fontStyle & 0x0F);
        fontStyle = fontStyle & 0xF0;
        if (smallScreen) {
            fontStyle = fontStyle & 0x10;
        }
        if (fontStyle == 0x30) {
            style = Font.STYLE_BOLD | Font.STYLE_UNDERLINED;
        } else if (fontStyle == 0x20) {
            style = Font.STYLE_BOLD;
        } else if (fontStyle == 0x10) {
            style = Font.STYLE_UNDERLINED;
        }
        if (smallScreen) {
            if (fSize > 0) {
                fSize--;
            }
        }
        if (fSize == 1) {
            size = Font.SIZE_MEDIUM;
        } else if (fSize == 2) {
            size = Font.SIZE_LARGE;
        } else { // Default is small
            size = Font.SIZE_SMALL;
        }
        g.setFont(Font.getFont(face, style, size));
    }
   
    /**
     * Resets scores to 0 and toggles to true, then overwrites them from the stored record if one
     * exists. The read order must match saveScores: two UTF strings, one boolean per toggle, 11
     * ints, then the stage scores when extendedScores is set.
     */
    public void loadScores() {
        RecordStore rs = null;
        try {
            // Initialize default data
            for (int i = 0; i < STAGE_COUNT; i++) {
                stageScores[i] = 0;
            }
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = 0;
            }
            for (int i = 0; i < optionToggles.length; i++) {
                optionToggles[i] = true;
            }

            rs = RecordStore.openRecordStore(SCORE_STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                // Read the last record
                byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
                ByteArrayInputStream bias = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bias);
                playerName = dis.readUTF();
                playerMessage = dis.readUTF();
                for (int i = 0; i < optionToggles.length; i++) {
                    optionToggles[i] = dis.readBoolean();
                }
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = dis.readInt();
                }
                if (extendedScores) {
                    for (int i = 0; i < STAGE_COUNT; i++) {
                        stageScores[i] = dis.readInt();
                    }
                }
                
                bias.close();
                dis.close();
                rs.closeRecordStore();
            } else {
                // Nothing to read
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e1) {
                } catch (RecordStoreException e1) {
                }
            }
        }
    }
    
    /**
     * Static, so the MIDlet and InfoForm save through the class without needing a canvas
     * reference.
     */
    public static void saveScores() {
        RecordStore rs = null;
        byte[] data = null;
	System.out.println("Enter saveStageScore");
        try {
            rs = RecordStore.openRecordStore(SCORE_STORE_NAME, true);
            // Counted before writing, to decide between rewriting the record and adding the first
            // one.
            int recSize = rs.getNumRecords();
            // Prepare the stream for writing
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(playerName);
            out.writeUTF(playerMessage);
            for (int i = 0; i < optionToggles.length; i++) {
                out.writeBoolean(optionToggles[i]);
            }
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            if (extendedScores) {
                for (int i = 0; i < STAGE_COUNT; i++) {
                    out.writeInt(stageScores[i]);
                }
            }
            data = baos.toByteArray();
            // Only store one record - rewrite existing
            if (recSize > 0) {
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length); // setting last record
            } else {
            rs.addRecord(data, 0, data.length);
            }
            baos.close();
            out.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e1) {
            } catch (RecordStoreException e1) {
            }
        }
    }

    /**
     * Finds the first entry the new score beats, shifts the rest of the top 10 down by one,
     * dropping the tenth, and puts the score there. For example, 500, 300, 0 plus 400 gives 500,
     * 400, 300. A score equal to an entry goes below it, and a score that beats no top-10 entry is
     * discarded. Nothing is saved here.
     */
    public void insertScore(int score) {
        for (int i = 0; i < SCORE_COUNT; i++) {
            if (score > highScores[i]) 
            {
                for (int j = SCORE_COUNT - 1; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                }
                highScores[i] = score;
                break;
            }
        }
    }      
    
    /**
     * Drives the splash: it repaints, sleeps 500 ms and raises splashTick until it reaches
     * loadingTicks, then hands the canvas to the intro state.
     */
    static class SplashThread extends Thread {
        private final GameCanvas canvas;
        SplashThread(GameCanvas canvas) {
            this.canvas = canvas;
        }
        public void run() {
            int ticks = 0;
            canvas.splashTick = 0;
            // Repaint the screen for the splash screen.
            while (canvas.splashTick < canvas.loadingTicks) {
                // Repaint the screen.
                try {
                    canvas.repaint();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                } finally {
                    // splashTick is set from a local counter after each sleep, so paint sees each
                    // value for about 500 ms.
                    ticks++;
                    canvas.splashTick = ticks;
                }
            }
            
            // Marks the splash done, drops the thread reference and repaints into the title
            // screen.
            if (canvas.splashTick == canvas.loadingTicks) {
            canvas.splashDone = true;
            canvas.splashThread = null;
                canvas.state = canvas.introState;
                canvas.repaint();
            }
        }
    }
    /**
     * type indexes optionToggles directly, so only 0 to length - 1 is valid; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isToggleOn(int type) {
         return optionToggles[type];
    }  
   /**
    * Normalises keys to 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft, 7 right soft, 8
    * select, and 0 for anything else. The fixed negative codes are checked first, so a select
    * press yields 8 rather than the 5 from FIRE. keyPressed acts only on 1, 2, 6 and 7.
    */
   public int mapKey(int key) {
        // Device key codes of the direction, select and soft keys.
        switch (key) {
            case -7: return 7; // right soft key
            case -6: return 6; // left soft key
            case -5: return 8; // select
            case -4: return 4; // right
            case -3: return 3; // left
            case -2: return 2; // down
            case -1: return 1; // up
        }
   // Next use the Canvas.getGameAction to map. 
   int gameAction = getGameAction(key);
   switch (gameAction) {
   case Canvas.UP: return 1;
   case Canvas.LEFT: return 3;
   case Canvas.RIGHT: return 4;
   case Canvas.DOWN: return 2;
   case Canvas.FIRE: return 5;
   }
   return 0;
   }
}

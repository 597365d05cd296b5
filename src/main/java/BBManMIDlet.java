import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Keeps a static Display and a static self reference, so only one
 * instance is expected at a time.
 */
public class BBManMIDlet extends MIDlet implements CommandListener
{
    private static Display display = null;
    /** Screen opened from the first menu item. */
    GameCanvas2 playCanvas; 
    private boolean playActive = false;
    
    /** Main canvas with the menus. */
    public GameCanvas gameCanvas;
    /** User entry form. */
    public InfoForm infoForm;

    /** Singleton instance. */
    private static BBManMIDlet instance = null;

    public BBManMIDlet() {
        display = Display.getDisplay(this);
        instance = this;
    }
    public static Display getDisplay() {
        return display;
    }
    
    public String bytesToString(byte[] incomingBytes)
    {
        return new String(incomingBytes);
    }
    public void showPlayCanvas() {
        // Builds a new GameCanvas2 on every call, so the game state is not kept between visits.
        playCanvas = new GameCanvas2(false, this);
        playActive = true;
        display.setCurrent(playCanvas);
    }
    
    public void addScore(int score){
        // Needs startApp to have run first, because gameCanvas is null until then.
        gameCanvas.insertScore(score);
        
    }

    public void commandAction(Command c, Displayable s) {
        
    }
    /** Shows a displayable. */
    public void showScreen(Displayable s) {
        Display.getDisplay(this).setCurrent(s);
    }

    /** Shows a message alert. */
    public void showAlert(String title, String text, AlertType type, Displayable nextScreen) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(Alert.FOREVER);
        if (nextScreen != null) {
            Display.getDisplay(this).setCurrent(alert, nextScreen);
        } else {
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    /** Exits the application. */
    public void exitApp() {
        // notifyDestroyed runs before destroyApp here, and instance is cleared last. A second call
        // would fail on the null instance.
        instance.notifyDestroyed();
        instance.destroyApp(false);
        instance = null;
    }

    public void showGameCanvas() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        if (playCanvas != null){
            playCanvas = null;
        }
    }

    public void startApp() { 
        // A resume after pauseApp keeps the canvas, the screen shown and the running game.
        if (gameCanvas != null) {
            return;
        }
        // Loads the stored scores and toggles right after construction and before the canvas is
        // shown, so the first paint sees them.
        gameCanvas = new GameCanvas(this);
        gameCanvas.loadScores();
        
        Display.getDisplay(this).setCurrent(gameCanvas);
        
       
    }
     public void saveScores() {

        GameCanvas.saveScores();
    }
    public boolean isEnabled(int type)
    {
        // The type must be a valid index into the toggle array, or the array access throws.
        return gameCanvas.isToggleOn(type);
    }
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        
    }
}

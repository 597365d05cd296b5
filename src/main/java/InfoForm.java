/*
 * Shows a form over the game canvas, with content chosen once, at construction, from the canvas
 * state: a numeric score field for settings, help text with back and about for help, and name and
 * contact fields with back and OK for name entry. OK copies the name and contact into GameCanvas's
 * static fields and saves them. Back and OK both return to the canvas menu, and about switches the
 * canvas to its about page.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class InfoForm
extends Form
implements CommandListener
{
    public BBManMIDlet midlet;
    private Command backCommand;
    private Command okCommand;
    private Command aboutCommand;
   
    private TextField nameField;
    private TextField contactField;
    private TextField scoreField;

    /**
     * Builds a plain form from the given items, with no commands and no listener set.
     */
    public InfoForm(String title, Item[] items)
    {
        super(title, items);
    }

    /**
     * midlet.gameCanvas must exist with its state already set, since rebuildForm reads it; the
     * commands are created first so rebuildForm can add them.
     */
    public InfoForm(String title, BBManMIDlet midlet) {
        super(title);
        this.midlet = midlet;
        backCommand = new Command("返回", Command.BACK, 0);
        okCommand = new Command("確定", Command.OK, 0);
       
        aboutCommand = new Command("關於", Command.SCREEN, 1);
        
        rebuildForm();
        setCommandListener(this);
    }
    public void commandAction(Command c, Displayable s) {
        // okCommand is added only for name entry, where nameField and contactField exist.
        if (c == okCommand) {
            // Keeps the entered name and contact with the scores in the record store.
            GameCanvas.playerName = nameField.getString();
            GameCanvas.playerMessage = contactField.getString();
            midlet.saveScores();
        }
        if (c == backCommand || c == okCommand) {
            // In the settings state the typed score is inserted; empty or non-numeric text fails
            // to parse and is skipped.
            if (midlet.gameCanvas.state == midlet.gameCanvas.settingsState) {
                try 
                {
                    midlet.gameCanvas.insertScore(Integer.valueOf(scoreField.getString()).intValue());
                } 
                catch (Exception e) 
                {
                    // Ignore on invalid input.         
                }
            }
            midlet.showScreen(midlet.gameCanvas);
            // The canvas is shown first, then returnToMenu switches its state and repaints.
            clearFields();
            midlet.gameCanvas.returnToMenu();
        } else if (c == aboutCommand)
        {
            // Keeps the fields and does not reset the canvas state; the about page's right soft
            // key returns to the menu.
            midlet.showScreen(midlet.gameCanvas);
            midlet.gameCanvas.state = midlet.gameCanvas.aboutState;
            midlet.gameCanvas.repaint();
        }
        
    }

    
    /**
     * Cases 1, 3 and 6 match settingsState, helpState and nameEntryState; any other state leaves
     * the form empty and without commands.
     */
    public void rebuildForm() {
        switch (midlet.gameCanvas.state) 
        {
            case 1: // settings
            {
                scoreField = new TextField("分數", "", 10, TextField.NUMERIC);
                append(scoreField);
                addCommand(backCommand);
                break;
            }
            case 3: // help
            {
                addCommand(backCommand);
                addCommand(aboutCommand);
                append("--遊戲說明--");
                append("---------");
                append("[基本操作方式]");
                append("    上下左右：方向鍵");
                append("    放炸彈：確認鍵或數字鍵5");
                append("[得到道具後特殊操作方式]");
                append("    踢炸彈：後退一步後再向前踢炸彈");
                append("    丟炸彈：原地連續按兩次確認鍵");
                append("    神奇蛋特殊功能：數字鍵0或數字鍵7可跳躍或瞬間移動");
                break;
            }
            case 6: // name entry
            {
                contactField = new TextField("聯絡方式", "", 32, TextField.ANY);
                nameField = new TextField("姓名", "", 32, TextField.ANY);
                append(contactField);
                append(nameField);
                
                addCommand(backCommand);
                addCommand(okCommand);
                break;
            }
        }

    }
    
    public void clearFields()
    {
        contactField = null;
        nameField = null;
        scoreField = null;
    }
}

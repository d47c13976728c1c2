/*
 * Starts the game as a MIDlet and keeps a single static GameController and MainMidlet instance for
 * the rest of the code to reach. The first startApp builds the controller, makes it the current
 * screen and runs it on its own thread. Later startApp calls only clear the shared paused flag,
 * which pauseApp and destroyApp set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet
extends MIDlet {

    public static GameController game;
    public Display display;
    public static MainMidlet instance;
    public boolean started = false;

    public void startApp() {
        // The platform can call startApp again after a pause, so this guard stops a second
        // controller and thread from being created.
        if(!this.started) {
            this.started = true;
            MainMidlet.instance = this;
            MainMidlet.game = new GameController();
            GameController.running = true;
            this.showScreen(MainMidlet.game);
            GameController.gameThread = new Thread(MainMidlet.game);
            GameController.gameThread.start();
        }
        GameController.paused = false;
    }

    public void pauseApp() {
        GameController.paused = true;
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameController.paused = true;
    }

    public void showScreen(Displayable displayable) {
        // A null argument falls back to the game canvas.
        if(displayable == null) {
            displayable = game;
        }
        Display.getDisplay(this).setCurrent(displayable);
        this.display = Display.getDisplay(this);
    }
}

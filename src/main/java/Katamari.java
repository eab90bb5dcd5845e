import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: creates and shows the one GameCanvas and starts its thread
public class Katamari extends MIDlet {
    static Katamari instance;
    GameCanvas canvas;

    protected void startApp() {
        // Only the first start builds the canvas and its thread; a start after a pause shows the
        // same canvas again.
        if (this.canvas == null) {
            instance = this;
            GameCanvas.midlet = this;
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    // the platform hides the game: the canvas is told, as when another screen shows
    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.saveState();
    }
}

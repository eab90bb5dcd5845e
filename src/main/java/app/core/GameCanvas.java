/*
 * Abstract full-screen canvas that, while shown, runs a loop calling update then repaint every 100
 * ms. Key presses go to handleAction and key repeats to handleKey, each as a small action code
 * followed by a repaint. Subclasses supply those three methods.
 */
package app.core;

import javax.microedition.lcdui.Canvas;

// the portal's screen base: full screen, a 100 ms tick, keys as actions
// (1 select, 2 back, 3 right, 4 left, 5 up, 6 down)
public abstract class GameCanvas extends Canvas implements Runnable {
    public byte state;
    Thread ticker;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public abstract void update();

    public abstract void handleAction(int action);

    public abstract void handleKey(int action);

    protected void showNotify() {
        // Each show starts a new loop thread; only the thread stored here keeps looping.
        this.ticker = new Thread(this);
        this.ticker.start();
    }

    protected void hideNotify() {
        // Clearing the reference makes the running loop exit after its current tick.
        this.ticker = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // A later showNotify replaces ticker, so an older thread stops at its next check.
        while (this.ticker == self) {
            this.update();
            this.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys that map to no action (0) are ignored and cause no repaint.
        int action = this.action(keyCode);
        if (action != 0) {
            this.handleAction(action);
            this.repaint();
        }
    }

    protected void keyRepeated(int keyCode) {
        int action = this.action(keyCode);
        if (action != 0) {
            this.handleKey(action);
            this.repaint();
        }
    }

    int action(int keyCode) {
        // Fixed key codes are checked first, so they win over the device's game action mapping: -6
        // and '5' select, -7 goes back.
        switch (keyCode) {
            case -6:
            case '5':
                return 1;
            case -7:
                return 2;
            case '6':
                return 3;
            case '4':
                return 4;
            case '2':
                return 5;
            case '8':
                return 6;
            default:
                break;
        }
        int gameAction = 0;
        // Any exception from getGameAction leaves the action at 0, so the key is ignored.
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (gameAction) {
            case FIRE:
                return 1;
            case RIGHT:
                return 3;
            case LEFT:
                return 4;
            case UP:
                return 5;
            case DOWN:
                return 6;
            default:
                return 0;
        }
    }
}

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Sets up MicroEmulator the way its headless mode does, with the build's JAD, and stands in for
// Katamari's start without the loop thread, so that a test steps the game's frames itself.
public class Emulator extends Katamari {
    static volatile Emulator midlet;

    protected void startApp() {
        instance = this;
        GameCanvas.midlet = this;
        midlet = this;
    }

    static synchronized void boot() {
        if (midlet != null) {
            return;
        }
        System.setProperty("javax.sound.midi.Synthesizer", "#Test sink");
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/katamari.jad", "Emulator"});
        for (int i = 0; i < 200 && midlet == null; i++) {
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // the game as the MIDlet builds it; a first start has no saved record
    static GameCanvas game(boolean firstStart) {
        boot();
        if (firstStart) {
            for (String name : new String[] {"katamari", "download"}) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                }
            }
        }
        IntroScreen.selectedLanguage = 0;
        GameCanvas.introDone = false;
        GameCanvas canvas = new GameCanvas();
        canvas.start();
        return canvas;
    }

    // a game past its intro, in the main menu
    static GameCanvas menu(boolean firstStart) {
        GameCanvas canvas = game(firstStart);
        canvas.resources.load(0);
        canvas.setMode(4096);
        canvas.step(500);
        return canvas;
    }

    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.step(40);
        canvas.keyReleased(keyCode);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}

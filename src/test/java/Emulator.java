import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Sets up MicroEmulator the way its headless mode does, with the build's JAD, and stands in for
// Katamari's start without the loop thread, so that a test steps the game's frames itself.
public class Emulator extends Katamari {
    static volatile Emulator midlet;
    // the JAD's servers point at this free local port in the tests
    static int port;

    /**
     * This does not build the canvas or start a thread. game() builds it, and tests advance frames
     * with step.
     */
    protected void startApp() {
        instance = this;
        GameCanvas.midlet = this;
        midlet = this;
    }

    static synchronized void boot() {
        // The emulator is booted once per JVM.
        if (midlet != null) {
            return;
        }
        System.setProperty("javax.sound.midi.Synthesizer", "#Test sink");
        try {
            // Port 0 yields a free port, which is released again so that the tests' server can
            // bind it.
            java.net.ServerSocket probe = new java.net.ServerSocket(0);
            port = probe.getLocalPort();
            probe.close();
            String jad = new String(Files.readAllBytes(Paths.get("target/katamari.jad")), "UTF-8");
            // Only the copy gets the port; the build's JAD is left unchanged.
            Files.write(Paths.get("target/test.jad"), jad.replace("127.0.0.1:8808", "127.0.0.1:" + port).getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/test.jad", "Emulator"});
        // This waits up to 200 × 50 ms = 10 s for startApp, after which midlet may still be null.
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
                    // A store that does not exist throws, and that is ignored.
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                }
            }
        }
        // These statics outlive a canvas, so each game starts from language 0 with the intro not
        // done.
        IntroScreen.selectedLanguage = 0;
        GameCanvas.introDone = false;
        GameCanvas canvas = new GameCanvas();
        midlet.canvas = canvas;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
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

/*
 * Runs the whole program on one canvas. A thread loop in run calls step about every 40 ms with the
 * real elapsed time; step hands the keys that keyPressed gathered since the last frame to the
 * intro, the menu or the stage run chosen by screenState, and flush then copies the off-screen
 * frame to the display. All drawing goes through the static graphics of one off-screen image, and
 * images load on first use into a cache indexed by id. Text resources give the shapes, kinds,
 * sounds and level palettes at start, and a level's lines build its routes, points and actors when
 * a run starts. Settings and progress live in one record that loadState reads at start and
 * saveState writes after each run and on exit.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.moregames.MoreGamesCanvas;
import com.portal.sdk.api.AppUtils;

// the engine: frame, loop, keys, drawing, images, settings, sound and the stage runs
class GameCanvas extends Canvas implements Runnable {
    /**
     * Used for notifyDestroyed when the loop ends and for the Display that vibrates in shake, so
     * it must be set before either happens.
     */
    static MIDlet midlet;
    /**
     * Graphics of the off-screen frame, set in start; every draw helper paints into it and paint
     * copies the whole image to the screen.
     */
    static Graphics graphics;
    /**
     * Set true by loadState when there is no saved record or reading it fails.
     */
    static boolean introDone;
    static boolean linkOpened;
    /**
     * Filled by loadLevel from the route, point and way lines, and replaced each time a run
     * starts.
     */
    static short[][] routeTable;
    static short[][] pointTable;
    static short[][] waypointTable;

    Image frame;
    int width;
    int height;
    TextPainter font;
    ResourceBank resources;
    IntroScreen intro;
    StageMenuScreen mainMenu;
    SoundManager sound;
    /**
     * Image cache indexed by id, so every id must be below 512; null slots load on demand.
     */
    Image[] images = new Image[512];
    /**
     * Labels that flush draws and then clears, so a label shows only if it is set again every
     * frame.
     */
    String[] softKeys = new String[2];
    String[] textBuffer;
    /**
     * 7 selects the intro, 8192 a run, and any other value the menu.
     */
    int screenState;
    boolean introReleased;
    /**
     * Sum of elapsed milliseconds; its bit 5 drives the shake offset in paint.
     */
    int clock;
    /**
     * Bits pressed since the last frame; step clears them, so each press is delivered once.
     */
    int newKeys;
    /**
     * Bits of the keys still down, read during a run for steering.
     */
    int heldKeys;
    int keyRepeatTimer;
    boolean exitRequested;
    boolean menuClosed;
    boolean moreGamesEnabled;
    boolean pendingNotice;
    boolean soundPending;
    String linkUrl;
    int shakeTimer;

    // settings and progress
    boolean soundOn = true;
    boolean musicOn = true;
    boolean vibrationOn = true;
    boolean hintsOn = true;
    int difficulty = 1;
    int unlockedStages;
    int clearedStages;
    /**
     * One best size per stage, in the same cm unit as the HUD (radius >> 7); row 30 serves mode
     * code 1337 runs.
     */
    int[][] stageBest = new int[31][1];
    int introProgress;
    int sizeFlags;
    int sizeSelection;
    int extraFlags;

    // sound: [id] offset in its bank, [id+1] size << 16 | index of the word whose high half is the bank
    int[] soundOffsets = new int[300];
    /**
     * Whole bank files indexed by bank number, read by ensureLoaded and dropped by onSoundLoaded.
     */
    byte[][] soundBanks = new byte[4][];
    int volume = 5;

    // menu tables: sizes and things (name string, image), stage palettes
    int[][] iconIds = {
        {140, 14, 0, 0, 0}, {141, 18, 0, 0, 0}, {142, 22, 0, 0, 0},
        {143, 0, 0, 0, 50}, {144, 0, 0, 0, 54}, {145, 0, 0, 0, 58}, {146, 0, 0, 0, 62}, {147, 0, 0, 0, 66},
        {148, 0, 0, 0, 70}, {149, 0, 0, 0, 74}, {150, 0, 0, 0, 78}, {151, 0, 0, 0, 82}, {152, 0, 0, 0, 86}};
    /**
     * One palette per level 0 to 29, taken from each level file's palette line.
     */
    int[][] colors = new int[30][9];
    int[] altColors = new int[9];

    // a run
    short[][] frameTable;
    short[][] shapeTable;
    /**
     * One row per level from its item line; startRun and runStep read [0] target size in pixels,
     * [1] seconds, [2] and [3] start position, [4] start radius and [5] mode.
     */
    int[][] itemTable = new int[31][8];
    /**
     * [0] backdrop, [1] world area, [2] grid lines, [6] to [8] the title card ring.
     */
    int[] runColors = new int[9];
    Actor[] actors = new Actor[64];
    int actorCount;
    /**
     * Two ints per mirror line: the level, then the line's first number.
     */
    int[] ownerList = new int[64];
    int ownerCount;
    int currentOwner;
    /**
     * Coordinates in 1/256 pixel, as are velocity, radius and the camera.
     */
    Vec3 playerPos;
    Vec3 velocity;
    int radius;
    int cameraX;
    int cameraY;
    int worldWidth;
    int worldHeight;
    int level;
    int mode;
    /**
     * -1 unlocks the next stage on a clear, 666 removes the size goal and unlock, any other value
     * names the stage to unlock.
     */
    int target;
    int modeCode;
    int variant;
    boolean timerEnabled;
    int startX;
    int startY;
    boolean showStage;
    boolean showAlt;
    boolean useAltPalette;
    boolean fastMode;
    boolean refreshRequired;
    int combo;
    int[] hitCounts = new int[8];
    int collected;
    int lastItemType;
    int lastHitActor;
    int flags;
    int focusActor;
    int focusSlot;
    int selfIndex;
    int elapsed;
    int timeLeft;
    /**
     * 0 shows the title card, 1 plays, 2 shows the result.
     */
    int runPhase;
    int cardTimer;
    int runResult;
    String hudText;
    int hudX;
    int hudY;
    int hudWidth;
    int hudTimer;

    /**
     * Each pass measures real time since the last pass, so step gets the 40 ms sleep plus the time
     * the frame itself took. Once exitRequested is set the loop ends and progress is saved and
     * sound stopped before notifyDestroyed.
     */
    public void run() {
        this.start();
        long last = System.currentTimeMillis();
        while (!this.exitRequested) {
            long now = System.currentTimeMillis();
            this.step((int) (now - last));
            last = now;
            this.flush();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        this.saveState();
        this.sound.stopAll();
        midlet.notifyDestroyed();
    }

    /**
     * Order matters: full-screen mode must be on before getWidth and getHeight, the frame and
     * static graphics must exist before anything draws, and loadTables and loadState run before
     * the screens are built so they see the tables and the saved settings.
     */
    void start() {
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.frame = Image.createImage(this.width, this.height);
        graphics = this.frame.getGraphics();
        this.font = new TextPainter();
        this.resources = new ResourceBank();
        this.sound = new SoundManager(this);
        this.loadTables();
        this.loadState();
        this.mainMenu = new StageMenuScreen(this);
        AppUtils.instance.setHost(this.mainMenu);
        this.moreGamesEnabled = new MoreGamesCanvas().hasGames();
        this.intro = new IntroScreen(this);
        this.mainMenu.init();
        this.intro.init();
    }

    // one frame: hand the new keys to the current screen, update it, draw it
    void step(int elapsed) {
        this.elapsed = elapsed;
        this.clock += elapsed;
        if (this.shakeTimer > 0) {
            this.shakeTimer -= elapsed;
        }
        // Keys are taken and cleared before any screen runs; presses that arrive during this frame
        // are handled next frame.
        int keys = this.newKeys;
        this.newKeys = 0;
        if (this.screenState == 7) {
            if (keys != 0) {
                this.intro.handleKeys(keys);
            }
            this.intro.tick(elapsed);
            this.intro.render();
        } else if (this.screenState == 8192) {
            this.runStep(elapsed, keys);
        } else {
            if (keys != 0) {
                this.mainMenu.handleKeys(keys);
            }
            this.mainMenu.update(elapsed);
            this.mainMenu.paint();
        }
    }

    void setMode(int s) {
        this.screenState = s;
        // Entering the menu (4096) releases the intro's menus only the first time, guarded by
        // introReleased, then resets the menu; entering a run (8192) closes the menu before
        // startRun builds the level.
        if (s == 4096) {
            if (!this.introReleased) {
                this.intro.releaseMenus();
                this.introReleased = true;
            }
            this.mainMenu.reset();
        } else if (s == 8192) {
            this.mainMenu.close();
            this.startRun();
        }
    }

    // keys
    protected void keyPressed(int keyCode) {
        int bit = this.keyBit(keyCode);
        this.newKeys |= bit;
        this.heldKeys |= bit;
    }

    protected void keyReleased(int keyCode) {
        // a run keeps the other keys still held; the menus set heldKeys themselves
        this.heldKeys = this.screenState == 8192 ? this.heldKeys & ~this.keyBit(keyCode) : 0;
    }

    /**
     * Digits are tested first and map to bits 16 to 25 (key 5 gives 0x200000, key 2 gives
     * 0x40000), so a digit that is also a game action yields only its digit bit. A code
     * getGameAction rejects yields 0, and keyPressed then adds nothing.
     */
    int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (16 + keyCode - '0');
        }
        if (keyCode == '*') {
            return 0x200;
        }
        if (keyCode == '#') {
            return 0x400;
        }
        if (keyCode == -6) {
            return 128;
        }
        if (keyCode == -7) {
            return 64;
        }
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 256;
            default:
                return 0;
        }
    }

    protected void hideNotify() {
        // The intro is paused only while it is showing; all sound stops and soundPending records
        // that it was cut.
        if (this.screenState == 7 && this.intro != null) {
            this.intro.paused = true;
        }
        this.sound.stopAll();
        this.soundPending = true;
    }

    // frame
    protected void paint(Graphics g) {
        if (this.frame == null) {
            return;
        }
        // The offset flips between -2 and +2 pixels every 32 ms: clock 64 gives (2 & 1) * 4 - 2 =
        // -2, clock 96 gives +2.
        int dx = this.shakeTimer > 0 ? ((this.clock >> 5) & 1) * 4 - 2 : 0;
        g.drawImage(this.frame, dx, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Soft key labels are painted over the frame in black boxes, slot 0 at the bottom left and
     * slot 1 at the bottom right, then cleared. serviceRepaints waits for paint, so the loop
     * sleeps only after the frame is shown.
     */
    void flush() {
        this.setClip(0, 0, this.width, this.height);
        for (int slot = 0; slot < 2; slot++) {
            String label = this.softKeys[slot];
            if (label != null) {
                int w = this.font.stringWidth(label, 0, label.length());
                int x = slot == 0 ? 2 : this.width - w - 2;
                this.fillRect(x - 2, this.height - this.font.getHeight() - 2, w + 4, this.font.getHeight() + 2, 0);
                this.font.setColor(0xFFFFFF);
                this.font.drawString(label, 0, label.length(), x, this.height - this.font.getHeight() - 1, 4);
            }
            this.softKeys[slot] = null;
        }
        this.repaint();
        this.serviceRepaints();
    }

    void resetScreen() {
        this.fillRect(0, 0, this.width, this.height, 0);
    }

    void refreshMenu() {
        this.mainMenu.refreshVisibility();
    }

    void refreshLanguage() {
        this.resetScreen();
        // Centers image 266 as if it were 16 by 24 pixels.
        this.drawImage(266, this.width - 16 >> 1, this.height - 24 >> 1);
    }

    void releaseMenuResources() {
        this.releaseImage(455);
    }

    void onMenuClosed() {
        this.sound.stopAll();
    }

    // drawing
    void fillRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    Image image(int id) {
        // A failed load stays null, so it is retried on each later call.
        if (this.images[id] == null) {
            this.images[id] = ImageLoader.loadImage(id);
        }
        return this.images[id];
    }

    void drawImage(int id, int x, int y) {
        Image img = this.image(id);
        if (img != null) {
            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    int imageWidth(int id) {
        Image img = this.image(id);
        return img == null ? 0 : img.getWidth();
    }

    int imageHeight(int id) {
        Image img = this.image(id);
        return img == null ? 0 : img.getHeight();
    }

    void setItemVisible(int id, boolean b) {
        // Only loads the image into the cache.
        this.image(id);
    }

    void releaseImage(int id) {
        // The next image call for this id loads it again.
        this.images[id] = null;
    }

    void drawSoftKey(int text, int slot) {
        // text indexes resources.strings; the label shows only at the next flush.
        this.softKeys[slot] = this.resources.strings[text];
    }

    void clearSoftKey(int slot) {
        this.softKeys[slot] = null;
    }

    void drawHighlight(int y, boolean b, boolean b2) {
        // The bar leaves 6 pixels on each side and covers one font line, starting 1 pixel above y.
        this.fillRect(6, y - 1, this.width - 12, this.font.getHeight() + 1, 0x2F5FA5);
    }

    /**
     * Three filled circles: the full radius, three quarters of it shifted up and left by r/16, and
     * a quarter-radius spot centered half a radius up and left. With r = 16: radii 16, 12 (shifted
     * 1) and 4 centered at (cx - 8, cy - 8).
     */
    void drawRing(int cx, int cy, int r, int c1, int c2, int c3) {
        if (r <= 0) {
            return;
        }
        graphics.setColor(c1);
        graphics.fillArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
        int r2 = r * 3 >> 2;
        graphics.setColor(c2);
        graphics.fillArc(cx - r2 - (r >> 4), cy - r2 - (r >> 4), r2 << 1, r2 << 1, 0, 360);
        int r3 = r >> 2;
        graphics.setColor(c3);
        graphics.fillArc(cx - (r >> 1) - r3, cy - (r >> 1) - r3, r3 << 1, r3 << 1, 0, 360);
    }

    void drawNumber(int x, int y, int anchor, boolean b, int value) {
        String s = String.valueOf(value);
        this.font.drawString(s, 0, s.length(), x, y, anchor);
    }

    void drawBorder() {
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
    }

    void drawLeftArrow(int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.fillTriangle(x + 4, y - 4, x + 4, y + 4, x, y);
    }

    void drawRightArrow(int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.fillTriangle(x, y - 4, x, y + 4, x + 4, y);
    }

    void drawUpArrow(int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.fillTriangle(x - 4, y + 4, x + 4, y + 4, x, y);
    }

    void drawDownArrow(int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.fillTriangle(x - 4, y - 4, x + 4, y - 4, x, y);
    }

    int indexOfBit(int v) {
        // Returns the lowest set bit, so 0 comes back both for 1 and for 0.
        for (int i = 0; i < 32; i++) {
            if ((v & 1 << i) != 0) {
                return i;
            }
        }
        return 0;
    }

    static void debugBreak(int code, String file, int line) {
        System.out.println("break " + code + " at " + file + ":" + line);
    }

    static void debugAssert(boolean ok, String file, int line) {
        if (!ok) {
            System.out.println("assert failed at " + file + ":" + line);
        }
    }

    // resources
    static byte[] readResource(String name) {
        // Null when the resource is missing or any read fails; data is copied in 1 KB chunks until
        // read returns 0 or -1.
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits on newlines and strips one trailing carriage return per line, so "a\r\nb\n" gives
     * "a", "b" and a last empty line. Null data gives no lines, and an empty array gives one empty
     * line.
     */
    static Vector readLines(byte[] data) {
        Vector lines = new Vector();
        if (data == null) {
            return lines;
        }
        String s;
        try {
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            s = new String(data);
        }
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    // text page id: one line a row; returns the count
    int loadText(String[] lines, int id, int max) {
        // Reads /help/<id>.txt and stops at max rows; only a final empty line made by a trailing
        // newline is dropped, while empty lines inside become empty rows.
        Vector v = readLines(readResource("/help/" + id + ".txt"));
        int n = 0;
        for (int i = 0; i < v.size() && n < max; i++) {
            String line = (String) v.elementAt(i);
            if (i == v.size() - 1 && line.length() == 0) {
                break;
            }
            lines[n++] = line;
        }
        return n;
    }

    /**
     * Splits on spaces, skipping runs of them, drops the first token (the line's keyword) and
     * parses the rest, hexadecimal after a #: "palette #FF0000 12" gives {0xFF0000, 12}. A token
     * that is not a number throws NumberFormatException.
     */
    static int[] numbers(String line) {
        Vector v = new Vector();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                v.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        int[] values = new int[v.size() - 1];
        for (int i = 1; i < v.size(); i++) {
            String s = (String) v.elementAt(i);
            values[i - 1] = s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
        }
        return values;
    }

    // shapes, kinds, sounds and the stage palettes
    void loadTables() {
        Vector v = readLines(readResource("/world.txt"));
        Vector shapes = new Vector();
        Vector kinds = new Vector();
        for (int i = 0; i < v.size(); i++) {
            String line = (String) v.elementAt(i);
            if (line.startsWith("shape ")) {
                shapes.addElement(toShorts(numbers(line)));
            } else if (line.startsWith("kind ")) {
                kinds.addElement(toShorts(numbers(line)));
            } else if (line.startsWith("sound ")) {
                // For "sound 10 1 400 200": [10] = 400, [11] = 200 << 16 | 12 and [12] = 1 << 16,
                // so [11] points to the word holding bank 1.
                int[] s = numbers(line);
                this.soundOffsets[s[0]] = s[2];
                this.soundOffsets[s[0] + 1] = s[3] << 16 | s[0] + 2;
                this.soundOffsets[s[0] + 2] = s[1] << 16;
            }
        }
        // Rows keep line order, so a shape or kind number is the position of its line among lines
        // of that type.
        this.shapeTable = new short[shapes.size()][];
        shapes.copyInto(this.shapeTable);
        this.frameTable = new short[kinds.size()][];
        kinds.copyInto(this.frameTable);
        // A missing level file leaves that palette row at zeros; in one file a later palette line
        // replaces an earlier one.
        for (int n = 0; n < 30; n++) {
            Vector lines = readLines(readResource("/level/" + n + ".txt"));
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                if (line.startsWith("palette ")) {
                    this.colors[n] = numbers(line);
                }
            }
        }
    }

    /**
     * Keeps the low 16 bits, so 40000 becomes -25536.
     */
    static short[] toShorts(int[] values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = (short) values[i];
        }
        return s;
    }

    // sound
    void ensureLoaded(int id) {
        // Following the sound example above, ensureLoaded(10) reads [11] & 0xFFFF = 12, [12] >>>
        // 16 = 1, and loads /sound1.bin only if bank 1 is not already held.
        int bank = this.soundOffsets[this.soundOffsets[id + 1] & 0xFFFF] >>> 16;
        if (this.soundBanks[bank] == null) {
            this.soundBanks[bank] = readResource("/sound" + bank + ".bin");
        }
    }

    void onSoundLoaded(int id) {
        // Drops the whole bank of this sound, so the next ensureLoaded for any sound in that bank
        // reads the file again.
        this.soundBanks[this.soundOffsets[this.soundOffsets[id + 1] & 0xFFFF] >>> 16] = null;
    }

    void playSound(int id) {
        // Both flags must be on, and the sound always loops.
        if (this.soundOn && this.musicOn) {
            this.sound.playLooped(id);
        }
    }

    // stops the sounds but the looping menu music
    void stopSounds() {
        for (int i = 0; i < this.sound.slots.length; i++) {
            if (this.sound.slots[i] != null && this.sound.slots[i].id != 283) {
                this.sound.stop(this.sound.slots[i].id);
            }
        }
    }

    void toggleMusic() {
        // Sound 283 is stopped and replayed so the new setting takes effect at once; playSound
        // needs both flags on, so turning either one off leaves it silent.
        this.musicOn = !this.musicOn;
        this.sound.stop(283);
        this.playSound(283);
    }

    void toggleSound() {
        this.soundOn = !this.soundOn;
        this.sound.stop(283);
        this.playSound(283);
    }

    void setSoundEnabled(boolean b) {
        this.soundOn = b;
        // Turning sound on restarts nothing.
        if (!b) {
            this.sound.stopAll();
        }
    }

    void shake(int ms) {
        // The same milliseconds set the screen shake and, if enabled, the vibration.
        this.shakeTimer = ms;
        if (this.vibrationOn) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    // settings and progress: one record
    void loadState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("katamari", true);
            // A new, empty store marks a first start; finally still closes the store.
            if (store.getNumRecords() == 0) {
                introDone = true;
                return;
            }
            // Record 1 must hold exactly the fields saveState writes, in the same order: four
            // booleans and 39 ints, 160 bytes.
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            this.soundOn = in.readBoolean();
            this.musicOn = in.readBoolean();
            this.vibrationOn = in.readBoolean();
            this.hintsOn = in.readBoolean();
            this.difficulty = in.readInt();
            IntroScreen.selectedLanguage = in.readInt();
            this.unlockedStages = in.readInt();
            this.clearedStages = in.readInt();
            for (int i = 0; i < 31; i++) {
                this.stageBest[i][0] = in.readInt();
            }
            this.introProgress = in.readInt();
            this.sizeFlags = in.readInt();
            this.sizeSelection = in.readInt();
            this.extraFlags = in.readInt();
        } catch (Exception e) {
            // Fields read before a failure keep their loaded values and the rest keep their
            // defaults. If opening failed, store is null and the close throws
            // NullPointerException, which is caught.
            introDone = true;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    void saveState() {
        RecordStore store = null;
        try {
            // Bytes are built before the store opens. The first save adds the record, which is id
            // 1 in a new store, the id loadState reads; later saves overwrite record 1. Any
            // failure is caught, and that save is lost.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.musicOn);
            out.writeBoolean(this.vibrationOn);
            out.writeBoolean(this.hintsOn);
            out.writeInt(this.difficulty);
            out.writeInt(IntroScreen.selectedLanguage);
            out.writeInt(this.unlockedStages);
            out.writeInt(this.clearedStages);
            for (int i = 0; i < 31; i++) {
                out.writeInt(this.stageBest[i][0]);
            }
            out.writeInt(this.introProgress);
            out.writeInt(this.sizeFlags);
            out.writeInt(this.sizeSelection);
            out.writeInt(this.extraFlags);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("katamari", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // progress back to a first start's
    void resetProgress() {
        // Settings and the language choice are kept.
        this.unlockedStages = 0;
        this.clearedStages = 0;
        this.stageBest = new int[31][1];
        this.introProgress = 0;
        this.sizeFlags = 0;
        this.sizeSelection = 0;
        this.extraFlags = 0;
        this.saveState();
    }

    // stages
    void setStage(int n) {
        this.level = n;
        this.modeCode = 0;
        this.timerEnabled = true;
    }

    void startRun() {
        // Mode code 1337 uses level 30, the extra row of itemTable and stageBest.
        if (this.modeCode == 1337) {
            this.level = 30;
        }
        // A downloaded pack comes from record 1 of the download store; when it is missing, data is
        // null, no lines are parsed, and the level keeps its earlier or default tables.
        byte[] data = this.useAltPalette ? this.readDownloadedPack() : readResource("/level/" + this.level + ".txt");
        this.loadLevel(readLines(data));
        if (this.useAltPalette) {
            System.arraycopy(this.runColors, 0, this.altColors, 0, 9);
        }
        int[] item = this.itemTable[this.level];
        // For mode code 1337 mode and start position keep the values already set before the run.
        if (this.modeCode != 1337) {
            this.mode = item[5];
            this.startX = item[2];
            this.startY = item[3];
        }
        this.playerPos = new Vec3(this);
        // Pixels to 1/256 pixel: a start x of 40 becomes 10240.
        this.playerPos.coords[0] = this.startX << 8;
        this.playerPos.coords[1] = this.startY << 8;
        this.playerPos.coords[2] = -256;
        this.velocity = new Vec3(this);
        // Starting radius in pixels shifted to fixed point; seconds become milliseconds.
        this.radius = item[4] << 8;
        this.timeLeft = item[1] * 1000;
        this.fastMode = this.difficulty == 2;
        this.combo = this.mode == 3 ? 1 : 0;
        this.hitCounts = new int[8];
        this.collected = 0;
        this.lastItemType = 0;
        this.lastHitActor = -1;
        this.flags = 0;
        this.focusActor = -1;
        this.focusSlot = -1;
        this.currentOwner = this.level;
        this.hudTimer = 0;
        if (this.hintsOn) {
            this.showHudText(this.resources.strings[153], 5, this.height >> 1, this.width - 10);
            this.hudTimer = 3000;
        }
        // The title card shows only when showStage or showAlt is set; otherwise play starts at
        // once.
        this.runPhase = this.showStage || this.showAlt ? 0 : 1;
        this.cardTimer = 2500;
        this.cameraFollow();
    }

    byte[] readDownloadedPack() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("download", false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // a level: item row, palette, world size, points, routes, waypoints, actors, mirrored kinds
    void loadLevel(Vector lines) {
        Vector points = new Vector();
        Vector routes = new Vector();
        Vector ways = new Vector();
        // Counts reset first, so the previous level's actors and mirror pairs do not carry over;
        // the world matches the screen unless a size line follows.
        this.actorCount = 0;
        this.ownerCount = 0;
        this.worldWidth = this.width;
        this.worldHeight = this.height;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("item ")) {
                this.itemTable[this.level] = numbers(line);
            } else if (line.startsWith("palette ")) {
                this.runColors = numbers(line);
            } else if (line.startsWith("size ")) {
                int[] s = numbers(line);
                this.worldWidth = s[0];
                this.worldHeight = s[1];
            } else if (line.startsWith("point ")) {
                points.addElement(toShorts(numbers(line)));
            } else if (line.startsWith("route ")) {
                routes.addElement(toShorts(numbers(line)));
            } else if (line.startsWith("way ")) {
                ways.addElement(toShorts(numbers(line)));
            } else if (line.startsWith("mirror ")) {
                // With 64 slots and two per line, 32 mirror lines fit.
                this.ownerList[this.ownerCount * 2] = this.level;
                this.ownerList[this.ownerCount * 2 + 1] = numbers(line)[0];
                this.ownerCount++;
            }
        }
        pointTable = new short[points.size()][];
        points.copyInto(pointTable);
        routeTable = new short[routes.size()][];
        routes.copyInto(routeTable);
        waypointTable = new short[ways.size()][];
        ways.copyInto(waypointTable);
        // Actors are built in a second pass because they read routeTable by their route number
        // a[4], which must exist first; actor lines beyond 64 are ignored.
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("actor ") && this.actorCount < this.actors.length) {
                int[] a = numbers(line);
                Actor actor = new Actor(this);
                actor.spawn(a[0], a[1], a[4], a[2], a[3]);
                actor.routeIndex = (short) a[4];
                actor.minIndex = routeTable[a[4]][1];
                actor.maxIndex = routeTable[a[4]][3];
                this.actors[this.actorCount++] = actor;
            }
        }
    }

    void cameraFollow() {
        // width << 7 is half the screen width in 1/256 pixel, which centers the ball: width 176
        // with the ball at 100 px (25600) gives 25600 - 22528 = 3072, a camera at 12 px.
        this.cameraX = this.playerPos.coords[0] - (this.width << 7);
        this.cameraY = this.playerPos.coords[1] - (this.height << 7);
    }

    boolean isInView(int shape, int x, int y) {
        // Shape sizes shifted by 7 give half extents in 1/256 pixel; the test is a box overlap
        // with the screen rectangle.
        int w = this.shapeTable[shape][0] << 7;
        int h = this.shapeTable[shape][1] << 7;
        return x + w > this.cameraX && x - w < this.cameraX + (this.width << 8)
                && y + h > this.cameraY && y - h < this.cameraY + (this.height << 8);
    }

    // a route walker off screen keeps walking its route
    void handleOffscreen(Actor actor, boolean onRoute) {
        if (onRoute) {
            actor.rollForward(this.elapsed);
        }
    }

    // the ball takes an object: it grows and gets a small push
    void applyImpulse(Vec3 v, int kind, int size, int flags) {
        // size is in 1/256 pixel, so 512 adds 256, one pixel of radius; the push is a quarter of
        // the normalized direction.
        this.radius += size >> 1;
        v.normalize();
        this.velocity.coords[0] += v.coords[0] >> 2;
        this.velocity.coords[1] += v.coords[1] >> 2;
    }

    void drawSprite(int shape, int x, int y) {
        Image img = this.image(300 + shape);
        if (img != null) {
            graphics.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void drawSpriteOwned(int shape, int x, int y, int transform) {
        Image img = this.image(300 + shape);
        if (img != null) {
            // transform is a drawRegion transform constant; the sprite is drawn centered on x, y.
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void showHudText(String text, int x, int y, int w) {
        this.hudText = text;
        this.hudX = x;
        this.hudY = y;
        this.hudWidth = w;
    }

    /**
     * Phase 0 draws the title card, phase 2 the result over the last play frame, and phase 1
     * steers, moves, updates actors and checks the end of the run.
     */
    void runStep(int elapsed, int keys) {
        String[] strings = this.resources.strings;
        if (this.runPhase == 0) {
            this.cardTimer -= elapsed;
            String title = this.useAltPalette ? this.mainMenu.packs[this.mainMenu.selectedPack].name
                    : this.showAlt ? strings[68 + this.variant] : strings[102 + this.level];
            this.fillRect(0, 0, this.width, this.height, this.runColors[0]);
            this.drawRing(this.width >> 1, this.height >> 2, this.width >> 3, this.runColors[6], this.runColors[7], this.runColors[8]);
            this.font.setColor(0xFFFFFF);
            this.font.drawFormatted(title, 0, title.length(), this.width - 16, this.width >> 1, this.height >> 1, 1, 2, -1, -1);
            // 0x200180 is key 5, FIRE (256) or code -6 (128).
            if (this.cardTimer <= 0 || (keys & 0x200180) != 0) {
                this.runPhase = 1;
            }
            return;
        }
        if (this.runPhase == 2) {
            this.drawRun();
            String text = strings[this.runResult == 1 ? 137 : 138] + " " + (this.radius >> 7) + " cm";
            this.fillRect(8, (this.height >> 1) - 20, this.width - 16, 40, 0);
            this.font.setColor(0xFFFFFF);
            this.font.drawFormatted(text, 0, text.length(), this.width - 24, this.width >> 1, (this.height >> 1) - 12, 1, 2, -1, -1);
            this.drawSoftKey(12, 0);
            this.clearSoftKey(1);
            if ((keys & 0x200180) != 0) {
                this.setMode(4096);
            }
            return;
        }
        // Code -7 (bit 64) abandons the run and returns to the menu in the same frame, so no
        // result screen is shown.
        if ((keys & 64) != 0) {
            this.finishRun(2);
            this.setMode(4096);
            return;
        }
        // Keys add 2 per ms; damping removes elapsed/512 of the speed and the speed is capped at
        // 640. At 40 ms: +80, and 640 damps to 640 - 50 = 590.
        int accel = elapsed << 1;
        if ((this.heldKeys & 1) != 0 || (this.heldKeys & 0x40000) != 0) {
            this.velocity.coords[1] -= accel;
        }
        if ((this.heldKeys & 2) != 0 || (this.heldKeys & 0x1000000) != 0) {
            this.velocity.coords[1] += accel;
        }
        if ((this.heldKeys & 4) != 0 || (this.heldKeys & 0x100000) != 0) {
            this.velocity.coords[0] -= accel;
        }
        if ((this.heldKeys & 8) != 0 || (this.heldKeys & 0x400000) != 0) {
            this.velocity.coords[0] += accel;
        }
        for (int i = 0; i < 2; i++) {
            int v = this.velocity.coords[i];
            v -= v * elapsed / 512;
            if (v > 640) {
                v = 640;
            } else if (v < -640) {
                v = -640;
            }
            this.velocity.coords[i] = v;
        }
        // Speed times ms over 32: 640 for 40 ms moves 800, about 3 pixels.
        this.playerPos.coords[0] += this.velocity.coords[0] * elapsed >> 5;
        this.playerPos.coords[1] += this.velocity.coords[1] * elapsed >> 5;
        // If the world is narrower than the ball, maxX is below radius and Math.max puts the ball
        // at radius.
        int maxX = (this.worldWidth << 8) - this.radius;
        int maxY = (this.worldHeight << 8) - this.radius;
        this.playerPos.coords[0] = Math.max(this.radius, Math.min(maxX, this.playerPos.coords[0]));
        this.playerPos.coords[1] = Math.max(this.radius, Math.min(maxY, this.playerPos.coords[1]));
        this.cameraFollow();
        if (this.timerEnabled) {
            this.timeLeft -= elapsed;
        }
        if (this.hudTimer > 0) {
            this.hudTimer -= elapsed;
        }
        // selfIndex is set before each update so the actor being updated is known.
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i].active) {
                this.selfIndex = i;
                this.actors[i].update(elapsed);
            }
        }
        // The size goal is tested first, so reaching it on the frame the time runs out still
        // clears; a target of 666 never clears by size.
        if (this.target != 666 && this.radius >= this.itemTable[this.level][0] << 8) {
            this.finishRun(1);
        } else if (this.timerEnabled && this.timeLeft <= 0 || this.mode == 4 && this.combo < 0) {
            this.finishRun(0);
        }
        this.drawRun();
    }

    void drawRun() {
        int[] pal = this.runColors;
        this.fillRect(0, 0, this.width, this.height, pal[0]);
        this.fillRect(-(this.cameraX >> 8), -(this.cameraY >> 8), this.worldWidth, this.worldHeight, pal[1]);
        graphics.setColor(pal[2]);
        // Lines fall on world multiples of 32: a camera at 40 px puts the first line at screen x
        // 24, world x 64.
        for (int x = 32 - (this.cameraX >> 8) % 32; x < this.width; x += 32) {
            graphics.drawLine(x, 0, x, this.height);
        }
        for (int y = 32 - (this.cameraY >> 8) % 32; y < this.height; y += 32) {
            graphics.drawLine(0, y, this.width, y);
        }
        for (int i = 0; i < this.actorCount; i++) {
            // kind counts from 1 into frameTable; actors outside the screen are not drawn.
            if (this.actors[i].active && this.isInView(this.frameTable[this.actors[i].kind - 1][1], this.actors[i].posX, this.actors[i].posY)) {
                this.actors[i].draw();
            }
        }
        int r = this.radius >> 8;
        this.drawRing((this.playerPos.coords[0] - this.cameraX) >> 8, (this.playerPos.coords[1] - this.cameraY) >> 8, r, 0x3A7D2C, 0x6CC24A, 0xD8F5C8);
        this.fillRect(0, 0, this.width, this.font.getHeight() + 2, 0);
        this.font.setColor(0xFFFFFF);
        // Both sides use the same unit: item[0] = 50 shows "100 cm", and the goal radius 50 << 8 =
        // 12800 also shows as 100.
        String size = (this.radius >> 7) + " / " + (this.itemTable[this.level][0] << 1) + " cm";
        if (this.target == 666) {
            size = (this.radius >> 7) + " cm";
        }
        this.font.drawString(size, 0, size.length(), 2, 1, 4);
        if (this.timerEnabled) {
            String time = this.resources.strings[136] + " " + Math.max(0, this.timeLeft / 1000);
            this.font.drawString(time, 0, time.length(), this.width - 2 - this.font.stringWidth(time, 0, time.length()), 1, 4);
        }
        if (this.mode != 0) {
            String score = "x" + this.combo;
            this.font.drawString(score, 0, score.length(), this.width >> 1, 1, 1);
        }
        if (this.focusSlot >= 0) {
            this.fillRect(2, this.height - 46, 28, 28, 0xFFFFFF);
            this.drawSprite(this.frameTable[this.focusSlot][1], 16, this.height - 32);
        }
        if (this.hudTimer > 0 && this.hudText != null) {
            this.font.setColor(0xFFFF80);
            this.font.drawFormatted(this.hudText, 0, this.hudText.length(), this.hudWidth, this.hudX + (this.hudWidth >> 1), this.hudY, 1, 2, -1, -1);
        }
        // Set every frame because flush clears the labels.
        this.drawSoftKey(13, 1);
    }

    // 1 cleared, 0 failed, 2 left
    void finishRun(int result) {
        this.runResult = result;
        this.runPhase = 2;
        // Pack runs record no progress and are not saved.
        if (this.useAltPalette) {
            return;
        }
        int size = this.radius >> 7;
        if (size > this.stageBest[this.level][0]) {
            this.stageBest[this.level][0] = size;
        }
        // Abandoned runs (2) still keep collected bits and flags; only failed runs drop them.
        if (result != 0) {
            this.sizeFlags |= this.collected;
            if ((this.collected & 0xF) != 0) {
                this.sizeSelection = this.collected & 0xF;
            }
            this.extraFlags |= this.flags;
        }
        if (result == 1) {
            if (this.modeCode == 1337) {
                this.introProgress = Math.max(this.introProgress, 1);
            } else {
                this.clearedStages |= 1 << this.level;
            }
            // With target -1, clearing level 4 unlocks level 5, bit 0x20, and sets pendingNotice
            // only if that bit was new.
            int next = this.target == -1 ? this.level + 1 : this.target;
            if (this.target != 666 && next < 30 && (this.unlockedStages & 1 << next) == 0) {
                this.unlockedStages |= 1 << next;
                this.pendingNotice = true;
            }
        } else if (result == 2 && this.modeCode == 1337 && this.variant == 1) {
            this.introProgress = 2;
        }
        // Progress is saved as soon as the run ends.
        this.saveState();
    }
}

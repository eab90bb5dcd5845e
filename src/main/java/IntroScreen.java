/*
 * Runs the start-up sequence as a stage counter from 0 to 8. tick adds elapsed time and advances
 * stages, render draws the current stage, and handleKeys turns input into selections or stageDone.
 * Stage 1 waits for the string table, stage 2 is a language list, stage 3 a sound choice, stage 4
 * a splash image, and stages 5 to 7 animate title images. The 4500 ms timeout never advances
 * stages 2, 3 or 6; they wait for input or for render itself. init must run first, and once stage
 * reaches 8 tick switches the engine to mode 4096.
 */
import javax.microedition.lcdui.Image;

//intro setup screen
class IntroScreen {
    GameCanvas engine;
    String appName;
    Image splashImage = null;
    /**
     * Milliseconds spent in the current stage. render draws nothing while it is 0 or less, which
     * is why init starts it at 1.
     */
    int stageTimer;
    int stage;
    /**
     * Highlighted row of the stage 3 choice; the keys cycle it between 0 and 1.
     */
    int settingIndex;
    /**
     * Highlighted row of the stage 2 list; it wraps around languageNames.
     */
    int languageIndex;
    public static String[] languageNames;
    public static String defaultText = "";
    /**
     * Holds the same number of entries as languageNames, in the same order.
     */
    public static String[] languageCodes;
    /**
     * Copied from languageIndex when a language is confirmed in stage 2.
     */
    public static int selectedLanguage = 0;
    /**
     * Set by tick, render or handleKeys, and used up by the next tick, which then advances the
     * stage.
     */
    boolean stageDone;
    /**
     * While set, tick does nothing, render shows strings[17] with two soft keys, and handleKeys
     * only exits or resumes.
     */
    boolean paused;

    public IntroScreen(GameCanvas engine) {
        this.engine = engine;
        this.stage = 0;
    }

    /**
     * Hides the title images, sets carousel entry 455, refreshes the menu, and then enters screen
     * state 7.
     */
    void init() {
        this.stage = 0;
        this.stageTimer = 1;
        this.stageDone = false;
        this.settingIndex = 0;
        this.languageIndex = 0;
        languageNames = new String[]{"English", "Português", "Deutsch", "Français", "Italiano", "Español"};
        languageCodes = new String[]{"EN", "PT", "DE", "FR", "IT", "SP"};

        this.engine.setItemVisible(178, false);
        this.engine.setItemVisible(28, false);
        this.engine.setItemVisible(34, false);

        this.paused = false;
        this.engine.setItemVisible(40, false);
        this.engine.setItemVisible(44, false);

        this.engine.setItemVisible(455, false);
        this.engine.mainMenu.carousel.setEntry(455, true, false);

        this.engine.refreshMenu();

        this.engine.screenState = 7;
        this.engine.setMode(this.engine.screenState);
        // The MIDlet-Name application property may be absent; render replaces a null or empty
        // value with a fixed name.
        this.appName = GameCanvas.midlet.getAppProperty("MIDlet-Name");
    }

    /**
     * Releases the same six image ids that init hides.
     */
    void releaseMenus() {
        this.engine.releaseImage(178);
        this.engine.releaseImage(28);
        this.engine.releaseImage(34);
        this.engine.releaseImage(40);
        this.engine.releaseImage(44);
        this.engine.releaseImage(455);
    }

    void tick(int elapsed) {
        // A stall longer than 10 s counts as 100 ms, so stage timers do not jump ahead.
        if (elapsed > 10000) {
            elapsed = 100;
        }
        if (this.paused) {
            return;
        }
        this.engine.mainMenu.carousel.update(elapsed, false);
        // In stage 0 time does not run; the first render draws the loading screen and moves to
        // stage 1.
        if (0 == this.stage) {
            return;
        }
        if (this.stage == 1) {
            // The strings are loaded on every tick until entry 435 exists; stageTimer does not
            // advance meanwhile.
            if (this.engine.resources.strings == null || this.engine.resources.strings[435] == null) {
                this.engine.resources.load(0);
                return;
            } else {
                this.stageDone = true;
            }
        }
        this.stageTimer += elapsed;
        if (this.stageTimer > 4500 && this.stage != 3 && this.stage != 2 && this.stage != 6) {
            this.stageDone = true;
        }
        if (this.stageDone) {
            this.stageDone = false;

            // Advancing resets stageTimer to 0. Entering stage 6 or 7 plays sound 283.
            ++this.stage;
            this.stageTimer = 0;
            if (this.stage != 2) {
                if (this.stage == 6 || this.stage == 7) {
                    this.engine.playSound(283);
                }
            }
        }
        // This runs on every tick once stage 8 is reached.
        if (this.stage >= 8) {
            this.stageTimer = 0;
            this.engine.setMode(4096);
        }
    }

    void render() {
        int top;
        int x;
        int y;
        // Because advancing sets stageTimer to 0, each new stage is drawn only after the next tick
        // adds time.
        if (this.stageTimer <= 0) {
            return;
        }
        ResourceBank resourceBank = this.engine.resources;
        this.engine.setClip(0, 0, this.engine.width, this.engine.height);
        this.engine.font.setColor(0xFFFFFF);
        if (this.paused) {
            this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
            this.engine.font.drawFormatted(resourceBank.strings[17], 0, resourceBank.strings[17].length(), this.engine.width - 16, this.engine.width >> 1, this.engine.height >> 1, 5, 0, -1, -1);
            this.engine.flush();
            this.engine.drawSoftKey(1, 0);
            this.engine.drawSoftKey(2, 1);
            return;
        }
        switch (this.stage) {
            case 0:
            case 1: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                // Image 266 is drawn at ((width-16)/2, (height-24)/2) on black.
                this.engine.drawImage(266, this.engine.width - 16 >> 1, this.engine.height - 24 >> 1);
                if (this.stage == 0) {
                    ++this.stage;
                }
                this.engine.clearSoftKey(1);
                this.engine.clearSoftKey(0);
            }
            break;
            case 2: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                // When introDone is false the language page is skipped immediately.
                if (!GameCanvas.introDone) {
                    stage++;
                    break;
                }
                this.engine.mainMenu.carousel.setPosition((engine.width >> 1) - 60, 75, false);
                this.engine.mainMenu.carousel.setPosition((engine.width >> 1) + 40, 105, false);
                this.engine.mainMenu.carousel.setPosition((engine.width >> 1) - 80, 135, false);

                this.engine.font.setColor(this.engine.mainMenu.textColor);
                y = (this.engine.height >> 4) + 75;
                // The highlight sits 1 px below the selected row; rows are 15 px apart, starting
                // at height/16 + 75.
                this.engine.drawHighlight(y + 1 + this.languageIndex * 15, true, false);

                for (int i = 0; i < languageNames.length; ++i) {
                    this.engine.font.drawFormatted(languageNames[i], 0, languageNames[i].length(), this.engine.width, this.engine.width >> 1, y, 1, 0, -1, -1);
                    y += 15;
                }
                break;
            }
            case 3: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                this.engine.mainMenu.carousel.setPosition((engine.width >> 1) - 60, 75, false);
                this.engine.mainMenu.carousel.setPosition((engine.width >> 1) + 40, 105, false);
                this.engine.mainMenu.carousel.setPosition((engine.width >> 1) - 80, 135, false);

                this.engine.font.setColor(this.engine.mainMenu.textColor);
                top = this.engine.height >> 4;
                x = this.engine.imageWidth(120);
                y = this.engine.imageHeight(120);
                if (this.appName == null || this.appName.length() == 0) {
                    this.appName = "Katamari";
                }
                // The title is strings[0] + appName + strings[420], centred at height/16.
                this.engine.font.drawFormatted(resourceBank.strings[0] + this.appName + resourceBank.strings[420], 0, (resourceBank.strings[0] + this.appName + resourceBank.strings[420]).length(), this.engine.width, this.engine.width >> 1, top, 1, 2, -1, -1);
                top += 75;
                // The option rows are at top + 75 and top + 90, and the highlight follows
                // settingIndex.
                this.engine.drawHighlight(top + 15 * this.settingIndex + 1, true, false);
                this.engine.font.drawFormatted(resourceBank.strings[14], 0, resourceBank.strings[14].length(), this.engine.width, this.engine.width >> 1, top, 1, 0, -1, -1);
                top += 15;
                this.engine.font.drawFormatted(resourceBank.strings[36], 0, resourceBank.strings[36].length(), this.engine.width, this.engine.width >> 1, top, 1, 0, -1, -1);
                top += 15;
                this.engine.flush();
                this.engine.drawSoftKey(11, 0);
                break;
            }
            case 4:
                if (this.stageTimer < 4000) {
                    // The splash is loaded once, on the first frame of stage 4. After 4000 ms the
                    // reference is dropped and render advances the stage itself, before tick's
                    // 4500 ms timeout.
                    if (splashImage == null) {
                        splashImage = ImageLoader.loadImage(23);
                    }
                    if (splashImage != null) {
                        x = this.splashImage.getWidth() >> 1;
                        y = this.splashImage.getHeight() >> 1;

                        this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x00FFFFFF);
                        GameCanvas.graphics.drawImage(splashImage, (this.engine.width >> 1) - x, (this.engine.height >> 1) - y, 0);
                    }
                } else {
                    splashImage = null;
                    this.stageTimer = 0;
                    ++this.stage;
                }
                break;
            case 5: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                // Image 178 sits just above the vertical centre, and image 34 sits on a white band
                // starting at the centre.
                x = this.engine.imageWidth(178) >> 1;
                this.engine.drawImage(178, (this.engine.width >> 1) - x, (this.engine.height >> 1) - this.engine.imageHeight(178) - 4);

                x = this.engine.imageWidth(34) >> 1;
                y = this.engine.imageHeight(34);
                this.engine.fillRect(0, this.engine.height >> 1, this.engine.width, y + 4, 0xFFFFFF);
                this.engine.drawImage(34, (this.engine.width >> 1) - x, (this.engine.height >> 1) + 2);

                this.engine.clearSoftKey(0);
                this.engine.clearSoftKey(1);
            }
            break;
            case 6:
                if (this.stageTimer < 4000) {
                    if (this.stageTimer < 2000) {
                        // fade the background in
                        int r = 6 * this.stageTimer / 2000;
                        int g = 123 * this.stageTimer / 2000;
                        int b = 184 * this.stageTimer / 2000;
                        this.engine.fillRect(0, 0, this.engine.width, this.engine.height, r << 16 | g << 8 | b);

                        x = this.engine.imageWidth(178) >> 1;
                        y = this.engine.imageHeight(178) + (this.stageTimer >> 1);
                        this.engine.drawImage(178, (this.engine.width >> 1) - x, (this.engine.height >> 1) - y - 4);

                        x = this.engine.imageWidth(34) >> 1;
                        y = this.engine.imageHeight(34);
                        // The band's y is (height - stageTimer)/2, so it rises half a pixel per
                        // millisecond.
                        this.engine.fillRect(0, this.engine.height - this.stageTimer >> 1, this.engine.width, y + 2, 0xFFFFFF);
                        this.engine.drawImage(34, (this.engine.width >> 1) - x, (this.engine.height - this.stageTimer >> 1) + 1);
                    } else {
                        this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x067BB8);

                        // Over 2000 to 4000 ms, image 44 slides up from the bottom and image 28
                        // drops from 10 - height to y = 10. Image 34 mirrors image 28 from the
                        // bottom edge.
                        int rise = this.stageTimer - 2000;

                        x = this.engine.width - this.engine.imageWidth(40) >> 1;
                        y = this.engine.height - rise * this.engine.imageHeight(40) / 2000;
                        this.engine.drawImage(44, x, y);
                        x = this.engine.width - this.engine.imageWidth(28) >> 1;
                        y = 10 - (2000 - rise) * this.engine.height / 2000;
                        this.engine.drawImage(28, x, y);
                        x = this.engine.width - this.engine.imageWidth(34) >> 1;
                        this.engine.drawImage(34, x, this.engine.height - y - this.engine.imageHeight(34));
                    }
                } else {
                    this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x067BB8);
                    x = this.engine.width - this.engine.imageWidth(44) >> 1;
                    y = this.engine.height - this.engine.imageHeight(40);
                    this.engine.drawImage(44, x, y);
                    x = this.engine.width - this.engine.imageWidth(28) >> 1;
                    this.engine.drawImage(28, x, 10);
                    x = this.engine.width - this.engine.imageWidth(34) >> 1;
                    this.engine.drawImage(34, x, this.engine.height - 10 - this.engine.imageHeight(34));
                    // strings[49] is shown only while bit 0x800 of stageTimer is set, which makes
                    // it blink 2048 ms on and 2048 ms off.
                    if ((this.stageTimer & 0x800) != 0 && this.stageTimer > 3000) {
                        this.engine.font.drawFormatted(resourceBank.strings[49], 0, resourceBank.strings[49].length(), this.engine.width - 16, this.engine.width >> 1, this.engine.height >> 1, 1, 0, -1, -1);
                    }
                }
                this.engine.clearSoftKey(0);
                this.engine.clearSoftKey(1);
                break;
            case 7: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x067BB8);
                int logoHeight = this.engine.imageHeight(44);
                y = this.engine.imageHeight(40);
                top = this.engine.height - y;
                // reveal grows by 1 px per 8 ms. With width 240 the stage ends once reveal exceeds
                // 290, at stageTimer 2319.
                int reveal = this.stageTimer + 9 >> 3;
                if (reveal > this.engine.width + 50) {
                    this.stageDone = true;
                }
                x = this.engine.width - this.engine.imageWidth(44) >> 1;
                // Only the first reveal columns of image 40 are drawn, so it is uncovered from
                // left to right.
                this.engine.setClip(0, 0, reveal, this.engine.height);
                this.engine.drawImage(40, x, top - (logoHeight >> 1));
                this.engine.setClip(0, 0, this.engine.width, this.engine.height);
                this.engine.drawImage(44, x, top);
                x = this.engine.width - this.engine.imageWidth(28) >> 1;
                // Image 28 is pushed right once reveal passes its centred x, and image 34 sinks by
                // reveal.
                this.engine.drawImage(28, x > reveal ? x : reveal, 10);
                x = this.engine.width - this.engine.imageWidth(34) >> 1;
                this.engine.drawImage(34, x, this.engine.height - 10 - this.engine.imageHeight(34) + reveal);
                this.engine.clearSoftKey(0);
                this.engine.clearSoftKey(1);
                break;
            }
        }
    }

    void handleKeys(int keys) {
        // Input is ignored during the first 400 ms of each stage and after stage 8.
        if (this.stageTimer >= 400 && this.stage < 8) {
            if (this.paused) {
                if ((keys & 128) == 128) {
                    this.engine.exitRequested = true;
                    this.paused = false;
                } else if ((keys & 64) == 64) {
                    this.paused = false;
                }
                return;
            }
            if (this.stageTimer < 4000) {
                // The animated stages 5 to 7 cannot be skipped during their first 4000 ms.
                if (this.stage == 5 || this.stage == 6 || this.stage == 7) {
                    return;
                }
            }
            if (this.stage == 2) {
                // Confirming stores the language, clears introDone, resets the screen and reloads
                // the strings. The next render then skips this stage because introDone is false.
                if ((keys & 256) == 256 || (keys & 0x200000) == 0x200000) {
                    selectedLanguage = languageIndex;
                    GameCanvas.introDone = false;
                    engine.resetScreen();
                    engine.resources.load(0);
                } else if ((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) {
                    // Moving past either end of the list wraps to the other end.
                    ++this.languageIndex;
                    if (this.languageIndex > languageNames.length - 1) {
                        this.languageIndex = 0;
                    }
                } else if ((keys & 1) == 1 || (keys & 0x40000) == 0x40000) {
                    --this.languageIndex;
                    if (this.languageIndex < 0) {
                        this.languageIndex = languageNames.length - 1;
                    }
                }
            } else if (this.stage == 3) {
                if ((keys & 128) == 128 || (keys & 256) == 256 || (keys & 0x200000) == 0x200000) {
                    // Index 0 switches sound and vibration off, and index 1 switches both on;
                    // confirming ends the stage.
                    if (this.settingIndex == 1) {
                        this.engine.soundOn = true;
                        this.engine.vibrationOn = true;
                    } else if (this.settingIndex == 2) {
                        this.engine.soundOn = true;
                        this.engine.vibrationOn = false;
                    } else if (this.settingIndex == 3) {
                        this.engine.soundOn = true;
                        this.engine.vibrationOn = true;
                    } else {
                        this.engine.soundOn = false;
                        this.engine.vibrationOn = false;
                    }
                    this.stageDone = true;
                } else if ((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) {
                    ++this.settingIndex;
                    if (this.settingIndex > 1) {
                        this.settingIndex = 0;
                    }
                } else if ((keys & 1) == 1 || (keys & 0x40000) == 0x40000) {
                    --this.settingIndex;
                    if (this.settingIndex < 0) {
                        this.settingIndex = 1;
                    }
                }
            } else {
                // In the remaining stages, any key within mask 0x3FF07FF ends the stage.
                if ((keys & 0x3FF07FF) != 0) {
                    this.stageDone = true;
                }
            }
        }
    }
}

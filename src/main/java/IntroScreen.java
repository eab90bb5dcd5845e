import javax.microedition.lcdui.Image;

//intro setup screen
class IntroScreen {
    GameCanvas engine;
    String appName;
    Image splashImage = null;
    int stageTimer;
    int stage;
    int settingIndex;
    int languageIndex;
    public static String[] languageNames;
    public static String defaultText = "";
    public static String[] languageCodes;
    public static int selectedLanguage = 0;
    boolean stageDone;
    boolean paused;

    public IntroScreen(GameCanvas engine) {
        this.engine = engine;
        this.stage = 0;
    }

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

        this.engine.setItemEnabled(455, false);
        this.engine.mainMenu.carousel.setEntry(455, true, false);

        this.engine.refreshMenu();

        this.engine.screenState = 7;
        this.engine.setMode(this.engine.screenState);
        this.appName = GameCanvas.midlet.getAppProperty("MIDlet-Name");
    }

    void releaseMenus() {
        this.engine.hideItem(178);
        this.engine.hideItem(28);
        this.engine.hideItem(34);
        this.engine.hideItem(40);
        this.engine.hideItem(44);
        this.engine.removeItem(455);
    }

    void tick(int n) {
        if (n > 10000) {
            n = 100;
        }
        if (this.paused) {
            return;
        }
        this.engine.mainMenu.carousel.scroll(n, false);
        if (0 == this.stage) {
            return;
        }
        if (this.stage == 1) {
            if (this.engine.resources.strings == null || this.engine.resources.strings[435] == null) {
                this.engine.resources.load(0);
                return;
            } else {
                this.stageDone = true;
            }
        }
        this.stageTimer += n;
        if (this.stageTimer > 4500 && this.stage != 3 && this.stage != 2 && this.stage != 6) {
            this.stageDone = true;
        }
        if (this.stageDone) {
            this.stageDone = false;

            ++this.stage;
            this.stageTimer = 0;
            if (this.stage != 2) {
                if (this.stage == 6 || this.stage == 7) {
                    this.engine.playSound(283);
                }
            }
        }
        if (this.stage >= 8) {
            this.stageTimer = 0;
            this.engine.setMode(4096);
        }
    }

    void render() {
        int x;
        int n;
        int n2;
        if (this.stageTimer <= 0) {
            return;
        }
        ResourceBank resourceBank = this.engine.resources;
        this.engine.setClip(0, 0, this.engine.width, this.engine.height);
        this.engine.font.setColor(0xFFFFFF);
        if (this.paused) {
            this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
            this.engine.font.drawFormatted(resourceBank.strings[17], 0, resourceBank.strings[17].length(), this.engine.width - 16, this.engine.width >> 1, this.engine.height >> 1, 5, 0, -1, -1);
            this.engine.flushFrame();
            this.engine.setSoftkey(1, 0);
            this.engine.setSoftkey(2, 1);
            return;
        }
        switch (this.stage) {
            case 0:
            case 1: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                this.engine.drawItem(266, this.engine.width - 16 >> 1, this.engine.height - 24 >> 1);
                if (this.stage == 0) {
                    ++this.stage;
                }
                this.engine.drawSoftkey(1);
                this.engine.drawSoftkey(0);
            }
            break;
            case 2: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                if (!GameCanvas.introDone) {
                    stage++;
                    break;
                }
                int n10 = 0;
                this.engine.mainMenu.carousel.addEntry((engine.width >> 1) - 60, 75, false);
                this.engine.mainMenu.carousel.addEntry((engine.width >> 1) + 40, 105, false);
                this.engine.mainMenu.carousel.addEntry((engine.width >> 1) - 80, 135, false);

                this.engine.font.setColor(this.engine.mainMenu.textColor);
                x = (this.engine.height >> 4);
                int y = x;
                x = y += n10;
                y = y + 75;
                this.engine.drawCursor(y + 1 + this.languageIndex * 15, true, false);

                for (n2 = 0; n2 < languageNames.length; ++n2) {
                    this.engine.font.drawFormatted(languageNames[n2], 0, languageNames[n2].length(), this.engine.width, this.engine.width >> 1, y + 0, 1, 0, -1, -1);
                    y += 15;
                }
                break;
            }
            case 3: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                this.engine.mainMenu.carousel.addEntry((engine.width >> 1) - 60, 75, false);
                this.engine.mainMenu.carousel.addEntry((engine.width >> 1) + 40, 105, false);
                this.engine.mainMenu.carousel.addEntry((engine.width >> 1) - 80, 135, false);

                this.engine.font.setColor(this.engine.mainMenu.textColor);
                x = this.engine.height >> 4;
                n = this.engine.itemWidth(120);
                n2 = this.engine.itemHeight(120);
                if (this.appName == null || this.appName.length() == 0) {
                    this.appName = "Katamari";
                }
                this.engine.font.drawFormatted(resourceBank.strings[0] + this.appName + resourceBank.strings[420], 0, (resourceBank.strings[0] + this.appName + resourceBank.strings[420]).length(), this.engine.width, this.engine.width >> 1, x, 1, 2, -1, -1);
                x += 75;
                this.engine.drawCursor(x + 15 * this.settingIndex + 1, true, false);
                this.engine.font.drawFormatted(resourceBank.strings[14], 0, resourceBank.strings[14].length(), this.engine.width, this.engine.width >> 1, x + 0, 1, 0, -1, -1);
                x += 15;
                this.engine.font.drawFormatted(resourceBank.strings[36], 0, resourceBank.strings[36].length(), this.engine.width, this.engine.width >> 1, x + 0, 1, 0, -1, -1);
                x += 15;
                this.engine.flushFrame();
                this.engine.setSoftkey(11, 0);
                break;
            }
            case 4:
                if (this.stageTimer < 4000) {
                    if (splashImage == null) {
                        splashImage = ImageLoader.loadImage(23);
                    }
                    if (splashImage != null) {
                        n = this.splashImage.getWidth() >> 1;
                        n2 = this.splashImage.getHeight() >> 1;

                        this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x00FFFFFF);
                        GameCanvas.graphics.drawImage(splashImage, (this.engine.width >> 1) - n, (this.engine.height >> 1) - n2, 0);
                    }
                } else {
                    splashImage = null;
                    this.stageTimer = 0;
                    ++this.stage;
                }
                break;
            case 5: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0);
                n2 = this.engine.itemWidth(178) >> 1;
                this.engine.drawItem(178, (this.engine.width >> 1) - n2, (this.engine.height >> 1) - this.engine.itemHeight(178) - 4);

                n2 = this.engine.itemWidth(34) >> 1;
                n = this.engine.itemHeight(34);
                this.engine.fillRect(0, this.engine.height >> 1, this.engine.width, n + 4, 0xFFFFFF);
                this.engine.drawItem(34, (this.engine.width >> 1) - n2, (this.engine.height >> 1) + 2);

                this.engine.drawSoftkey(0);
                this.engine.drawSoftkey(1);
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

                        n = this.engine.itemWidth(178) >> 1;
                        n2 = this.engine.itemHeight(178) + (this.stageTimer >> 1);
                        this.engine.drawItem(178, (this.engine.width >> 1) - n, (this.engine.height >> 1) - n2 - 4);

                        n = this.engine.itemWidth(34) >> 1;
                        n2 = this.engine.itemHeight(34);
                        this.engine.fillRect(0, this.engine.height - this.stageTimer >> 1, this.engine.width, n2 + 2, 0xFFFFFF);
                        this.engine.drawItem(34, (this.engine.width >> 1) - n, (this.engine.height - this.stageTimer >> 1) + 1);
                    } else {
                        this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x067BB8);

                        int n12 = this.stageTimer - 2000;

                        n = this.engine.width - this.engine.itemWidth(40) >> 1;
                        n2 = this.engine.height - n12 * this.engine.itemHeight(40) / 2000;
                        this.engine.drawItem(44, n, n2);
                        n = this.engine.width - this.engine.itemWidth(28) >> 1;
                        n2 = 10 - (2000 - n12) * this.engine.height / 2000;
                        this.engine.drawItem(28, n, n2);
                        int n5 = this.engine.width - this.engine.itemWidth(34) >> 1;
                        int n6 = this.engine.height - n2 - this.engine.itemHeight(34);
                        this.engine.drawItem(34, n5, n6);
                    }
                } else {
                    this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x067BB8);
                    n = this.engine.width - this.engine.itemWidth(44) >> 1;
                    n2 = this.engine.height - this.engine.itemHeight(40);
                    this.engine.drawItem(44, n, n2);
                    n = this.engine.width - this.engine.itemWidth(28) >> 1;
                    this.engine.drawItem(28, n, 10);
                    n = this.engine.width - this.engine.itemWidth(34) >> 1;
                    this.engine.drawItem(34, n, this.engine.height - 10 - this.engine.itemHeight(34));
                    if ((this.stageTimer & 0x800) != 0 && this.stageTimer > 3000) {
                        int n6 = this.engine.width >> 1;
                        int n8 = this.engine.height >> 1;
                        int n9 = this.engine.width - 16;
                        this.engine.font.drawFormatted(resourceBank.strings[49], 0, resourceBank.strings[49].length(), n9, n6, n8, 1, 0, -1, -1);
                    }
                }
                this.engine.drawSoftkey(0);
                this.engine.drawSoftkey(1);
                break;
            case 7: {
                this.engine.fillRect(0, 0, this.engine.width, this.engine.height, 0x067BB8);
                int n5 = this.engine.itemHeight(44);
                n2 = this.engine.itemHeight(40);
                x = this.engine.height - n2;
                int n6 = this.stageTimer + 9 >> 3;
                if (n6 > this.engine.width + 50) {
                    this.stageDone = true;
                }
                n = this.engine.width - this.engine.itemWidth(44) >> 1;
                this.engine.setClip(0, 0, n6, this.engine.height);
                this.engine.drawItem(40, n, x - (n5 >> 1));
                this.engine.setClip(0, 0, this.engine.width, this.engine.height);
                this.engine.drawItem(44, n, x);
                n = this.engine.width - this.engine.itemWidth(28) >> 1;
                int n7 = n > n6 ? n : n6;
                this.engine.drawItem(28, n7, 10);
                n = this.engine.width - this.engine.itemWidth(34) >> 1;
                this.engine.drawItem(34, n, this.engine.height - 10 - this.engine.itemHeight(34) + n6);
                this.engine.drawSoftkey(0);
                this.engine.drawSoftkey(1);
                break;
            }
        }
    }

    void handleKeys(int n) {
        if (this.stageTimer >= 400 && this.stage < 8) {
            if (this.paused) {
                if ((n & 128) == 128) {
                    this.engine.exitRequested = true;
                    this.paused = false;
                } else if ((n & 64) == 64) {
                    this.paused = false;
                }
                return;
            }
            if (this.stageTimer < 4000) {
                if (this.stage == 5 || this.stage == 6 || this.stage == 7) {
                    return;
                }
            }
            if (this.stage == 2) {
                if ((n & 256) == 256 || (n & 0x200000) == 0x200000) {
                    selectedLanguage = languageIndex;
                    GameCanvas.introDone = false;
                    engine.resetScreen();
                    engine.resources.load(0);
                } else if ((n & 2) == 2 || (n & 0x1000000) == 0x1000000) {
                    ++this.languageIndex;
                    if (this.languageIndex > languageNames.length - 1) {
                        this.languageIndex = 0;
                    }
                } else if ((n & 1) == 1 || (n & 0x40000) == 0x40000) {
                    --this.languageIndex;
                    if (this.languageIndex < 0) {
                        this.languageIndex = languageNames.length - 1;
                    }
                }
            } else if (this.stage == 3) {
                if ((n & 128) == 128 || (n & 256) == 256 || (n & 0x200000) == 0x200000) {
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
                } else if ((n & 2) == 2 || (n & 0x1000000) == 0x1000000) {
                    ++this.settingIndex;
                    if (this.settingIndex > 1) {
                        this.settingIndex = 0;
                    }
                } else if ((n & 1) == 1 || (n & 0x40000) == 0x40000) {
                    --this.settingIndex;
                    if (this.settingIndex < 0) {
                        this.settingIndex = 1;
                    }
                }
            } else {
                int n2 = 0x3FF07FF;
                if ((n & n2) != 0) {
                    this.stageDone = true;
                }
            }
        }
    }
}

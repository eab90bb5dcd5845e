/*
 * Runs the game's menu screens: a tree of menus, the stage-select ball view, scrolling help text
 * pages, modal question and message panels, and the download and storage of extra level packs. The
 * canvas calls init, then reset, then update and paint each frame, and handleKeys for each key
 * press; these move the current menu, its selection and the screen state field, which paint reads
 * back to choose what to draw. Item behaviour comes from flag bits on each MenuItem, and the
 * runItemAction, onConfirm and paint methods all branch on them. Pack downloads run on a
 * PackLoader thread; update polls the DownloadTask state and either parses the pack list into a
 * new pack menu or saves the pack to a record store.
 */
import com.portal.sdk.api.AppUtils;
import com.portal.sdk.api.PlatformHost;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Also serves as the host object handed to the platform library when its more-games screen opens;
 * the public methods below supply the locale, properties, display, quit and URL services it asks
 * for.
 */
class StageMenuScreen
  implements PlatformHost
{
  /**
   * Character offset at which the selected, too-wide label starts in drawScrollingText; scrollBase
   * is reset alongside it there.
   */
  public int scrollOffset;
  public int scrollBase;
  /**
   * Index of the menu entry that scrollOffset belongs to; -1 when no selected label needs
   * scrolling, and a different index restarts the scroll at 0.
   */
  public int wrapKey = -1;
  /**
   * Cleared by drawScrollingText once the end of the scrolled label is visible; runItemAction sets
   * it back to true.
   */
  public boolean scrollReset = true;
  GameCanvas canvas;
  PackLoader loaderThread;
  /**
   * Screen state: 0 menu list, 1 text page, 2 status line only, 3 question panel, 4 message panel;
   * paint treats 5 as a panel as well.
   */
  byte state;
  /**
   * Menu rows that fit below the middle of the screen; recomputed on every paint and read by
   * updateVisibleWindow.
   */
  short visibleRows;
  int tickCounter;
  int frameCount;
  int holdTime;
  /**
   * State saved by the show methods before they switch to a panel.
   */
  byte prevState;
  int currentId;
  int itemCount;
  /**
   * Index of the first layout row shown on the text page; moved by key scrolling or by autoScroll.
   */
  int firstLine;
  /**
   * Row pitch in pixels: font height plus lineGap, set in reset.
   */
  int lineHeight;
  /**
   * When set, update scrolls the text page by itself and closes it after the last row.
   */
  boolean autoScroll;
  /**
   * Sub-row scroll in 8.8 fixed point (pixels shifted left by 8); drawText shifts it back right by
   * 8.
   */
  int scrollPixels;
  int barTop;
  /**
   * Number of source lines loaded into textLines, at most 128.
   */
  int lineTotal;
  /**
   * Wrapped rows of the whole text page, starting at 1; the scroll limits and the scroll bar use
   * it.
   */
  int rowTotal;
  /**
   * Height of the text area above the 19-pixel soft-key bar.
   */
  int viewHeight;
  int textLeft;
  /**
   * Normal and highlight font colours; init, closeText and showText copy them from shadowColor and
   * textColor.
   */
  int normalColor;
  int highlightColor;
  int frameTick;
  int touchTick;
  int pressedKeys;
  boolean dirty;
  int rowHeight;
  int lineGap;
  boolean inKeyHandler;
  /**
   * Index of the first menu entry drawn in the list; kept so the selected entry stays on screen.
   */
  int topIndex;
  String statusText;
  boolean needsLayout;
  /**
   * Number of laid-out rows of the panel text.
   */
  int visibleCount;
  /**
   * First panel row shown; at most visibleCount - panelLines.
   */
  int scrollPos;
  String itemText;
  int textColor;
  int shadowColor;
  int backColor;
  int rowSpacing;
  /**
   * Gap in pixels between the panel border rings and its text.
   */
  int padding;
  int panelWidth;
  int panelHeight;
  int panelTop;
  int panelLeft;
  /**
   * Text rows that fit in the panel.
   */
  int panelLines;
  Carousel carousel;
  /**
   * Vertical offset of the title image; starts above the screen in reset and eases down in update.
   */
  int sliderOffset;
  /**
   * Set by selectNext and selectPrevious to start the stage-ball slide in drawScreen; only one is
   * true at a time.
   */
  boolean scrollUp;
  boolean scrollDown;
  /**
   * False while the old ball slides out, true while the new ball slides in.
   */
  boolean reversed;
  /**
   * frameTick at which the current half of the ball slide began.
   */
  int anchorTick;
  int savedIndex;
  DownloadTask downloadTask;
  /**
   * What the running download fetches: 1 for the pack list, 0 for a pack's data.
   */
  int downloadMode;
  /**
   * Set when a pack is already stored and a pack description is shown, so the first confirmation
   * asks question 56 before downloading.
   */
  boolean needsReturn;
  /**
   * Value of the stored pack's entry in packs; -1 when none has been saved in this session.
   */
  int selectedPack = -1;
  int packCount;
  /**
   * Pack records parsed from the list response; packCount of them are filled.
   */
  PackInfo[] packs;
  String packUrl;
  MenuItem[] menuItems;
  Menu mainMenu;
  MenuItem[] stageItems;
  Menu stageMenu;
  MenuItem[] catItems;
  Menu catMenu;
  MenuItem[] settingItems;
  Menu settingMenu;
  int musicItem;
  int soundItem;
  int helpItem;
  int hintItem;
  int vibrationItem;
  int difficultyItem;
  MenuItem[] stageFlagItems;
  Menu stageFlagMenu;
  MenuItem[] sizeItems;
  Menu sizeMenu;
  MenuItem[] categoryItems;
  Menu categoryMenu;
  MenuItem[] modeItems;
  Menu modeMenu;
  MenuItem[] helpItems;
  Menu helpMenu;
  MenuItem[] downloadItems;
  Menu downloadMenu;
  MenuItem[] packItems;
  Menu packMenu;
  MenuItem[] confirmItems;
  Menu confirmMenu;
  /**
   * Menu being shown and driven by keys; close sets it to null, which makes paint skip the menu
   * branch.
   */
  Menu currentMenu;
  String[] textLines;
  /**
   * Per text line: low byte holds its wrapped row count, 0x100 marks centered text and 0x400 a
   * filled bar behind it.
   */
  int[] lineFlags;
  public static boolean globalFlag = false;

  public StageMenuScreen(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  void onEnter()
  {
  }

  void onExit()
  {
  }

  /**
   * Creates the loader thread for the given task and starts it; any exception while creating or
   * starting it is swallowed, so the task keeps its initial state.
   */
  void startRequest(DownloadTask task, String url, String query)
  {
    try
    {
      this.loaderThread = new PackLoader(this, task, url, query);
      this.loaderThread.start();
    } catch (Exception localException) {
    }
  }

  /**
   * Requires a loader to have been started; goBack calls this whenever it leaves the progress
   * menu.
   */
  void stopLoader()
  {
    this.loaderThread.cancel();
  }

  /**
   * Acts on the selected item of the current menu; handleKeys calls it for the select keys in the
   * menu state. The horizontal text scroll is reset first so the next screen's labels start from
   * their beginning.
   */
  void runItemAction()
  {
    this.wrapKey = -1;
    this.scrollReset = true;
    this.scrollOffset = 0;

    ResourceBank bank = this.canvas.resources;
    MenuItem item = this.currentMenu.items[this.currentMenu.selected];
    int flags = item.flags;
    // Flag bits are tested one after another, not as alternatives, so an item with several bits
    // runs each matching action in this order; 0x1 asks question 17, whose confirmation in
    // onConfirm sets exitRequested.
    if ((flags & 0x1) != 0)
      showQuestion(17);
    if ((flags & 0x2) != 0)
      goBack();
    if ((flags & 0x2000000) != 0)
      showMoreGames();
    // A pack entry shows its description as a question; confirming it in onConfirm downloads the
    // pack, but with a pack already stored needsReturn makes the first confirmation ask question
    // 56 instead.
    if ((flags & 0x100000) != 0) {
      showQuestionText(this.packs[item.value].text);
      if (this.selectedPack >= 0)
        this.needsReturn = true;
    }
    // Starts fetching the pack list and points the item's submenu at confirmMenu, so the submenu
    // step at the end of this method opens the progress screen in the same key press; the download
    // item carries both 0x200000 and 0x4.
    if ((flags & 0x200000) != 0) {
      loadPackList();
      item.submenu = this.confirmMenu;
    }

    // play the downloaded pack
    if ((flags & 0x80000) != 0)
    {
      // Without a stored pack this shows string 412 and returns before any later flag is handled.
      if (this.selectedPack < 0) {
        showMessage(bank.strings[412]);
        return;
      }
      // Play starts at stage 0 with useAltPalette set, which drawScreen also reads when choosing
      // ring colours.
      this.canvas.setStage(0);
      this.canvas.showAlt = false;
      this.canvas.useAltPalette = true;
      this.canvas.showStage = true;
      this.canvas.target = -1;
      this.canvas.flush();
      this.canvas.setMode(8192);
    } else {
      // Any other item clears useAltPalette, so the alternate colours last only until the next
      // action on a different item.
      this.canvas.useAltPalette = false;
    }

    // start a stage
    if ((flags & 0x8) != 0)
    {
      // Values 0 to 30 are loaded as stages; the stage menu uses 0 to 29 for its regular entries
      // and 31 and 32 for its first two, which take the second branch with a fixed mode, variant,
      // target and start position.
      if ((item.value >= 0) && (item.value <= 30)) {
        this.canvas.showAlt = false;
        this.canvas.showStage = true;
        this.canvas.setStage(item.value);
        this.canvas.target = -1;
        this.canvas.flush();
        this.canvas.setMode(8192);
      } else if (item.value == 31 || item.value == 32) {
        this.canvas.modeCode = 1337;
        this.canvas.mode = 2;
        this.canvas.variant = item.value == 31 ? 0 : 1;
        this.canvas.showStage = false;
        this.canvas.showAlt = true;
        this.canvas.target = item.value == 31 ? 0 : 666;
        this.canvas.timerEnabled = false;
        this.canvas.startX = 298;
        this.canvas.startY = 100;
        this.canvas.flush();
        this.canvas.setMode(8192);
      }
    }

    // open a text page
    if ((flags & 0x40000) != 0)
    {
      // Maps the help item value to a base text id; 27 is kept after debugBreak for any value
      // outside 0 to 5.
      int i = 27;
      switch (item.value)
      {
      case 0:
        i = 24;
        break;
      case 1:
        i = 25;
        break;
      case 2:
        i = 26;
        break;
      case 3:
        i = 27;
        break;
      case 4:
        i = 35;
        break;
      case 5:
        i = 36;
        break;
      default:
        GameCanvas.debugBreak(0, "c:\\devproj\\studio\\dev\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 210);
        break;
      }
      // Each language has its own block of text ids 14 apart; for example value 4 (base 35) with
      // language 2 loads text 35 + 28 = 63.
      i += 14 * IntroScreen.selectedLanguage;
      this.canvas.flush();
      showText(i, true);
    }

    // settings toggles
    if ((flags & 0x20000) != 0)
    {
      // Values 90 to 97 match the settings items from buildMenus; 93 asks question 16, whose
      // confirmation in onConfirm resets progress.
      switch (item.value) {
      case 90:
        this.canvas.toggleMusic();
        break;
      case 91:
        this.canvas.toggleSound();
        break;
      case 93:
        showQuestion(16);
        break;
      case 94:
        this.canvas.hintsOn = !this.canvas.hintsOn;
        break;
      case 95:
        this.canvas.vibrationOn = !this.canvas.vibrationOn;
        break;
      case 96:
        // Difficulty only alternates between 1 and 2; any value other than 1 becomes 1.
        if (this.canvas.difficulty == 1) {
          this.canvas.difficulty = 2;
          break;
        }
        this.canvas.difficulty = 1;
        break;
      case 97:
        // Language advances and wraps to 0 past the last name; the canvas then refreshes its
        // language and reloads resource set 0.
        IntroScreen.selectedLanguage += 1;
        if (IntroScreen.selectedLanguage == IntroScreen.languageNames.length) {
          IntroScreen.selectedLanguage = 0;
        }
        this.canvas.refreshLanguage();
        this.canvas.flush();
        this.canvas.resources.load(0);
        break;
      default:
        break;
      }
    }

    // open a submenu
    if (((flags & 0x4) != 0) && (item.submenu != null)) {
      item.submenu.parent = this.currentMenu;
      setMenu(item.submenu);
    }
  }

  /**
   * Keeps the selected entry inside the drawn window. Above the window, the selection becomes the
   * top. Otherwise it counts visible entries backwards from the selection, and once visibleRows
   * are counted that entry becomes the top. Example: visibleRows 3, selected 7, topIndex 2,
   * nothing hidden: k=6 gives 2, k=5 gives 3, so topIndex becomes 5 and entry 7 is the last row.
   */
  void updateVisibleWindow()
  {
    if (this.topIndex <= this.currentMenu.selected) {
      int shown = 1;
      int k = this.currentMenu.selected;
      do {
        if (--k < 0)
          return;
        if (!this.currentMenu.items[k].hidden) {
          shown++;
          if (shown >= this.visibleRows) {
            this.topIndex = k;
            return;
          }
        }
      } while (k > this.topIndex);
      return;
    }
    this.topIndex = this.currentMenu.selected;
  }

  /**
   * Right-key counterpart of the settings toggles in runItemAction: on/off items flip, difficulty
   * steps up and wraps from 2 to 1, and language steps forward with wraparound. Only items with
   * the 0x20000 flag react, and value 93 has no case here.
   */
  void nextOption()
  {
    MenuItem item = this.currentMenu.items[this.currentMenu.selected];
    if ((item.flags & 0x20000) != 0) {
      switch (item.value) {
      case 90:
        this.canvas.toggleMusic();
        break;
      case 91:
        this.canvas.toggleSound();
        break;
      case 94:
        this.canvas.hintsOn = !this.canvas.hintsOn;
        break;
      case 95:
        this.canvas.vibrationOn = !this.canvas.vibrationOn;
        break;
      case 96:
        this.canvas.difficulty++;
        if (this.canvas.difficulty > 2) {
          this.canvas.difficulty = 1;
        }
        break;
      case 97:
        IntroScreen.selectedLanguage += 1;
        if (IntroScreen.selectedLanguage == IntroScreen.languageNames.length) {
          IntroScreen.selectedLanguage = 0;
        }
        this.canvas.refreshLanguage();
        this.canvas.flush();
        this.canvas.resources.load(0);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Left-key counterpart of nextOption: difficulty steps down and wraps from 1 to 2, and language
   * steps back from 0 to the last name.
   */
  void prevOption()
  {
    MenuItem item = this.currentMenu.items[this.currentMenu.selected];
    if ((item.flags & 0x20000) != 0) {
      switch (item.value) {
      case 90:
        this.canvas.toggleMusic();
        break;
      case 91:
        this.canvas.toggleSound();
        break;
      case 94:
        this.canvas.hintsOn = !this.canvas.hintsOn;
        break;
      case 95:
        this.canvas.vibrationOn = !this.canvas.vibrationOn;
        break;
      case 96:
        this.canvas.difficulty--;
        if (this.canvas.difficulty < 1) {
          this.canvas.difficulty = 2;
        }
        break;
      case 97:
        IntroScreen.selectedLanguage -= 1;
        if (IntroScreen.selectedLanguage < 0) {
          IntroScreen.selectedLanguage = IntroScreen.languageNames.length - 1;
        }
        this.canvas.refreshLanguage();
        this.canvas.flush();
        this.canvas.resources.load(0);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Leaves the current menu. On the progress menu the loader is cancelled, and the menu stays
   * until the task reports state 6; update calls goBack again when it sees that state.
   */
  void goBack()
  {
    if (this.currentMenu == this.confirmMenu) {
      stopLoader();
      if (this.downloadTask.state != 6)
        return;
    }
    if (this.currentMenu.parent != null) {
      // Settings are saved on leaving the settings menu, so changes made there persist only
      // through this path.
      if (this.currentMenu == this.settingMenu) {
        this.canvas.saveState();
      }
      setMenu(this.currentMenu.parent);
    } else {
      // A menu without a parent is the top level: the last main entry (the quit item built in
      // buildMenus) is selected, its flags set to 1 so onConfirm treats the answer as quit, and
      // question 17 is asked.
      this.mainMenu.selected = this.mainMenu.count - 1;
      updateVisibleWindow();
      this.currentMenu.items[this.currentMenu.selected].flags = 1;
      showQuestion(17);
    }
  }

  /**
   * Called when a question panel is dismissed with a back key; only a pack entry's description
   * returns to the download menu, while other questions just close.
   */
  void openDownloadMenu()
  {
    if ((this.currentMenu.items[this.currentMenu.selected].flags & 0x100000) != 0)
      setMenu(this.downloadMenu);
  }

  /**
   * Registers this object as the library's host before opening its screen, so the library's
   * callbacks reach the methods below.
   */
  public void showMoreGames()
  {
    AppUtils.instance.setHost(this);
    AppUtils.instance.open(0, null);
  }

  /**
   * Maps three of the game's own two-letter language codes to ISO 639-1 codes ("du" to "nl", "sp"
   * to "es", "tu" to "tr"); other codes are returned lower-cased.
   */
  public String getLocale()
  {
    String str = IntroScreen.languageCodes[IntroScreen.selectedLanguage].toLowerCase();
    if (str.equals("du"))
      return "nl";
    if (str.equals("sp"))
      return "es";
    if (str.equals("tu"))
      return "tr";
    return str;
  }

  public String getAppProperty(String s)
  {
    return GameCanvas.midlet.getAppProperty(s);
  }

  public Display getDisplay()
  {
    return Display.getDisplay(GameCanvas.midlet);
  }

  /**
   * Waits 1.5 seconds before destroying the MIDlet; an interrupted sleep is ignored and the exit
   * still happens.
   */
  public void quit()
  {
    try
    {
      Thread.sleep(1500L);
    }
    catch (Exception localException)
    {
    }
    GameCanvas.midlet.notifyDestroyed();
  }

  /**
   * Hands the URL to the platform; a failed request is ignored.
   */
  public void openUrl(String url)
  {
    try
    {
      GameCanvas.midlet.platformRequest(url);
    } catch (Exception localException) {
    }
  }

  /**
   * Runs when a question panel is answered with a confirm key. The needsReturn check comes first,
   * so it intercepts one confirmation of a pack description and only the next one reaches the flag
   * branches. Unlike runItemAction these branches are exclusive.
   */
  void onConfirm()
  {
    MenuItem item = this.currentMenu.items[this.currentMenu.selected];
    int flags = item.flags;
    if (this.needsReturn) {
      showQuestion(56);
      this.needsReturn = false;
      return;
    }
    if ((flags & 0x1) != 0) {
      this.canvas.exitRequested = true;
      this.canvas.flush();
    } else if ((flags & 0x20000) != 0) {
      // Progress reset: sound is switched off for the save and reset, then only the soundOn field
      // is put back.
      boolean soundOn = this.canvas.soundOn;
      this.canvas.setSoundEnabled(false);
      this.canvas.saveState();
      this.canvas.resetProgress();
      this.canvas.soundOn = soundOn;
    } else if ((flags & 0x100000) != 0) {
      // Starts the pack download and shows the progress menu, which update watches until the task
      // finishes.
      downloadPack(item.value);
      setMenu(this.confirmMenu);
    } else if ((flags & 0x2000000) != 0) {
      try {
        // exitRequested and linkOpened are set only if the platform accepted the request.
        GameCanvas.midlet.platformRequest(this.canvas.linkUrl);
        this.canvas.exitRequested = true;
        GameCanvas.linkOpened = true;
      } catch (Exception localException) {
      }
    }
  }

  /**
   * Kind 0 marks every stage unlocked and cleared and sets each of the 31 best values to the
   * maximum; kind 4 sets every size bit and the low 28 bits of extraFlags. Other kinds change
   * nothing.
   */
  void unlockAll(int kind)
  {
    if (kind == 0) {
      this.canvas.unlockedStages = Integer.MAX_VALUE;
      this.canvas.clearedStages = Integer.MAX_VALUE;
      for (int i = 0; i < 31; i++) {
        try {
          this.canvas.stageBest[i][0] = Integer.MAX_VALUE;
        } catch (Exception localException) {
        }
      }
    } else if (kind == 4) {
      this.canvas.sizeFlags = Integer.MAX_VALUE;
      this.canvas.extraFlags = 268435455;
    }
  }

  /**
   * Draws the background of the current menu, chosen by its type: 0 and 4 get the title image, 1
   * the stage ball with name and best value, 2 and 3 the size and category pictures with their
   * names. The list text and panels are drawn afterwards by paint.
   */
  void drawScreen(int clipHeight)
  {
    ResourceBank bank = this.canvas.resources;
    this.canvas.setClip(0, 0, this.canvas.width, clipHeight);
    MenuItem item = this.currentMenu.items[this.currentMenu.selected];
    if ((this.currentMenu.type == 0) || (this.currentMenu.type == 4))
    {
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 424888);
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 424888);
      int j = (this.canvas.width >> 1) - (this.canvas.imageWidth(28) >> 1);
      this.canvas.drawImage(28, j, this.sliderOffset + 10);
    } else if (this.currentMenu.type == 1) {
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 986910);
      // Text baseline about three font rows above the bottom edge.
      int textY = this.canvas.height - this.canvas.font.getHeight() * 3 + 5;
      if (this.canvas.clearedStages != 0) {
        int halfHeight = this.canvas.height >> 1;
        int centerX = this.canvas.width >> 1;
        int centerY = halfHeight;
        int stage = item.value;
        // Value 666 is the placeholder entry used when nothing is cleared; the selection is moved
        // to entry 0 before drawing.
        if (stage == 666) {
          this.currentMenu.selected = 0;
          stage = this.currentMenu.items[this.currentMenu.selected].value;
        }
        // The ball radius pulses by 0 to 3 pixels, changing every 4 ticks of frameTick.
        int radius = (this.canvas.width >> 2) + this.frameTick / 4 % 4;

        // slide the stage ball out of view and the next one in
        if (this.scrollUp) {
          // Slide offset in 16.16 fixed point: a half screen over 333 ticks. Example: 111 ticks
          // and halfHeight 100 give (111<<16)/333 = 21845, times 100 shifted right by 16 = 33
          // pixels.
          int shift = (this.frameTick - this.anchorTick << 16) / 333 * halfHeight >> 16;
          if (this.reversed) {
            // Second half: the newly selected ball rises from the bottom edge towards the middle.
            centerY = (halfHeight << 1) - shift;
          } else {
            // First half: the selection has already moved forward, so the ball leaving is the
            // previous visible stage, wrapping below 0 to index 30.
            if (--stage < 0) {
              stage = 30;
            }
            while ((stage > 0) && (this.stageFlagMenu.items[stage].hidden)) {
              stage--;
            }
            centerY = halfHeight - shift;
          }
          // Once the old ball is a quarter screen above the top, the timer restarts for the
          // incoming ball; when that ball reaches the middle the slide ends.
          if (centerY < -this.canvas.height >> 2) {
            this.anchorTick = this.frameTick;
            this.reversed = true;
          } else if ((this.reversed) && (centerY < halfHeight)) {
            centerY = halfHeight;
            this.reversed = false;
            this.scrollUp = false;
          }
        } else if (this.scrollDown) {
          // Mirror of the upward slide for selectPrevious: the ball leaving is the next visible
          // stage, falling back to 0 if none after it is visible, and the new ball enters from the
          // top.
          int shift = (this.frameTick - this.anchorTick << 16) / 333 * halfHeight >> 16;
          if (this.reversed) {
            centerY = shift;
          } else {
            stage++;
            while ((stage < 30) && (this.stageFlagMenu.items[stage].hidden)) {
              stage++;
            }
            if (this.stageFlagMenu.items[stage].hidden) {
              stage = 0;
            }
            centerY = halfHeight + shift;
          }
          if (centerY > this.canvas.height + (this.canvas.height >> 2)) {
            this.anchorTick = this.frameTick;
            this.reversed = true;
          } else if ((this.reversed) && (centerY > halfHeight)) {
            centerY = halfHeight;
            this.reversed = false;
            this.scrollDown = false;
          }
        }

        // Palette rows and stage strings exist for 0 to 29 only, so index 30 and any negative
        // value are clamped.
        if (stage > 29) stage = 29;
        else if (stage < 0) stage = 0;

        // Five concentric rings from the outer edge inward, with inner radii 2, 8, 12 and 28
        // pixels smaller; each takes a triple of colour entries from the stage palette or the
        // alternate palette.
        int ring1 = radius - 28;
        int ring2 = radius - 12;
        int ring3 = radius - 8;
        int ring4 = radius - 2;
        this.canvas.drawRing(centerX, centerY, radius, this.canvas.useAltPalette ? this.canvas.altColors[6] : this.canvas.colors[stage][6],
            this.canvas.useAltPalette ? this.canvas.altColors[7] : this.canvas.colors[stage][7],
            this.canvas.useAltPalette ? this.canvas.altColors[8] : this.canvas.colors[stage][8]);
        this.canvas.drawRing(centerX, centerY, ring4, this.canvas.useAltPalette ? this.canvas.altColors[3] : this.canvas.colors[stage][3],
            this.canvas.useAltPalette ? this.canvas.altColors[4] : this.canvas.colors[stage][4],
            this.canvas.useAltPalette ? this.canvas.altColors[5] : this.canvas.colors[stage][5]);
        this.canvas.drawRing(centerX, centerY, ring3, this.canvas.useAltPalette ? this.canvas.altColors[0] : this.canvas.colors[stage][0],
            this.canvas.useAltPalette ? this.canvas.altColors[1] : this.canvas.colors[stage][1],
            this.canvas.useAltPalette ? this.canvas.altColors[2] : this.canvas.colors[stage][2]);
        this.canvas.drawRing(centerX, centerY, ring2, this.canvas.useAltPalette ? this.canvas.altColors[6] : this.canvas.colors[stage][6],
            this.canvas.useAltPalette ? this.canvas.altColors[7] : this.canvas.colors[stage][7],
            this.canvas.useAltPalette ? this.canvas.altColors[8] : this.canvas.colors[stage][8]);
        this.canvas.drawRing(centerX, centerY, ring1, this.canvas.useAltPalette ? this.canvas.altColors[0] : this.canvas.colors[stage][0],
            this.canvas.useAltPalette ? this.canvas.altColors[1] : this.canvas.colors[stage][1],
            this.canvas.useAltPalette ? this.canvas.altColors[2] : this.canvas.colors[stage][2]);

        // Lays the stage name out first to learn its row count, which places the upper arrow above
        // a wrapped name.
        int lines = this.canvas.font.layoutText(bank.strings[102 + stage], 0, bank.strings[102 + stage].length(), this.canvas.width - 10,
            this.canvas.width >> 1, textY, 9, 2);
        this.canvas.font.drawFormatted(bank.strings[102 + stage], 0, bank.strings[102 + stage].length(), this.canvas.width - 10, this.canvas.width >> 1,
            textY, 9, 2, -1, -1);
        // The best value for the stage is drawn one font row below the name.
        int numberY = textY + this.canvas.font.getHeight() - 1;
        this.canvas.drawNumber(this.canvas.width >> 1, numberY, 9, false, this.canvas.stageBest[stage][0]);
        // Up and down arrows blink, shown while bit 9 of the clock is set.
        if ((this.canvas.clearedStages > 1) && (this.canvas.clock >> 9 & 1) != 0)
        {
          this.canvas.drawImage(120, (this.canvas.width >> 1) - 4,
              textY - this.canvas.font.getHeight() - this.canvas.imageHeight(120) - 3 - (lines - 1) * (this.canvas.font.getHeight() + 2));
          this.canvas.drawImage(124, (this.canvas.width >> 1) - 4, textY + this.canvas.font.getHeight() + 2);
        }
      }
      else
      {
        this.canvas.font.drawFormatted(bank.strings[423], 0, bank.strings[423].length(), this.canvas.width - 16, this.canvas.width >> 1, textY, 5, 0, -1, -1);
      }
    }
    else if (this.currentMenu.type == 2) {
      // Size screen; the carousel is placed once at the origin and then at its working position.
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 2789045);
      int textY = this.canvas.height - 19;
      this.carousel.setPosition(0, 0, false);
      this.carousel.setPosition(this.canvas.width - 30, this.canvas.height * 3 >> 2, false);
      // Value 8 is the placeholder entry; other values are single bits whose index selects a row
      // of iconIds holding the name string and the picture.
      if (item.value != 8) {
        int sizeIndex = this.canvas.indexOfBit(item.value);
        int nameId = this.canvas.iconIds[sizeIndex][0];
        this.canvas.font.drawFormatted(bank.strings[nameId], 0, bank.strings[nameId].length(), this.canvas.width - 20, this.canvas.width >> 1, textY, 9, 0, -1,
            -1);
        int imageId = this.canvas.iconIds[sizeIndex][1];
        // Centres the picture horizontally and within the top three quarters of the screen.
        int x = this.canvas.width - this.canvas.imageWidth(imageId) >> 1;
        int y = 3 * (this.canvas.height >> 2) - this.canvas.imageHeight(imageId) >> 1;
        this.canvas.drawImage(imageId, x, y);
      }
      // Arrows appear only when the low four size bits form a value above 1; with none of those
      // bits set string 422 is shown.
      if ((this.canvas.sizeFlags & 0xF) > 0) {
        if (((this.canvas.sizeFlags & 0xF) > 1) && ((this.canvas.clock >> 9 & 1) != 0))
        {
          this.canvas.drawImage(120, (this.canvas.width >> 1) - 4, textY - this.canvas.font.getHeight() - this.canvas.imageHeight(120));
          this.canvas.drawImage(124, (this.canvas.width >> 1) - 4, textY + 2);
        }
      }
      else
      {
        this.canvas.font.drawFormatted(bank.strings[422], 0, bank.strings[422].length(), this.canvas.width - 16, this.canvas.width >> 1, textY, 9, 0, -1, -1);
      }
    }
    else if (this.currentMenu.type == 3) {
      // Category screen, laid out like the size screen.
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 424888);
      this.carousel.setPosition(0, 0, false);
      this.carousel.setPosition(this.canvas.width - 30, this.canvas.height * 3 >> 2, false);
      int textY = this.canvas.height - 19;
      if (item.value != 16384) {
        // Category values are bits 4 to 13; their bit index minus 1 selects the iconIds row, whose
        // entry 4 is the picture drawn in the middle.
        int categoryIndex = this.canvas.indexOfBit(item.value) - 1;
        int nameId = this.canvas.iconIds[categoryIndex][0];
        this.canvas.font.drawFormatted(bank.strings[nameId], 0, bank.strings[nameId].length(), this.canvas.width - 4, this.canvas.width >> 1, textY, 9, 0, -1,
            -1);
        int imageId = this.canvas.iconIds[categoryIndex][4];
        int x = this.canvas.width - this.canvas.imageWidth(imageId);
        int y = this.canvas.height - this.canvas.imageHeight(imageId);
        this.canvas.drawImage(imageId, x >> 1, y >> 1);
      }
      // Arrows blink only when the category bits exceed 32; with no category bit string 424 is
      // drawn higher up.
      if ((this.canvas.sizeFlags & ~0xF) > 32) {
        if ((this.canvas.clock >> 9 & 1) != 0)
        {
          this.canvas.drawImage(120, (this.canvas.width >> 1) - 4, textY - this.canvas.font.getHeight() - this.canvas.imageHeight(120) + 0);
          this.canvas.drawImage(124, (this.canvas.width >> 1) - 4, textY + 2);
        }
      }
      else if ((this.canvas.sizeFlags & ~0xF) == 0) {
        this.canvas.font.drawFormatted(bank.strings[424], 0, bank.strings[424].length(), this.canvas.width - 16, this.canvas.width >> 1, textY - 19 - 11, 1, 0,
            -1, -1);
      }
    }
  }

  /**
   * Opens a question panel for string id; laying the text out with the panel's inner width gives
   * the row count that limits panel scrolling in handleKeys and paint.
   */
  void showQuestion(int id)
  {
    ResourceBank bank = this.canvas.resources;
    this.prevState = this.state;
    this.state = 3;
    this.currentId = id;
    this.itemText = bank.strings[id];
    this.visibleCount = this.canvas.font.layoutText(bank.strings[id], 0, bank.strings[id].length(), this.panelWidth - this.padding - this.padding, this.panelLeft, this.canvas.height - this.panelHeight, 1, this.rowSpacing);
    this.scrollPos = 0;
  }

  /**
   * Same as showQuestion but opens a message panel (state 4), which any confirm or back key
   * closes.
   */
  void showModal(int id)
  {
    ResourceBank bank = this.canvas.resources;
    this.prevState = this.state;
    this.state = 4;
    this.currentId = id;
    this.itemText = bank.strings[id];
    this.visibleCount = this.canvas.font.layoutText(bank.strings[id], 0, bank.strings[id].length(), this.panelWidth - this.padding - this.padding, this.panelLeft, this.canvas.height - this.panelHeight, 1, this.rowSpacing);
    this.scrollPos = 0;
  }

  /**
   * Message panel for text that is not a resource string; currentId becomes -1.
   */
  void showMessage(String text)
  {
    this.prevState = this.state;
    this.state = 4;
    this.currentId = -1;
    this.itemText = text;
    this.visibleCount = this.canvas.font.layoutText(this.itemText, 0, this.itemText.length(), this.panelWidth - this.padding - this.padding, this.panelLeft, this.canvas.height - this.panelHeight, 1, this.rowSpacing);
    this.scrollPos = 0;
  }

  /**
   * Question panel for raw text, used for pack descriptions.
   */
  void showQuestionText(String text)
  {
    this.prevState = this.state;
    this.state = 3;
    this.currentId = -1;
    this.itemText = text;
    this.visibleCount = this.canvas.font.layoutText(this.itemText, 0, this.itemText.length(), this.panelWidth - this.padding - this.padding, this.panelLeft, this.canvas.height - this.panelHeight, 1, this.rowSpacing);
    this.scrollPos = 0;
  }

  /**
   * Switches menus. Images loaded for the size and category screens are released when leaving
   * them, and their items are passed to setItemVisible with false on entry. The starting selection
   * depends on the target menu and on progress bits.
   */
  void setMenu(Menu menu)
  {
    this.canvas.stopSounds();
    System.gc();
    if (this.currentMenu == this.sizeMenu) {
      this.canvas.releaseImage(18);
      this.canvas.releaseImage(22);
      this.canvas.releaseImage(14);
    } else if (this.currentMenu == this.categoryMenu) {
      this.canvas.releaseImage(54);
      this.canvas.releaseImage(82);
      this.canvas.releaseImage(74);
      this.canvas.releaseImage(78);
      this.canvas.releaseImage(62);
      this.canvas.releaseImage(70);
      this.canvas.releaseImage(50);
      this.canvas.releaseImage(66);
      this.canvas.releaseImage(86);
      this.canvas.releaseImage(58);
    } else if (this.currentMenu == this.stageFlagMenu || this.currentMenu == this.modeMenu) {
      // these menus hold no images
    }
    this.currentMenu = menu;
    // The window restarts at the top; updateVisibleWindow at the end moves it to the chosen
    // selection.
    this.topIndex = 0;
    try {
      if (this.currentMenu == this.stageMenu) {
        // With no stage unlocked, selection goes to entry 0, or to entry 1 once introProgress is
        // above 0.
        if (this.canvas.unlockedStages == 0) {
          if (this.canvas.introProgress == 0)
            this.currentMenu.selected = 0;
          else
            this.currentMenu.selected = 1;
        }
        else {
          // Otherwise the entry after the bit index that indexOfBit returns for the uncleared
          // stages is chosen, plus 2 for the two special entries; a value past the end falls back
          // to 0.
          int i = this.canvas.indexOfBit(~this.canvas.clearedStages);
          this.currentMenu.selected = i + 2;
          if (this.currentMenu.selected >= this.currentMenu.count)
            this.currentMenu.selected = 0;
        }
      }
      else if (this.currentMenu == this.sizeMenu) {
        this.canvas.setItemVisible(18, false);
        this.canvas.setItemVisible(22, false);
        this.canvas.setItemVisible(14, false);
        // Without any size bit, the placeholder entry 3 is selected.
        if ((this.canvas.sizeFlags & 0xF) == 0) {
          this.currentMenu.selected = 3;
        } else {
          this.currentMenu.selected = this.canvas.indexOfBit(this.canvas.sizeSelection & 0xF);
        }
      }
      else if (this.currentMenu == this.categoryMenu) {
        this.canvas.setItemVisible(54, false);
        this.canvas.setItemVisible(82, false);
        this.canvas.setItemVisible(74, false);
        this.canvas.setItemVisible(78, false);
        this.canvas.setItemVisible(62, false);
        this.canvas.setItemVisible(70, false);
        this.canvas.setItemVisible(50, false);
        this.canvas.setItemVisible(66, false);
        this.canvas.setItemVisible(86, false);
        this.canvas.setItemVisible(58, false);
        // Category items start at bit 4, so 4 is subtracted from the bit index; a negative result
        // selects the placeholder entry 10.
        this.currentMenu.selected = this.canvas.indexOfBit(this.canvas.sizeFlags & ~0xF);
        this.currentMenu.selected -= 4;
        if (this.currentMenu.selected < 0)
          this.currentMenu.selected = 10;
      } else if (this.currentMenu == this.stageFlagMenu) {
        this.currentMenu.selected = this.canvas.indexOfBit(this.canvas.clearedStages);
      }
      else if (this.currentMenu == this.modeMenu) {
        // Mode menu: placeholder entry 5 when no extra flag is set, otherwise entry 0.
        if ((this.canvas.extraFlags & 0xFFFFFFF) == 0) {
          this.modeMenu.selected = 5;
        } else {
          this.modeMenu.selected = 0;
        }
      }
    }
    catch (Exception localException)
    {
    }
    // Any exception in the selection step above is swallowed, so the window is still updated.
    updateVisibleWindow();
  }

  /**
   * One-time setup before reset: colours, the shared text buffer, the carousel (created once and
   * reused) and the whole menu tree. normalColor and highlightColor are copied only after
   * buildMenus.
   */
  void init()
  {
    this.textColor = 16777215;
    this.shadowColor = 0;
    this.backColor = 0;
    this.canvas.textBuffer = new String[64];
    this.needsLayout = false;
    this.state = 0;
    this.canvas.setItemVisible(266, false);
    this.visibleRows = 0;
    if (this.carousel == null) {
      this.carousel = new Carousel();
    }
    this.carousel.canvas = this.canvas;
    this.carousel.reset();
    onEnter();
    buildMenus();
    this.normalColor = this.shadowColor;
    this.highlightColor = this.textColor;
  }

  /**
   * Undoes init: releases menu resources and image 266, then drops the text buffer.
   */
  void release()
  {
    this.canvas.releaseMenuResources();
    this.canvas.releaseImage(266);
    onExit();
    freeMenus();
    this.canvas.textBuffer = null;
  }

  /**
   * Per-frame step. The title slide and carousel advance in every state; panels and the status
   * screen stop there. Otherwise it runs text auto-scroll, key repeat, polling of the running
   * download, or live labels for the settings menu.
   */
  void update(int elapsed)
  {
    this.frameTick += elapsed;
    this.frameCount++;
    if (this.canvas.pendingNotice) {
      showModal(26);
      this.canvas.pendingNotice = false;
    }
    this.carousel.update(elapsed, false);
    // Eases the title toward 2 pixels: each frame covers elapsed/256 of the gap plus 1. Example:
    // offset -40, 32 ticks: gap 42, 42*32>>8 = 5, +1, new offset -34.
    int gap = 2 - this.sliderOffset;
    this.sliderOffset += (gap * elapsed >> 8) + 1;
    if (this.state >= 2) {
      return;
    }
    if (this.autoScroll) {
      // 4608 per 1000 ticks in 8.8 fixed point is 18 pixels per 1000 ticks; each time a full row
      // has passed the sub-row offset resets and firstLine moves on.
      int step = 4608 * elapsed / 1000;
      this.scrollPixels -= step;
      if (this.scrollPixels >> 8 <= -this.lineHeight) {
        this.scrollPixels = 0;
        this.firstLine++;
        if (this.firstLine >= this.rowTotal) {
          this.autoScroll = false;
          // After the last row the page closes through the same back-key path a user would take,
          // which handleKeys ignores while the clock is below 400.
          handleKeys(64);
        }
      }
      return;
    }
    // keyRepeatTimer is reset to 0 by handleKeys on each press, so a held direction repeats after
    // 400 ticks and again every 400 after that.
    this.canvas.keyRepeatTimer += elapsed;
    if (this.state != 1) {
      // key repeat while a direction is held
      if (this.canvas.keyRepeatTimer > 400) {
        this.canvas.keyRepeatTimer = 0;
        if ((this.canvas.heldKeys & 1) == 1 || (this.canvas.heldKeys & 0x40000) == 262144) {
          selectPrevious();
        } else if ((this.canvas.heldKeys & 2) == 2 || (this.canvas.heldKeys & 0x1000000) == 16777216) {
          selectNext();
        } else if ((this.canvas.heldKeys & 4) == 4 || (this.canvas.heldKeys & 0x100000) == 1048576) {
          prevOption();
        } else if ((this.canvas.heldKeys & 8) == 8 || (this.canvas.heldKeys & 0x400000) == 4194304) {
          nextOption();
        }
      }
      // Only the progress menu watches the task; state 1 hands the received bytes to the list or
      // pack branch, while states 2, 3 and 4 show their own message and return to the download
      // menu.
      if (this.currentMenu == this.confirmMenu) {
        switch (this.downloadTask.state) {
        case 1:
          if (this.downloadMode == 1) {
            // A response starting with the error code tested here gets message 175, any other
            // invalid response string 171.
            if (!isValidResponse()) {
              if (new String(this.downloadTask.data, 0, 4).equals("E011")) {
                showModal(175);
              } else {
                showMessage(this.canvas.resources.strings[171]);
              }
              setMenu(this.downloadMenu);
              this.currentMenu.selected = 0;
              break;
            }
            // A valid list replaces the pack menu: packs are parsed, a new menu is built and
            // shown, and state is saved.
            clearPackMenu();
            parsePackList();
            buildPackMenu();
            setMenu(this.packMenu);
            this.canvas.saveState();
            break;
          }
          if (this.downloadMode == 0) {
            RecordStore store = null;
            try {
              try {
                // The pack occupies a single record; the first save adds it, later saves overwrite
                // record 1, the first id an RMS store assigns. Like isValidResponse, the last byte
                // of length is left out.
                store = RecordStore.openRecordStore("download", true);
                if (store.getNumRecords() == 0) {
                  store.addRecord(this.downloadTask.data, 0, this.downloadTask.length - 1);
                } else {
                  store.setRecord(1, this.downloadTask.data, 0, this.downloadTask.length - 1);
                }
                // The stored pack is the one selected in the pack menu; paint then labels the play
                // entry with its name.
                this.selectedPack = this.packMenu.items[this.packMenu.selected].value;
                setMenu(this.downloadMenu);
                this.currentMenu.selected = 0;
                showModal(174);
              } catch (RecordStoreFullException e1) {
                // drop the old pack and try again in an empty store
                if (store != null) {
                  // The store is closed and its variable nulled before deletion, so the finally
                  // block does not close it a second time.
                  store.closeRecordStore();
                  store = null;
                }
                try {
                  RecordStore.deleteRecordStore("download");
                } catch (Exception e2) {
                }
                store = RecordStore.openRecordStore("download", true);
                // The free space of the emptied store decides whether the pack fits; if not, only
                // string 170 is shown and selectedPack keeps its old value.
                if (store.getSizeAvailable() < this.downloadTask.length) {
                  showMessage(this.canvas.resources.strings[170]);
                } else {
                  store.addRecord(this.downloadTask.data, 0, this.downloadTask.length - 1);
                  this.selectedPack = this.packMenu.items[this.packMenu.selected].value;
                  showModal(174);
                }
                store.closeRecordStore();
                store = null;
                setMenu(this.downloadMenu);
                this.currentMenu.selected = 0;
              }
            } catch (RecordStoreException e1) {
              // Any other store failure leaves selectedPack unchanged and returns to the download
              // menu.
              showMessage("Record Store error whilst saving downloaded level. Please contact Example Games for support.");
              setMenu(this.downloadMenu);
              this.currentMenu.selected = 0;
            } finally {
              // Closing errors are ignored so they cannot replace the outcome already shown.
              try {
                if (store != null) {
                  store.closeRecordStore();
                }
              } catch (Exception e1) {
              }
            }
          }
          break;
        case 2:
          showModal(173);
          setMenu(this.downloadMenu);
          this.currentMenu.selected = 0;
          break;
        case 3:
          showModal(172);
          setMenu(this.downloadMenu);
          this.currentMenu.selected = 0;
          break;
        case 4:
          showModal(171);
          setMenu(this.downloadMenu);
          this.currentMenu.selected = 0;
          break;
        // Cancellation finished: goBack can now leave the progress menu, and the task is dropped
        // so this switch is not run again.
        case 6:
          goBack();
          this.downloadTask = null;
          break;
        default:
          break;
        }
      } else if (this.currentMenu == this.settingMenu) {
        // Settings labels are rebuilt each frame from current values so toggles show at once;
        // index holds the positions that reset uses later.
        int index = 0;
        this.settingItems[index].textId = this.canvas.musicOn ? 34 : 35;
        this.musicItem = index++;
        this.settingItems[index].textId = this.canvas.soundOn ? 36 : 37;
        this.soundItem = index++;
        this.settingItems[index].textId = 39;
        this.helpItem = index++;
        this.settingItems[index].textId = this.canvas.hintsOn ? 41 : 42;
        this.hintItem = index++;
        this.settingItems[index].textId = this.canvas.vibrationOn ? 177 : 176;
        this.vibrationItem = index++;
        this.settingItems[index].textId = this.canvas.difficulty == 1 ? 43 : 44;
        this.difficultyItem = index++;
        // Slot 6, the reset item, keeps its label; slot 7 gets 250 plus the language index, and
        // paint draws any id of 250 or more as the language name.
        this.settingItems[index + 1].textId = IntroScreen.selectedLanguage + 250;
      }
      return;
    }
    // text page: scroll three rows at a time
    this.canvas.keyRepeatTimer = 0;
    // Text page: while up or down is held the page moves three rows each update, stopping at row 0
    // at the top and near rowTotal at the bottom.
    if ((this.canvas.heldKeys & 1) != 1 && (this.canvas.heldKeys & 0x40000) != 262144) {
      if (((this.canvas.heldKeys & 2) == 2 || (this.canvas.heldKeys & 0x1000000) == 16777216)
          && this.firstLine + this.viewHeight / this.lineHeight - 2 < this.rowTotal) {
        this.firstLine++;
        this.firstLine++;
        this.firstLine++;
      }
    } else if (this.firstLine > 0) {
      this.firstLine--;
      this.firstLine--;
      this.firstLine--;
      if (this.firstLine < 0) {
        this.firstLine = 0;
      }
    }
  }

  /**
   * Recomputes which entries are hidden from the progress bits on the canvas. handleKeys runs it
   * before every menu-state key. Each menu with a placeholder shows it, and selects it, only when
   * no regular entry is unlocked.
   */
  void refreshVisibility()
  {
    this.stageItems[0].hidden = false;
    if (this.canvas.introProgress > 0) {
      this.stageItems[1].hidden = false;
    } else {
      this.stageItems[1].hidden = true;
    }
    // Stage entries 2 to 31 follow bits 0 to 29 of unlockedStages; entries 0 and 1 are handled
    // above.
    for (int i = 2; i < 32; i++) {
      int bit = 1 << i - 2;
      if ((this.canvas.unlockedStages & bit) == bit) {
        this.stageItems[i].hidden = false;
      } else {
        this.stageItems[i].hidden = true;
      }
    }
    // Stage-ball entries 0 to 29 follow clearedStages bits 0 to 29.
    boolean noneCleared = true;
    for (int i = 0; i < 30; i++) {
      if ((this.canvas.clearedStages & 1 << i) != 0) {
        this.stageFlagItems[i].hidden = false;
        noneCleared = false;
      } else {
        this.stageFlagItems[i].hidden = true;
      }
    }
    // With nothing cleared the placeholder entry 30 (value 666) is shown and selected.
    if (noneCleared) {
      this.stageFlagMenu.selected = 30;
      this.stageFlagItems[30].hidden = false;
    } else {
      this.stageFlagItems[30].hidden = true;
    }
    // Mode entries 0 to 5 follow extraFlags bits 0 to 5; entry 5 is then shown again only when the
    // low 28 bits are all zero.
    for (int i = 0; i < 6; i++) {
      if ((this.canvas.extraFlags & 1 << i) != 0) {
        this.modeItems[i].hidden = false;
      } else {
        this.modeItems[i].hidden = true;
      }
    }
    if ((this.canvas.extraFlags & 0xFFFFFFF) == 0) {
      this.modeMenu.selected = 5;
      this.modeItems[5].hidden = false;
    } else {
      this.modeItems[5].hidden = true;
    }
    // Size entries 0 to 3 follow bits 0 to 3; afterwards entry 3 stays visible only when all four
    // bits are clear.
    for (int i = 0; i < 4; i++) {
      int bit = 1 << i;
      if ((this.canvas.sizeFlags & bit) == bit) {
        this.sizeItems[i].hidden = false;
      } else {
        this.sizeItems[i].hidden = true;
      }
    }
    if ((this.canvas.sizeFlags & 0xF) == 0) {
      this.sizeMenu.selected = 3;
      this.sizeItems[3].hidden = false;
    } else {
      this.sizeItems[3].hidden = true;
    }
    // Category entries 0 to 10 follow bits 4 to 14; entry 10 then stays visible only when no bit
    // above 3 is set.
    for (int i = 0; i < 11; i++) {
      int bit = 1 << i + 4;
      if ((this.canvas.sizeFlags & bit) == bit) {
        this.categoryItems[i].hidden = false;
      } else {
        this.categoryItems[i].hidden = true;
      }
    }
    // ~0xF keeps every bit above bit 3, so the placeholder also hides if bits past 14 are set.
    if ((this.canvas.sizeFlags & ~0xF) == 0) {
      this.categoryMenu.selected = 10;
      this.categoryItems[10].hidden = false;
    } else {
      this.categoryItems[10].hidden = true;
    }
  }

  /**
   * Prepares the menu for display: plays sound 283, clears keys and clock, sets text and panel
   * metrics from the screen size, and opens the main menu. It touches settingItems and mainMenu,
   * so init must have run first.
   */
  void reset()
  {
    this.canvas.flush();
    this.canvas.soundPending = false;
    this.canvas.playSound(283);
    this.canvas.flush();
    this.canvas.clock = 0;
    this.canvas.heldKeys = 0;
    this.pressedKeys = 0;
    // The title image starts one image-height above the top and update slides it down.
    this.sliderOffset = -this.canvas.imageHeight(28);
    this.needsLayout = false;
    this.state = 0;
    this.rowHeight = this.canvas.font.getHeight();
    this.lineGap = 2;
    this.lineHeight = this.rowHeight + this.lineGap;
    // 19 pixels are kept for the soft-key bar.
    this.viewHeight = this.canvas.height - 0 - 19;
    this.barTop = 0;
    this.textLeft = 3;
    this.autoScroll = false;
    this.inKeyHandler = false;
    this.topIndex = 0;
    this.frameCount = 0;
    this.rowSpacing = 2;
    // The panel is the middle half of the height and three quarters of the width, for example
    // 176x208 gives left 22, width 132, top 52, height 104.
    this.panelLeft = this.canvas.width >> 3;
    this.panelWidth = this.canvas.width - this.panelLeft - this.panelLeft;
    this.panelTop = this.canvas.height >> 2;
    this.panelHeight = this.canvas.height >> 1;
    this.padding = 2;
    // Rows fitting in the panel after four paddings: with height 104, padding 2 and a 12-pixel
    // font, (104 - 8) / 14 = 6.
    this.panelLines = (this.panelHeight - (this.padding << 2)) / (this.canvas.font.getHeight() + this.rowSpacing);
    this.settingItems[this.musicItem].textId = this.canvas.musicOn ? 34 : 35;
    this.settingItems[this.soundItem].textId = this.canvas.soundOn ? 36 : 37;
    this.settingItems[this.helpItem].textId = 39;
    this.scrollUp = false;
    this.scrollDown = false;
    this.reversed = false;
    this.canvas.setItemVisible(28, false);
    this.canvas.setItemVisible(40, false);
    this.canvas.setItemVisible(44, false);
    this.canvas.setItemVisible(120, false);
    this.canvas.setItemVisible(124, false);
    this.canvas.setItemVisible(132, false);
    this.canvas.setItemVisible(128, false);
    // setMenu runs before the input clear, and refreshVisibility afterwards fixes the hidden
    // flags.
    setMenu(this.mainMenu);
    this.canvas.heldKeys = 0;
    this.canvas.keyRepeatTimer = 0;
    this.tickCounter = 0;
    this.holdTime = 0;
    this.dirty = false;
    this.needsReturn = false;
    // The pack service address comes from an application property, with a built-in default when
    // the property is absent.
    if ((this.packUrl = GameCanvas.midlet.getAppProperty("KatamariPackURL")) == null) {
      this.packUrl = "http://packs.example/query.php";
    }
    refreshVisibility();
  }

  /**
   * Shuts the menu: with currentMenu null, paint draws nothing in the menu branch, and the images
   * used by the menus are released.
   */
  void close()
  {
    this.currentMenu = null;
    this.canvas.releaseImage(120);
    this.canvas.releaseImage(124);
    this.canvas.releaseImage(28);
    this.canvas.releaseImage(40);
    this.canvas.releaseImage(44);
    this.canvas.releaseImage(132);
    this.canvas.releaseImage(128);
    this.canvas.onMenuClosed();
    this.canvas.menuClosed = true;
    System.gc();
  }

  /**
   * Loads up to 128 lines of text id into fresh arrays; layoutLines then turns format codes into
   * per-line flags and counts rows.
   */
  void loadTextPage(int id)
  {
    System.gc();
    this.textLines = new String[128];
    this.lineFlags = new int[128];
    this.lineTotal = this.canvas.loadText(this.textLines, id, 128);
    layoutLines();
  }

  /**
   * Drops the text arrays and returns to the menu state.
   */
  void closeText()
  {
    this.textLines = null;
    this.lineFlags = null;
    this.autoScroll = false;
    this.needsLayout = false;
    this.state = 0;
    this.normalColor = this.shadowColor;
    this.highlightColor = this.textColor;
  }

  /**
   * Opens a text page at its first row without auto-scroll; the second argument is not read.
   */
  void showText(int id, boolean autoStart)
  {
    this.textLeft = 3;
    this.normalColor = this.shadowColor;
    this.highlightColor = this.textColor;
    loadTextPage(id);
    this.needsLayout = false;
    this.state = 1;
    this.scrollPixels = 0;
    this.firstLine = 0;
  }

  /**
   * Prepares the loaded lines for drawText. A line starting with a backslash and a letter is
   * either replaced by an application property or sets a style: c centres, l left-aligns, h
   * centres one line on a bar. Each line stores its style bits with its wrapped row count in the
   * low byte.
   */
  void layoutLines()
  {
    int flags = 0;
    // Starts at 1 instead of 0, which the bottom scroll limit and the scroll bar then include.
    this.rowTotal = 1;
    for (int line = 0; line < this.lineTotal; line++) {
      // An h style (0x500) is cleared at the next line, so only c and l carry over to following
      // lines.
      if ((flags & 0x500) == 1280) {
        flags &= ~0x500;
      }
      // lines starting with a backslash carry a format or substitution code
      if (this.textLines[line].length() >= 2 && this.textLines[line].charAt(0) == '\\') {
        int strip = 1;
        switch (this.textLines[line].charAt(1)) {
        case 'a':
          this.textLines[line] = GameCanvas.midlet.getAppProperty("MIDlet-Name");
          strip = 0;
          break;
        case 'c':
          flags = 256;
          break;
        case 'd':
          {
            String version = ((MIDlet) Katamari.instance).getAppProperty("Internal-Version");
            if (version != null) {
              this.textLines[line] = "" + version;
            } else {
              // Without a version property, both this line and the previous one are blanked.
              this.textLines[line - 1] = "";
              this.textLines[line] = "";
            }
            strip = 0;
            break;
          }
        case 'h':
          flags = 1280;
          break;
        case 'l':
          flags = 512;
          break;
        case 'n':
          {
            ResourceBank bank = this.canvas.resources;
            this.textLines[line] = bank.strings[425] + " " + GameCanvas.midlet.getAppProperty("MIDlet-Version");
            strip = 0;
            break;
          }
        case 'v':
          this.textLines[line] = "" + GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
          strip = 0;
          break;
        default:
          break;
        }
        if (strip != 0) {
          // Style codes remove the two-character prefix; substitution codes have already replaced
          // the line, so strip is 0 for them.
          this.textLines[line] = this.textLines[line].substring(2);
        }
      }
      // Keeps only the style bits, dropping the previous line's row count.
      int style = flags & ~0xFF;
      int rows = this.canvas.font.layoutText(this.textLines[line], 0, this.textLines[line].length(), this.canvas.width - 8, this.canvas.width / 2, 0, 0,
          2);
      // An empty line still takes one row.
      if (rows < 1) {
        rows = 1;
      }
      // The row count must fit in the low byte of lineFlags.
      GameCanvas.debugAssert(rows < 255, "c:\\devproj\\studio\\dev\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 2914);
      this.rowTotal += rows;
      flags = style | rows;
      this.lineFlags[line] = flags;
    }
  }

  /**
   * Draws rowCount rows of the text page from wrapped row startRow onward, with scroll as an 8.8
   * fixed-point offset. It first finds the source line holding startRow and moves up by the rows
   * of that line already passed, then draws whole lines until the requested rows are covered.
   */
  void drawText(int scroll, int startRow, int rowCount)
  {
    int y = scroll >> 8;
    int row = 0;
    if (startRow < 0) {
      startRow = 0;
    }
    if (startRow >= this.rowTotal) {
      startRow = this.rowTotal - 1;
    }
    int line;
    // The loop leaves line at the index holding startRow; if no line matches, line equals
    // lineTotal and nothing is drawn.
    for (line = 0; line < this.lineTotal; line++) {
      int rows = this.lineFlags[line] & 0xFF;
      if (row + rows > startRow) {
        int offset = startRow - row;
        // Example: startRow 5 in a line covering rows 4 to 6 gives offset 1, so drawing starts one
        // row higher and one more row is drawn.
        y -= offset * this.lineHeight;
        rowCount += offset;
        break;
      }
      row += rows;
    }
    int endRow = rowCount + startRow;
    this.canvas.font.setColor(this.highlightColor);
    while (startRow < endRow) {
      y += 4;
      if (line >= this.lineTotal) {
        break;
      }
      int rows = this.lineFlags[line] & 0xFF;
      // An 0x400 line gets a bar behind all its rows.
      if ((this.lineFlags[line] & 0x400) == 1024) {
        this.canvas.fillRect(0, y - 6, this.canvas.width - 3 - 5, this.lineHeight * rows + 6, 424888);
      }
      if (this.textLines[line] != null && this.textLines[line].length() > 0) {
        // Centred lines use the middle of the width less 6; others start at textLeft.
        if ((this.lineFlags[line] & 0x100) == 256) {
          this.canvas.font.drawFormatted(this.textLines[line], 0, this.textLines[line].length(), this.canvas.width - 6 - this.textLeft, this.canvas.width - 6 >> 1, y - 2, 1, 2, -1, -1);
        } else {
          this.canvas.font.drawFormatted(this.textLines[line], 0, this.textLines[line].length(), this.canvas.width - 6 - this.textLeft, this.textLeft, y - 2, 0, 2, -1, -1);
        }
      }
      // Lines advance by lineHeight + 2 per row while the scroll limits use lineHeight alone.
      y += (this.lineHeight + 2) * rows;
      startRow += rows;
      line++;
    }
  }

  /**
   * The keys argument is not read; every held and pressed key and the repeat timer are cleared.
   */
  void clearInput(int keys)
  {
    this.pressedKeys = 0;
    this.canvas.heldKeys = 0;
    this.canvas.keyRepeatTimer = 0;
  }

  /**
   * Moves the selection backwards, wrapping to the end, skipping hidden entries and entries with
   * flags 0. It needs at least one such entry or the loop never ends. It also starts the downward
   * ball slide in drawScreen.
   */
  void selectPrevious()
  {
    if (this.currentMenu.count < 1) {
      return;
    }
    boolean found = false;
    this.savedIndex = this.currentMenu.selected;
    do {
      this.currentMenu.selected--;
      if (this.currentMenu.selected < 0) {
        this.currentMenu.selected = this.currentMenu.count - 1;
      }
      MenuItem item = this.currentMenu.items[this.currentMenu.selected];
      if (item.flags != 0 && !item.hidden) {
        found = true;
        this.scrollDown = true;
        this.scrollUp = false;
        this.anchorTick = this.frameTick;
      }
    } while (!found);
    updateVisibleWindow();
  }

  /**
   * Forward counterpart of selectPrevious, wrapping to 0 and starting the upward ball slide.
   */
  void selectNext()
  {
    if (this.currentMenu.count < 1) {
      return;
    }
    boolean found = false;
    this.savedIndex = this.currentMenu.selected;
    do {
      this.currentMenu.selected++;
      if (this.currentMenu.selected >= this.currentMenu.count) {
        this.currentMenu.selected = 0;
      }
      MenuItem item = this.currentMenu.items[this.currentMenu.selected];
      if (item.flags != 0 && !item.hidden) {
        found = true;
        this.scrollDown = false;
        this.scrollUp = true;
        this.anchorTick = this.frameTick;
      }
    } while (!found);
    updateVisibleWindow();
  }

  /**
   * Handles one key press for the current state. Bits 1 and 0x40000 act as up, 2 and 0x1000000
   * down, 4 and 0x100000 left, 8 and 0x400000 right; 0x80, 0x100 and 0x200000 select, while 0x40,
   * 0x200 and 0x400 go back.
   */
  void handleKeys(int keys)
  {
    // Presses within the first 400 ticks of the clock are dropped and the clock restarts, so a
    // press arriving too early delays input again.
    if (this.canvas.clock < 400) {
      this.canvas.heldKeys = 0;
      this.pressedKeys = 0;
      this.canvas.clock = 0;
      return;
    }
    this.pressedKeys = keys;
    this.touchTick = this.frameTick;
    this.inKeyHandler = true;
    // A pending sound plays on the first press, unless the selected item is the more-games entry.
    if (this.canvas.soundPending && (this.currentMenu.items[this.currentMenu.selected].flags & 0x2000000) == 0) {
      this.canvas.playSound(283);
      this.canvas.soundPending = false;
    }
    if (this.state == 3) {
      // On a pack description the extra confirm bits also download, besides 0x80.
      if ((this.currentMenu.items[this.currentMenu.selected].flags & 0x100000) != 0 && ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152)) {
        this.state = 0;
        onConfirm();
      }
      if ((keys & 0x80) == 128) {
        this.state = 0;
        onConfirm();
      } else if ((keys & 0x40) == 64 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
        this.state = 0;
        openDownloadMenu();
      }
      // Panel scrolling stops at row 0 and at the last full page of visibleCount.
      if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.scrollPos > 0) {
        this.scrollPos--;
      }
      if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && this.scrollPos + this.panelLines < this.visibleCount) {
        this.scrollPos++;
      }
    } else if (this.state == 4) {
      // Any confirm or back key closes a message panel and returns to the menu state.
      if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152 || (keys & 0x200) == 512
          || (keys & 0x400) == 1024) {
        for (int i = 0; i < this.panelLines; i++) {
          if (this.scrollPos < this.visibleCount - this.panelLines - 1) {
            this.scrollPos++;
          }
        }
        this.state = this.prevState;
        this.state = 0;
        if (this.needsLayout) {
          this.needsLayout = false;
        }
      }
      if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.scrollPos > 0) {
        this.scrollPos--;
      }
      if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && this.scrollPos + this.panelLines < this.visibleCount) {
        this.scrollPos++;
      }
    } else if (this.state == 1) {
      if (!this.autoScroll) {
        if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
          // The text page records the held direction for update, which scrolls while it stays set;
          // the timer value is not read in that state.
          this.canvas.heldKeys = 1;
          this.canvas.keyRepeatTimer = 26;
        } else if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
          this.canvas.heldKeys = 2;
          this.canvas.keyRepeatTimer = 26;
        } else {
          this.canvas.heldKeys = 0;
          this.canvas.keyRepeatTimer = 0;
        }
      }
      // Back closes the page and sets the canvas screen state.
      if ((keys & 0x40) == 64 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
        closeText();
        this.canvas.screenState = 4096;
      }
    } else {
      // Hidden flags are refreshed before moving, so entries unlocked since the last key are
      // already reachable.
      refreshVisibility();
      if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
        prevOption();
        this.canvas.heldKeys = 4;
        this.canvas.keyRepeatTimer = 0;
      } else if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
        nextOption();
        this.canvas.heldKeys = 8;
        this.canvas.keyRepeatTimer = 0;
      }
      if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
        selectPrevious();
        this.canvas.heldKeys = 1;
        this.canvas.keyRepeatTimer = 0;
      }
      if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
        selectNext();
        this.canvas.heldKeys = 2;
        this.canvas.keyRepeatTimer = 0;
      }
      // Select runs after the moves, so a combined press acts on the new selection.
      if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
        runItemAction();
      }
      if ((keys & 0x40) == 64 || (keys & 0x200) == 512 || (keys & 0x400) == 1024) {
        goBack();
      }
    }
    this.inKeyHandler = false;
  }

  /**
   * Draws a menu label centred at x. A label wider than maxWidth is cut to fit; the selected one
   * starts at scrollOffset, so it can be scrolled sideways from outside.
   */
  public void drawScrollingText(String s, int x, int y, int maxWidth, int index, int selectedIndex, int flags)
  {
    // Entries with side arrows lose 10 pixels for them.
    if ((flags & 0x400000) != 0) {
      maxWidth -= 10;
    }
    if (this.canvas.font.stringWidth(s, 0, s.length()) > maxWidth) {
      // too wide: the selected entry scrolls, the others are cut
      int start = 0;
      // A trailing space separates the end of the text from where scrolling restarts.
      String padded = s + " ";
      int length = padded.length();
      if (index == selectedIndex) {
        // When the selection moves to another too-wide label, the scroll restarts from its
        // beginning.
        if (this.wrapKey != selectedIndex) {
          this.wrapKey = selectedIndex;
          this.scrollOffset = 0;
          this.scrollBase = 0;
        }
        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
          this.scrollReset = true;
        }
        start = this.scrollOffset;
        length -= start;
      }
      // Shortens by one character until the remaining part fits.
      while (this.canvas.font.stringWidth(padded, start, length) > maxWidth) {
        length--;
      }
      this.canvas.font.drawString(padded, start, length, x, y + 0, 1);
      // The end of the text is visible, so scrollReset is cleared.
      if (this.scrollOffset > 0 && length + this.scrollOffset == padded.length() && index == selectedIndex) {
        this.scrollReset = false;
      }
    } else {
      // A label that fits drops the scroll tracking for the selected entry.
      if (index == selectedIndex) {
        this.wrapKey = -1;
      }
      this.canvas.font.drawString(s, 0, s.length(), x, y + 0, 1);
    }
  }

  /**
   * Draws the frame for the current state: the text page with scroll bar and soft key, or the menu
   * background from drawScreen followed by soft keys and either the status line, the item list or
   * the download progress. Any question or message panel is drawn last, on top.
   */
  void paint()
  {
    this.canvas.setClip(0, 0, this.canvas.width, this.canvas.height);
    ResourceBank bank = this.canvas.resources;
    if (this.canvas.screenState == 4098 && this.state != 1) {
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 0);
      try {
        this.canvas.flush();
        GameCanvas.debugBreak(0, "c:\\devproj\\studio\\dev\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 3437);
        this.scrollPixels += this.canvas.height << 8;
      } catch (Exception localException) {
      }
    } else if (this.state == 1) {
      // Text page: text is clipped to viewHeight so it cannot cover the soft-key bar.
      this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 5021392);
      this.canvas.setClip(0, 0, this.canvas.width, this.viewHeight);
      drawText(0 + this.scrollPixels, this.firstLine, this.viewHeight / this.lineHeight);
      if (this.rowTotal * this.lineHeight > this.viewHeight && !this.autoScroll) {
        // scroll bar
        int trackHeight = this.viewHeight - 0;
        this.canvas.setClip(0, 0, this.canvas.width, this.canvas.height);
        this.canvas.fillRect(this.canvas.width - 5, 0 + this.barTop, 4, trackHeight, 3035237);
        // Scroll bar thumb: top proportional to firstLine, height to the rows per view. Example:
        // viewHeight 189, lineHeight 12, rowTotal 40, firstLine 10 gives top 47 and height
        // 189*15/41 = 69, clamped to end at the track bottom.
        int thumbTop = trackHeight * this.firstLine / this.rowTotal + 0;
        int thumbHeight = trackHeight * (trackHeight / this.lineHeight) / (this.rowTotal + 1);
        if (thumbTop + thumbHeight - 0 > trackHeight) {
          thumbHeight = trackHeight - thumbTop + 0;
        }
        this.canvas.fillRect(this.canvas.width - 4, thumbTop + this.barTop, 2, thumbHeight, 16777215);
      }
      this.canvas.setClip(0, 0, this.canvas.width, this.canvas.height);
      this.canvas.drawBorder();
      this.canvas.clearSoftKey(0);
      this.canvas.drawSoftKey(13, 1);
    } else {
      if (this.currentMenu == null) {
        return;
      }
      drawScreen(this.canvas.height);
      this.canvas.setClip(0, 0, this.canvas.width, this.canvas.height);
      int flags = this.currentMenu.items[this.currentMenu.selected].flags;
      // Soft keys follow the state: panel labels for questions, with other labels in the pack
      // menu; the list state hides the left key for entries with flags 0 or 0x1000000.
      if (this.state == 3) {
        if (this.currentMenu == this.packMenu) {
          this.canvas.drawSoftKey(169, 0);
          this.canvas.drawSoftKey(51, 1);
        } else {
          this.canvas.drawSoftKey(1, 0);
          this.canvas.drawSoftKey(2, 1);
        }
      } else if (this.state != 4 && this.state != 5) {
        if (flags != 0 && (flags & 0x1000000) == 0) {
          this.canvas.drawSoftKey(11, 0);
        } else {
          this.canvas.clearSoftKey(0);
        }
        if (this.currentMenu == this.mainMenu) {
          this.canvas.drawSoftKey(10, 1);
        } else if (this.currentMenu == this.confirmMenu) {
          this.canvas.drawSoftKey(51, 1);
        } else {
          this.canvas.drawSoftKey(13, 1);
        }
      } else {
        this.canvas.clearSoftKey(1);
        this.canvas.drawSoftKey(12, 0);
      }
      // State 2 shows only the status text above the middle of the screen.
      if (this.state == 2) {
        this.canvas.font.setColor(this.normalColor);
        this.canvas.font.drawString(this.statusText, 0, this.statusText.length(), this.canvas.width / 2, this.canvas.height / 2 - this.lineHeight, 1);
        return;
      }
      // The list starts just above the middle with 10-pixel rows; for height 208, (208 - 103 - 19)
      // / 10 = 8 rows.
      int x = this.canvas.width >> 1;
      int y = (this.canvas.height >> 1) - 1;
      this.visibleRows = (short) (this.canvas.height - y);
      this.visibleRows -= 19;
      this.visibleRows /= 10;
      if (this.currentMenu.type == 0 && this.state != 3 && this.state != 4 && this.state != 5) {
        // A blinking up arrow shows that entries exist above topIndex.
        if (this.state != 3 && this.state != 4 && this.state != 5 && this.topIndex != 0 && (this.canvas.clock >> 9 & 1) != 0) {
          this.canvas.drawImage(120, this.canvas.width / 2 - 4, y - 9);
        }
        int count = this.currentMenu.count;
        int drawn = 0;
        int index = this.topIndex;
        for (; index < count && drawn < this.visibleRows; index++, drawn++) {
          // Hidden entries are skipped without using a row.
          while (index < count && this.currentMenu.items[index].hidden) {
            index++;
          }
          if (index >= count) {
            break;
          }
          MenuItem entry = this.currentMenu.items[index];
          int textId = entry.textId;
          if (index != this.currentMenu.selected) {
            this.canvas.font.setColor(this.normalColor);
          } else {
            this.canvas.font.setColor(this.highlightColor);
            this.canvas.drawHighlight(y + 1, false, false);
          }
          // Entries with the 0x400000 flag show blinking side arrows when selected, for the left
          // and right keys.
          if ((entry.flags & 0x400000) != 0 && index == this.currentMenu.selected && (this.canvas.clock >> 9 & 1) == 1) {
            this.canvas.drawLeftArrow(3, y + 5);
            this.canvas.drawRightArrow(this.canvas.width - 8, y + 5);
          }
          // Pack entries show the pack name from packs instead of a resource string.
          if ((entry.flags & 0x100000) != 0) {
            this.canvas.font.drawString(this.packs[entry.value].name, 0, this.packs[entry.value].name.length(), x, y + 0, 1);
          } else if ((entry.flags & 0x80000) != 0) {
            if (this.selectedPack < 0) {
              int maxWidth = this.canvas.width - 16;
              drawScrollingText(bank.strings[411], x, y, maxWidth, index, this.currentMenu.selected, entry.flags);
            } else {
              String label = "Play " + this.packs[this.selectedPack].name;
              this.canvas.font.drawString(label, 0, label.length(), x, y + 0, 1);
            }
          } else if (textId >= 250) {
            this.canvas.font.drawString(IntroScreen.languageNames[IntroScreen.selectedLanguage], 0,
                IntroScreen.languageNames[IntroScreen.selectedLanguage].length(), x, y + 0, 1);
          } else {
            int maxWidth = this.canvas.width - 16;
            if (this.currentMenu == this.stageMenu) {
              // leave room for the cleared icon
              int textWidth = this.canvas.width - (this.canvas.width >> 3);
              textWidth -= 8;
              x = (this.canvas.width >> 1) - (maxWidth - textWidth >> 1);
              maxWidth = textWidth;
            }
            drawScrollingText(bank.strings[textId], x, y, maxWidth, index, this.currentMenu.selected, entry.flags);
          }
          if (this.currentMenu == this.stageMenu && (entry.flags & 2) == 0) {
            int iconX = this.canvas.width - (this.canvas.width >> 3);
            // Stage entries use cleared bit index - 2; the two special entries compare
            // introProgress with their index.
            if (index != 0 && index != 1) {
              if ((this.canvas.clearedStages & 1 << index - 2) != 0) {
                this.canvas.drawImage(128, iconX, y + 1);
              } else {
                this.canvas.drawImage(132, iconX, y + 1);
              }
            } else if (this.canvas.introProgress > index) {
              this.canvas.drawImage(128, iconX, y + 1);
            } else {
              this.canvas.drawImage(132, iconX, y + 1);
            }
          }
          y += 10;
        }
        // A blinking down arrow shows when the loop stopped before the end of the list.
        if (this.state != 3 && this.state != 4 && this.state != 5 && index != this.currentMenu.count && count > 0
            && (this.currentMenu != this.stageMenu || !this.currentMenu.items[index].hidden) && (this.canvas.clock >> 9 & 1) == 1) {
          this.canvas.drawImage(124, this.canvas.width / 2 - 4, y + 3);
        }
      } else if (this.currentMenu.type == 4) {
        this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, 424888);
        int textY = this.canvas.height >> 2;
        if (this.downloadMode == 1) {
          this.canvas.font.drawFormatted(bank.strings[208], 0, bank.strings[208].length(), this.canvas.width - 4, this.canvas.width >> 1, textY, 1, 0, -1, -1);
          int textWidth = this.canvas.font.stringWidth(bank.strings[208], 0, bank.strings[208].length());
          // The dot moves 2 pixels every 500 clock ticks through 4 positions: 0, 2, 4 and 6.
          int dotX = (this.canvas.width + textWidth >> 1) + (this.canvas.clock / 500 % 4 << 1);
          this.canvas.font.drawString(".", 0, ".".length(), dotX + 3, textY, 4);
        } else if (this.downloadMode == 0) {
          this.canvas.font.drawString("", 0, "".length(), this.canvas.width >> 1, textY, 5);
          int textWidth = this.canvas.font.stringWidth("", 0, "".length());
          int dotX = (this.canvas.width + textWidth >> 1) + (this.canvas.clock / 500 % 4 << 1);
          this.canvas.font.drawString(".", 0, ".".length(), dotX + 4, textY, 4);
          // download progress bar
          int border = 2;
          int border2 = border * 2;
          int barX = this.canvas.width >> 2;
          int barY = this.canvas.height >> 1;
          int barHeight = 16;
          int barWidth = this.canvas.width - (barX << 1);
          this.canvas.fillRect(barX - border, barY - border, barWidth + border2, barHeight + border2, 16777215);
          this.canvas.fillRect(barX, barY, barWidth, barHeight, 185);
          // Fill width is received * barWidth / (length + 1); the +1 keeps the divisor above zero.
          // Example: barWidth 88, received 500, length 999 gives 44.
          this.canvas.fillRect(barX, barY, this.downloadTask.received * barWidth / (this.downloadTask.length + 1), barHeight, 8442599);
        }
        this.canvas.drawSoftKey(51, 1);
      }
    }
    // message panel
    if (this.state == 3 || this.state == 4 || this.state == 5) {
      // Three nested rectangles draw the panel's outer frame, inner frame and background.
      this.canvas.fillRect(this.panelLeft - this.padding, this.panelTop - this.padding, this.panelWidth + (this.padding << 1), this.panelHeight + (this.padding << 1), 16777215);
      this.canvas.fillRect(this.panelLeft - (this.padding >> 1), this.panelTop - (this.padding >> 1), this.panelWidth + this.padding, this.panelHeight + this.padding, 8442599);
      this.canvas.fillRect(this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight, 424888);
      // Only a page of panelLines rows is drawn, starting at scrollPos.
      int shown = this.visibleCount;
      if (shown > this.panelLines) {
        shown = this.panelLines;
      }
      // The drawn rows are centred vertically in the panel.
      int textY = this.panelTop + (this.panelHeight - shown * (this.canvas.font.getHeight() + this.rowSpacing) >> 1);
      int arrowTop = this.panelTop + this.padding + this.padding;
      int arrowBottom = this.panelTop + this.panelHeight - this.padding - this.padding;
      int centerX = this.panelLeft + (this.panelWidth >> 1);
      // Blinking arrows mark panel text above and below the shown page.
      if (this.scrollPos + this.panelLines < this.visibleCount && (this.canvas.clock >> 9 & 1) == 1) {
        this.canvas.drawDownArrow(centerX, arrowBottom);
      }
      if (this.scrollPos > 0 && (this.canvas.clock >> 9 & 1) == 1) {
        this.canvas.drawUpArrow(centerX, arrowTop);
      }
      this.canvas.font.setColor(this.textColor);
      this.canvas.font.drawFormatted(this.itemText, 0, this.itemText.length(), this.panelWidth - this.padding - this.padding, this.panelLeft + (this.panelWidth >> 1), textY, 1, this.rowSpacing,
          this.scrollPos, this.scrollPos + shown - 1);
    }
  }

  /**
   * Builds every menu and wires submenus through item arguments: text id, flag bits, value and
   * submenu. Item flags decide what runItemAction does, and values carry stage numbers, setting
   * codes or bits. The fourth Menu argument is 1 to 4 exactly for the menus drawScreen draws with
   * their own screens.
   */
  void buildMenus()
  {
    // Entries 0 and 1 carry values 31 and 32 for the two special modes; entries 2 to 31 carry
    // stages 0 to 29, matching the unlock bits in refreshVisibility.
    this.stageItems = new MenuItem[32];
    this.stageItems[0] = new MenuItem(68, 8, 31, null);
    this.stageItems[1] = new MenuItem(69, 8, 32, null);
    this.stageItems[2] = new MenuItem(70, 8, 0, null);
    this.stageItems[3] = new MenuItem(71, 8, 1, null);
    this.stageItems[4] = new MenuItem(72, 8, 2, null);
    this.stageItems[5] = new MenuItem(73, 8, 3, null);
    this.stageItems[6] = new MenuItem(74, 8, 4, null);
    this.stageItems[7] = new MenuItem(75, 8, 5, null);
    this.stageItems[8] = new MenuItem(76, 8, 6, null);
    this.stageItems[9] = new MenuItem(77, 8, 7, null);
    this.stageItems[10] = new MenuItem(78, 8, 8, null);
    this.stageItems[11] = new MenuItem(79, 8, 9, null);
    this.stageItems[12] = new MenuItem(80, 8, 10, null);
    this.stageItems[13] = new MenuItem(81, 8, 11, null);
    this.stageItems[14] = new MenuItem(82, 8, 12, null);
    this.stageItems[15] = new MenuItem(83, 8, 13, null);
    this.stageItems[16] = new MenuItem(84, 8, 14, null);
    this.stageItems[17] = new MenuItem(85, 8, 15, null);
    this.stageItems[18] = new MenuItem(86, 8, 16, null);
    this.stageItems[19] = new MenuItem(87, 8, 17, null);
    this.stageItems[20] = new MenuItem(88, 8, 18, null);
    this.stageItems[21] = new MenuItem(89, 8, 19, null);
    this.stageItems[22] = new MenuItem(90, 8, 20, null);
    this.stageItems[23] = new MenuItem(91, 8, 21, null);
    this.stageItems[24] = new MenuItem(92, 8, 22, null);
    this.stageItems[25] = new MenuItem(93, 8, 23, null);
    this.stageItems[26] = new MenuItem(94, 8, 24, null);
    this.stageItems[27] = new MenuItem(95, 8, 25, null);
    this.stageItems[28] = new MenuItem(96, 8, 26, null);
    this.stageItems[29] = new MenuItem(97, 8, 27, null);
    this.stageItems[30] = new MenuItem(98, 8, 28, null);
    this.stageItems[31] = new MenuItem(99, 8, 29, null);
    this.stageMenu = new Menu(3, this.stageItems, 32, 0);

    // Settings labels reflect current values; update rewrites them each frame while this menu is
    // shown.
    this.settingItems = new MenuItem[8];
    int soundText = this.canvas.soundOn ? 36 : 37;
    int helpText = 39;
    int musicText = this.canvas.musicOn ? 34 : 35;
    int hintText = this.canvas.hintsOn ? 41 : 42;
    int vibrationText = this.canvas.vibrationOn ? 177 : 176;
    int difficultyText = this.canvas.difficulty == 1 ? 43 : 44;
    this.settingItems[0] = new MenuItem(musicText, 4325376, 90, null);
    this.settingItems[1] = new MenuItem(soundText, 4325376, 91, null);
    this.settingItems[2] = new MenuItem(helpText, 4325376, 92, null);
    // The help entry (value 92) stays hidden and has no action case.
    this.settingItems[2].hidden = true;
    this.settingItems[3] = new MenuItem(hintText, 4325376, 94, null);
    this.settingItems[4] = new MenuItem(vibrationText, 4325376, 95, null);
    this.settingItems[5] = new MenuItem(difficultyText, 4325376, 96, null);
    this.settingItems[6] = new MenuItem(101, 131072, 93, null);
    // The language item's id is replaced with 250 plus the language index in update.
    this.settingItems[7] = new MenuItem(IntroScreen.selectedLanguage, 4325376, 97, null);
    this.settingMenu = new Menu(6, this.settingItems, 8, 0);

    // One entry per stage for the ball view; entry 30 is the placeholder (value 666) shown while
    // nothing is cleared.
    this.stageFlagItems = new MenuItem[31];
    this.stageFlagItems[0] = new MenuItem(45, 16777216, 0, null);
    this.stageFlagItems[1] = new MenuItem(45, 16777216, 1, null);
    this.stageFlagItems[2] = new MenuItem(45, 16777216, 2, null);
    this.stageFlagItems[3] = new MenuItem(45, 16777216, 3, null);
    this.stageFlagItems[4] = new MenuItem(45, 16777216, 4, null);
    this.stageFlagItems[5] = new MenuItem(45, 16777216, 5, null);
    this.stageFlagItems[6] = new MenuItem(45, 16777216, 6, null);
    this.stageFlagItems[7] = new MenuItem(45, 16777216, 7, null);
    this.stageFlagItems[8] = new MenuItem(45, 16777216, 8, null);
    this.stageFlagItems[9] = new MenuItem(45, 16777216, 9, null);
    this.stageFlagItems[10] = new MenuItem(45, 16777216, 10, null);
    this.stageFlagItems[11] = new MenuItem(45, 16777216, 11, null);
    this.stageFlagItems[12] = new MenuItem(45, 16777216, 12, null);
    this.stageFlagItems[13] = new MenuItem(45, 16777216, 13, null);
    this.stageFlagItems[14] = new MenuItem(45, 16777216, 14, null);
    this.stageFlagItems[15] = new MenuItem(45, 16777216, 15, null);
    this.stageFlagItems[16] = new MenuItem(45, 16777216, 16, null);
    this.stageFlagItems[17] = new MenuItem(45, 16777216, 17, null);
    this.stageFlagItems[18] = new MenuItem(45, 16777216, 18, null);
    this.stageFlagItems[19] = new MenuItem(45, 16777216, 19, null);
    this.stageFlagItems[20] = new MenuItem(45, 16777216, 20, null);
    this.stageFlagItems[21] = new MenuItem(45, 16777216, 21, null);
    this.stageFlagItems[22] = new MenuItem(45, 16777216, 22, null);
    this.stageFlagItems[23] = new MenuItem(45, 16777216, 23, null);
    this.stageFlagItems[24] = new MenuItem(45, 16777216, 24, null);
    this.stageFlagItems[25] = new MenuItem(45, 16777216, 25, null);
    this.stageFlagItems[26] = new MenuItem(45, 16777216, 26, null);
    this.stageFlagItems[27] = new MenuItem(45, 16777216, 27, null);
    this.stageFlagItems[28] = new MenuItem(45, 16777216, 28, null);
    this.stageFlagItems[29] = new MenuItem(45, 16777216, 29, null);
    this.stageFlagItems[30] = new MenuItem(13, 16777216, 666, null);
    this.stageFlagMenu = new Menu(45, this.stageFlagItems, 31, 1);

    this.sizeItems = new MenuItem[4];
    this.sizeItems[0] = new MenuItem(46, 16777216, 1, null);
    this.sizeItems[1] = new MenuItem(46, 16777216, 2, null);
    this.sizeItems[2] = new MenuItem(46, 16777216, 4, null);
    // Size values are bits 0 to 2; entry 3 with value 8 is the placeholder.
    this.sizeItems[3] = new MenuItem(13, 16777216, 8, null);
    this.sizeMenu = new Menu(46, this.sizeItems, 4, 2);

    this.categoryItems = new MenuItem[11];
    this.categoryItems[0] = new MenuItem(47, 16777216, 16, null);
    this.categoryItems[1] = new MenuItem(47, 16777216, 32, null);
    this.categoryItems[2] = new MenuItem(47, 16777216, 64, null);
    this.categoryItems[3] = new MenuItem(47, 16777216, 128, null);
    this.categoryItems[4] = new MenuItem(47, 16777216, 256, null);
    this.categoryItems[5] = new MenuItem(47, 16777216, 512, null);
    this.categoryItems[6] = new MenuItem(47, 16777216, 1024, null);
    this.categoryItems[7] = new MenuItem(47, 16777216, 2048, null);
    this.categoryItems[8] = new MenuItem(47, 16777216, 4096, null);
    this.categoryItems[9] = new MenuItem(47, 16777216, 8192, null);
    // Categories use bits 4 to 13; entry 10 with value 16384 is the placeholder.
    this.categoryItems[10] = new MenuItem(13, 16777216, 16384, null);
    this.categoryMenu = new Menu(47, this.categoryItems, 11, 3);

    this.modeItems = new MenuItem[6];
    this.modeItems[0] = new MenuItem(178, 8388608, 1, null);
    this.modeItems[1] = new MenuItem(179, 8388608, 2, null);
    this.modeItems[2] = new MenuItem(180, 8388608, 3, null);
    this.modeItems[3] = new MenuItem(181, 8388608, 4, null);
    this.modeItems[4] = new MenuItem(182, 8388608, 5, null);
    // Mode entry 5 has the 0x1000000 flag and value 0, acting as a placeholder.
    this.modeItems[5] = new MenuItem(183, 16777216, 0, null);
    this.modeMenu = new Menu(48, this.modeItems, 6, 0);

    this.catItems = new MenuItem[4];
    this.catItems[0] = new MenuItem(45, 4, 0, this.stageFlagMenu);
    this.catItems[1] = new MenuItem(46, 4, 0, this.sizeMenu);
    this.catItems[2] = new MenuItem(47, 4, 0, this.categoryMenu);
    this.catItems[3] = new MenuItem(48, 4, 0, this.modeMenu);
    // The mode entry of this menu stays hidden.
    this.catItems[3].hidden = true;
    this.catMenu = new Menu(5, this.catItems, 4, 0);

    this.helpItems = new MenuItem[6];
    this.helpItems[0] = new MenuItem(28, 262144, 3, null);
    this.helpItems[1] = new MenuItem(29, 262144, 5, null);
    this.helpItems[2] = new MenuItem(30, 262144, 1, null);
    this.helpItems[3] = new MenuItem(31, 262144, 4, null);
    this.helpItems[4] = new MenuItem(32, 262144, 2, null);
    this.helpItems[5] = new MenuItem(33, 262144, 0, null);
    this.helpMenu = new Menu(7, this.helpItems, 6, 0);

    // confirmMenu is the progress screen shown during downloads; its single entry only supplies
    // soft-key behaviour.
    this.confirmItems = new MenuItem[1];
    this.confirmItems[0] = new MenuItem(13, 16777216, 0, null);
    this.confirmMenu = new Menu(55, this.confirmItems, 1, 4);

    this.downloadItems = new MenuItem[2];
    this.downloadItems[0] = new MenuItem(-1, 524288, 0, null);
    // The download entry both starts the list fetch (0x200000) and opens confirmMenu as a submenu
    // (0x4).
    this.downloadItems[1] = new MenuItem(55, 2097156, 0, this.confirmMenu);
    this.downloadMenu = new Menu(4, this.downloadItems, 2, 0);
    // Builds an initial pack menu with no packs, before any list has been fetched.
    buildPackMenu();

    // Main menu has 7 entries: stages, downloads, extras, settings, help, more games and quit.
    int index = 0;
    this.itemCount = 6;
    this.itemCount++;
    int downloadIndex = 0;
    boolean downloadEnabled = false;
    String levelDownload;
    // Downloads are offered only when the LevelDownload property is exactly "on".
    if ((levelDownload = GameCanvas.midlet.getAppProperty("LevelDownload")) != null && levelDownload.equals("on")) {
      downloadEnabled = true;
    }
    this.menuItems = new MenuItem[this.itemCount];
    this.menuItems[index] = new MenuItem(3, 4, 0, this.stageMenu);
    index++;
    this.menuItems[index] = new MenuItem(4, 4, 0, this.downloadMenu);
    if (!downloadEnabled) {
      downloadIndex = index;
    }
    index++;
    this.menuItems[index] = new MenuItem(5, 4, 0, this.catMenu);
    index++;
    this.menuItems[index] = new MenuItem(6, 4, 0, this.settingMenu);
    index++;
    this.menuItems[index] = new MenuItem(7, 4, 0, this.helpMenu);
    index++;
    this.menuItems[index] = new MenuItem(8, 33554432, 0, null);
    index++;
    if (!downloadEnabled) {
      this.menuItems[downloadIndex].hidden = true;
    }
    // The more-games entry hides unless the canvas enables it.
    if (!this.canvas.moreGamesEnabled) {
      this.menuItems[index - 1].hidden = true;
    }
    // The quit entry is last; goBack selects it by position when leaving the top level.
    this.menuItems[index] = new MenuItem(10, 1, 0, null);
    index++;
    this.mainMenu = new Menu(24, this.menuItems, this.itemCount, 0);
    this.currentMenu = this.mainMenu;
    this.needsLayout = false;
  }

  void freeMenus()
  {
  }

  /**
   * Requests the pack list for one size code; update checks downloadMode 1 and parses the reply
   * when the task finishes.
   */
  void loadPackList()
  {
    this.downloadTask = new DownloadTask(this);
    String url = this.packUrl;
    String query = "func=ListAllPacks&sizecode=" + "jlow";
    startRequest(this.downloadTask, url, query);
    this.downloadMode = 1;
  }

  /**
   * Requests one pack by its size code and id; the expected length is taken from the list so paint
   * can draw progress.
   */
  void downloadPack(int index)
  {
    this.downloadTask = new DownloadTask(this);
    this.downloadTask.length = this.packs[index].size;
    String url = this.packUrl;
    String query = "func=DownloadPack&sizecode=" + this.packs[index].sizeCode + "&packid=" + this.packs[index].id;
    startRequest(this.downloadTask, url, query);
    this.downloadMode = 0;
  }

  /**
   * Parses the list response: each line ending in a newline is one pack with tab-separated id,
   * name, description, size code, size, date and details. A final line without a newline is
   * ignored, and the array grows by 10 as needed.
   */
  void parsePackList()
  {
    // one pack per line, fields separated by tabs
    String response = new String(this.downloadTask.data);
    int start = 0;
    this.packCount = 0;
    this.packs = new PackInfo[10];
    int lineEnd;
    while ((lineEnd = response.indexOf(10, start)) != -1) {
      String line = response.substring(start, lineEnd);
      int pos = 0;
      if (this.packCount == this.packs.length) {
        PackInfo[] grown = new PackInfo[this.packCount + 10];
        System.arraycopy(this.packs, 0, grown, 0, this.packCount);
        this.packs = grown;
      }
      this.packs[this.packCount] = new PackInfo();
      // Each field ends at the next tab; details is the rest of the line.
      int tab = line.indexOf(9, pos);
      this.packs[this.packCount].id = Integer.valueOf(line.substring(pos, tab));
      pos = tab + 1;
      tab = line.indexOf(9, pos);
      this.packs[this.packCount].name = line.substring(pos, tab);
      pos = tab + 1;
      tab = line.indexOf(9, pos);
      this.packs[this.packCount].text = line.substring(pos, tab);
      pos = tab + 1;
      tab = line.indexOf(9, pos);
      this.packs[this.packCount].sizeCode = line.substring(pos, tab);
      pos = tab + 1;
      tab = line.indexOf(9, pos);
      this.packs[this.packCount].size = Integer.valueOf(line.substring(pos, tab));
      pos = tab + 1;
      tab = line.indexOf(9, pos);
      String date = line.substring(pos, tab);
      this.packs[this.packCount].date = 0;
      // A non-empty date in year-month-day form is packed as year in bits 16 and up, month in bits
      // 8 to 15 and day in the low byte, taken from character positions 0-3, 5-6 and 8-9.
      if (date.length() > 0) {
        this.packs[this.packCount].date = Integer.valueOf(date.substring(0, 4)).intValue() << 16;
        this.packs[this.packCount].date |= Integer.valueOf(date.substring(5, 7)).intValue() << 8;
        this.packs[this.packCount].date |= Integer.valueOf(date.substring(8, 10)).intValue();
      }
      pos = tab + 1;
      int length = line.length();
      this.packs[this.packCount].details = line.substring(pos, length);
      // Skips the line and its newline.
      start += length + 1;
      this.packCount++;
    }
  }

  /**
   * Rejects a response that starts with 'E', contains no tab or is shorter than 5 characters; the
   * last byte of length is not examined.
   */
  boolean isValidResponse()
  {
    String response = new String(this.downloadTask.data, 0, this.downloadTask.length - 1);
    if (response.length() > 0 && response.charAt(0) == 'E') {
      return false;
    }
    if (response.indexOf(9) == -1) {
      return false;
    }
    if (response.length() < 5) {
      return false;
    }
    return true;
  }

  /**
   * Rebuilds the pack menu with one entry per pack plus a hidden back entry, and links parents so
   * back goes from progress to packs to downloads. Packs larger than the record store can hold are
   * hidden, and the selection moves past them.
   */
  void buildPackMenu()
  {
    try {
      this.packItems = new MenuItem[this.packCount + 1];
      int i;
      for (i = 0; i < this.packCount; i++) {
        this.packItems[i] = new MenuItem(-1, 1048576, i, null);
      }
      // Stays hidden unless every pack is too large or the list is empty; with no packs it is the
      // selected entry.
      this.packItems[i] = new MenuItem(13, 2, 0, null);
      this.packItems[i].hidden = true;
      this.packMenu = new Menu(55, this.packItems, this.packCount + 1, 0);
      this.packMenu.parent = this.downloadMenu;
      this.confirmMenu.parent = this.packMenu;
      if (this.packCount > 0) {
        this.packMenu.selected = 0;
      } else {
        this.packMenu.selected = i;
      }

      // hide packs that do not fit into the record store
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("download", true);
        // The current store size is counted too, since a new pack replaces the stored one; 256
        // bytes are kept in reserve.
        int available = store.getSize() + store.getSizeAvailable() - 256;
        for (int k = 0; k < this.packCount; k++) {
          if (available < this.packs[k].size) {
            this.packItems[k].hidden = true;
            // Hiding the selected pack moves the selection on, so a run of oversized packs is
            // skipped one by one.
            if (this.packMenu.selected == k) {
              this.packMenu.selected++;
              // Past the last pack, the back entry is shown and selected and message 175 is shown.
              if (this.packMenu.selected >= this.packCount) {
                this.packMenu.selected = this.packCount;
                this.packItems[this.packCount].hidden = false;
                showModal(175);
                break;
              }
            }
          }
        }
      }
      catch (Exception localException1)
      {
      }
      finally {
        try {
          if (store != null)
            store.closeRecordStore();
        } catch (Exception localException2) {
        }
      }
    } catch (Exception localException3) {
    }
  }

  /**
   * Drops the pack menu before a new list is parsed; buildPackMenu recreates it.
   */
  void clearPackMenu()
  {
    this.packItems = null;
    this.packMenu = null;
  }
}

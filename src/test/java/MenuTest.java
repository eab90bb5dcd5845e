/*
 * Drives the main menu of a game started with its saved records deleted: moving, opening submenus
 * and going back, and the exit prompt. It covers the play and collection lists, whose visible
 * entries follow progress fields set directly on the game, settings that survive a rebuilt game,
 * and scrolled help pages in the chosen language. Each press steps one 40 ms frame, and the paint
 * calls check that drawing the current state does not throw.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuMovesOpensGoesBackAndAsksBeforeExit() {
        GameCanvas game = Emulator.menu(true);
        StageMenuScreen menu = game.mainMenu;
        assertFalse("LevelDownload=on shows Download", menu.menuItems[1].hidden);
        Emulator.press(game, Emulator.DOWN);
        // The second entry opens Download, and SOFT_RIGHT returns to the parent menu.
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.downloadMenu, menu.currentMenu);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertSame(menu.mainMenu, menu.currentMenu);
        // From Download, two UPs reach the entry with text 10, whose FIRE opens a confirmation:
        // state 3 with id 17.
        Emulator.press(game, Emulator.UP);
        Emulator.press(game, Emulator.UP);
        assertEquals(10, menu.mainMenu.items[menu.mainMenu.selected].textId);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(3, menu.state);
        assertEquals(17, menu.currentId);
        // SOFT_RIGHT cancels the prompt without exiting; SOFT_LEFT on a reopened prompt confirms.
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertEquals(0, menu.state);
        assertFalse(game.exitRequested);
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.SOFT_LEFT);
        assertTrue(game.exitRequested);
    }

    @Test
    public void playListFollowsProgress() {
        GameCanvas game = Emulator.menu(true);
        StageMenuScreen menu = game.mainMenu;
        menu.refreshVisibility();
        assertFalse(menu.stageItems[0].hidden);
        assertTrue(menu.stageItems[1].hidden);
        assertTrue(menu.stageItems[2].hidden);
        // With bits 0 and 1 unlocked and bit 0 cleared, play entries 1 to 3 show and entry 4 stays
        // hidden.
        game.introProgress = 1;
        game.unlockedStages = 0x3;
        game.clearedStages = 0x1;
        menu.refreshVisibility();
        assertFalse(menu.stageItems[1].hidden);
        assertFalse(menu.stageItems[2].hidden);
        assertFalse(menu.stageItems[3].hidden);
        assertTrue(menu.stageItems[4].hidden);
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.stageMenu, menu.currentMenu);
        assertEquals("the first stage not cleared is chosen", 3, menu.stageMenu.selected);
        menu.paint();
    }

    @Test
    public void collectionShowsWhatWasFound() {
        GameCanvas game = Emulator.menu(true);
        StageMenuScreen menu = game.mainMenu;
        menu.refreshVisibility();
        assertFalse("none cleared: the message entry", menu.stageFlagItems[30].hidden);
        // Defaults on a fresh game: size entry 3 and category entry 10.
        assertEquals(3, menu.sizeMenu.selected);
        assertEquals(10, menu.categoryMenu.selected);
        // Stage 2 is cleared with a best of 31, size bits 1 and 6 are found, and size bit 1 is
        // selected.
        game.clearedStages = 1 << 2;
        game.stageBest[2][0] = 31;
        game.sizeFlags = 0x2 | 0x40;
        game.sizeSelection = 0x2;
        // The third main entry opens the collection, whose first entry opens the stage list.
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.catMenu, menu.currentMenu);
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.stageFlagMenu, menu.currentMenu);
        // The stage list opens on the cleared stage, and the message entry for no cleared stages
        // is hidden.
        assertEquals(2, menu.stageFlagMenu.selected);
        assertTrue(menu.stageFlagItems[30].hidden);
        menu.paint();
        Emulator.press(game, Emulator.SOFT_RIGHT);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.sizeMenu, menu.currentMenu);
        assertEquals(1, menu.sizeMenu.selected);
        // The selected size item's bit, passed through indexOfBit, picks the iconIds row whose
        // first icon is 141.
        assertEquals(141, game.iconIds[game.indexOfBit(menu.sizeItems[menu.sizeMenu.selected].value)][0]);
        menu.paint();
        Emulator.press(game, Emulator.SOFT_RIGHT);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.categoryMenu, menu.currentMenu);
        assertEquals(2, menu.categoryMenu.selected);
        // For categories the row is one before the bit's index, read at column 4.
        assertEquals(58, game.iconIds[game.indexOfBit(menu.categoryItems[2].value) - 1][4]);
        menu.paint();
    }

    @Test
    public void settingsChangeSaveAndReset() {
        GameCanvas game = Emulator.menu(true);
        StageMenuScreen menu = game.mainMenu;
        game.unlockedStages = 3;
        game.clearedStages = 1;
        game.introProgress = 2;
        for (int i = 0; i < 3; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.settingMenu, menu.currentMenu);
        // RIGHT on the first setting turns music off and switches its text to 35.
        Emulator.press(game, Emulator.RIGHT);
        assertFalse(game.musicOn);
        assertEquals(35, menu.settingItems[0].textId);
        // Four DOWNs and then FIRE set difficulty 2.
        for (int i = 0; i < 4; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        assertEquals(2, game.difficulty);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.DOWN);
        // Two more DOWNs reach the language; RIGHT moves to the next language and reloads the
        // strings at once.
        Emulator.press(game, Emulator.RIGHT);
        assertEquals(1, IntroScreen.selectedLanguage);
        assertEquals("Jogar", game.resources.strings[3]);
        // UP then FIRE asks to reset progress (id 16); SOFT_LEFT zeroes all three progress fields,
        // and SOFT_RIGHT then leaves settings.
        Emulator.press(game, Emulator.UP);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(16, menu.currentId);
        Emulator.press(game, Emulator.SOFT_LEFT);
        assertEquals(0, game.unlockedStages | game.clearedStages | game.introProgress);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertSame(menu.mainMenu, menu.currentMenu);

        // A rebuilt game that keeps the records reads music, difficulty and language back, and
        // leaves introDone unset.
        GameCanvas again = Emulator.game(false);
        assertFalse(GameCanvas.introDone);
        assertFalse(again.musicOn);
        assertEquals(2, again.difficulty);
        assertEquals(1, IntroScreen.selectedLanguage);
    }

    @Test
    public void helpPagesOpenInTheLanguageScrollAndGoBack() {
        GameCanvas game = Emulator.menu(true);
        StageMenuScreen menu = game.mainMenu;
        // Language 2 is set directly, so the strings are reloaded by hand.
        IntroScreen.selectedLanguage = 2;
        game.resources.load(0);
        for (int i = 0; i < 4; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        assertSame(menu.helpMenu, menu.currentMenu);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, menu.state);
        assertEquals("Spielanleitung", menu.textLines[0]);
        // The page is taller than the view, so it can scroll.
        assertTrue(menu.rowTotal * menu.lineHeight > menu.viewHeight);
        game.keyPressed(Emulator.DOWN);
        game.step(40);
        game.step(40);
        game.keyReleased(Emulator.DOWN);
        assertEquals(6, menu.firstLine);
        Emulator.press(game, Emulator.UP);
        assertEquals(3, menu.firstLine);
        menu.paint();
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertEquals(0, menu.state);
        assertSame(menu.helpMenu, menu.currentMenu);
        for (int i = 0; i < 5; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        assertEquals("Katamari", menu.textLines[2]);
        assertEquals("Version 1.0.0", menu.textLines[3]);
        assertEquals("Example Games", menu.textLines[4]);
    }
}

/*
 * Plays the first-start intro in the emulator through its language and sound questions to the main
 * menu. It also checks that hiding the game shows a quit prompt, which SOFT_RIGHT dismisses and
 * SOFT_LEFT confirms.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {
    @Test
    public void firstStartPicksLanguageAsksSoundAndReachesTheMenu() {
        GameCanvas game = Emulator.game(true);
        assertTrue(GameCanvas.introDone);
        assertEquals(7, game.screenState);
        for (int i = 0; i < 5 && game.intro.stage < 2; i++) {
            game.step(500);
        }
        assertEquals(2, game.intro.stage);
        game.step(500);
        // One DOWN and FIRE choose the second language, whose strings load at once.
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        game.step(500);
        assertEquals("Jogar", game.resources.strings[3]);
        assertEquals(3, game.intro.stage);
        game.step(500);
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(game.soundOn);
        // Pressing FIRE every half-second frame skips the remaining intro screens, within at most
        // 100 rounds.
        for (int i = 0; i < 100 && game.screenState != 4096; i++) {
            game.step(500);
            Emulator.press(game, Emulator.FIRE);
        }
        assertEquals(4096, game.screenState);
        assertSame(game.mainMenu.mainMenu, game.mainMenu.currentMenu);
    }

    @Test
    public void hidingTheGameDuringTheIntroAsksToQuit() {
        GameCanvas game = Emulator.game(true);
        for (int i = 0; i < 4; i++) {
            game.step(500);
        }
        game.hideNotify();
        assertTrue(game.intro.paused);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(game.intro.paused);
        assertFalse(game.exitRequested);
        // Katamari.pauseApp calls hideNotify, the same path the first pause took.
        Emulator.midlet.pauseApp();
        assertTrue("the platform pausing the game hides it too", game.intro.paused);
        Emulator.press(game, Emulator.SOFT_LEFT);
        assertTrue(game.exitRequested);
    }
}

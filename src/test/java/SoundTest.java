/*
 * Checks that the menu music, sound id 283, follows the sound and music options, and that
 * loadPlayer still registers a player when every slot is taken. playing() counts the music as on
 * only while findPlayer returns a player in the STARTED state.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    static boolean playing(GameCanvas game) {
        Player player = game.sound.findPlayer(283);
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void menuMusicPlaysOnlyWhileSoundAndMusicAreOn() {
        GameCanvas game = Emulator.menu(true);
        assertTrue(playing(game));
        // Three DOWN presses and FIRE open the options; RIGHT turns the music off and a second
        // RIGHT turns it back on; DOWN and FIRE then turn sound off, which stops the music too.
        for (int i = 0; i < 3; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.RIGHT);
        assertFalse(game.musicOn);
        assertFalse(playing(game));
        Emulator.press(game, Emulator.RIGHT);
        assertTrue(playing(game));
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertFalse(game.soundOn);
        assertFalse(playing(game));
    }

    @Test
    public void aNewPlayerIsKeptWhenAllSlotsAreTaken() {
        GameCanvas game = Emulator.menu(true);
        Player music = game.sound.findPlayer(283);
        // All 24 slots get ids 1000 to 1023 that share the music player, so none of them is 283;
        // loadPlayer must still return a player that findPlayer(283) then finds.
        for (int i = 0; i < 24; i++) {
            game.sound.slots[i] = new PlayerSlot(1000 + i, music);
        }
        Player loaded = game.sound.loadPlayer(283);
        assertNotNull(loaded);
        assertSame(loaded, game.sound.findPlayer(283));
    }
}

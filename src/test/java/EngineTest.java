/*
 * Checks, on a freshly started game, how key codes become the bits the screens read and how the
 * text painter breaks lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest {
    @Test
    public void keyCodesBecomeTheBitsTheScreensRead() {
        GameCanvas game = Emulator.game(true);
        assertEquals(1, game.keyBit(Emulator.UP));
        assertEquals(2, game.keyBit(Emulator.DOWN));
        assertEquals(4, game.keyBit(Emulator.LEFT));
        assertEquals(8, game.keyBit(Emulator.RIGHT));
        assertEquals(256, game.keyBit(Emulator.FIRE));
        assertEquals(128, game.keyBit(Emulator.SOFT_LEFT));
        assertEquals(64, game.keyBit(Emulator.SOFT_RIGHT));
        // Star, pound and the digits get bits of their own; '2', '5' and '8' lie three bits apart.
        assertEquals(0x200, game.keyBit('*'));
        assertEquals(0x400, game.keyBit('#'));
        assertEquals(0x40000, game.keyBit('2'));
        assertEquals(0x200000, game.keyBit('5'));
        assertEquals(0x1000000, game.keyBit('8'));
        game.keyPressed('5');
        assertEquals(0x200000, game.heldKeys);
        game.keyReleased('5');
        assertEquals(0, game.heldKeys);
        assertEquals(0, game.indexOfBit(0));
        // With two bits set the result is 6, the position of 0x40; no bits at all gives 0, the
        // same as bit 0.
        assertEquals(6, game.indexOfBit(0x40 | 0x100));
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndKeepsNewlines() {
        GameCanvas game = Emulator.game(true);
        TextPainter font = game.font;
        String s = "Roll the ball over small things\n\nthen grow";
        // The width fits "Roll the ball" exactly, so "over" starts the second line, and the blank
        // line between the paragraphs counts as one line.
        int width = font.stringWidth("Roll the ball", 0, 13);
        int lines = font.layoutText(s, 0, s.length(), width, 0, 0, 0, 2);
        assertEquals(5, lines);
        assertEquals("Roll the ball", font.lines.elementAt(0));
        assertEquals("over small", font.lines.elementAt(1));
        assertEquals("things", font.lines.elementAt(2));
        assertEquals("", font.lines.elementAt(3));
        assertEquals("then grow", font.lines.elementAt(4));
        // Laying out only the first 13 characters at just over the width of "Roll" gives three
        // lines; empty text still gives one.
        assertEquals(3, font.layoutText(s, 0, 13, font.stringWidth("Roll", 0, 4) + 1, 0, 0, 0, 2));
        assertEquals(1, font.layoutText("", 0, 0, width, 0, 0, 0, 2));
    }
}

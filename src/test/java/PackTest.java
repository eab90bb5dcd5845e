import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
    static StandIn server;
    /**
     * The server reads from this temporary copy, and the download test compares the saved record
     * with 1.txt in it.
     */
    static Path packs;

    @BeforeClass
    public static void startServer() throws Exception {
        packs = Files.createTempDirectory("packs");
        for (String name : new String[] {"1.txt", "2.txt"}) {
            Files.copy(Paths.get("stubs/packs", name), packs.resolve(name));
        }
        // The one-argument constructor picks a free port on its own.
        server = new StandIn(packs.toString());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static GameCanvas downloadMenu(String url) {
        GameCanvas game = Emulator.menu(true);
        // packUrl has to be set before the menu is opened; DOWN and FIRE from the main menu then
        // must land on downloadMenu.
        game.mainMenu.packUrl = url;
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        assertSame(game.mainMenu.downloadMenu, game.mainMenu.currentMenu);
        return game;
    }

    static void waitForTask(GameCanvas game) {
        // Waits up to 200 × 25 ms while the task's state is still 0; step(40) afterwards gives the
        // menu one frame to react to the finished task.
        for (int i = 0; i < 200 && game.mainMenu.downloadTask.state == 0; i++) {
            Emulator.sleep(25);
        }
        game.step(40);
    }

    @Test
    public void listDownloadAndPlayAPack() throws Exception {
        GameCanvas game = downloadMenu(server.url("/query.php"));
        StageMenuScreen menu = game.mainMenu;
        // DOWN and FIRE start the list fetch, and downloadMode is 1 for it; the pack download
        // further down runs with mode 0.
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        // the local stand-in may answer within this frame, so the confirm menu is checked with a silent server below
        assertEquals(1, menu.downloadMode);
        menu.paint();
        waitForTask(game);
        assertSame(menu.packMenu, menu.currentMenu);
        assertEquals(2, menu.packCount);
        assertEquals("Candy Hills", menu.packs[0].name);
        // The date is packed with the year from bit 16 up, the month in bits 8 to 15 and the day
        // in the low byte.
        assertEquals(2026 << 16 | 10 << 8 | 2, menu.packs[0].date);
        // FIRE on the first pack opens state 3 with its text as itemText; a second FIRE starts the
        // download.
        Emulator.press(game, Emulator.FIRE);
        assertEquals(3, menu.state);
        assertEquals(menu.packs[0].text, menu.itemText);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(0, menu.downloadMode);
        waitForTask(game);
        assertEquals(0, menu.selectedPack);
        // After a successful download the menu shows id 174, while the stopped-server test expects
        // 173.
        assertEquals(174, menu.currentId);
        // Record 1 of the "download" store holds the pack; it is one byte shorter than 1.txt
        // because the trailing newline is dropped when it is saved.
        RecordStore store = RecordStore.openRecordStore("download", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        byte[] file = Files.readAllBytes(packs.resolve("1.txt"));
        assertEquals("saved without the closing newline", file.length - 1, saved.length);

        // Two FIRE presses start the saved pack in screen state 8192, using the alternative
        // palette the pack supplies.
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(8192, game.screenState);
        assertTrue(game.useAltPalette);
        assertEquals(0x50143C, game.altColors[0]);
        // step(3000) gets past the title card; setting the radius to itemTable[level][0] << 8
        // reaches the goal, so the next step ends the run with runResult 1.
        game.step(3000);
        game.radius = game.itemTable[game.level][0] << 8;
        game.step(40);
        assertEquals(1, game.runResult);
        // The OR is only 0 when all three are 0, so a pack run records no cleared or unlocked
        // stages and no best size.
        assertEquals(0, game.clearedStages | game.unlockedStages | game.stageBest[0][0]);
    }

    @Test
    public void aStoppedServerShowsTheFailureAndTheMenuGoesOn() throws Exception {
        // This server is started and then stopped, so its URL points at a port where connections
        // are refused; waitFor makes sure the process has exited.
        StandIn gone = new StandIn(packs.toString());
        gone.stop();
        gone.process.waitFor();
        GameCanvas game = downloadMenu(gone.url("/query.php"));
        Emulator.press(game, Emulator.DOWN);
        Emulator.press(game, Emulator.FIRE);
        waitForTask(game);
        // The failed task ends in state 2, the menu shows id 173 and stays on the download menu;
        // FIRE closes the notice and SOFT_RIGHT goes back to the main menu.
        assertEquals(2, game.mainMenu.downloadTask.state);
        assertEquals(173, game.mainMenu.currentId);
        assertSame(game.mainMenu.downloadMenu, game.mainMenu.currentMenu);
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertSame(game.mainMenu.mainMenu, game.mainMenu.currentMenu);
    }

    @Test
    public void rightSoftCancelsADownload() throws Exception {
        // Port 0 gives a free port; the socket accepts connections but never answers, so the task
        // stays pending and the confirm menu stays up.
        ServerSocket silent = new ServerSocket(0);
        try {
            GameCanvas game = downloadMenu("http://127.0.0.1:" + silent.getLocalPort() + "/query.php");
            Emulator.press(game, Emulator.DOWN);
            Emulator.press(game, Emulator.FIRE);
            assertSame(game.mainMenu.confirmMenu, game.mainMenu.currentMenu);
            DownloadTask task = game.mainMenu.downloadTask;
            // SOFT_RIGHT while the menu waits sets the task to state 6 and returns to the download
            // menu.
            Emulator.press(game, Emulator.SOFT_RIGHT);
            assertEquals(6, task.state);
            assertSame(game.mainMenu.downloadMenu, game.mainMenu.currentMenu);
        } finally {
            silent.close();
        }
    }

    @Test
    public void aPackTooBigForTheRecordStoreIsHiddenAndErrorsAreRefused() throws Exception {
        Path big = Files.createTempDirectory("packs");
        Files.copy(Paths.get("stubs/packs/1.txt"), big.resolve("1.txt"));
        // 2.txt gets a valid header and is then stretched with setLength to 3 << 20 = 3,145,728
        // bytes; the list still has two packs, but the second item is hidden.
        try (RandomAccessFile f = new RandomAccessFile(big.resolve("2.txt").toFile(), "rw")) {
            f.write("name Giant\ntext Too big\ndate 2026-01-01\ndetails huge\n".getBytes("UTF-8"));
            f.setLength(3 << 20);
        }
        StandIn giant = new StandIn(big.toString());
        try {
            GameCanvas game = downloadMenu(giant.url("/query.php"));
            Emulator.press(game, Emulator.DOWN);
            Emulator.press(game, Emulator.FIRE);
            waitForTask(game);
            assertEquals(2, game.mainMenu.packCount);
            assertFalse(game.mainMenu.packItems[0].hidden);
            assertTrue(game.mainMenu.packItems[1].hidden);

            // A reply that starts with an E code is refused by isValidResponse; length is set to
            // match the new data.
            game.mainMenu.downloadTask.data = "E011 no packs\n".getBytes("UTF-8");
            game.mainMenu.downloadTask.length = game.mainMenu.downloadTask.data.length;
            assertFalse(game.mainMenu.isValidResponse());

            StringBuffer list = new StringBuffer();
            // Eleven tab-separated lines, numbered 1 to 11; parsePackList keeps all of them, so
            // the count is not capped at ten.
            for (int i = 1; i <= 11; i++) {
                list.append(i).append("\tPack ").append(i).append("\ttext\tjlow\t100\t\tdetails\n");
            }
            game.mainMenu.downloadTask.data = list.toString().getBytes("UTF-8");
            game.mainMenu.parsePackList();
            assertEquals("more than ten packs", 11, game.mainMenu.packCount);
            assertEquals("Pack 11", game.mainMenu.packs[10].name);
        } finally {
            // The giant server is stopped even when an assertion fails.
            giant.stop();
        }
    }
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.moregames.AnimationThread;
import app.moregames.MoreGamesCanvas;
import com.portal.sdk.api.AppUtils;
import com.portal.sdk.api.PlatformHost;

public class MoreGamesTest {
    /**
     * Shared by every test in the class; it is reassigned when a test stops it and starts a
     * replacement.
     */
    static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.boot();
        server = new StandIn("stubs/packs", Emulator.port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on MoreGamesCanvas itself, so an inherited field name
        // throws NoSuchFieldException; setAccessible lets private fields be read.
        Field f = MoreGamesCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitFor(MoreGamesCanvas screen, int state) {
        // Polls up to 200 times at 25 ms (about 5 s), calling update() after each sleep; a state
        // only counts once AnimationThread.pendingAction is negative again, so a queued action
        // finishes before the caller goes on.
        for (int i = 0; i < 200 && (screen.state != state || AnimationThread.pendingAction >= 0); i++) {
            Emulator.sleep(25);
            screen.update();
        }
        // If the loop ran out of tries, this assertion reports the state the screen was left in.
        assertEquals(state, screen.state);
    }

    // the portal opened from the game's menu, in Portuguese
    static MoreGamesCanvas open(GameCanvas game) {
        // The language is chosen before the resources load; the first test then expects
        // app.core.AppUtils.language to be "pt".
        IntroScreen.selectedLanguage = 1;
        game.resources.load(0);
        // Five DOWN presses from the menu's starting position reach the entry that FIRE opens the
        // portal with; AppUtils.instance.screen then holds the new screen.
        for (int i = 0; i < 5; i++) {
            Emulator.press(game, Emulator.DOWN);
        }
        Emulator.press(game, Emulator.FIRE);
        MoreGamesCanvas screen = AppUtils.instance.screen;
        assertNotNull(screen);
        // State 2 is where the screen settles after its first fetch; every test starts from it.
        waitFor(screen, 2);
        return screen;
    }

    @Test
    public void opensInTheGameLanguageMovesThroughGamesAndGroupsAndLeaves() throws Exception {
        GameCanvas game = Emulator.menu(true);
        assertTrue(game.moreGamesEnabled);
        Display display = Display.getDisplay(GameCanvas.midlet);
        MoreGamesCanvas screen = open(game);
        assertEquals("pt", app.core.AppUtils.language);
        // Each row of groups is a string array: the first row is the group id grpA followed by
        // game ids, while the second row holds g4 alone.
        String[][] groups = (String[][]) field(screen, "groups");
        assertArrayEquals(new String[] {"grpA", "g1", "g2", "g3", "g5"}, groups[0]);
        assertArrayEquals(new String[] {"g4"}, groups[1]);
        // entries maps a game id to an Object[] whose index 1 holds the title in the portal's
        // language.
        assertEquals("Fazenda Rolante", ((Object[]) screen.entries.get("g1"))[1]);
        // Action 6 moves selectedItem from 0 to 1, and action 1 then opens state 3 with itemIndex
        // 2.
        screen.handleAction(6);
        assertEquals(1, field(screen, "selectedItem"));
        screen.handleAction(1);
        assertEquals(3, screen.state);
        assertEquals(2, field(screen, "itemIndex"));
        assertEquals("Bolinhas Espaciais", ((String[]) field(screen, "titleLines"))[0]);
        // canScrollDown is only true when the wrapped title lines do not fit, and action 6 in
        // state 3 then scrolls firstLine from 0 to 1.
        assertTrue("a long text scrolls", field(screen, "titleLines") != null && ((Boolean) field(screen, "canScrollDown")).booleanValue());
        screen.handleAction(6);
        assertEquals(1, field(screen, "firstLine"));
        // Action 3 steps itemIndex from 2 to 3; actions 2 and then 3 move to groupIndex 1 while
        // staying in state 3.
        screen.handleAction(3);
        assertEquals(3, field(screen, "itemIndex"));
        screen.handleAction(2);
        screen.handleAction(3);
        assertEquals(1, field(screen, "groupIndex"));
        assertEquals(3, screen.state);
        // Actions 4 and 2 go back to state 2, and a further 2 closes the portal, which clears
        // AppUtils.instance.screen.
        screen.handleAction(4);
        screen.handleAction(2);
        assertEquals(2, screen.state);
        screen.handleAction(2);
        assertNull(AppUtils.instance.screen);
        // The display switch back to the game may land a little later, so it is polled up to 40
        // times at 25 ms.
        for (int i = 0; i < 40 && display.getCurrent() != game; i++) {
            Emulator.sleep(25);
        }
        assertSame(game, display.getCurrent());
        // UP from the entry that opened the portal lands on index 4, which shows that the menu
        // kept its cursor while the portal was open.
        Emulator.press(game, Emulator.UP);
        assertEquals(4, game.mainMenu.mainMenu.selected);

        // startWorker(null) is called on the closed screen to fetch again; the rebuilt first row
        // must match the one from before, and destroy() then ends the screen.
        screen.startWorker(null);
        waitFor(screen, 2);
        assertArrayEquals("opened again after it was destroyed", new String[] {"grpA", "g1", "g2", "g3", "g5"}, ((String[][]) field(screen, "groups"))[0]);
        screen.destroy();
    }

    @Test
    public void confirmingALinkOpensItThroughTheHostAndQuits() throws Exception {
        GameCanvas game = Emulator.menu(true);
        final StringBuffer calls = new StringBuffer();
        final StageMenuScreen menu = game.mainMenu;
        MoreGamesCanvas screen = open(game);
        // The host passes locale, properties and display on to the menu, but writes openUrl and
        // quit calls into the buffer, so both the URL and the call order can be checked.
        AppUtils.instance.setHost(new PlatformHost() {
            public String getLocale() {
                return menu.getLocale();
            }

            public String getAppProperty(String s) {
                return menu.getAppProperty(s);
            }

            public Display getDisplay() {
                return menu.getDisplay();
            }

            public void quit() {
                calls.append("quit");
            }

            public void openUrl(String url) {
                calls.append(url).append(' ');
            }
        });
        try {
            // The first action 1 turns showHelp on, the second moves to state 4, and the third
            // opens the game's URL and then quits, giving "url quit" in the buffer.
            screen.handleAction(1);
            assertTrue(((Boolean) field(screen, "showHelp")).booleanValue());
            screen.handleAction(1);
            assertEquals(4, screen.state);
            screen.handleAction(1);
            assertEquals(server.url("/game?id=g1") + " quit", calls.toString());
            screen.destroy();
        } finally {
            // Puts the menu back as host even when an assertion fails, so later tests do not
            // record into this test's buffer.
            AppUtils.instance.setHost(menu);
        }
    }

    @Test
    public void theHomeEntryFetchesAndMergesTheCatalogueAndThePreviews() throws Exception {
        GameCanvas game = Emulator.menu(true);
        MoreGamesCanvas screen = open(game);
        // Action 3 opens g4 in state 3; waitFor runs twice because the preview arrives after the
        // entry, and it shows up as a byte[] at index 5 of the entry and as previewImage.
        screen.handleAction(3);
        waitFor(screen, 3);
        Object[] g4 = (Object[]) screen.entries.get("g4");
        waitFor(screen, 3);
        assertTrue("preview fetched", g4[5] instanceof byte[]);
        assertNotNull(field(screen, "previewImage"));
        screen.handleAction(3);
        waitFor(screen, 2);
        // From state 2, action 1 leads to state 9 and a second one to state 7, the fetch; after it
        // the catalogue is merged into four rows.
        screen.handleAction(1);
        assertEquals(9, screen.state);
        screen.handleAction(1);
        assertEquals(7, screen.state);
        waitFor(screen, 2);
        String[][] groups = (String[][]) field(screen, "groups");
        assertEquals(4, groups.length);
        // The merge keeps the existing first row, adds grpNew with g6 and g7 as the third row, and
        // leaves groupIndex on the row that starts with grpHome.
        assertArrayEquals("Top games keeps its games", new String[] {"grpA", "g1", "g2", "g3", "g5"}, groups[0]);
        assertArrayEquals(new String[] {"grpNew", "g6", "g7"}, groups[2]);
        assertEquals("grpHome", groups[(Integer) field(screen, "groupIndex")][0]);
        // Actions 4 then 1 open an item; index 2 of the g6 entry holds the description from the
        // fetched catalogue.
        screen.handleAction(4);
        screen.handleAction(1);
        waitFor(screen, 3);
        assertEquals("Pop bubbles across a cheerful town, street by street.", ((Object[]) screen.entries.get("g6"))[2]);
        // Merging an empty catalogue while the current id is g4 leaves two rows and keeps
        // groupIndex on the row that starts with g4.
        screen.mergeGames(new Object[0], new Object[0], "g4", new Object[0]);
        groups = (String[][]) field(screen, "groups");
        assertEquals("a catalogue without the current group", 2, groups.length);
        assertEquals("g4", groups[(Integer) field(screen, "groupIndex")][0]);
        screen.destroy();
    }

    @Test
    public void aStoppedServerOrASilentOneEndsTheFetch() throws Exception {
        GameCanvas game = Emulator.menu(true);
        // waitFor on the process makes sure the old server has exited, so the portal's connection
        // is refused and not answered.
        server.stop();
        server.process.waitFor();
        try {
            MoreGamesCanvas screen = open(game);
            // Action 4, then state 2, then two action 1 presses start a fetch that the stopped
            // server ends in state 14.
            screen.handleAction(4);
            waitFor(screen, 2);
            screen.handleAction(1);
            screen.handleAction(1);
            waitFor(screen, 14);
            // From state 14, action 2 goes back to state 3, the state the fetch was entered from,
            // and action 3 then returns to state 2.
            screen.handleAction(2);
            assertEquals("back goes on the way it came", 3, screen.state);
            screen.handleAction(3);
            assertEquals(2, screen.state);

            // A bare ServerSocket on the portal's port takes the connection but never answers, so
            // the fetch hangs in state 7.
            ServerSocket silent = new ServerSocket(Emulator.port);
            try {
                screen.handleAction(1);
                assertEquals(7, screen.state);
                // 151 update() calls, one more than 150, are enough for the screen to give up and
                // return to state 2.
                for (int i = 0; i < 151; i++) {
                    screen.update();
                }
                assertEquals("the 15 s window closed", 2, screen.state);
            } finally {
                silent.close();
            }
            screen.destroy();
        } finally {
            server = new StandIn("stubs/packs", Emulator.port);
        }
    }

    @Test
    public void portalTextWrapsToTheWidth() {
        Emulator.boot();
        app.core.AppUtils.Helper helper = app.core.AppUtils.DrawHelper;
        // Wrapping at exactly the width of "Space Marbles" keeps those two words together, puts
        // each later word on its own line because a pair would be too wide, and breaks at the "\n"
        // before "now".
        int width = helper.measureText("Space Marbles", (byte) 1);
        String[] lines = helper.wrapText("Space Marbles between planets\nnow", width, (byte) 1);
        assertArrayEquals(new String[] {"Space Marbles", "between", "planets", "now"}, lines);
    }
}

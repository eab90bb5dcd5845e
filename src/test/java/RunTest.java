/*
 * Plays stages directly on a GameCanvas built by the emulator. stage() starts a level the way the
 * Play menu does and steps 3000 ms past the title card; actorOfKind() returns the first active
 * actor of a kind; onBall() puts an actor on the ball and stops the ball, so the next step(40)
 * settles the contact. Positions and radii are fixed-point with 8 fraction bits, so << 8 and >> 8
 * convert to and from whole units. The tests cover the intro run on level 30, the size rule for
 * taking or bouncing, walker and steering routes, clearing and saving progress, running out of
 * time, the clockless variant, the mode rules and the hint and difficulty settings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RunTest {
    // a stage started the way the Play menu starts one, past its title card
    static GameCanvas stage(int level) {
        GameCanvas game = Emulator.menu(true);
        // These fields are set before setMode(8192) starts play; the 3000 ms step gets past the
        // title card.
        game.setStage(level);
        game.showAlt = false;
        game.showStage = true;
        game.target = -1;
        game.setMode(8192);
        game.step(3000);
        return game;
    }

    static Actor actorOfKind(GameCanvas game, int kind) {
        for (int i = 0; i < game.actorCount; i++) {
            // Inactive actors are skipped, so an actor that has already been taken is never
            // returned; an AssertionError is thrown when no active actor of the kind exists.
            if (game.actors[i].kind == kind && game.actors[i].active) {
                return game.actors[i];
            }
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    static void onBall(GameCanvas game, Actor actor) {
        // Both positions use the same fixed-point units, so they are copied as they are; zeroing
        // the velocity keeps the ball from rolling off before the contact check.
        actor.posX = game.playerPos.coords[0];
        actor.posY = game.playerPos.coords[1];
        game.velocity.coords[0] = game.velocity.coords[1] = 0;
    }

    @Test
    public void introFromPlayGrowsClearsAndOpensEternalAndTheFirstStage() {
        GameCanvas game = Emulator.menu(true);
        // Two FIRE presses from the menu start level 30 in run phase 0; after 3000 ms the run is
        // in phase 1.
        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(8192, game.screenState);
        assertEquals(30, game.level);
        assertEquals(0, game.runPhase);
        game.step(3000);
        assertEquals(1, game.runPhase);
        int radius = game.radius;
        // Taking a kind 1 actor makes it inactive and grows the radius.
        Actor crumb = actorOfKind(game, 1);
        onBall(game, crumb);
        game.step(40);
        assertFalse(crumb.active);
        assertTrue(game.radius > radius);
        assertEquals(0, game.focusSlot);
        // itemTable[30][0] << 8 is the goal radius in fixed point; reaching it puts the run in
        // phase 2 with runResult 1.
        game.radius = game.itemTable[30][0] << 8;
        game.step(40);
        assertEquals(2, game.runPhase);
        assertEquals(1, game.runResult);
        // FIRE returns to screen state 4096 with introProgress and unlockedStages both at 1; the
        // next step shows menu id 26, and refreshVisibility unhides stage items 1 and 2.
        Emulator.press(game, Emulator.FIRE);
        assertEquals(4096, game.screenState);
        assertEquals(1, game.introProgress);
        assertEquals(1, game.unlockedStages);
        game.step(40);
        assertEquals("the unlock notice", 26, game.mainMenu.currentId);
        game.mainMenu.refreshVisibility();
        assertFalse(game.mainMenu.stageItems[1].hidden);
        assertFalse(game.mainMenu.stageItems[2].hidden);
    }

    @Test
    public void smallerThingsAreTakenBiggerOnesPushBackAndLevel30DoublesTheLimit() {
        GameCanvas game = stage(0);
        Actor thing = actorOfKind(game, 5);
        // At half the ball's radius the thing bounces: for example, a radius of 2560 bounces size
        // 1280, and the next check takes size 1279.
        thing.size = game.radius >> 1;
        onBall(game, thing);
        // The thing is moved half a radius to the right of the ball, so the push-back shows as a
        // negative x velocity.
        thing.posX += game.radius >> 1;
        game.step(40);
        assertTrue(thing.active);
        assertTrue("pushed back", game.velocity.coords[0] < 0);
        assertTrue(game.shakeTimer > 0);
        thing.size = (game.radius >> 1) - 1;
        onBall(game, thing);
        game.step(40);
        assertFalse(thing.active);

        // On level 30 the limit is the full radius, so size radius - 1 is taken.
        GameCanvas intro = Emulator.menu(true);
        Emulator.press(intro, Emulator.FIRE);
        Emulator.press(intro, Emulator.FIRE);
        intro.step(3000);
        Actor big = actorOfKind(intro, 5);
        big.size = intro.radius - 1;
        onBall(intro, big);
        intro.step(40);
        assertFalse("level 30 takes things up to the ball's radius", big.active);
    }

    @Test
    public void walkersFollowTheirRouteAndTurnAtTheLastWaypoint() {
        GameCanvas game = stage(0);
        // The kind 13 walker is on route 1; its first update switches to the alternative route and
        // waypoint 0.
        Actor walker = actorOfKind(game, 13);
        assertEquals(1, walker.routeIndex);
        walker.update(40);
        assertTrue(walker.useAltRoute);
        assertEquals(0, walker.waypoint);
        // waypointTable[w][1] indexes pointTable; distances are Manhattan distances in whole units
        // after >> 8.
        short[] first = GameCanvas.pointTable[GameCanvas.waypointTable[0][1]];
        int before = Math.abs((walker.posX >> 8) - first[0]) + Math.abs((walker.posY >> 8) - first[1]);
        for (int i = 0; i < 10; i++) {
            // rollForward is called directly, without drawing, to show that movement does not
            // depend on being on screen.
            walker.rollForward(40);
        }
        int after = Math.abs((walker.posX >> 8) - first[0]) + Math.abs((walker.posY >> 8) - first[1]);
        assertTrue("walks toward its waypoint, also off screen", after < before);
        short[] last = GameCanvas.pointTable[GameCanvas.waypointTable[3][1]];
        // Standing on waypoint 3, one roll moves on to waypoint 4 and the next turns back to
        // waypoint 3 on the first route; the roll after that has a negative x step.
        walker.waypoint = 3;
        walker.posX = last[0] << 8;
        walker.posY = last[1] << 8;
        walker.rollForward(40);
        assertEquals(4, walker.waypoint);
        walker.rollForward(40);
        assertFalse("turns back on the first column", walker.useAltRoute);
        assertEquals(3, walker.waypoint);
        walker.rollForward(40);
        assertTrue("walks back west, drawn mirrored", walker.moveDeltaX < 0);

        // Kind 19 steers toward routeTable[routeIndex][0]; it starts 40 units to the right of and
        // below the ball in each axis, and after four more updates it lies exactly on the point
        // instead of overshooting.
        Actor bird = actorOfKind(game, 19);
        short[] point = GameCanvas.pointTable[GameCanvas.routeTable[bird.routeIndex][0]];
        bird.posX = game.playerPos.coords[0] + (40 << 8);
        bird.posY = game.playerPos.coords[1] + (40 << 8);
        int far = Math.abs((bird.posX >> 8) - point[0]) + Math.abs((bird.posY >> 8) - point[1]);
        bird.update(40);
        int near = Math.abs((bird.posX >> 8) - point[0]) + Math.abs((bird.posY >> 8) - point[1]);
        assertTrue("a steering kind heads for its point", near < far);
        for (int i = 0; i < 4; i++) {
            bird.update(40);
        }
        assertEquals("and stops on it", point[0] << 8, bird.posX);
        assertEquals(point[1] << 8, bird.posY);
        // With the target at (0, 0), a bird at (70, 70) still moves so that both coordinates
        // shrink.
        GameCanvas.pointTable[GameCanvas.routeTable[bird.routeIndex][0]] = new short[] {0, 0};
        bird.posX = bird.posY = 70 << 8;
        bird.update(40);
        assertTrue("and for a point at the origin", bird.posX < 70 << 8 && bird.posY < 70 << 8);
    }

    @Test
    public void clearingAStageMarksItUnlocksTheNextAndKeepsTheFindsAcrossARestart() {
        GameCanvas game = stage(1);
        // A radius of 12 << 8 is enough to take the kind 17 actor; collected becomes 1 and the HUD
        // shows string 201.
        game.radius = 12 << 8;
        Actor secret = actorOfKind(game, 17);
        onBall(game, secret);
        game.step(40);
        assertEquals(1, game.collected);
        assertEquals(game.resources.strings[201], game.hudText);
        // Clearing level 1 gives clearedStages 2 and unlockedStages 4, which equal 1 << 1 and 1 <<
        // 2.
        game.radius = game.itemTable[1][0] << 8;
        game.step(40);
        assertEquals(1, game.runResult);
        assertEquals(2, game.clearedStages);
        assertEquals(4, game.unlockedStages);
        assertEquals(1, game.sizeFlags);
        assertEquals(1, game.sizeSelection);
        // Best sizes are stored as radius >> 7, twice the whole-unit radius, so reaching
        // itemTable[1][0] << 8 stores at least itemTable[1][0] << 1.
        assertTrue(game.stageBest[1][0] >= game.itemTable[1][0] << 1);

        // A fresh canvas still has the cleared and unlocked bits and sizeFlags, so they were saved
        // and read back.
        GameCanvas again = Emulator.game(false);
        assertEquals(2, again.clearedStages);
        assertEquals(4, again.unlockedStages);
        assertEquals(1, again.sizeFlags);
    }

    @Test
    public void runningOutOfTimeFailsAndKeepsOnlyTheBestSize() {
        GameCanvas game = stage(2);
        Actor secret = actorOfKind(game, 1);
        onBall(game, secret);
        game.step(40);
        // 10 ms left with a 40 ms step runs the clock out: phase 2, result 0, nothing unlocked,
        // and only the best size radius >> 7 is kept.
        game.timeLeft = 10;
        game.step(40);
        assertEquals(2, game.runPhase);
        assertEquals(0, game.runResult);
        assertEquals(0, game.clearedStages | game.unlockedStages | game.sizeFlags);
        assertEquals(game.radius >> 7, game.stageBest[2][0]);
    }

    @Test
    public void eternalHasNoClockAndRightSoftLeavesIt() {
        GameCanvas game = Emulator.menu(true);
        // introProgress 1 makes refreshVisibility show the stage menu entry at index 1; FIRE there
        // starts variant 1 with target 666.
        game.introProgress = 1;
        game.mainMenu.refreshVisibility();
        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, game.mainMenu.stageMenu.selected);
        Emulator.press(game, Emulator.FIRE);
        assertEquals(1, game.variant);
        assertEquals(666, game.target);
        game.step(3000);
        int time = game.timeLeft;
        // Even at radius 100 << 8 and after 5000 ms, timeLeft does not change and the run stays in
        // phase 1.
        game.radius = 100 << 8;
        game.step(5000);
        assertEquals(time, game.timeLeft);
        assertEquals(1, game.runPhase);
        // SOFT_RIGHT leaves the run for screen state 4096 and raises introProgress to 2.
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertEquals(4096, game.screenState);
        assertEquals(2, game.introProgress);
    }

    @Test
    public void modeRulesChangeTheCombo() {
        GameCanvas collect = stage(4);
        assertEquals(1, collect.mode);
        // In mode 1, taking a kind 3 and then a kind 2 actor leaves combo at 1, because only one
        // of them matches the mask.
        Actor cherry = actorOfKind(collect, 3);
        onBall(collect, cherry);
        collect.step(40);
        Actor coin = actorOfKind(collect, 2);
        onBall(collect, coin);
        collect.step(40);
        assertEquals("only things of the mask count", 1, collect.combo);

        GameCanvas order = stage(9);
        assertEquals(3, order.mode);
        // In mode 3, the kind 21 actor bounces when touched first; it is moved 100 units away so
        // it cannot touch the ball while kind 20 is taken.
        Actor second = actorOfKind(order, 21);
        onBall(order, second);
        order.step(40);
        assertTrue("out of order: bounced", second.active);
        second.posX += 100 << 8;
        Actor first = actorOfKind(order, 20);
        onBall(order, first);
        order.step(40);
        assertEquals(2, order.combo);

        GameCanvas count = stage(19);
        assertEquals(2, count.mode);
        // In mode 2, the kind 13 walker leaves combo at 0, and the kind 14 walker after it raises
        // combo to 1.
        onBall(count, actorOfKind(count, 13));
        count.step(40);
        assertEquals(0, count.combo);
        onBall(count, actorOfKind(count, 14));
        count.step(40);
        assertEquals("the second walker of a route type counts", 1, count.combo);

        GameCanvas avoid = stage(14);
        assertEquals(4, avoid.mode);
        // In mode 4, touching a kind 23 actor ends the run at once with result 0.
        onBall(avoid, actorOfKind(avoid, 23));
        avoid.step(40);
        assertEquals(0, avoid.runResult);
        assertEquals(2, avoid.runPhase);
    }

    @Test
    public void hintsShowAtTheStartAndHardGivesFasterWalkers() {
        GameCanvas easy = stage(3);
        assertTrue(easy.hudTimer > 0);
        // Even after the 3000 ms card, timeLeft is still itemTable[3][1] seconds in ms, so the
        // clock does not run during the card.
        assertEquals("the clock waits for the title card", easy.itemTable[3][1] * 1000, easy.timeLeft);
        assertFalse(easy.fastMode);
        GameCanvas hard = Emulator.menu(true);
        // The settings are changed before setStage and setMode, which is when they take effect: no
        // hint timer, and fastMode on for difficulty 2.
        hard.hintsOn = false;
        hard.difficulty = 2;
        hard.setStage(3);
        hard.setMode(8192);
        assertEquals(0, hard.hudTimer);
        assertTrue(hard.fastMode);
    }
}

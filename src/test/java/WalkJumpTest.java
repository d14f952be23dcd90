import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * Walking, running, turning, jumping and falling in the start section (columns 1-41, see
 * section_start in tools/make_level.py).
 */
public class WalkJumpTest {
    /** posY of a person standing in row r. */
    private static int standY(int row) {
        // This is the pixel row 15 px into tile row r, where a standing person's posY rests.
        return (row << 14) + (15 << 10);
    }

    /**
     * JUnit makes a new instance for each test, so this captures the generator in use before the
     * test can replace it. letGo then puts it back.
     */
    private final Random random = GameWorld.random;

    @After
    public void letGo() {
        GameWorld.instance.keyReleased(Game.UP);
        GameWorld.instance.keyReleased(Game.LEFT);
        GameWorld.instance.keyReleased(Game.RIGHT);
        Actor.autoPlay = false;
        GameWorld.random = random;
    }

    /** Ticks until the player is in the state (at most n ticks); true if it got there. */
    private static boolean tickUntil(int state, int n) {
        // This returns false on timeout rather than failing, so callers decide whether that is an
        // error.
        for (int i = 0; i < n && Actor.currentState != state; i++) Game.tick(1);
        return Actor.currentState == state;
    }

    @Test(timeout = 20000)
    public void walkRunStopTurnAndFidget() throws Exception {
        Game.start();
        Actor p = Game.place(3, 14);
        int x = p.posX;
        Game.hold(Game.RIGHT, 4);
        assertEquals(1, Actor.currentState);
        assertEquals(6, p.currentAnim);
        assertTrue("walked " + (p.posX - x), p.posX >= x + (4 << 10));
        // Walking for half of animation 6's ticks turns into a run of 3 px a tick.
        Game.hold(Game.RIGHT, 8);
        assertEquals(2, Actor.currentState);
        assertEquals(7, p.currentAnim);
        x = p.posX;
        Game.hold(Game.RIGHT, 8);
        // A run of 3 px a tick over 8 ticks is 24 px.
        assertEquals(24 << 10, p.posX - x);
        assertEquals(standY(14), p.posY);
        // Letting go stops the run within a few ticks.
        assertTrue(tickUntil(0, 4));
        assertEquals(0, p.currentAnim);
        // The reverse key turns on the spot (state 8, animation 5), then a held key walks back.
        x = p.posX;
        Game.hold(Game.LEFT, 1);
        assertEquals(8, Actor.currentState);
        assertEquals(5, p.currentAnim);
        assertEquals(1, p.flags & 1);
        assertTrue(tickUntil(0, 6));
        // Turning on the spot must not move the player.
        assertEquals(x, p.posX);
        Game.hold(Game.LEFT, 6);
        assertTrue(p.posX < x - (6 << 10));
        // Standing still, the idle fidget (animation 4) comes within 100 ticks.
        assertTrue(tickUntil(0, 6));
        boolean fidget = false;
        for (int i = 0; i < 110 && !fidget; i++) {
            Game.tick(1);
            fidget = p.currentAnim == 4;
        }
        assertTrue(fidget);
    }

    @Test(timeout = 20000)
    public void jumpLeapsThePitOrGoesStraightUpAndLands() throws Exception {
        Game.start();
        // From column 17 the floor 64 px ahead (column 21, past the pit 18-19) can be stood on:
        // take-off (state 3, animation 14), then the leap (state 5, animation 15).
        Actor p = Game.place(17, 14);
        int x = p.posX;
        Game.hold(Game.UP, 1);
        assertEquals(3, Actor.currentState);
        assertEquals(14, p.currentAnim);
        assertTrue(tickUntil(5, 8));
        assertEquals(15, p.currentAnim);
        int top = p.posY;
        for (int i = 0; i < 30 && Actor.currentState == 5; i++) {
            Game.tick(1);
            top = Math.min(top, p.posY);
        }
        assertEquals(0, Actor.currentState);
        assertTrue("rose " + ((standY(14) - top) >> 10), top <= standY(14) - (12 << 10));
        // The leap covers exactly 64 px, which is four tiles.
        assertEquals(x + (64 << 10), p.posX);
        assertEquals(standY(14), p.posY);
        // From column 15 that spot is in the pit: the jump goes straight up (state 10, animation
        // 16), drops back (state 6) and lands on the same spot.
        p = Game.place(15, 14);
        x = p.posX;
        Game.hold(Game.UP, 1);
        assertTrue(tickUntil(10, 8));
        assertEquals(16, p.currentAnim);
        top = p.posY;
        for (int i = 0; i < 12 && Actor.currentState == 10; i++) {
            Game.tick(1);
            top = Math.min(top, p.posY);
        }
        assertTrue("rose " + ((standY(14) - top) >> 10), top <= standY(13));
        assertEquals(6, Actor.currentState);
        assertTrue(tickUntil(0, 30));
        assertEquals(x, p.posX);
        assertEquals(standY(14), p.posY);
        // Up while running takes off from where the player is and leaps the same 64 px.
        p = Game.place(4, 14);
        GameWorld.instance.keyPressed(Game.RIGHT);
        assertTrue(tickUntil(2, 12));
        Game.hold(Game.UP, 1);
        GameWorld.instance.keyReleased(Game.RIGHT);
        assertEquals(3, Actor.currentState);
        x = p.posX;
        assertTrue(tickUntil(5, 8));
        assertTrue(tickUntil(0, 30));
        assertEquals(x + (64 << 10), p.posX);
        assertEquals(standY(14), p.posY);
    }

    @Test(timeout = 20000)
    public void jumpIsRefusedUnderALowRoofAndBesideAWall() throws Exception {
        Game.start();
        // Column 10: the roof (rows 8-12 of columns 11-14) is one tile ahead, just above the head.
        Actor p = Game.place(10, 14);
        int x = p.posX;
        GameWorld.instance.keyPressed(Game.UP);
        // Each tick is checked, so even a one-tick take-off fails the test.
        for (int i = 0; i < 4; i++) {
            Game.tick(1);
            assertEquals(0, Actor.currentState);
        }
        GameWorld.instance.keyReleased(Game.UP);
        assertEquals(x, p.posX);
        assertEquals(standY(14), p.posY);
        // Column 2 facing the map's left wall.
        p = Game.place(2, 14);
        Game.hold(Game.LEFT, 1);
        assertTrue(tickUntil(0, 6));
        assertEquals(1, p.flags & 1);
        x = p.posX;
        GameWorld.instance.keyPressed(Game.UP);
        for (int i = 0; i < 4; i++) {
            Game.tick(1);
            assertEquals(0, Actor.currentState);
        }
        GameWorld.instance.keyReleased(Game.UP);
        assertEquals(x, p.posX);
        assertEquals(standY(14), p.posY);
    }

    @Test(timeout = 20000)
    public void walkingOffTheBlockFallsAndLandsStanding() throws Exception {
        Game.start();
        // On top of the block (columns 23-25, rows 12-14), walking left off its edge (off the
        // right edge the fall lands in the forced run).
        Actor p = Game.place(23, 11);
        GameWorld.instance.keyPressed(Game.LEFT);
        boolean fell = tickUntil(6, 12);
        GameWorld.instance.keyReleased(Game.LEFT);
        assertTrue(fell);
        assertEquals(26, p.currentAnim);
        // One tile a tick, then the landing crouch (animation 9, held through state 99).
        assertTrue(tickUntil(99, 6));
        assertEquals(9, p.currentAnim);
        assertEquals(standY(14), p.posY);
        assertTrue(tickUntil(0, 30));
        assertEquals(standY(14), p.posY);
        assertEquals(22, Game.col(p));
    }

    /**
     * The tutorial assists of routeByFlags work while autoPlay is set. Only trigger 110, the
     * forced run, sets it: column 27 turns it on and column 41 (trigger 103) off again.
     */
    @Test(timeout = 20000)
    public void forcedRunGivesLedgeHelpAndTheLongJump() throws Exception {
        Game.start();
        // routeByFlags tries the long jump when random.nextInt() is even, else the plain jump.
        GameWorld.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Actor p = enterTheRun(false);
        assertTrue(Actor.autoPlay);
        // The player now runs by itself.
        assertTrue(tickUntil(2, 6));
        for (int i = 0; i < 20 && Game.col(p) < 30; i++) Game.tick(1);
        assertEquals(2, Actor.currentState);
        // Up while running, with the two-tile step (columns 33-34) within three tiles: ledge help
        // (state 18) vaults onto it, then the run goes on.
        Game.hold(Game.UP, 1);
        assertEquals(18, Actor.currentState);
        assertTrue(tickUntil(2, 20));
        assertEquals(standY(12), p.posY);
        assertTrue(Game.col(p) >= 33 && Game.col(p) <= 34);
        // Off the step and on to the last column (37) before the gap 38-40: up gives the long
        // jump (state 19, animation 97) over it.
        for (int i = 0; i < 40 && !(Actor.currentState == 2 && Game.col(p) == 37); i++) Game.tick(1);
        assertEquals(37, Game.col(p));
        assertEquals(standY(14), p.posY);
        Game.hold(Game.UP, 1);
        assertEquals(19, Actor.currentState);
        assertEquals(97, p.currentAnim);
        for (int i = 0; i < 30 && Actor.currentState == 19; i++) Game.tick(1);
        Game.tick(2);
        assertEquals(standY(14), p.posY);
        assertEquals(41, Game.col(p));
        // Trigger 103 has ended the forced run.
        assertFalse(Actor.autoPlay);
    }

    /**
     * Level 0 afresh, the player in column 26 walks right into the forced run (trigger 110 at 27),
     * with a jump (Up on the tick Right goes down) if jumpIn; Right is let go once autoPlay is on.
     */
    private static Actor enterTheRun(boolean jumpIn) {
        Game.level(0);
        Actor p = Game.place(26, 14);
        GameWorld.instance.keyPressed(Game.RIGHT);
        if (jumpIn) Game.hold(Game.UP, 1);
        // The loop is bounded so that a missed trigger ends with autoPlay still false rather than
        // hanging.
        for (int i = 0; i < 12 && !Actor.autoPlay; i++) Game.tick(1);
        GameWorld.instance.keyReleased(Game.RIGHT);
        return p;
    }

    /**
     * Standing at the step in the forced run raises the alarm: a pursuer comes from behind, on the
     * floor in the columns the run logged, catches the player and the round is played again.
     */
    private static void standAtTheStep(boolean jumpIn) {
        Actor p = enterTheRun(jumpIn);
        assertTrue(tickUntil(0, 30));
        for (int i = 0; i < 120 && Actor.runPursuer == null; i++) Game.tick(1);
        // The pursuer appears on the player's floor, more than 40 px behind.
        assertEquals(p.posY, Actor.runPursuer.posY);
        assertTrue(Actor.runPursuer.posX < p.posX - (40 << 10));
        // A restart replaces the player object, so an identity change marks the new round.
        for (int i = 0; i < 80 && GameWorld.player == p; i++) Game.tick(1);
        assertTrue(GameWorld.player != p);
        assertFalse(Actor.autoPlay);
    }

    @Test(timeout = 20000)
    public void standingAtTheStepBringsThePursuer() throws Exception {
        Game.start();
        standAtTheStep(false);
    }

    @Test(timeout = 20000)
    public void jumpingIntoTheRunThenStandingBringsThePursuer() throws Exception {
        Game.start();
        standAtTheStep(true);
    }
}

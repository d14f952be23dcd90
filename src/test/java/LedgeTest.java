import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ledges (columns 42-79 of the level): climbing up, catching an edge, hanging and letting go. */
public class LedgeTest {

    /** Asserts the player's state, column and row. */
    private static void at(String what, int state, int col, int row) {
        Actor p = GameWorld.player;
        // Prefixes each message with what, so a failing step names the ledge it was on.
        assertEquals(what + " state", state, Actor.currentState);
        assertEquals(what + " column", col, Game.col(p));
        assertEquals(what + " row", row, Game.row(p));
    }

    @Test(timeout = 20000)
    public void upClimbsLedgesOneToThreeRowsHighAndHangsFromHigherOnes() throws Exception {
        Game.start();
        // {start column, rows high, animation}: the ledges at 44, 49 and 54
        int[][] ledges = {{43, 1, 29}, {48, 2, 30}, {53, 3, 31}};
        // Each row is {start column, rows high, animation}. The player starts one column before
        // the ledge and ends on it at row 14 minus its height. For 48 that is column 49, row 12.
        for (int[] l : ledges) {
            Game.place(l[0], 14);
            Game.press(Game.UP);
            Game.tick(1);
            // Checks the animation after the first tick, while UP is still held, because it tells
            // the climb heights apart.
            assertEquals(l[1] + " rows: animation", l[2], GameWorld.player.currentAnim);
            Game.tick(1);
            Game.release(Game.UP);
            // 20 ticks are enough to finish the highest climb, back in state 0.
            Game.tick(20);
            at(l[1] + " rows", 0, l[0] + 1, 14 - l[1]);
        }
        // the platform at 59 is four rows high: the player rises along its wall and hangs from
        // the edge, then climbs over
        Game.place(58, 14);
        Game.hold(Game.UP, 1);
        Game.tick(12);
        // State 32 is the hang. Row 10 is four rows above the floor row 14.
        at("four rows", 32, 59, 10);
        assertEquals("hang animation", 40, GameWorld.player.currentAnim);
        Game.hold(Game.UP, 1);
        Game.tick(12);
        at("climbed over", 0, 59, 10);
    }

    @Test(timeout = 20000)
    public void aRunningJumpCatchesTheShelfAndUpClimbsOntoIt() throws Exception {
        Game.start();
        Actor p = Game.place(66, 14);
        Game.press(Game.RIGHT);
        // up is taken when the run animation wraps; press it from 1.5 tiles before the shelf
        for (int i = 0; i < 40 && Actor.currentState != 3; i++) {
            // Presses UP only from 68.5 tiles, 1.5 tiles before the shelf at 70. It is released
            // after each tick, so every tick sees a fresh press.
            if (p.posX >= (68 << 14) + 8192) Game.press(Game.UP);
            Game.tick(1);
            Game.release(Game.UP);
        }
        Game.release(Game.RIGHT);
        assertEquals("jumped", 3, Actor.currentState);
        Game.tick(8);
        // The jump ends hanging (state 32) on the shelf's edge at column 70, row 10.
        at("caught the shelf", 32, 70, 10);
        Game.hold(Game.UP, 1);
        Game.tick(12);
        at("on the shelf", 0, 70, 10);
    }

    @Test(timeout = 20000)
    public void steppingOffAHighEdgeTurnsAndHangsAndDownLetsGo() throws Exception {
        Game.start();
        // Row 10 is the top of the platform. Walking right steps off its edge at 64.
        Actor p = Game.place(63, 10);
        Game.press(Game.RIGHT);
        // Waits for state 31, which is the turn toward the edge.
        for (int i = 0; i < 40 && Actor.currentState != 31; i++) Game.tick(1);
        Game.release(Game.RIGHT);
        assertEquals("turning to hang", 13, p.currentAnim);
        Game.tick(10);
        at("hanging", 32, 64, 10);
        // Bit 0 of flags is the facing bit, and it is set after the turn.
        assertEquals("faces the edge", 1, p.flags & 1);
        Game.hold(Game.DOWN, 1);
        Game.tick(6);
        assertTrue("let go", Actor.currentState != 32);
        // Letting go lands the player two columns past the hang, on floor row 14.
        assertEquals("fell back", 66, Game.col(p));
        assertEquals("to the floor", 14, Game.row(p));
    }

    @Test(timeout = 20000)
    public void walkingOffALedgeOneRowHighStepsDown() throws Exception {
        Game.start();
        // Row 13 is the top of the one-row ledge at 44, so the player starts on it.
        Actor p = Game.place(45, 13);
        Game.hold(Game.RIGHT, 12);
        Game.tick(8);
        assertEquals("stepped down", 14, Game.row(p));
        assertTrue("went on", Game.col(p) >= 46);
        assertEquals("standing", 0, Actor.currentState);
    }
}
